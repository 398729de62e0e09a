package com.velnelor.winworksshared.custom_shared;

import java.util.EventObject;

/**
 * The outcome of a VIN scan: "success", "cancelled" or "failure".
 */
public class VinEventListener extends EventObject {
    private final String _message;

    public VinEventListener(Object source, String message) {
        super(source);
        _message = message;
    }

    public String getMessage() {
        return _message;
    }
}
