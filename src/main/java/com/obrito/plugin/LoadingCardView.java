package com.obrito.plugin;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Placeholder card shown while loading: art plus config-driven default number and name in white.
 */
public class LoadingCardView extends FrameLayout {

    private TextView helpText;
    private TextView cardNumberText;
    private TextView cardNameText;
    private ImageView cardArt;

    public LoadingCardView( Context context ) {
        super( context );
        bindViews();
    }

    private void bindViews() {
        LayoutInflater inflater = LayoutInflater.from( getContext() );
        inflater.inflate( R.layout.sypi_loading_card_view, this, true );
        cardArt = (ImageView) findViewById( R.id.cardArt );
        helpText = (TextView) findViewById( R.id.cardTitleHelpText );
        cardNumberText = (TextView) findViewById( R.id.cardNumber );
        cardNameText = (TextView) findViewById( R.id.cardName );
    }

    /**
     * Can be called again to re-apply remote config. Art loads only when the session has a banner.
     */
    public void updateContent() {
        PluginConfig config = PluginConfig.getInstance();
        ThemeColors.applyBackgroundColor( this, "background_color" );
        helpText.setText(config.getStringRes( "card_sleeve_label_text", R.string.sypi_overlayHelpText ) );
        ThemeColors.applyFontColor( helpText );
        cardNumberText.setText(config.getString( "card_default_number", "1234 5678 9876 5432" ) );
        cardNumberText.setTextColor( Color.WHITE );
        cardNameText.setText(config.getString( "card_default_name", "Joe Approval" ) );
        cardNameText.setTextColor( Color.WHITE );
        Banner banner = AppSession.getInstance().getDigitalCardArt();
        if ( banner != null ) {
            ImageLoader.load( banner.getImageUrl(), cardArt );
        }
    }
}
