/*
 * Holds the date and type code shared by history entries. Subclasses must override getName and
 * getDetail, which otherwise throw, while getDisplayDate formats date as MM/dd/yyyy.
 */
package com.velnelor.winworksshared.history;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * Base class for anything in history.
 */
public class HistoryItem {
	public static final String WOType = "WO";
	public static final String EstType = "EST";
	public static final String RecType = "REC";
	
	public Date date;
	public String historyItemType;

	public String getName() {
		throw new UnsupportedOperationException(
				"this method must be implemented in the subclass");
	}

	public String getDetail() {
		throw new UnsupportedOperationException(
				"this method must be implemented in the subclass");
	}

    public String getDisplayDate() {
        return DateFormat.format("MM/dd/yyyy", this.date).toString();
    }
}
