/*
 * Builds the credit card apply form in code: a step progress header, text inputs, a state spinner,
 * a mobile phone checkbox, two hint links and a Continue button. Each text input is stored in a
 * map under its request field key, and that key is what prefill data, restored form data,
 * validation and the server's field_errors all use to find it. Link and Continue clicks only
 * forward to the presenter given to setListener, so they do nothing until one is set. The
 * presenter then calls getFormData, which either marks the empty required inputs and returns null
 * or returns a trimmed ApplyFormData snapshot. Theme colours and hint link visibility are applied
 * only when bind runs.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obrito.plugin.widget.StepProgressView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The apply form step. Every input is keyed by its apply request field, so prefill data and the
 * server's field_errors map straight onto the inputs. Continue hands over to the presenter, which
 * reads getFormData().
 */
public class ApplyFormView extends LinearLayout {

    /**
     * The values of one filled-in form. originalEmail is the email the form was pre-filled with.
     */
    public static class ApplyFormData {
        /**
         * The public fields can be written by any caller; the private ones below are written only
         * by the enclosing view, or by setEmailAddress for the email.
         */
        public String originalEmail = "";
        public String annualNetIncome = "";
        public String ssnItin = "";
        public String dob = "";

        /**
         * The enclosing view sets these directly in getFormData and reads them in setFormData,
         * since Java lets an outer class reach a nested class's private members.
         */
        private String firstName = "";
        private String lastName = "";
        private String address1 = "";
        private String address2 = "";
        private String city = "";
        private String state = "";
        private String zipCode = "";
        private String emailAddress = "";
        private String primaryPhone = "";
        private boolean mobilePhone = false;
        private String customerId = "";
        private String rewardsNumber = "";

        public String getFirstName() { return firstName; }
        public String getLastName() { return lastName; }
        public String getAddress1() { return address1; }
        public String getAddress2() { return address2; }
        public String getCity() { return city; }
        public String getState() { return state; }
        public String getZipCode() { return zipCode; }
        public String getEmailAddress() { return emailAddress; }
        public String getPrimaryPhone() { return primaryPhone; }
        public boolean isMobilePhone() { return mobilePhone; }
        public String getCustomerId() { return customerId; }
        public String getRewardsNumber() { return rewardsNumber; }

        /**
         * The only setter, so the email is the one value a caller can replace after the form was
         * read.
         */
        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }
    }

    /**
     * Two-letter codes for the 50 states plus DC, handed to the spinner adapter in this order.
     */
    private static final List<String> STATES = Arrays.asList(
            "AL", "AK", "AZ", "AR", "CA", "CO", "CT", "DE", "DC", "FL", "GA", "HI", "ID", "IL", "IN",
            "IA", "KS", "KY", "LA", "ME", "MD", "MA", "MI", "MN", "MS", "MO", "MT", "NE", "NV", "NH",
            "NJ", "NM", "NY", "NC", "ND", "OH", "OK", "OR", "PA", "RI", "SC", "SD", "TN", "TX", "UT",
            "VT", "VA", "WA", "WV", "WI", "WY");

    /** Fields that must not be empty; the others are optional. */
    private static final List<String> REQUIRED = Arrays.asList(
            "first_name", "last_name", "address1", "city", "zip", "phone", "annual_net_income",
            "ssn_itin", "dob");

    /**
     * Insertion-ordered, so prefill and theming walk the inputs in on-screen order. Every key in
     * REQUIRED and every key used by setText and getText must be registered here by addField,
     * because the lookups assume a non-null input.
     */
    private final Map<String, EditText> fields = new LinkedHashMap<>();
    private ApplyFormPresenter listener = null;
    /**
     * Set from prefill or restored data and handed back unchanged in getFormData; no input ever
     * writes it.
     */
    private String originalEmail = "";

    /**
     * The FrameLayout around the step progress view, passed with it to StepProgressView.applyTheme
     * when bind runs.
     */
    private final View progressGroup;
    private final StepProgressView stepProgressView;
    private final TextView titleView;
    private final TextView titleHintLink;
    private final TextView incomeHintLink;
    private final Spinner stateSpinner;
    private final StateAdapter stateAdapter;
    private final CheckBox mobileCheck;
    private final AppCompatButton continueButton;

    public ApplyFormView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.sypi_apply_margin);

        FrameLayout group = new FrameLayout(context);
        stepProgressView = new StepProgressView(context);
        group.addView(stepProgressView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        progressGroup = group;
        addView(group, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(VERTICAL);
        form.setPadding(padding, padding, padding, padding);
        addView(form, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setText("Apply for a Credit Card");
        form.addView(titleView);
        // Clicks only forward to the presenter; with no listener set they do nothing.
        titleHintLink = addLink(form, "What do I need?", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.showTitleHint();
            }
        });

        // The order of these calls is the on-screen order; the state spinner is added between City
        // and ZIP.
        addField(form, "first_name", "First Name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        addField(form, "last_name", "Last Name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        addField(form, "address1", "Address", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        addField(form, "address2", "Apt, Suite (optional)", InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        addField(form, "city", "City", InputType.TYPE_CLASS_TEXT);

        // The state is a spinner, not an EditText, so it is not in fields and goes through
        // selectState, setStateError and the adapter instead.
        stateSpinner = new Spinner(context);
        stateAdapter = new StateAdapter(context);
        stateAdapter.loadHintColor(context);
        stateAdapter.setItems(STATES);
        stateSpinner.setAdapter(stateAdapter);
        form.addView(stateSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        addField(form, "zip", "ZIP Code", InputType.TYPE_CLASS_NUMBER);
        addField(form, "email", "Email Address", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addField(form, "phone", "Primary Phone", InputType.TYPE_CLASS_PHONE);
        mobileCheck = new CheckBox(context);
        mobileCheck.setText("This is a mobile phone");
        form.addView(mobileCheck);
        addField(form, "customer_id", "Customer ID (optional)", InputType.TYPE_CLASS_TEXT);
        addField(form, "rewards_number", "Rewards Number (optional)", InputType.TYPE_CLASS_TEXT);
        addField(form, "annual_net_income", "Annual Net Income", InputType.TYPE_CLASS_NUMBER);
        incomeHintLink = addLink(form, "What counts as income?", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.showIncomeHint();
            }
        });
        // The number class with the password variation masks the digits as they are typed.
        addField(form, "ssn_itin", "SSN or ITIN",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        addField(form, "dob", "Date of Birth (MM/DD/YYYY)", InputType.TYPE_CLASS_DATETIME);

        continueButton = new AppCompatButton(context);
        continueButton.setText("Continue");
        continueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.submitForm();
            }
        });
        form.addView(continueButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates one input and registers it under key. A type that is only a variation, such as
     * TYPE_TEXT_VARIATION_PERSON_NAME (0x60), has no class bits: 0x60 & TYPE_MASK_CLASS is 0, so
     * TYPE_CLASS_TEXT is added to give 0x61. A type that already names a class, such as
     * TYPE_CLASS_NUMBER, passes through unchanged.
     */
    private void addField(LinearLayout form, String key, String hint, int inputType) {
        EditText input = new EditText(getContext());
        input.setHint(hint);
        input.setInputType((inputType & InputType.TYPE_MASK_CLASS) == 0
                ? InputType.TYPE_CLASS_TEXT | inputType : inputType);
        form.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        fields.put(key, input);
    }

    private TextView addLink(LinearLayout form, String text, OnClickListener click) {
        TextView link = new TextView(getContext());
        link.setText(text);
        link.setOnClickListener(click);
        form.addView(link);
        return link;
    }

    public void setListener(ApplyFormPresenter listener) {
        this.listener = listener;
    }

    /**
     * Shows the given step names with this form marked as step 1.
     */
    public void setStepNames(List<String> names) {
        stepProgressView.setStepNames(names);
        stepProgressView.setCurrentStep(1);
    }

    /**
     * Applies theme colours and shows each hint link only when its hint box is enabled.
     */
    public void bind() {
        PluginConfig config = PluginConfig.getInstance();
        StepProgressView.applyTheme(stepProgressView, progressGroup);
        setBackgroundColor(config.getBackgroundColor());
        ThemeColors.applyFontColor(titleView);
        ThemeColors.applyFontColor(mobileCheck);
        for (EditText input : fields.values()) {
            ThemeColors.applyFontColor(input);
        }
        ThemeColors.applyLinkColor(titleHintLink);
        ThemeColors.applyLinkColor(incomeHintLink);
        // When a config key is absent the default is false, so its link is hidden.
        titleHintLink.setVisibility(config.getBoolean("apply_form_title_hint_box_enabled", false) ? VISIBLE : GONE);
        incomeHintLink.setVisibility(config.getBoolean("apply_annualincome_hint_box_enabled", false) ? VISIBLE : GONE);
        ThemeColors.applyButtonColors(continueButton, "button_color", "button_font_color");
    }

    /**
     * Fills the inputs from the host's prefill data. Null leaves the form as it is.
     */
    public void setPrefillData(ApplyPreFillData data) {
        if (data == null) {
            return;
        }
        // Every registered input is overwritten. A key missing from the prefill data reads as "",
        // so any text already typed in that input is cleared.
        for (Map.Entry<String, EditText> field : fields.entrySet()) {
            field.getValue().setText(data.get(field.getKey()));
        }
        // State and email get extra handling: the state code moves the spinner, and the email,
        // besides filling its input, is kept as originalEmail.
        selectState(data.get("state"));
        originalEmail = data.get("email");
    }

    /**
     * Restores a form kept by the presenter.
     */
    public void setFormData(ApplyFormData data) {
        // Expects a non-null data object and copies each of its values into the matching input,
        // the spinner or the checkbox.
        setText("first_name", data.firstName);
        setText("last_name", data.lastName);
        setText("address1", data.address1);
        setText("address2", data.address2);
        setText("city", data.city);
        selectState(data.state);
        setText("zip", data.zipCode);
        setText("email", data.emailAddress);
        setText("phone", data.primaryPhone);
        mobileCheck.setChecked(data.mobilePhone);
        setText("customer_id", data.customerId);
        setText("rewards_number", data.rewardsNumber);
        setText("annual_net_income", data.annualNetIncome);
        setText("ssn_itin", data.ssnItin);
        setText("dob", data.dob);
        originalEmail = data.originalEmail;
    }

    /**
     * Returns null, with the missing fields marked, while a required field is empty or no state is
     * chosen.
     */
    public ApplyFormData getFormData() {
        // Every required field is checked rather than stopping at the first, so all the empty ones
        // get an error at once. Text made only of whitespace counts as empty.
        boolean valid = true;
        for (String key : REQUIRED) {
            EditText input = fields.get(key);
            if (TextUtils.isEmpty(input.getText().toString().trim())) {
                input.setError("Required");
                valid = false;
            }
        }
        // Position 0 is treated as no state chosen and gives ""; only later positions are read
        // from the adapter.
        String state = stateSpinner.getSelectedItemPosition() > 0
                ? stateAdapter.getItemAt(stateSpinner.getSelectedItemPosition()) : "";
        if (TextUtils.isEmpty(state)) {
            setStateError("Required");
            valid = false;
        }
        if (!valid) {
            return null;
        }

        // Values come trimmed from getText, and optional fields left blank come back as "".
        ApplyFormData data = new ApplyFormData();
        data.firstName = getText("first_name");
        data.lastName = getText("last_name");
        data.address1 = getText("address1");
        data.address2 = getText("address2");
        data.city = getText("city");
        data.state = state;
        data.zipCode = getText("zip");
        data.emailAddress = getText("email");
        data.primaryPhone = getText("phone");
        data.mobilePhone = mobileCheck.isChecked();
        data.customerId = getText("customer_id");
        data.rewardsNumber = getText("rewards_number");
        data.annualNetIncome = getText("annual_net_income");
        data.ssnItin = getText("ssn_itin");
        data.dob = getText("dob");
        data.originalEmail = originalEmail;
        return data;
    }

    /**
     * Shows the server's field_errors ({field: message}) on the matching inputs.
     */
    public void setErrors(JsonObject fieldErrors) {
        // A message that is not a JSON primitive, such as an object, an array or JSON null, is
        // shown as "Invalid". A key that matches an input puts the message there, "state" puts it
        // on the spinner, and any other key is ignored.
        for (Map.Entry<String, JsonElement> error : fieldErrors.entrySet()) {
            String message = error.getValue().isJsonPrimitive() ? error.getValue().getAsString() : "Invalid";
            EditText input = fields.get(error.getKey());
            if (input != null) {
                input.setError(message);
            } else if ("state".equals(error.getKey())) {
                setStateError(message);
            }
        }
    }

    private void setStateError(String message) {
        // The error goes on the spinner's currently shown item view, and only when that view is a
        // TextView; otherwise nothing is shown.
        View selected = stateSpinner.getSelectedView();
        if (selected instanceof TextView) {
            ((TextView) selected).setError(message);
        }
    }

    private void selectState(String state) {
        // An index above 0 is selected; any result of 0 or less selects position 0, which
        // getFormData treats as no state.
        int index = stateAdapter.indexOf(state);
        stateSpinner.setSelection(index > 0 ? index : 0);
    }

    /**
     * Looks the input up by key; the key must have been registered by addField.
     */
    private void setText(String key, String value) {
        fields.get(key).setText(value);
    }

    /**
     * Returns the input's text with leading and trailing whitespace removed.
     */
    private String getText(String key) {
        return fields.get(key).getText().toString().trim();
    }
}
