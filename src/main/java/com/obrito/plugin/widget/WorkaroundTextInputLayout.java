/*
 * Moves the EditText's hint onto the layout once, on the first draw after layout. The hint comes
 * from the field at that moment if it still has one, otherwise from the value recorded when the
 * field was added, and it is cleared from the field.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class WorkaroundTextInputLayout extends TextInputLayout {

    private boolean hintApplied;
    private CharSequence savedHint;

    public WorkaroundTextInputLayout(Context context) {
        super(context);
    }

    public WorkaroundTextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Recorded before the child is passed to the superclass.
        if (child instanceof EditText) {
            savedHint = ((EditText)child).getHint();
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!hintApplied && ViewCompat.isLaidOut(this)) {
            // The layout hint is cleared and then set again; hintApplied limits this to a single
            // pass.
            setHint(null);

            EditText edit = getEditText();
            CharSequence hint = edit.getHint();

            if (hint != null && hint.length() > 0) {
                savedHint = hint;
                edit.setHint(null);
            }

            setHint(savedHint);
            hintApplied = true;
        }
    }
}
