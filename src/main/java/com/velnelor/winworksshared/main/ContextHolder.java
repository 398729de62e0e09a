package com.velnelor.winworksshared.main;

/**
 * Holds the one VelnelorContext of the running app.
 */
public final class ContextHolder {
    private static VelnelorContext velnelorContext;

    private ContextHolder() {}

    public static void initialize(VelnelorContext context) {
        velnelorContext = context;
    }

    public static VelnelorContext getVelnelorContext() {
        return velnelorContext;
    }
}
