package com.velnelor.winworksshared.work_order;

/**
 * Options sent with the open work-order list request.
 */
public class WOListOptions {
    public boolean includeEstimates = false;
}
