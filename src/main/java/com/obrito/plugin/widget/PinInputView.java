/*
 * EditText for a numeric PIN with masked digits. An input filter caps it at pinLength characters,
 * and a watcher runs the submit callback whenever the text reaches exactly pinLength.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Numeric PIN field. It takes at most pinLength digits and runs the submit callback as soon as the
 * last one is typed.
 */
public class PinInputView extends AppCompatEditText {

    /**
     * Static and shared by all views: init reads it once per view for the filter, while the submit
     * check reads its current value.
     */
    public static int pinLength = 4;

    private Runnable pinSubmitCallback = null;

    public PinInputView(Context context) {
        super(context);
        init();
    }

    public PinInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(pinLength) });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on every edit that leaves exactly pinLength digits, so deleting the last
                // digit and typing it again submits again.
                if (s.length() == pinLength && pinSubmitCallback != null) {
                    pinSubmitCallback.run();
                }
            }
        });
    }

    public void setPinInputColor(int color) {
        setTextColor(color);
        // Tints the field's background with the same colour as the digits.
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }

    public void setPinSubmitCallback(Runnable callback) {
        pinSubmitCallback = callback;
    }
}
