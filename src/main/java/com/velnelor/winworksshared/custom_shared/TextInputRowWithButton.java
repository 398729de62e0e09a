/*
 * A compound view of a label, an editable field and a button, inflated from one layout. Their
 * texts come from the XML attributes input_label_b, input_text_b and input_button.
 */
package com.velnelor.winworksshared.custom_shared;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnelor.winworksshared.R;

public class TextInputRowWithButton extends RelativeLayout {
    public final TextView label;
    public final EditText editText;
    public final Button button;

    public TextInputRowWithButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.text_input_row_with_button_layout, this);
        // Children are read at positions 0, 1 and 2, so the layout order must stay label, edit
        // field, button, or the casts fail.
        label = (TextView) getChildAt(0);
        editText = (EditText) getChildAt(1);
        button = (Button) getChildAt(2);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TextInputRowWithButton);
        label.setText(styledAttributes.getString(R.styleable.TextInputRowWithButton_input_label_b));
        editText.setText(styledAttributes.getString(R.styleable.TextInputRowWithButton_input_text_b));
        button.setText(styledAttributes.getString(R.styleable.TextInputRowWithButton_input_button));
        // The attribute array is handed back after use and must not be read again.
        styledAttributes.recycle();
    }
}
