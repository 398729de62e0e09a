/*
 * Holds a vendor's contact and account details as public fields. The id constructor seeds city,
 * state and zip from the server settings and sets tax status 3. The copy constructor reuses update
 * to copy each field, and the two-argument constructor sets only id and name. The warranty tax
 * status is an index into a four-entry label table: incWarrantyTaxStatus cycles it and
 * getWarrantyTaxStatusDisplayString turns it into text. isFullyConfigured checks that the required
 * contact fields are filled.
 */
package com.velnelor.winworksshared.vendor;

import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.main.VelnelorContext;

public class Vendor {
    public final static String CompanyVendorId = "COMPANY";
    /**
     * Labels indexed by warrantyTaxStatus, so their order is fixed: index 3 is the default set by
     * the id constructor, and the increment wraps modulo this length of 4.
     */
    private final static String[] WarrantyTaxStatuses = new String[]{
            "Taxable",
            "Taxable at Alt Rate",
            "Not Taxable",
            "Not specified"
    };
    public String vendorId;
    public String name;
    public String address1;
    public String address2;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public String contact;
    public String fax;
    public String email;
    public String accountNumber;
    public Integer warrantyTaxStatus;
    public String comments;
    public String custId;

    public Vendor() {
    }

    public Vendor(String vendorId) {
        this.vendorId = vendorId;
        // Index 3 maps to "Not specified"; the server settings below require ContextHolder to hold
        // a context already.
        this.warrantyTaxStatus = 3;
        VelnelorContext velnelorContext = ContextHolder.getVelnelorContext();
        city = velnelorContext.getServerSettings().defaultCity;
        state = velnelorContext.getServerSettings().defaultState;
        zip = velnelorContext.getServerSettings().defaultZip;
    }

    public Vendor(Vendor v) {
        update(v);
    }

    /**
     * Leaves warrantyTaxStatus null, so the status getters, which unbox it, need a status set
     * first.
     */
    public Vendor(String vendor_id, String vendor_name) {
        vendorId = vendor_id;
        name = vendor_name;
    }

    /**
     * Copies field references one by one, so the strings are shared with the source vendor.
     */
    public void update(Vendor v) {
        vendorId = v.vendorId;
        name = v.name;
        address1 = v.address1;
        address2 = v.address2;
        city = v.city;
        state = v.state;
        zip = v.zip;
        phone = v.phone;
        contact = v.contact;
        fax = v.fax;
        email = v.email;
        accountNumber = v.accountNumber;
        warrantyTaxStatus = v.warrantyTaxStatus;
        comments = v.comments;
        custId = v.custId;
    }

    public String getWarrantyTaxStatusDisplayString() {
        // The status must be 0 to 3, or the array lookup throws.
        return WarrantyTaxStatuses[warrantyTaxStatus];
    }

    public void incWarrantyTaxStatus() {
        // Cycles through the labels, for example 2 becomes 3 and 3 wraps back to 0.
        warrantyTaxStatus = (warrantyTaxStatus + 1) % 4;
    }


    public String getCityStateCombo() {
        return city + ", " + state;
    }

    public boolean isFullyConfigured() {
        // Address lines, fax, email, account number and comments are not required.
        return !Utils.stringIsNullOrEmpty(name) &&
                !Utils.stringIsNullOrEmpty(city) &&
                !Utils.stringIsNullOrEmpty(state) &&
                !Utils.stringIsNullOrEmpty(zip) &&
                !Utils.stringIsNullOrEmpty(phone) &&
                !Utils.stringIsNullOrEmpty(contact);
    }
}
