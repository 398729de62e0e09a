package com.velnelor.winworksshared.inspections;

/**
 * The ordinal is the value on the wire, so the order must not change.
 */
public enum InspectionItemStatus {
    NotSet,
    Pass,
    Warn,
    Fail
}
