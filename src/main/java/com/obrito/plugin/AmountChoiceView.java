/*
 * Builds the radio list for a payment amount dialog from a JSON array of payment options, with one
 * button for each object element; other elements are skipped. An option whose value is missing,
 * JSON null or empty becomes the custom entry: an "Other amount" button followed by a decimal
 * number field, and any edit to that field checks its button. Every other button shows its value
 * and carries the option object as its tag, so the chosen option can be read back from the checked
 * button. The option whose option_index equals selectedSequence starts checked.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Body of the payment amount dialog: one radio button per payment option, id 1000 + option_index
 * and tagged with the option. The option with an empty value is the custom amount: its button has
 * no tag and is followed by the amount field, and typing there checks it.
 */
public class AmountChoiceView extends LinearLayout {

    public AmountChoiceView(Context context, JsonArray paymentOptions, int selectedSequence, String selectedAmount) {
        super(context);
        setOrientation(VERTICAL);
        // 16dp converted to pixels, for example 32px at density 2.0; the bottom padding stays 0.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, 0);

        final RadioGroup group = new RadioGroup(context);
        group.setId(R.id.sypi_payment_dialog_amounts_list);
        addView(group, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (JsonElement element : paymentOptions) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject option = element.getAsJsonObject();
            int index = Integer.valueOf(getString(option, "option_index"));
            String value = getString(option, "value");

            final RadioButton button = new RadioButton(context);
            // The id is 1000 plus option_index, so option_index 2 gets id 1002; two options with
            // the same index would get the same id.
            button.setId(1000 + index);
            ThemeColors.applyFontColor(button);
            group.addView(button);

            if (value.isEmpty()) {
                button.setText("Other amount");
                EditText customText = new EditText(context);
                customText.setId(R.id.sypi_payment_dialog_amounts_edittext_custom);
                customText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                customText.setHint("$0.00");
                // The saved amount is restored only when the custom option is the selected one.
                if (index == selectedSequence && selectedAmount != null) {
                    customText.setText(selectedAmount);
                }
                // The watcher is added after the restored text is set, so restoring does not fire
                // it; the initial check comes from the selectedSequence test further down.
                customText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        group.check(button.getId());
                    }
                });
                // Added to the RadioGroup right after its button, so the field sits directly
                // beneath it.
                group.addView(customText);
            } else {
                button.setText(value);
                button.setTag(option);
            }

            if (index == selectedSequence) {
                group.check(button.getId());
            }
        }
    }

    /**
     * Missing keys and JSON null both read as "", and an empty value is what marks the custom
     * option.
     */
    private static String getString(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return (element == null || element.isJsonNull()) ? "" : element.getAsString();
    }
}
