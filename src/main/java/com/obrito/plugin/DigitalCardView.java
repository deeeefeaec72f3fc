package com.obrito.plugin;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrito.plugin.digitalcard.models.DigitalCard;
import com.obrito.plugin.widget.BarcodePagerView;

public class DigitalCardView extends RelativeLayout {

	private BarcodePagerView barcodeView;
	private TextView cardNumberText;
	private TextView cardNameText;
	private TextView helpLabel;
	private TextView accountNameText;
	private TextView accountNumberText;
	private TextView detailsToggleButton;
	private TextView detailedNumberText;
	private TextView expirationText;
	private TextView cvvText;
	private TextView helpTextView;   //set visibility to hide it.
	private TextView rewardsText;
	private View detailsGroup;
	private ImageView cardArt;
	private DigitalCard card = null;

	/**
	 * Toggles between VISIBLE and INVISIBLE. GONE, as set by clearCard, counts as hidden, so the
	 * next tap shows the group. Analytics fires only on expand.
	 */
	private final View.OnClickListener detailsToggleListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			int oldVisibility = detailsGroup.getVisibility();
			int newVisibility = (oldVisibility != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
			String newLabel = (oldVisibility != View.VISIBLE ? "Hide Details" : "Show Details");
			if ( newVisibility == View.VISIBLE ) {
				EventTracker.trackEvent( "Digital Card", "Pay View", "Expanded" );
			}
			detailsToggleButton.setText( newLabel );
			detailsGroup.setVisibility( newVisibility );
		}
	};
	/**
	 * Shown as the rewards line and passed to the barcode. Null or empty hides the rewards line.
	 */
	private String partnerId = null;

	public DigitalCardView( Context context ) {
        super( context );
        bindViews();
    }

    private void bindViews() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.sypi_digital_card_view, this, true);
        cardArt = (ImageView) view.findViewById( R.id.cardArt );
        barcodeView = (BarcodePagerView) view.findViewById( R.id.barcodePagerView );
        cardNumberText = (TextView) view.findViewById( R.id.cardNumber );
        cardNameText = (TextView) view.findViewById( R.id.cardName );
        helpLabel = (TextView) view.findViewById( R.id.helpLabel );
        accountNameText = (TextView) view.findViewById( R.id.cardAccountName );
        accountNumberText = (TextView) view.findViewById( R.id.cardAccNumber );
        detailsToggleButton = (TextView) view.findViewById( R.id.showHideDetails );
        detailedNumberText = (TextView) view.findViewById( R.id.detailedNumber );
		rewardsText = (TextView) view.findViewById( R.id.rewardsNumber );
        expirationText = (TextView) view.findViewById( R.id.expirationDate );
        cvvText = (TextView) view.findViewById( R.id.cvvDetail );
        detailsGroup = view.findViewById( R.id.detailsGroup );
		helpTextView = (TextView) view.findViewById( R.id.cardTitleHelpText );
        detailsToggleButton.setOnClickListener( detailsToggleListener );
    }

    /**
     * Defaults are written first, then populateDetails overwrites name and number when a card is
     * set. Reversing the order would show the placeholders over real data.
     */
    public void refresh() {
	    PluginConfig config = PluginConfig.getInstance();
		ThemeColors.applyBackgroundColor( this, "background_color" );
		helpTextView.setText(config.getStringRes( "card_sleeve_label_text", R.string.sypi_overlayHelpText ) );
		ThemeColors.applyFontColor( helpTextView );
		helpLabel.setText(config.getStringRes( "card_helpscan_label_text", R.string.sypi_helpScanLabel ) );
		ThemeColors.applyFontColor( helpLabel );
		cardNumberText.setText(config.getString( "card_default_number", "1234 5678 9876 5432" ) );
		cardNumberText.setTextColor( Color.WHITE );
		cardNameText.setText(config.getString( "card_default_name", "Joe Approval" ) );
		cardNameText.setTextColor( Color.WHITE );
        ThemeColors.applyFontColor( detailedNumberText );
		ThemeColors.applyFontColor( expirationText );
		ThemeColors.applyFontColor( cvvText );
		ThemeColors.applyFontColor( rewardsText );
		Banner banner = AppSession.getInstance().getDigitalCardArt();
		if ( banner != null ) {
			ImageLoader.load( banner.getImageUrl(), cardArt );
		}
		populateDetails();
		// Called after showBarcode so the pager redraws whatever data was just set.
		barcodeView.refresh();
    }

	private void populateDetails() {
    	if ( card == null ) {
    	    return;
        }
		cardNameText.setText( card.getDisplayName() );
		accountNameText.setText( card.getDisplayName() );
		// A null or short number leaves the ending line empty. The card and CVV lines above show the
		// literal "null".
		String cardNumber = card.getCardNumber();
		cardNumberText.setText( cardNumber );
		detailedNumberText.setText( String.format( "Card: %s", cardNumber ) );
		cvvText.setText( String.format( "CVV: %s", card.getCvv() ) );
		try {
			// Best effort to show the users Card Ending in
			if ( cardNumber != null && cardNumber.length() >= 4 ) {
				int length = cardNumber.length();
				accountNumberText.setText( String.format( "Card Ending in %s",
				                                          cardNumber.substring( length - 4, length ) ) );
			} else {
				accountNumberText.setText( "" );
			}
			expirationText.setText( String.format( "Expiration: %s", card.getValidityDate() ) );
			if ( !TextUtils.isEmpty( partnerId ) ) {
				rewardsText.setText( String.format( "Rewards: %s", partnerId ) );
				rewardsText.setVisibility( VISIBLE );
			} else {
				rewardsText.setVisibility( GONE );
			}
			showBarcode();
		}
		catch ( Exception ex ) {
		    return;
		}
	}

	private void showBarcode() {
    	if ( card == null ) {
    		return;
	    }
		// Hidden first. It stays hidden when the pattern or type is empty, the type is "none", or
		// no data can be built.
		barcodeView.setVisibility( GONE );
		PluginConfig config = PluginConfig.getInstance();
		String patternStr = config.getString( "card_barcode_pattern" );
		String patternType = config.getString( "card_barcode_type" );
		if ( !TextUtils.isEmpty( patternStr ) &&
		     !TextUtils.isEmpty( patternType ) &&
		     !"none".equalsIgnoreCase( patternType ) ) {
			String data = buildBarcodeData( card, patternStr );
			if ( data == null ) {
				return;
			}
			barcodeView.setVisibility( VISIBLE );
			barcodeView.setBarcode( data, patternType, partnerId, patternType );
		}
	}

	/**
	 * Every NUM, EXP and CVV token is replaced. For example, "NUM|EXP" with "4111" and "12/30"
	 * gives "4111|12/30". Returns null when both number and expiry are empty. An empty field
	 * leaves its token as literal text.
	 */
	public static String buildBarcodeData( DigitalCard card, String pattern ) {
    	String number = card.getCardNumber();
    	String expDate = card.getValidityDate();
    	String cvv = card.getCvv();
    	if ( TextUtils.isEmpty( number ) && TextUtils.isEmpty( expDate ) ) {
    		return null;
	    }
	    if ( !TextUtils.isEmpty( number ) ) {
		    pattern = pattern.replace( "NUM", number );
	    }
	    if ( !TextUtils.isEmpty( expDate ) ) {
		    pattern = pattern.replace( "EXP", expDate );
	    }
	    if ( !TextUtils.isEmpty( cvv ) ) {
		    pattern = pattern.replace( "CVV", cvv );
	    }
		return pattern;
    }

	/**
	 * Resets the card, partner id and all card text. The details group becomes GONE, so the toggle
	 * treats it as hidden.
	 */
	public void clearCard() {
	    card = null;
	    partnerId = null;
	    barcodeView.clear();
		cardNameText.setText( "" );
		accountNameText.setText( "" );
		cardNumberText.setText( "" );
		detailedNumberText.setText( "" );
		accountNumberText.setText( "" );
		expirationText.setText( "" );
		cvvText.setText( "" );
		rewardsText.setText( "" );
		cardArt.setImageDrawable( null );
		detailsToggleButton.setText( "Show Details" );
		detailsGroup.setVisibility( GONE );
		barcodeView.setVisibility( GONE );
    }

    /**
     * Only stores the card. refresh() must run for it to be displayed.
     */
    public void setCard( DigitalCard card ) {
    	this.card = card;
    }

    public void setPartnerId( String id ) {
    	partnerId = id;
    }

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable( "saved_instance", super.onSaveInstanceState() );
		bundle.putSerializable( "sypi.currentCardKey", card );
		bundle.putString( "sypi.partnerIdKey", partnerId );
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState( Parcelable inState ) {
		// State that is not a Bundle was not produced here and goes straight to the superclass.
		if ( !( inState instanceof Bundle ) ) {
			super.onRestoreInstanceState( inState );
			return;
		}
		Bundle bundle = (Bundle) inState;
		card = (DigitalCard) bundle.getSerializable( "sypi.currentCardKey" );
		partnerId = bundle.getString( "sypi.partnerIdKey" );
		Parcelable restore = bundle.getParcelable( "saved_instance" );
		// Restored values are not drawn until refresh() runs.
		super.onRestoreInstanceState( restore );
	}

	public void setHelpTextVisibility(boolean visible){
		int v = (visible ? VISIBLE : INVISIBLE);
		helpTextView.setVisibility( v );
	}
}
