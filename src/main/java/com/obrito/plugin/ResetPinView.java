/*
 * Reset-PIN variant of the shared PIN form: it adds no behavior, only reset-specific texts and
 * colors.
 */
package com.obrito.plugin;

import android.content.Context;

public class ResetPinView extends CreateOrResetPinView {

    public ResetPinView(Context context) {
        super(context);
    }

    /**
     * Reads each text from PluginConfig by key, passing a string resource alongside, then themes
     * the title, label and both buttons.
     */
    public void applyResetPinText() {
        ThemeColors.applyBackgroundColor(this,"background_color");

        PluginConfig remoteConfig = PluginConfig.getInstance();
        title.setText(remoteConfig.getStringRes("card_resetpin_header_label_text", R.string.sypi_resetPin));
        ThemeColors.applyFontColor(title);

        label.setText(remoteConfig.getStringRes("card_resetpin_label_text", R.string.sypi_optLabel));
        ThemeColors.applyFontColor(label);

        // Emptying both fields discards earlier entries and re-runs the shared text watcher, so
        // the continue button is re-evaluated for the empty form.
        pinInput.setText("");
        pinInput.setHint(remoteConfig.getStringRes(
                "card_resetpin_enterpininput_label_text", R.string.sypi_enterPin));

        pinRenterInput.setText("");
        pinRenterInput.setHint(remoteConfig.getStringRes(
                "card_resetpin_reenterpinintput_label_text", R.string.sypi_reEnterPin));

        continueButton.setText(remoteConfig.getStringRes(
                "card_resetpincontinue_button_text", R.string.sypi_next));
        ThemeColors.applyButtonColors(continueButton,
                "card_resetpincontinue_button_color",
                "card_resetpincontinue_button_text_color");

        cancelButton.setText(remoteConfig.getStringRes(
                "card_resetpincancel_button_text", R.string.sypi_cancel));
        ThemeColors.applySecondaryButtonColors(cancelButton,
                "card_resetpincancel_button_color","card_resetpincancel_button_text_color");
    }

}
