package com.obrito.plugin;

import android.content.Context;

/**
 * Title, label, inputs and buttons are inherited fields from CreateOrResetPinView.
 */
public class CreatePinView extends CreateOrResetPinView {
    public CreatePinView(Context context) {
        super(context);
    }

	public void updateContent() {
		ThemeColors.applyBackgroundColor( this, "background_color" );
		PluginConfig config = PluginConfig.getInstance();
		// The title always uses the bundled string, unlike the other texts, which come from config
		// keys.
		title.setText( R.string.sypi_createPinTitle );
		label.setText( config.getStringRes( "card_createpin_label_text", R.string.sypi_createPinLabel ) );
		ThemeColors.applyFontColor( label );
		// Both PIN fields are emptied on every update, so an earlier entry never survives a
		// refresh.
		pinInput.setText( "" );
		pinInput.setHint( config.getStringRes( "card_enterpininput_label_text", R.string.sypi_enterPin ) );
		pinRenterInput.setText( "" );
		pinRenterInput.setHint( config.getStringRes( "card_reenterpinintput_label_text", R.string.sypi_reEnterPin ) );
		continueButton.setText( config.getStringRes( "card_createpincontinue_button_text", R.string.sypi_next ) );
		ThemeColors.applyButtonColors( continueButton,
				"card_createpincontinue_button_color",
				"card_createpincontinue_button_text_color" );
        cancelButton.setText( config.getStringRes( "card_createpincancel_button_text", R.string.sypi_cancel ) );
        ThemeColors.applySecondaryButtonColors( cancelButton,
                "card_createpincancel_button_color",
                "card_createpincancel_button_text_color" );
	}
}
