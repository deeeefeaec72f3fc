package com.obrito.plugin;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Content is applied in updateContent rather than the constructor, so calling it again picks up
 * newer remote config.
 */
public class ActivateCardView extends RelativeLayout {

	private TextView activationLabel;
    private TextView helpText;
    private TextView cardNumberText;
    private TextView cardNameText;
    private ImageView cardArt;
    private AppCompatButton activateButton;

	public ActivateCardView( Context context ) {
		super( context );
		bindViews();
	}

	private void bindViews() {
		// Inflating with attachToRoot true adds the layout's children into this view. The lookups
		// below search that tree.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.sypi_activate_card_view, this, true);
		activationLabel = (TextView) view.findViewById( R.id.activationLabel );
		cardArt = (ImageView) view.findViewById( R.id.cardArt );
		activateButton = (AppCompatButton) view.findViewById( R.id.btnActivation );
        helpText = (TextView) view.findViewById( R.id.cardTitleHelpText );
        cardNumberText = (TextView) view.findViewById( R.id.cardNumber );
        cardNameText = (TextView) view.findViewById( R.id.cardName );
    }

	public void updateContent() {
		PluginConfig config = PluginConfig.getInstance();
		ThemeColors.applyBackgroundColor( this, "background_color" );

        // Each text is looked up in remote config by key, with a bundled string resource given as
        // the second argument.
        helpText.setText(config.getStringRes( "card_sleeve_label_text", R.string.sypi_overlayHelpText ) );
        ThemeColors.applyFontColor( helpText );

		activationLabel.setText(config.getStringRes( "card_activation_label_text", R.string.sypi_activationLabel ) );
		ThemeColors.applyFontColor( activationLabel );

		activateButton.setText(config.getStringRes( "card_activation_button_text", R.string.sypi_activate ) );
		ThemeColors.applyButtonColors( activateButton,
		                                 "card_activation_button_color",
		                                 "card_activation_button_text_color" );
        // The placeholder number and name are drawn in white over the card art, whatever the theme
        // font color is.
        cardNumberText.setText(config.getString( "card_default_number", "1234 5678 9876 5432" ) );
        cardNumberText.setTextColor( Color.WHITE );
        cardNameText.setText(config.getString( "card_default_name", "Joe Approval" ) );
        cardNameText.setTextColor( Color.WHITE );

		// Art is loaded only when the session has a banner. Otherwise the ImageView keeps what the
		// layout set.
		Banner banner = AppSession.getInstance().getDigitalCardArt();
        if ( banner != null ) {
            ImageLoader.load( banner.getImageUrl(), cardArt );
        }
	}

	public void setActivateAccountCb( OnClickListener activateAccountListener ) {
		activateButton.setOnClickListener( activateAccountListener );
	}

    public void setHelpTextVisibility( boolean visible ) {
        // INVISIBLE keeps the view's space, so the surrounding layout does not shift.
        int v = ( visible ? VISIBLE : INVISIBLE );
        helpText.setVisibility( v );
    }
}
