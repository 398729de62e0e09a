/*
 * Describes one part line: its pricing, quantity, condition, hazardous-waste charge and links to a
 * vendor and a department. New parts take their defaults from the server settings, copies go
 * through update, and equality compares part numbers ignoring case. isReadyToSave checks a part
 * before saving and reports the first problem two ways, as an enum and as text appended to the
 * caller's buffer. The condition and haz-waste helpers turn stored codes into display text.
 */
package com.velnelor.winworksshared.job;

import android.content.Context;

import com.velnelor.winworksshared.R;
import com.velnelor.winworksshared.custom_shared.Constants;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.department.Department;
import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.system_settings.ServerSettings;
import com.velnelor.winworksshared.vendor.Vendor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class Part {
    public String partNumber;
    public String description;
    public BigDecimal price;
    public BigDecimal qty;
    public BigDecimal cost;
    public String partCondition;
    public BigDecimal hazWaste;
    public String partBrand;
    public boolean nonInventory;
    public int suggList;
    public boolean taxable;
    public Integer hazWasteType = 0;
    public Integer premiumId = 0;

    private String suppID;
    private Vendor linkedVendor;
    private int deptID;
    private Department linkedDepartment;

    /**
     * The order here sets the cycle used by incPartCondition. partCondition holds only the first
     * letter of one of these names, matched by prefix.
     */
    private final String[] PartConditions = {"New", "Rebuilt", "Special Order", "Used"};

    public Part() {}

    public Part(Part part) {

        this.update(part);
    }

    /**
     * Needs ContextHolder to already hold a context with server settings. forNewPart marks the
     * part as non-inventory, and condition "N" selects "New".
     */
    public Part(boolean forNewPart) {

        nonInventory = forNewPart;
        ServerSettings settings = ContextHolder.getVelnelorContext().getServerSettings();

        this.linkedDepartment = settings.defaultDepartment;
        this.taxable = settings.partsTaxable;
        this.premiumId = 0;
        this.hazWasteType = settings.hazWasteType;
        this.setLinkedVendor(settings.defaultVendor);
        this.partCondition = "N";
        this.price = BigDecimal.ZERO;
        this.qty = BigDecimal.ONE;
        this.cost = BigDecimal.ZERO;
        this.hazWaste = BigDecimal.ZERO;
    }

    /**
     * Vendor and department go through their setters, so suppID and deptID follow the linked
     * objects. The BigDecimal values and the Vendor and Department objects are shared with the
     * source part; they are not duplicated.
     */
    public void update(Part part) {

        this.partNumber = part.partNumber;
        this.description = part.description;
        this.price = part.price;
        this.qty = part.qty;
        this.cost = part.cost;
        this.partCondition = part.partCondition;
        this.hazWaste = part.hazWaste;
        this.partBrand = part.partBrand;
        this.taxable = part.taxable;
        this.nonInventory = part.nonInventory;
        this.suggList = part.suggList;
        this.setLinkedVendor(part.linkedVendor);
        this.deptID = part.deptID;
        this.setLinkedDepartment(part.linkedDepartment);
        this.hazWasteType = part.hazWasteType;
        this.premiumId = part.premiumId;
    }

    @Override
    public int hashCode() {

        // Upper-cased, so part numbers that equals matches ignoring case hash alike
        return partNumber.toUpperCase(Locale.US).hashCode();
    }

    /**
     * Two parts are equal when their part numbers match ignoring case, so "ab-1" and "AB-1" count
     * as the same part.
     */
    @Override
    public boolean equals(Object o) {

        boolean equals = false;
        if (o != null && o instanceof Part) {

            Part anotherPart = (Part)o;
            equals = partNumber.equalsIgnoreCase(anotherPart.partNumber);
        }

        return equals;
    }

    public Vendor getLinkedVendor() {

        return this.linkedVendor;
    }

    /**
     * Keeps suppID in step with the vendor; null clears both.
     */
    public void setLinkedVendor(Vendor vendor) {

        this.linkedVendor = vendor;
        this.suppID = (vendor == null) ? null : vendor.vendorId;
    }

    public Department getLinkedDepartment() {

        return this.linkedDepartment;
    }

    /**
     * Keeps deptID in step with the department; null sets deptID to 0.
     */
    public void setLinkedDepartment(Department department) {

        this.linkedDepartment = department;
        this.deptID = (department == null) ? 0 : department.deptId;
    }

    public String getTaxableText(Context context) {

        return (this.taxable) ? context.getString(R.string.yes) : context.getString(R.string.no);
    }

    /**
     * Returns the first condition whose name starts with the stored code, so "S" gives "Special
     * Order". A code that matches none falls back to "New".
     */
    public String getConditionText() {

        String condition = PartConditions[0];
        for (int i = 0; i < PartConditions.length; ++i) {

            if (PartConditions[i].startsWith(partCondition)) {

                condition = PartConditions[i];
                break;
            }
        }

        return condition;
    }

    /**
     * Advances the code to the next condition and wraps at the end. "N" becomes "R", while "U"
     * runs past the array, so i resets to 0 and gives "N". A code that matches nothing also leaves
     * i at the array length and becomes "N".
     */
    public void incPartCondition() {

        int i;
        for (i = 0; i < PartConditions.length; ++i) {

            if (PartConditions[i].startsWith(this.partCondition)) {

                ++i;
                break;
            }
        }

        if (i >= PartConditions.length) {

            i = 0;
        }

        this.partCondition = PartConditions[i].substring(0, 1);
    }

    /**
     * Lower bound from Constants that neither price nor cost may go below in isReadyToSave.
     */
    private static final BigDecimal MinNegativeCostOrPrice = new BigDecimal(Constants.PartMinCostOrPrice);

    /**
     * Checks run in two stages, each stopping at its first failure, and the second stage runs only
     * when the first found nothing. The returned enum names that failure, and sbMessage receives
     * its text.
     */
    public Constants.PartValidationErrors isReadyToSave(StringBuilder sbMessage, Context context) {

        Constants.PartValidationErrors result = Constants.PartValidationErrors.None;

        // A part number made only of spaces fails here, just like null.
        if (Utils.stringIsNullOrEmpty(this.partNumber) || this.partNumber.trim().length() == 0) {

            sbMessage.append(context.getString(R.string.part_error_part_number_empty));
            result = Constants.PartValidationErrors.MissingPartNumber;
        }
        else if (Utils.stringIsNullOrEmpty(this.description) || this.description.trim().length() == 0) {

            sbMessage.append(context.getString(R.string.part_error_description_empty));
            result = Constants.PartValidationErrors.MissingDescription;
        }
        else if (this.qty.compareTo(BigDecimal.ZERO) == 0) {

            sbMessage.append(context.getString(R.string.part_error_quantity_zero));
            result = Constants.PartValidationErrors.InvalidQty;
        }
        else {

            // Quantity must be in whole tenths. 1.25 rounds to 1.3 and differs, so it fails, while
            // 1.20 compares equal to 1.2 and passes.
            BigDecimal qtyTenths = this.qty.setScale(1, RoundingMode.HALF_UP);
            if (this.qty.compareTo(qtyTenths) != 0) {

                sbMessage.append(context.getString(R.string.part_error_quantity_too_granular, this.qty, qtyTenths));
                result = Constants.PartValidationErrors.QtyNeedsToBeRounded;
            }
        }

        if (result == Constants.PartValidationErrors.None) {
            if (this.price.compareTo(MinNegativeCostOrPrice) < 0) {

                sbMessage.append(context.getString(R.string.part_error_price_too_low));
                result = Constants.PartValidationErrors.InvalidPrice;
            }
            else if (this.cost.compareTo(MinNegativeCostOrPrice) < 0) {

                sbMessage.append(context.getString(R.string.part_error_cost_too_low));
                result = Constants.PartValidationErrors.InvalidCost;
            }
            else {

                // Price and cost must be in whole cents. For example, 9.999 rounds to 10.00,
                // differs from it, and fails.
                BigDecimal priceRounded = this.price.setScale(2, RoundingMode.HALF_UP);
                if (this.price.compareTo(priceRounded) != 0) {

                    sbMessage.append(context.getString(R.string.part_error_price_too_granular));
                    result = Constants.PartValidationErrors.InvalidPrice;
                }
                else {

                    BigDecimal costRounded = this.cost.setScale(2, RoundingMode.HALF_UP);
                    if (this.cost.compareTo(costRounded) != 0) {

                        sbMessage.append(context.getString(R.string.part_error_cost_too_granular));
                        result = Constants.PartValidationErrors.InvalidCost;
                    }
                    else if (this.price.compareTo(this.cost) < 0) {

                        sbMessage.append(context.getString(R.string.part_error_price_less_than_cost, this.cost, this.price));
                        result = Constants.PartValidationErrors.Warning;
                    }
                }
            }
        }

        return result;
    }

    // Generates display text for haz waste based on the type of haz waste:
    //		1 = per unit
    //		2 = percent of sale price
    //		anything else = flat amount
    public String hazWasteTotalDisplayText(Context context) {

        String hazWasteDisplayText;
        // All three branches pass the same computed total; only the label format differs by type.
        switch (this.hazWasteType.intValue()) {

            case 1: {

                hazWasteDisplayText = context.getString(R.string.part_detail_haz_waste_lbl_prefix_unit, hazWasteTotal());
                break;
            }
            case 2: {

                hazWasteDisplayText = context.getString(R.string.part_detail_haz_waste_lbl_prefix_percent, hazWasteTotal());
                break;
            }
            default: {

                hazWasteDisplayText = context.getString(R.string.part_detail_haz_waste_lbl_prefix_flat, hazWasteTotal());
                break;
            }
        }

        return hazWasteDisplayText;
    }

    private BigDecimal hazWasteTotal() {

        BigDecimal hazWasteProduct;
        switch (this.hazWasteType.intValue()) {

            case 1: {

                // Per unit: 3 units at 2.50 gives 7.50, and the result is left unrounded.
                hazWasteProduct = this.qty.multiply(this.hazWaste);
                break;
            }
            case 2: {

                // Percent of sale: qty 2 at price 50.00 with hazWaste 5 gives 100.00 × 5 / 100 =
                // 5.00. Dividing by 100 always terminates, and the result is then fixed to two
                // decimals.
                hazWasteProduct = this.qty.multiply(this.price);
                hazWasteProduct = hazWasteProduct.multiply(this.hazWaste);
                hazWasteProduct = hazWasteProduct.divide(new BigDecimal(100));
                hazWasteProduct = hazWasteProduct.setScale(2, RoundingMode.HALF_UP);
                break;
            }
            default: {

                // Flat: the amount is used as is and does not depend on quantity.
                hazWasteProduct = this.hazWaste;
                break;
            }
        }

        return hazWasteProduct;
    }
}
