/*
 * Lets the user pick where a one-time passcode goes: one radio group of phone numbers, one of
 * delivery methods, and a disclaimer whose contact number can be a tappable link. Callers set the
 * option arrays through bindMethods or setMethodOptions, then call applyTexts, which themes the
 * labels, builds the disclaimer and creates the radio buttons. Setting the arrays alone draws
 * nothing. Buttons get sequential ids from fixed bases, and getPhoneNumberId and
 * getDeliveryMethodId turn the checked id back into an array index. The arrays survive
 * instance-state save and restore, but the buttons are recreated only by another populateOptions
 * pass.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods.MethodOrOption;

import java.lang.ref.WeakReference;

public class OtpPhoneSelectView extends RelativeLayout {

    private RadioGroup phoneNumberGroup;
    private RadioGroup deliveryGroup;

    private AppCompatButton nextButton;
    private AppCompatButton cancelButton;

    private TextView phoneNumberLabel;
    private TextView selectPhoneNumberLabel;
    private TextView phoneDisclaimerLabel;
    private TextView deliveryMethodLabel;
    private TextView disclaimerLabel;

    /**
     * Backing data for the radio groups. Each element's position equals its button's id minus the
     * group's base, so replacing an array without rebuilding the buttons makes the selection map
     * to different entries.
     */
    private MethodOrOption[] phoneNumberOptions;
    private MethodOrOption[] deliveryMethodOptions;

    public OtpPhoneSelectView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).
                inflate(R.layout.sypi_one_time_passcode_view, this, true);
        phoneNumberGroup = root.findViewById(R.id.phoneNumberGroup);
        nextButton = root.findViewById(R.id.btnNext);
        cancelButton = root.findViewById(R.id.btnCancel);
        phoneNumberLabel = root.findViewById(R.id.phoneNumberLabel);
        selectPhoneNumberLabel = root.findViewById(R.id.selectPhoneNumberLabel);
        phoneDisclaimerLabel = root.findViewById(R.id.phoneDisclaimerLabel);
        deliveryMethodLabel = root.findViewById(R.id.deliveryMethodLabel);
        deliveryGroup = root.findViewById(R.id.deliveryGroup);
        disclaimerLabel = root.findViewById(R.id.disclaimerLabel);
    }

    public String getDeliveryMethodId() {
        if (deliveryMethodOptions == null) {
            return null;
        }
        //Index = CheckedElement.Id - first element ID
        int selectedIndex = deliveryGroup.getCheckedRadioButtonId() - 33;
        if(selectedIndex < 0 || selectedIndex >= deliveryMethodOptions.length)
            return null;
        return deliveryMethodOptions[selectedIndex].getMethodId();
    }

    public String getPhoneNumberId() {
        if (phoneNumberOptions == null) {
            return null;
        }
        // Same scheme with base 43: the first phone button has id 43 and index 0, and an unchecked
        // or out-of-range id gives null.
        int selectedIndex = phoneNumberGroup.getCheckedRadioButtonId() - 43;
        if(selectedIndex < 0 || selectedIndex >= phoneNumberOptions.length) {
            return null;
        }
        return phoneNumberOptions[selectedIndex].getMethodId();
    }

    public void bindMethods(OtpPhoneAndDeliveryMethods optionMethods) {
        MethodOrOption[] phoneNumberOptions = optionMethods.getPhoneNumbers();
        MethodOrOption[] deliveryMethodOptions = optionMethods.getDeliveryMethods();
        setMethodOptions(phoneNumberOptions, deliveryMethodOptions);
    }

    /**
     * Only stores the references; nothing is drawn until applyTexts runs populateOptions.
     */
    public void setMethodOptions(MethodOrOption[] phoneNumberOptions, MethodOrOption[] deliveryMethodOptions) {
        this.phoneNumberOptions = phoneNumberOptions;
        this.deliveryMethodOptions = deliveryMethodOptions;
    }

    public String getPhoneNumber() {
        // Holds the contact number last read in applyDisclaimer, or the empty string if that
        // method returned before reading it.
        return this.phoneNumber;
    }

    public void applyTexts() {
        // Order matters: the labels and disclaimer read PluginConfig, and populateOptions needs
        // both arrays to be set already.
        ThemeColors.applyBackgroundColor(this, "background_color");

        PluginConfig remoteConfig = PluginConfig.getInstance();
        applyLabels(remoteConfig);

        applyDisclaimer(remoteConfig);
        populateOptions();
    }

    private void applyLabels(PluginConfig remoteConfig) {
        phoneNumberLabel.setText(remoteConfig.getStringRes(
                "card_otpphonenumber_label_text", R.string.sypi_phoneNumberLabel));
        ThemeColors.applyFontColor(phoneNumberLabel);
        selectPhoneNumberLabel.setText(remoteConfig.getStringRes(
                "card_otpselectphonenumber_label_text", R.string.sypi_phoneNumberGroupTitle));
        ThemeColors.applyFontColor(selectPhoneNumberLabel);
        disclaimerLabel.setText(remoteConfig.getStringRes(
                "card_otpdisclaimer_label_text", R.string.sypi_phoneNumberGroupTitle));
        ThemeColors.applyFontColor(disclaimerLabel);
        deliveryMethodLabel.setText(remoteConfig.getStringRes(
                "card_otpdeliverymethod_label_text", R.string.sypi_deliveryGroupTitle));
        ThemeColors.applyFontColor(deliveryMethodLabel);

        nextButton.setText(remoteConfig.getStringRes(
                "card_otpnext_button_text", R.string.sypi_next));
        ThemeColors.applyButtonColors(nextButton,
                "card_otpnext_button_color", "card_otpnext_button_text_color");
        cancelButton.setText(remoteConfig.getStringRes(
                "card_otpcancel_button_text", R.string.sypi_cancel));
        ThemeColors.applySecondaryButtonColors(cancelButton,
                "card_otpcancel_button_color","card_otpcancel_button_text_color");
    }

    private String phoneNumber = "";
    /**
     * phoneNumberLinkColor is assigned only here, so the span below always draws with this value.
     */
    private int phoneNumberLinkColor = Color.BLUE;

    /**
     * One span instance is reused for every disclaimer build. A tap runs the weakly held Runnable
     * if it is still reachable; otherwise nothing happens.
     */
    private final ClickableSpan phoneNumberLinkSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            Runnable runnable = phoneNumberLinkListener.get();
            if (runnable != null)
                runnable.run();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Drops the default underline of clickable text and applies the field color.
            ds.setUnderlineText(false);
            ds.setColor(phoneNumberLinkColor);
        }
    };

    private void applyDisclaimer(PluginConfig remoteConfig) {
        String txt = remoteConfig.getString("card_otpphonenumberdisclaimer_label_text");
        // Without configured disclaimer text, the label keeps whatever it showed before and
        // phoneNumber keeps its previous value.
        if (TextUtils.isEmpty(txt)) {
            return;
        }
        phoneNumber = remoteConfig.getString("card_otpcontact_pn_text");
        // No contact number configured, so the text is shown plain with no link.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneDisclaimerLabel.setText(txt);
            return;
        }

        // Only the first occurrence is linked. With "Call 555-0100 today" and number "555-0100",
        // start is 5 and end is 13. If the number is not found, the text is shown without a link.
        int start = txt.indexOf(phoneNumber);
        if (start < 0) {
            phoneDisclaimerLabel.setText(txt);
            return;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(txt);
        int endAll = ssb.length();

        // The base font color covers the whole text first; the link color span is then added over
        // the number's range only.
        ForegroundColorSpan fontColor = new ForegroundColorSpan(ThemeColors.getFontColor());
        ssb.setSpan(fontColor, 0, endAll, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int linkColor = ThemeColors.resolveLinkColor("card_otpcontact_pn_link_color");

        int end = start + phoneNumber.length();
        ssb.setSpan(phoneNumberLinkSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(linkColor), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod routes taps to the ClickableSpan; without it the number would be
        // colored but not clickable.
        phoneDisclaimerLabel.setMovementMethod(LinkMovementMethod.getInstance());
        phoneDisclaimerLabel.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    private void populateOptions() {
        // Both arrays are required; if either is null the groups keep their existing buttons.
        if (phoneNumberOptions == null || deliveryMethodOptions == null)
            return;

        RadioGroup.LayoutParams radioParams = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The same color is given for both entries of ThemeColors.enabledStateList, so the radio
        // tint does not change between those states.
        int buttonColor = ThemeColors.resolveButtonColor("card_otpoption_color");
        ColorStateList colorStateList = new ColorStateList(
                ThemeColors.enabledStateList,
            new int[]{buttonColor, buttonColor});

        // The checks are cleared and the children removed before new buttons are added, so calling
        // applyTexts twice leaves no stale buttons or selection. removeAllViewsInLayout skips the
        // layout pass, so requestLayout asks for one explicitly.
        phoneNumberGroup.clearCheck();
        deliveryGroup.clearCheck();
        phoneNumberGroup.removeAllViewsInLayout();
        deliveryGroup.removeAllViewsInLayout();
        phoneNumberGroup.requestLayout();
        deliveryGroup.requestLayout();

        int i = 43;
        for (MethodOrOption option: phoneNumberOptions) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(getContext());
            // Ids run 43, 44, 45 and on in array order; getPhoneNumberId relies on this to
            // subtract 43.
            radioButton.setId(i++);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            radioButton.setText(option.getLabel());
            radioButton.setSupportButtonTintList(colorStateList);
            // Each button gets its own copy of the layout params rather than sharing one object.
            phoneNumberGroup.addView(radioButton, new RadioGroup.LayoutParams(radioParams));
        }
        // Preselects the first phone option, so a selection exists before the user taps.
        phoneNumberGroup.check(43);

        // Delivery ids start at 33, which getDeliveryMethodId subtracts.
        int j = 33;
        for (MethodOrOption option: deliveryMethodOptions) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(getContext());
            radioButton.setId(j++);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            radioButton.setText(option.getLabel());
            radioButton.setSupportButtonTintList(colorStateList);
            deliveryGroup.addView(radioButton, new RadioGroup.LayoutParams(radioParams));
        }
        deliveryGroup.check(33);
    }

    /**
     * Held weakly, so the caller must keep the Runnable alive for taps to reach it.
     */
    private WeakReference<Runnable> phoneNumberLinkListener = new WeakReference<>(null);
    public void setPhoneNumberLinkOnClick(Runnable phoneNumberLinkListener) {
        this.phoneNumberLinkListener = new WeakReference<>(phoneNumberLinkListener);
    }

    public void setNextButtonCb(OnClickListener nextListener) {
        // Unlike the link listener, button listeners are held by the buttons themselves.
        nextButton.setOnClickListener(nextListener);
    }

    public void setCancelButtonCb(OnClickListener cancelListener) {
        cancelButton.setOnClickListener(cancelListener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        //begin boilerplate code that allows parent classes to save state
        Parcelable superState = super.onSaveInstanceState();
        // The parent's state is wrapped under "saved_instance" and each option array is stored as
        // a Serializable; the keys must match those read in onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", superState);
        //end

        bundle.putSerializable("current_delivery_num_item", deliveryMethodOptions);
        bundle.putSerializable("current_phone_num_item", phoneNumberOptions);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle did not come from onSaveInstanceState here, so it goes
        // straight to the parent.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;

        // Restores only the arrays; no radio buttons are recreated here, so applyTexts must run
        // again to show the choices.
        deliveryMethodOptions = (MethodOrOption[]) bundle.getSerializable("current_delivery_num_item");
        phoneNumberOptions = (MethodOrOption[]) bundle.getSerializable("current_phone_num_item");

        Parcelable superState = bundle.getParcelable("saved_instance");
        super.onRestoreInstanceState(superState);

    }

    public void clearSelection() {
        // Runs later on the view's message queue. It empties both groups but keeps the option
        // arrays, so a later applyTexts rebuilds the same choices.
        post(clearSelectionRunnable);
    }

    private final Runnable clearSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            phoneNumberGroup.clearCheck();
            deliveryGroup.clearCheck();
            phoneNumberGroup.removeAllViewsInLayout();
            deliveryGroup.removeAllViewsInLayout();
            phoneNumberGroup.requestLayout();
            deliveryGroup.requestLayout();
        }
    };
}
