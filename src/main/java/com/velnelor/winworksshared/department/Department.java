package com.velnelor.winworksshared.department;

/**
 * A shop department that a part is booked to.
 */
public class Department {
    public int deptId;
}
