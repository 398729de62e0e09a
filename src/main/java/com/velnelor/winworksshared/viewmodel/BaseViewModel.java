package com.velnelor.winworksshared.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * Base model class
 * <p>
 *     In this class we just override the onCLeared method so that all the model classes can use this method
 * </p>
 */
abstract public class BaseViewModel extends ViewModel {
    /**
     * Made public, so it can be called outside ViewModel; empty, so a subclass calling super does
     * nothing.
     */
    @Override
    public void onCleared() {
        // All model dependencies can be released here if any
    }
}
