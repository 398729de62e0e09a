/*
 * A compound view that pairs a label with an editable field, both inflated from one layout and
 * given their starting text from the XML attributes input_label and input_text.
 */
package com.velnelor.winworksshared.custom_shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnelor.winworksshared.R;

public class TextInputRow extends RelativeLayout {
    public final TextView label;
    public final EditText editText;

    public TextInputRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.text_input_row_layout, this);
        // Lookup is by child index, so the layout must list the label first and the edit field
        // second, or the casts fail.
        label = (TextView) getChildAt(0);
        editText = (EditText) getChildAt(1);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TextInputRow);
        label.setText(styledAttributes.getString(R.styleable.TextInputRow_input_label));
        editText.setText(styledAttributes.getString(R.styleable.TextInputRow_input_text));
        styledAttributes.recycle();
    }
}
