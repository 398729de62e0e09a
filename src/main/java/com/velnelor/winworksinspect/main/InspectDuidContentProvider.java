/*
 * Reuses the shared DuidContentProvider unchanged, adding and overriding nothing.
 */
package com.velnelor.winworksinspect.main;

import com.velnelor.winworksshared.main.DuidContentProvider;

public class InspectDuidContentProvider extends DuidContentProvider {
}
