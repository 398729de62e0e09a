/*
 * Expands short typed codes into longer text. When the user types a space right after a
 * three-character code that starts the text or follows a space or newline, the code is looked up
 * in the server settings' auto-text map and, if found, replaced in place. onTextChanged calls
 * getStartLocation to find the code and getTextForCode to look it up, then rewrites the field with
 * setText and setSelection. The _processed flag lets the callback fired by that setText pass
 * through untouched, and size changes go to an optional delegate.
 */
package com.velnelor.winworksshared.custom_shared;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velnelor.winworksshared.main.ContextHolder;
import com.velnelor.winworksshared.work_order.ISizeChangedDelegate;

import java.util.Map;

public class AutoEditText extends EditText {
    /**
     * True only between our own setText and the onTextChanged call it triggers, so the rewritten
     * text is not scanned again.
     */
    private boolean _processed;
    private ISizeChangedDelegate _delegate;

    public AutoEditText(Context context) {
        super(context);
        _processed = false;
    }

    public AutoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        _processed = false;
    }

    public AutoEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _processed = false;
    }

    public void setDelegate(ISizeChangedDelegate delegate) {
        _delegate = delegate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With no delegate set, only the base resize happens.
        super.onSizeChanged(w, h, oldw, oldh);
        if (_delegate != null) {
            _delegate.onAutoEditTextSizeChanged();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        //Skips the change caused by our own setText call below
        if (_processed) {

            _processed = false;
        }
        else {
            //Rather triggering every time the user inputs a character it only does it after they input a space
            int startLocation = getStartLocation(text, start, lengthBefore, lengthAfter);
            if (startLocation >= 0) {
                String token = text.toString().substring(startLocation, start);
                String valueForCode = getTextForCode(token);
                // An empty result means no code matched, so the text stays as typed.
                if (!valueForCode.equalsIgnoreCase("")) {
                    _processed = true;
                    //The format of the text always is: stuffbefore + ' ' + code + ' ' + stuffAfter;
                    //So we try to replace the located code with its corresponding text
                    String beforeText = text.toString().substring(0, startLocation);
                    String whatToSet = beforeText + valueForCode;
                    int newLength = whatToSet.length();

                    // Text after the typed space is kept, but the code and that space are not: "ab
                    // XYZ more" becomes "ab " plus the expansion plus "more".
                    if (start < text.length() - 1) {
                        String afterText = text.toString().substring(start + 1);
                        whatToSet = whatToSet + afterText;
                    }

                    this.setText(whatToSet);
                    // The cursor lands right after the expansion, before any kept trailing text.
                    this.setSelection(newLength);
                }
            }
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    private String getTextForCode(String code) {
        Map<String, String> autoTextCodes = ContextHolder.getVelnelorContext().getServerSettings().autoText;
        String toReturnTemp = "";
        if (autoTextCodes != null) {
            // The code is upper-cased before lookup, so the typed case only matters if the map
            // keys are not upper-case.
            if (autoTextCodes.containsKey(code.toUpperCase())) {
                toReturnTemp = autoTextCodes.get(code.toUpperCase());
            }
        }
        return toReturnTemp;
    }

    private int getStartLocation(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        int toReturn = -1;
        // Only changes that do not shrink the text qualify, so deletions never expand a code.
        if (lengthAfter >= lengthBefore) {
            if (start >= 3) {
                // start is where the change began, so this checks that the first inserted
                // character is a space; the three characters before it form the code, and start ==
                // 3 means the code begins the text.
                if (text.charAt(start) == ' ') {
                    if (start == 3) {
                        toReturn = 0;
                    } else if (text.charAt(start - 4) == ' ' ||
                            text.charAt(start - 4) == '\n') {
                        toReturn = start - 3;
                    }
                }
            }
        }

        return toReturn;
    }
}
