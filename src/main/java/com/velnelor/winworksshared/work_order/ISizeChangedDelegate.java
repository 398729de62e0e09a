package com.velnelor.winworksshared.work_order;

/**
 * Told when an AutoEditText changes size.
 */
public interface ISizeChangedDelegate {
    void onAutoEditTextSizeChanged();
}
