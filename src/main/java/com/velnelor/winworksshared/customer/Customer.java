/*
 * Holds one customer's contact, address and price-type fields, where a customerId of "0000000"
 * marks a customer the server has not saved yet. The price type is kept both as a code from
 * Constants.PriceTypes and as an index into that array. incPriceType and getPriceTypeDisplayString
 * both work through priceTypeIndex, which recovers the index from the code. updateFrom copies
 * every field, and the copy constructor is built on it.
 */
package com.velnelor.winworksshared.customer;

import android.content.Context;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Constants;

import java.util.Arrays;

public class Customer {
    public String customerId;
    public String name;
    public String phone;
    public String email;
    public String phoneDesc;
    private int _priceTypeIndex;
    public String priceType;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;

    /**
     * A new customer gets the "0000000" id and index 0, so priceType starts at
     * Constants.PriceTypes[0]. Name, city, state and zip start empty rather than null, so that
     * isFullyConfigured can call length() on them; phone, email and the address lines stay null.
     */
    public Customer() {
        customerId = "0000000";
        priceType = Constants.PriceTypes[_priceTypeIndex];
        zip = state = city = name = "";
    }

    public Customer(Customer copyFrom) {
        updateFrom(copyFrom);
    }

    public void updateFrom(Customer copyFrom) {
        this.customerId = copyFrom.customerId;
        this.name = copyFrom.name;
        this.phone = copyFrom.phone;
        this.phoneDesc = copyFrom.phoneDesc;
        this._priceTypeIndex = copyFrom._priceTypeIndex;
        this.priceType = copyFrom.priceType;
        this.address1 = copyFrom.address1;
        this.address2 = copyFrom.address2;
        this.city = copyFrom.city;
        this.state = copyFrom.state;
        this.zip = copyFrom.zip;
        this.email = copyFrom.email;

    }

    public String getDisplayName() {
        // The placeholder shows only for an unsaved customer with a null or empty name; a saved
        // customer always returns name, even when it is empty or null.
        return isNew() && (this.name == null || this.name.length() == 0) ? "NEW CUSTOMER" : this.name;
    }

    /**
     * Steps to the next index and wraps at 4, so index 3 becomes (3 + 1) % 4 = 0. Setting
     * priceType as well keeps the code and the index in step.
     */
    public void incPriceType() {
        _priceTypeIndex = priceTypeIndex() + 1;
        _priceTypeIndex %= 4;
        priceType = Constants.PriceTypes[_priceTypeIndex];
    }

    public String getPriceTypeDisplayString(Context context) {
        // The resource string array is read with the same index as Constants.PriceTypes.
        return context.getResources().getStringArray(R.array.price_type_entries)[priceTypeIndex()];

    }

    // A customer from the server comes with only its priceType code, so the index is found from
    // the code; a code that is not in Constants.PriceTypes keeps the index.
    private int priceTypeIndex() {
        int index = Arrays.asList(Constants.PriceTypes).indexOf(priceType);
        return (index < 0) ? _priceTypeIndex : index;
    }
    public boolean isFullyConfigured() {
        // Any saved customer counts as configured. A new one needs a non-empty name, city, state
        // and zip, because && binds tighter than ||.
        return !isNew() || this.name.length() > 0 && this.city.length() > 0 && this.state.length() > 0 && this.zip.length() > 0;
    }

    public boolean isNew() {
        return customerId.equalsIgnoreCase("0000000");
    }
}
