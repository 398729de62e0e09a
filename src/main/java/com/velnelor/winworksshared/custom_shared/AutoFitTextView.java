/*
 * Fits one line of text to the view's width. Each fit starts again from the size the view was
 * built with and lowers the paint's size a pixel at a time until the measured text fits inside the
 * padding or 8 px is reached, then applies that size. A fit runs on every text change and whenever
 * the width changes.
 */
package com.velnelor.winworksshared.custom_shared;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line text view that shrinks its text until it fits the width, down to a minimum size.
 */
public class AutoFitTextView extends TextView {
    private static final float MIN_TEXT_SIZE_PX = 8f;
    /**
     * Starting size for every fit, so that shrinking never builds on an earlier shrink.
     */
    private float _maxTextSize;

    public AutoFitTextView(Context context) {
        super(context);
        _maxTextSize = getTextSize();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            fitText(w);
        }
    }

    private void fitText(int width) {
        int available = width - getPaddingLeft() - getPaddingRight();
        // Both guards are needed. TextView's constructor sets the text before _maxTextSize is
        // assigned, and before layout the width is 0, so the first real fit comes from
        // onSizeChanged.
        if (available <= 0 || _maxTextSize == 0) {
            return;
        }
        String text = getText().toString();
        float size = _maxTextSize;
        getPaint().setTextSize(size);
        while (size > MIN_TEXT_SIZE_PX && getPaint().measureText(text) > available) {
            size -= 1f;
            getPaint().setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
