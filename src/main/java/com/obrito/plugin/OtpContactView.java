/*
 * A compound view where the user picks a phone number and a one-time-passcode delivery method from
 * radio buttons built out of two option arrays. Callers pass the arrays to setOptions and then
 * call applyStyles or reset, which set texts and colors from PluginConfig, show a disclaimer with
 * the phone number as a tappable link, and rebuild both radio groups. Each radio button's view id
 * is a fixed base plus its array index, and getPhoneNumberId and getDeliveryMethodId reverse that
 * to find the chosen option's method id. Link and button clicks go to the optional
 * OtpContactListener.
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
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods.MethodOrOption;

public class OtpContactView extends RelativeLayout {

    private TextView phoneNumberLabel;
    private TextView selectPhoneNumberLabel;
    private RadioGroup phoneNumberGroup;
    private TextView phoneDisclaimerLabel;
    private TextView deliveryMethodLabel;
    private RadioGroup deliveryGroup;
    private TextView disclaimerLabel;
    private AppCompatButton nextButton;
    private AppCompatButton cancelButton;
    /**
     * Set by setOptions and saved with the view state; radio button i of each group stands for
     * element i.
     */
    private MethodOrOption[] phoneOptions;
    private MethodOrOption[] deliveryOptions;
    /**
     * Read from config by applyPhoneLinkText; empty until a call finds a non-empty disclaimer.
     */
    private String phoneNumber = "";
    /**
     * Color the link span draws with; starts as blue.
     */
    private int linkColor = Color.BLUE;
    /**
     * While null, taps on the link and buttons do nothing.
     */
    private OtpContactListener listener = null;

    private final Runnable clearViewsRunnable = new Runnable() {
        @Override
        public void run() {
            phoneNumberGroup.removeAllViewsInLayout();
            deliveryGroup.removeAllViewsInLayout();
        }
    };

    /**
     * Attached to the phone number inside the disclaimer: drawn without underline, and a tap calls
     * onCallPhone.
     */
    private final ClickableSpan linkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            if(listener != null)
                listener.onCallPhone();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.setColor(linkColor);
        }
    };

    private final OnClickListener nextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
                listener.onNext();
        }
    };
    private final OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null)
                listener.onCancel();
        }
    };

    /**
     * Inflates the layout into this view and wires the two buttons; texts, colors and radio
     * buttons stay unset until applyStyles or reset runs.
     */
    public OtpContactView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sypi_one_time_passcode_view, this, true);
        phoneNumberGroup = view.findViewById(R.id.phoneNumberGroup);
        nextButton = view.findViewById(R.id.btnNext);
        cancelButton = view.findViewById(R.id.btnCancel);
        phoneNumberLabel = view.findViewById(R.id.phoneNumberLabel);
        selectPhoneNumberLabel = view.findViewById(R.id.selectPhoneNumberLabel);
        phoneDisclaimerLabel = view.findViewById(R.id.phoneDisclaimerLabel);
        deliveryMethodLabel = view.findViewById(R.id.deliveryMethodLabel);
        deliveryGroup = view.findViewById(R.id.deliveryGroup);
        disclaimerLabel = view.findViewById(R.id.disclaimerLabel);

        nextButton.setOnClickListener(nextClickListener);
        cancelButton.setOnClickListener(cancelClickListener);

    }

    /**
     * Wraps the parent state in a Bundle together with both option arrays, stored as Serializable.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());
        bundle.putSerializable("current_delivery_num_item", deliveryOptions);
        bundle.putSerializable("current_phone_num_item",phoneOptions);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            deliveryOptions = (MethodOrOption[]) bundle.getSerializable("current_delivery_num_item");
            phoneOptions = (MethodOrOption[])bundle.getSerializable("current_phone_num_item");
            state = bundle.getParcelable("saved_instance");
        }
        super.onRestoreInstanceState(state);
    }

    public void setListener(OtpContactListener listener) {
        this.listener = listener;
    }

    /**
     * Turns the checked button id back into an index by subtracting the base 33 used in
     * buildOptions, e.g. id 34 gives index 1. With nothing checked the id is -1, giving -34; any
     * index outside the array, or unset options, returns null.
     */
    public String getDeliveryMethodId() {
        if(deliveryOptions == null)
            return null;
        int checkedItem = deliveryGroup.getCheckedRadioButtonId();
        final int firstItemOffset = 33;
        checkedItem = checkedItem - firstItemOffset;
        if (checkedItem >= 0 && checkedItem < deliveryOptions.length) {
            return deliveryOptions[checkedItem].getMethodId();
        } else {
            return null;
        }
    }

    /**
     * Same mapping as getDeliveryMethodId with base 43: id 43 is the first phone option.
     */
    public String getPhoneNumberId() {
        if(phoneOptions == null)
            return null;
        int checkedItem = phoneNumberGroup.getCheckedRadioButtonId();
        final int firstItemOffset = 43;
        checkedItem = checkedItem - firstItemOffset;
        if (checkedItem >= 0 && checkedItem < phoneOptions.length) {
            return phoneOptions[checkedItem].getMethodId();
        } else {
            return null;
        }
    }

    /**
     * Stores the arrays only; nothing shows until applyStyles or reset rebuilds the groups.
     */
    public void setOptions(MethodOrOption[] phoneNumbers, MethodOrOption[] deliveryMethods) {
        phoneOptions = phoneNumbers;
        deliveryOptions = deliveryMethods;
    }


    /**
     * Returns the config value kept by applyPhoneLinkText, not the selected radio option.
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Every key left empty, so the default config keys are used.
     */
    public void reset() {
        applyStyles(null, null, null);
    }

    /**
     * Empty keys are replaced by default config keys. Texts and colors come first, then the
     * disclaimer link, then buildOptions, which clears and recreates the radio buttons, so any
     * earlier selection is lost.
     */
    public void applyStyles(final String linkColorKey,
                            final String phoneNumberColorKey,
                            final String disclaimerColorKey) {
        String linkColorKey2 = TextUtils.isEmpty(linkColorKey)?"card_otpcontact_pn_link_color":linkColorKey;
        String phoneNumberColorKey2 =TextUtils.isEmpty(phoneNumberColorKey)?"card_otpcontact_pn_text":phoneNumberColorKey;
        String disclaimerColorKey2 = TextUtils.isEmpty(disclaimerColorKey)?"card_otpphonenumberdisclaimer_label_text":disclaimerColorKey;
        ThemeColors.applyBackgroundColor(this, "background_color");
        final PluginConfig config = PluginConfig.getInstance();
        applyTexts(config);
        applyPhoneLinkText(config, linkColorKey2, phoneNumberColorKey2, disclaimerColorKey2);
        buildOptions();
    }

    private void applyTexts(PluginConfig config) {
        phoneNumberLabel.setText(config.getStringRes("card_otpphonenumber_label_text", R.string.sypi_phoneNumberLabel));
        ThemeColors.applyFontColor(phoneNumberLabel);
        selectPhoneNumberLabel.setText(config.getStringRes("card_otpselectphonenumber_label_text", R.string.sypi_phoneNumberGroupTitle));
        ThemeColors.applyFontColor(selectPhoneNumberLabel);
        disclaimerLabel.setText(config.getStringRes("card_otpdisclaimer_label_text", R.string.sypi_phoneNumberGroupTitle));
        ThemeColors.applyFontColor(disclaimerLabel);
        deliveryMethodLabel.setText(config.getStringRes("card_otpdeliverymethod_label_text", R.string.sypi_deliveryGroupTitle));
        ThemeColors.applyFontColor(deliveryMethodLabel);
        nextButton.setText(config.getStringRes("card_otpnext_button_text", R.string.sypi_next));
        ThemeColors.applyButtonColors(nextButton, "card_otpnext_button_color", "card_otpnext_button_text_color");
        cancelButton.setText(config.getStringRes("card_otpcancel_button_text", R.string.sypi_cancel));
        ThemeColors.applySecondaryButtonColors(cancelButton, "card_otpcancel_button_color", "card_otpcancel_button_text_color");
    }

    /**
     * If the disclaimer is empty, the label is left as it was. If the phone number is empty, the
     * disclaimer is shown as plain text. If the phone number is not found in the disclaimer, the
     * disclaimer is also shown as plain text.
     */
    private void applyPhoneLinkText(PluginConfig config, final String linkColorKey,final String phoneNumberColorKey,final String disclaimerColorKey) {
        // The parameter named disclaimerColorKey is used as the key of the disclaimer text itself,
        // and phoneNumberColorKey as the key of the phone number.
        final String disclaimer = config.getString(disclaimerColorKey);
        if(TextUtils.isEmpty(disclaimer))
            return;

        // Stored before the checks below, so getPhoneNumber reflects this call even when the
        // disclaimer ends up as plain text.
        phoneNumber = config.getString(phoneNumberColorKey);
        if(TextUtils.isEmpty(phoneNumber)) {
            phoneDisclaimerLabel.setText(disclaimer);
            return;
        }

        // Only the first occurrence becomes a link, e.g. disclaimer "Call 800 now" with number
        // "800" links characters 5 to 8.
        int startLinkPos = disclaimer.indexOf(phoneNumber);
        if(startLinkPos < 0) {
            phoneDisclaimerLabel.setText(disclaimer);
            return;
        }

        // The whole text gets the theme font color first; the link range is then overlaid with the
        // click span and the resolved link color.
        SpannableStringBuilder ssb = new SpannableStringBuilder(disclaimer);
        ssb.setSpan(new ForegroundColorSpan(ThemeColors.getFontColor()),
                0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int linkColor = ThemeColors.resolveLinkColor(linkColorKey);
        ssb.setSpan(linkSpan, startLinkPos, startLinkPos + phoneNumber.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(linkColor), startLinkPos, startLinkPos + phoneNumber.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod lets the ClickableSpan receive taps.
        phoneDisclaimerLabel.setMovementMethod(LinkMovementMethod.getInstance());
        phoneDisclaimerLabel.setText(ssb, TextView.BufferType.SPANNABLE);

    }

    /**
     * Leaves both groups as they are unless both arrays are set.
     */
    private void buildOptions() {
        if(phoneOptions == null || deliveryOptions == null)
            return;
        // Phone buttons get ids 43, 44, ... and delivery buttons 33, 34, ...; the getters subtract
        // these same bases.
        int itemId = 43;
        RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

        int color = ThemeColors.resolveButtonColor("card_otpoption_color");
        int[] colors = {color, color};
        ColorStateList csl = new ColorStateList(ThemeColors.enabledStateList, colors);

        // Clearing the check before removing the old buttons resets each group's checked id.
        phoneNumberGroup.clearCheck();
        deliveryGroup.clearCheck();
        phoneNumberGroup.removeAllViewsInLayout();
        deliveryGroup.removeAllViewsInLayout();
        phoneNumberGroup.requestLayout();
        deliveryGroup.requestLayout();
        for (MethodOrOption requestMethod : phoneOptions) {
            AppCompatRadioButton rb = new AppCompatRadioButton(getContext());
            rb.setId(itemId++);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            rb.setText(requestMethod.getLabel());
            rb.setSupportButtonTintList(csl);
            phoneNumberGroup.addView(rb, new RadioGroup.LayoutParams(lp));
        }
        // After the loop itemId is one past the last id, so subtracting the count checks the first
        // option, e.g. three options end at 46 and 46 - 3 checks 43. An empty array checks an id
        // no button has, and the getter then returns null.
        phoneNumberGroup.check(itemId - phoneOptions.length);

        itemId = 33;
        for (MethodOrOption requestMethod : deliveryOptions) {
            AppCompatRadioButton rb = new AppCompatRadioButton(getContext());
            rb.setId(itemId++);
            rb.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            rb.setText(requestMethod.getLabel());
            rb.setSupportButtonTintList(csl);
            deliveryGroup.addView(rb, new RadioGroup.LayoutParams(lp));
        }
        deliveryGroup.check(itemId - deliveryOptions.length);
    }

    /**
     * Receives the link tap and the Next and Cancel clicks; the choices are read back through the
     * getters.
     */
    public interface OtpContactListener {
        void onCallPhone();

        void onCancel();

        void onNext();
    }
}
