/*
 * Builds a two-field PIN entry form with continue and cancel buttons, which subclasses fill with
 * their own texts. A shared text watcher enables continue only when both fields reach
 * PinInputView.pinLength characters. The continue button, or Done/Enter on either field, ends in
 * notifyContinue, which calls the weakly held listener with a null view. getPin and submitIfValid
 * both check the pair through DigitalCardApi.validatePinConfirmation, but only getPin marks the
 * fields with the error message.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrito.plugin.widget.PinInputView;

import java.lang.ref.WeakReference;

public abstract class CreateOrResetPinView extends RelativeLayout {

    protected TextView title;
    protected TextView label;

    protected EditText pinInput;
    protected EditText pinRenterInput;

    /**
     * Listeners are held weakly, so the caller must keep its own strong reference; once it is
     * collected, the matching press does nothing. Starting with an empty reference lets the notify
     * methods run before any setter is called.
     */
    protected WeakReference<OnClickListener> continueListener = new WeakReference<>(null);
    protected WeakReference<OnClickListener> cancelListener = new WeakReference<>(null);

    protected AppCompatButton continueButton;
    protected AppCompatButton cancelButton;

    public CreateOrResetPinView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Inflation attaches the layout to this view, so the lookups search its new children. Called
     * from the constructor, so every field is set before any other method runs.
     */
    protected void initViews() {
        View root = LayoutInflater.from(getContext()).
                inflate(R.layout.sypi_create_or_reset_pin_view, this, true);
        title = (TextView)root.findViewById(R.id.createPinTitle);
        label = (TextView)root.findViewById(R.id.createPinLabel);

        pinInput = (EditText)root.findViewById(R.id.createPinInput);
        pinRenterInput = (EditText)root.findViewById(R.id.createPinRenter);
        // One watcher serves both fields because the continue state depends on both lengths,
        // whichever field changed.
        pinInput.addTextChangedListener(textWatcher);
        pinRenterInput.addTextChangedListener(textWatcher);
        pinInput.setOnEditorActionListener(editorActionListener);
        pinRenterInput.setOnEditorActionListener(editorActionListener);

        continueButton = (AppCompatButton)root.findViewById(R.id.btnContinue);
        cancelButton = (AppCompatButton)root.findViewById(R.id.btnCancel);
        continueButton.setOnClickListener(continueClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    public void setContinueButtonCb(OnClickListener clickListener) {
        this.continueListener = new WeakReference<>(clickListener);
    }

    public void setCancelButtonCb(OnClickListener clickListener) {
        this.cancelListener = new WeakReference<>(clickListener);
    }

    /**
     * Returns the first field's text when the validator gives null or an empty message. Otherwise
     * it puts the same message on both fields and returns null, so callers must check for null.
     */
    public String getPin() {
        String pin = pinInput.getText().toString();
        String renter = pinRenterInput.getText().toString();

        String errorMsg = DigitalCardApi.validatePinConfirmation(pin, renter);
        if (!TextUtils.isEmpty(errorMsg)) {
            pinInput.setError(errorMsg);
            pinRenterInput.setError(errorMsg);
            pin = null;
        }

        return pin;
    }

    public void clearInputs() {
        // Posting defers the clear to the view's message queue, so it runs after the current
        // callback; emptying the fields fires the watcher, which re-evaluates the continue button.
        post(clearInputsRunnable);
    }

    protected final Runnable clearInputsRunnable = new Runnable() {
        @Override
        public void run() {
            pinInput.setText("");
            pinRenterInput.setText("");
        }
    };


    protected void notifyCancel() {
        OnClickListener listener = cancelListener.get();
        if (listener != null) {
            // Listeners receive null instead of a view, so they must not rely on the argument.
            listener.onClick(null);
        }
    }

    protected final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            String pin = pinInput.getText().toString();
            String renter = pinRenterInput.getText().toString();
            // Only lengths are compared here, for example with pinLength 4, "1234" and "12" keep
            // the button disabled until the second field also has 4 characters; whether they match
            // is left to the validator.
            if (pin.length() >= PinInputView.pinLength && renter.length() >= PinInputView.pinLength) {
                continueButton.setEnabled(true);
            } else {
                continueButton.setEnabled(false);
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
        }
    };

    protected final OnClickListener continueClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboard();
            notifyContinue();
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            // Accepts either the IME Done action or a hardware Enter key-down; the key-up of the
            // same press falls through to false.
            if (id == EditorInfo.IME_ACTION_DONE || (
                    keyEvent != null
                            && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                // True consumes the action. On invalid input submitIfValid returns false, so the
                // editor's default handling runs and no error is shown.
                return submitIfValid();
            }
            return false;
        }
    };

    protected final OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            hideKeyboard();
            notifyCancel();
        }
    };

    /**
     * Repeats getPin's validation without touching the fields' error state, then hides the
     * keyboard and notifies continue.
     */
    boolean submitIfValid() {
        String pin = pinInput.getText().toString();
        String renter = pinRenterInput.getText().toString();

        String errorMsg = DigitalCardApi.validatePinConfirmation(pin, renter);
        if (!TextUtils.isEmpty(errorMsg)){
            return false;
        }

        //submit directly
        hideKeyboard();
        notifyContinue();

        return true;
    }


    protected void hideKeyboard() {
        CommonUtils.hideKeyboard(getContext(), this);
    }

    protected void notifyContinue() {
        OnClickListener listener = continueListener.get();
        if (listener != null) {
            listener.onClick(null);
        }
    }
}
