/*
 * Exercises the shared model classes through the calls their users make, one test per class, under
 * Robolectric so that calls taking an Android Context get the test application's. Each test builds
 * its objects directly, or through the server Gson in one case, moves them through setters and the
 * cycling increment methods, and asserts the codes and display text that result. Every test is
 * independent: no state carries between them except the shared context field.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnelor.winworksshared.custom_shared.Constants.PartValidationErrors;
import com.velnelor.winworksshared.custom_shared.Utils;
import com.velnelor.winworksshared.custom_shared.ZeroedBigDecimal;
import com.velnelor.winworksshared.customer.Customer;
import com.velnelor.winworksshared.gson.VelnelorGsonBuilder;
import com.velnelor.winworksshared.history.Recommendation;
import com.velnelor.winworksshared.inspections.Inspection;
import com.velnelor.winworksshared.job.Part;
import com.velnelor.winworksshared.job.Sublet;
import com.velnelor.winworksshared.job.Task;
import com.velnelor.winworksshared.vehicle.Vehicle;
import com.velnelor.winworksshared.vendor.Vendor;
import com.velnelor.winworksshared.work_order.WorkOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * Job 22: the shared models' rules as the library's callers use them, one test per class.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
    /**
     * One application context is passed to every validation and display call that takes a Context.
     */
    private final Context context = TestApp.app();

    /**
     * Built from text so the scale is exactly as written: "10.00" keeps two places. This matters
     * because BigDecimal.equals compares scale too, so dec("12.50") does not equal dec("12.5").
     */
    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    @Test
    public void workOrderTotalsCurrencyNameAndNewJobIds() {
        // With no jobs yet, the next job id is "1".
        WorkOrder wo = new WorkOrder("-1", 1);
        assertEquals("New Work Order", wo.getName());
        assertEquals("1", wo.getNewJobId());
        // Status 0 makes the order an estimate (history type EST). Status 2 makes it a work order
        // whose name comes from the work order number.
        wo.setStatusAndHistoryType(0);
        assertEquals("New Estimate", wo.getName());
        assertEquals("EST", wo.historyItemType);
        wo.setStatusAndHistoryType(2);
        wo.setWorkOrderNumber("000010021");
        assertEquals("WO #000010021", wo.getName());
        assertEquals("WO", wo.historyItemType);

        Task task = new Task(dec("80"));
        task.jobId = "4";
        task.laborHours = dec("1.5");
        Part part = new Part(true);
        part.price = dec("10.00");
        part.qty = dec("2");
        task.parts.add(part);
        Sublet sublet = new Sublet((Vendor) null);
        sublet.jobId = "1";
        sublet.name = "Alignment";
        sublet.price = dec("45.5");
        sublet.cost = dec("30");
        wo.jobs.add(sublet);
        wo.jobs.add(task);
        assertEquals("Alignment", wo.getDetail());
        // Labor is rate 80 × 1.5 hours = 120.00, and parts are 10.00 × 2 = 20.00. The sublet
        // counts by its price, 45.50, not its cost of 30. The subtotal is 120.00 + 20.00 + 45.50 =
        // 185.50, while the task's own price text of 140.00 is its labor plus its parts.
        assertEquals("120.00", wo.getLaborTotal());
        assertEquals("20.00", wo.getPartsTotal());
        assertEquals("45.50", wo.getSubletTotal());
        assertEquals("185.50", wo.getSubtotal());
        assertEquals("140.00", task.getPriceText());
        // The next id is one above the highest id in use (4), not the count of jobs (2), even
        // though the sublet with id 1 was added first.
        assertEquals("5", wo.getNewJobId());
        // 12.345 rounds up at the third place to 12.35, and 2.5 is padded to two places.
        assertEquals("12.35", WorkOrder.getCurrencyFormattedNumber(dec("12.345")));
        assertEquals("2.50", WorkOrder.getCurrencyFormattedNumber(dec("2.5")));
    }

    @Test
    public void partValidationConditionAndHazWaste() {
        // One part per rule, each fixed up to pass every check before it.
        Object[][] cases = {
                {" ", "X", "1", "5", "4", PartValidationErrors.MissingPartNumber, "Please enter a part number."},
                {"P1", "", "1", "5", "4", PartValidationErrors.MissingDescription, "Please enter a description."},
                {"P1", "Pad", "0.0", "5", "4", PartValidationErrors.InvalidQty, "The quantity cannot be zero."},
                {"P1", "Pad", "1.25", "5", "4", PartValidationErrors.QtyNeedsToBeRounded, "The quantity 1.25 has more than one decimal place. Use 1.3 instead."},
                {"P1", "Pad", "1.20", "-10000", "4", PartValidationErrors.InvalidPrice, "The price cannot be less than -9999.99."},
                {"P1", "Pad", "1", "-9999.99", "-9999.991", PartValidationErrors.InvalidCost, "The cost cannot be less than -9999.99."},
                {"P1", "Pad", "1", "4.999", "4", PartValidationErrors.InvalidPrice, "The price cannot have more than two decimal places."},
                {"P1", "Pad", "1", "5.000", "4.001", PartValidationErrors.InvalidCost, "The cost cannot have more than two decimal places."},
                {"P1", "Pad", "1", "4", "5", PartValidationErrors.Warning, "The cost ($5.00) is more than the price ($4.00)."},
                {"P1", "Pad", "-1", "5", "5", PartValidationErrors.None, ""},
        };
        // Each row holds part number, description, quantity, price, cost, then the expected error
        // and message. A blank part number counts as missing. Quantity 1.25 fails for having two
        // decimal places, and the message suggests 1.3. A price of -10000 is below the -9999.99
        // floor. The last row passes with a negative quantity and cost equal to price.
        for (Object[] c : cases) {
            Part part = new Part(true);
            part.partNumber = (String) c[0];
            part.description = (String) c[1];
            part.qty = dec((String) c[2]);
            part.price = dec((String) c[3]);
            part.cost = dec((String) c[4]);
            // A fresh builder per row, so each row's message holds only that row's text.
            StringBuilder message = new StringBuilder();
            assertEquals(c[5], part.isReadyToSave(message, context));
            assertEquals(c[6], message.toString());
        }
        // Only the first failure is reported.
        Part empty = new Part(true);
        // A builder that already holds text shows that the message is appended after it, not
        // written over it.
        StringBuilder message = new StringBuilder("Part: ");
        assertEquals(PartValidationErrors.MissingPartNumber, empty.isReadyToSave(message, context));
        assertEquals("Part: Please enter a part number.", message.toString());

        // A new part starts as N. Each increment steps N to R to S to U and back to N.
        assertEquals("N", empty.partCondition);
        assertEquals("New", empty.getConditionText());
        StringBuilder cycle = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            empty.incPartCondition();
            cycle.append(empty.partCondition).append(empty.getConditionText()).append(' ');
        }
        assertEquals("RRebuilt SSpecial Order UUsed NNew ", cycle.toString());
        // An unknown code still reads as New, and the next increment resets it to N rather than
        // stepping onward.
        empty.partCondition = "X";
        assertEquals("New", empty.getConditionText());
        empty.incPartCondition();
        assertEquals("N", empty.partCondition);

        Part haz = new Part(true);
        haz.qty = dec("3");
        haz.price = dec("10.00");
        haz.hazWaste = dec("1.50");
        haz.hazWasteType = 1;
        // Type 1 is per unit: 1.50 × quantity 3 = 4.50. Type 2 is a percent of the sale: 5% of
        // 10.00 × 2 = 1.00. Type 0 is flat: the 5 is shown as is, whatever the quantity.
        assertEquals("Haz Waste (per unit): $4.50", haz.hazWasteTotalDisplayText(context));
        haz.qty = dec("2");
        haz.hazWaste = dec("5");
        haz.hazWasteType = 2;
        assertEquals("Haz Waste (percent of sale): $1.00", haz.hazWasteTotalDisplayText(context));
        haz.hazWasteType = 0;
        assertEquals("Haz Waste (flat): $5.00", haz.hazWasteTotalDisplayText(context));

        // Part numbers that differ only in case are one part, in a set too.
        haz.partNumber = "PH10575";
        empty.partNumber = "ph10575";
        // Equality and hash ignore the case of the part number, so the set keeps one entry even
        // though the two parts' quantities and prices differ.
        assertEquals(1, new HashSet<>(Arrays.asList(haz, empty)).size());
    }

    @Test
    public void aNewInspectionLeavesTheOpenOneCurrent() {
        WorkOrder wo = new WorkOrder("10021", 1);
        Vehicle vehicle = new Vehicle("1FTEW1EP5KFA12345", "", "OR", new Customer());
        Inspection open = new Inspection();
        open.items = new ArrayList<>();
        // Passing -1 adds the inspection, and index 0 then makes it current on both the work order
        // and the vehicle.
        wo.setInspection(open, -1);
        wo.setCurrentInspectionIndex(0);
        vehicle.setInspection(open, -1);
        vehicle.setCurrentInspectionIndex(0);

        Inspection added = new Inspection();
        added.items = new ArrayList<>();
        // Adding a second inspection the same way leaves the current index where it was, on the
        // first.
        wo.setInspection(added, -1);
        vehicle.setInspection(added, -1);

        assertSame(open, wo.getCurrentInspection());
        assertSame(open, vehicle.getCurrentInspection());
    }

    @Test
    public void customerPriceTypeCyclesAndDisplayNames() {
        Customer customer = new Customer();
        // A fresh customer has no id, so it is new and not fully configured, and its price type
        // starts at R.
        assertTrue(customer.isNew());
        assertEquals("NEW CUSTOMER", customer.getDisplayName());
        assertFalse(customer.isFullyConfigured());
        assertEquals("R", customer.priceType);
        assertEquals("Retail", customer.getPriceTypeDisplayString(context));
        StringBuilder cycle = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            customer.incPriceType();
            cycle.append(customer.priceType).append(customer.getPriceTypeDisplayString(context)).append(' ');
        }
        // The price type steps R to W to C to S and back to R.
        assertEquals("WWholesale CCost SSpecial RRetail ", cycle.toString());
        // One more step lands on W. The copy constructor carries that code and its display text
        // over.
        customer.incPriceType();
        customer.name = "DANA WHITFIELD";
        assertEquals("DANA WHITFIELD", customer.getDisplayName());
        Customer copy = new Customer(customer);
        assertEquals("W", copy.priceType);
        assertEquals("Wholesale", copy.getPriceTypeDisplayString(context));

        // A customer as the server sends it, with only its price type code.
        Customer fromServer = VelnelorGsonBuilder.createServerGson().fromJson(
                "{\"customerId\":\"0000102\",\"name\":\"\",\"priceType\":\"C\"}", Customer.class);
        // Once an id is present the customer is not new and counts as fully configured even with
        // an empty name. An empty name is then shown as empty rather than as the new-customer
        // placeholder. From C the next step is S.
        assertFalse(fromServer.isNew());
        assertTrue(fromServer.isFullyConfigured());
        assertEquals("", fromServer.getDisplayName());
        assertEquals("Cost", fromServer.getPriceTypeDisplayString(context));
        fromServer.incPriceType();
        assertEquals("S", fromServer.priceType);
        assertEquals("Special", fromServer.getPriceTypeDisplayString(context));
    }

    @Test
    public void vendorTaxStatusCycles() {
        Vendor vendor = new Vendor("V100");
        assertEquals("Not specified", vendor.getWarrantyTaxStatusDisplayString());
        StringBuilder cycle = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            vendor.incWarrantyTaxStatus();
            cycle.append(vendor.getWarrantyTaxStatusDisplayString()).append('|');
        }
        // After three steps the status wraps back to Not specified on the fourth. The copy
        // therefore reads Not specified because the original is back there, not because copying
        // resets it.
        assertEquals("Taxable|Taxable at Alt Rate|Not Taxable|Not specified|", cycle.toString());
        assertEquals("Not specified", new Vendor(vendor).getWarrantyTaxStatusDisplayString());
    }

    @Test
    public void vehicleDescriptionYmmAndFileSafeId() {
        Vehicle vehicle = new Vehicle("1FTEW1EP5KFA12345", "", "OR", new Customer());
        assertTrue(vehicle.isNew());
        assertEquals("New vehicle", vehicle.getDescription());
        // With only a year set the description stays the placeholder, and the vehicle is not fully
        // configured.
        vehicle.setYMM("2019", "", "");
        assertEquals("New vehicle", vehicle.getDescription());
        assertFalse(vehicle.isFullyConfigured());
        vehicle.setYMM("2019", "MERCEDES-BENZ TRUCKS", "SPRINTER 2500 HIGH ROOF");
        assertEquals("19", vehicle.year);
        // The year is kept as two digits. In the description, the make is cut to 12 characters
        // ("MERCEDES-BEN") and the model to 16 ("SPRINTER 2500 HI").
        assertEquals("19 MERCEDES-BEN SPRINTER 2500 HI", vehicle.getDescription());
        vehicle.setYMM("2017", "RAM", "2500");
        assertEquals("17 RAM 2500", vehicle.getDescription());

        // An unset id reads as seven zeros. Each character not allowed in a file name is swapped
        // for its own fixed accented character, while a plain numeric id passes unchanged. Setting
        // a real id also makes the vehicle no longer new.
        assertEquals("0000000", vehicle.getSanitizedVehicleId());
        vehicle.setVehicleId("A/B\\C:D*E?F<G>H|I\"J");
        assertEquals("AîBìCôDöEòFûGùHÿI£J", vehicle.getSanitizedVehicleId());
        vehicle.setVehicleId("0001002");
        assertEquals("0001002", vehicle.getSanitizedVehicleId());
        assertFalse(vehicle.isNew());
        assertTrue(vehicle.isFullyConfigured());
    }

    @Test
    public void recommendationDates() {
        Recommendation rec = new Recommendation();
        rec.fullRecommendationText = "Replace wiper blades";
        assertEquals("Recommendation", rec.getName());
        assertEquals("Replace wiper blades", rec.getDetail());
        // With no dates set, each getter falls back to different text: "General", "NA" and the
        // empty string.
        assertEquals("General", rec.getDisplayDate());
        assertEquals("NA", rec.getLastReminderDisplayDate());
        assertEquals("", rec.getLastPerformedDisplayDate());
        // GregorianCalendar months count from zero, so 4 is May and shows as 05/03/2024; the time
        // of day is not shown.
        rec.date = new GregorianCalendar(2024, 4, 3, 9, 30).getTime();
        rec.lastReminderDate = new GregorianCalendar(2024, 10, 20).getTime();
        rec.lastPerformedDate = new GregorianCalendar(2023, 0, 9).getTime();
        assertEquals("05/03/2024", rec.getDisplayDate());
        assertEquals("11/20/2024", rec.getLastReminderDisplayDate());
        assertEquals("01/09/2023", rec.getLastPerformedDisplayDate());
    }

    @Test
    public void zeroedBigDecimalAndStringHelpers() {
        // Empty text or a comma decimal gives zero instead of throwing. Valid text keeps its
        // scale, and zero is displayed as empty text.
        assertEquals(BigDecimal.ZERO, ZeroedBigDecimal.fromString(""));
        assertEquals(BigDecimal.ZERO, ZeroedBigDecimal.fromString("12,5"));
        assertEquals(dec("12.50"), ZeroedBigDecimal.fromString("12.50"));
        assertEquals("", ZeroedBigDecimal.displayString(BigDecimal.ZERO));
        assertEquals("12.50", ZeroedBigDecimal.displayString(dec("12.50")));

        assertEquals("d", Utils.withDefault(null, "d"));
        assertEquals("d", Utils.withDefault("", "d"));
        assertEquals("v", Utils.withDefault("v", "d"));
        // A single space is not empty, so only null and "" count as blank.
        assertTrue(Utils.stringIsNullOrEmpty(null));
        assertTrue(Utils.stringIsNullOrEmpty(""));
        assertFalse(Utils.stringIsNullOrEmpty(" "));
        // Null and empty compare equal to each other, but neither equals a non-empty string.
        assertTrue(Utils.stringsAreEqual(null, ""));
        assertTrue(Utils.stringsAreEqual("10021", "10021"));
        assertFalse(Utils.stringsAreEqual("", "10021"));
        assertFalse(Utils.stringsAreEqual("10021", null));
        assertFalse(Utils.stringsAreEqual("10021", "10022"));
    }
}
