package com.velnelor.winworksshared.custom_shared;

/**
 * Told once when a VIN scan finishes.
 */
public interface IVinEventListener {
    void onVinEvent(VinEventListener vinEvent);
}
