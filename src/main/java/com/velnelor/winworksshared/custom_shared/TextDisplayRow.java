/*
 * A compound view that inflates a label and a text line from a layout and fills both from the XML
 * attributes display_label and display_text.
 */
package com.velnelor.winworksshared.custom_shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnelor.winworksshared.R;

public class TextDisplayRow extends RelativeLayout {
    public final TextView label;
    public final TextView displayText;

    public TextDisplayRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.text_display_row_layout, this);
        // Children are taken by position, so the layout must keep the label first and the display
        // text second.
        label = (TextView) getChildAt(0);
        displayText = (TextView) getChildAt(1);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TextDisplayRow);
        label.setText(styledAttributes.getString(R.styleable.TextDisplayRow_display_label));
        displayText.setText(styledAttributes.getString(R.styleable.TextDisplayRow_display_text));
        styledAttributes.recycle();
    }
}
