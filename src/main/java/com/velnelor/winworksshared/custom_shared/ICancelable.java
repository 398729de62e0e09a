package com.velnelor.winworksshared.custom_shared;

/**
 * Work that a progress dialog can cancel.
 */
public interface ICancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
