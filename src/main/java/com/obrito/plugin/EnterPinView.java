package com.obrito.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrito.plugin.widget.PinInputView;

public class EnterPinView extends LinearLayout {
    private ImageView cardArt;
    private TextView helpText;
    private TextView enterPinLabel;
    private TextView resetPinButton;
    private PinInputView pinInput;
    private View bottomSpacer;
    private View pinFrame;

	public EnterPinView( Context context ) {
		super( context );
		bindViews();

		// The view fills its parent.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
		                                                            ViewGroup.LayoutParams.MATCH_PARENT );
		setLayoutParams( params );

		Resources r = getResources();
		int hPad = r.getDimensionPixelSize( R.dimen.sypi_card_pad );
		int vPad = r.getDimensionPixelSize( R.dimen.sypi_card_pad );
		int topPad = r.getDimensionPixelSize( R.dimen.sypi_top_card_padding );
		// Left, right and bottom share the card pad. Only the top uses its own dimension.
		setPadding( hPad, topPad, hPad, vPad );
	}

	private void bindViews() {
		setOrientation( VERTICAL );
		setGravity( Gravity.CENTER );

		// Inflated into this view, so the lookups below use this view's findViewById.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		inflater.inflate( R.layout.sypi_enter_pin_view, this, true );
		helpText = (TextView) findViewById( R.id.cardTitleHelpText );
		enterPinLabel = (TextView) findViewById( R.id.enterPinLabel );
		resetPinButton = (TextView) findViewById( R.id.resetPin );
		cardArt = (ImageView) findViewById( R.id.cardArt );
		pinInput = (PinInputView) findViewById( R.id.enterPinInput );
		bottomSpacer = findViewById( R.id.bottomSpacer );
		pinFrame = findViewById( R.id.enterPinFrame );
	}

    public void refresh() {
		// The same theme color goes on this view, the PIN frame and the spacer so they read as one
		// surface.
		int backgroundColor = ThemeColors.getThemeColor();
		super.setBackgroundColor( backgroundColor );
    	pinFrame.setBackgroundColor( backgroundColor );
	    bottomSpacer.setBackgroundColor( backgroundColor );
		pinInput.setPinInputColor( ThemeColors.getFontColor() );
		PluginConfig config = PluginConfig.getInstance();
		helpText.setText(config.getStringRes( "card_sleeve_label_text", R.string.sypi_overlayHelpText ) );
		ThemeColors.applyFontColor( helpText );
		enterPinLabel.setText(config.getStringRes( "card_enterpin_label_text", R.string.sypi_enterPinLabel ) );
		ThemeColors.applyFontColor( enterPinLabel );
		resetPinButton.setText(config.getStringRes( "card_resetpin_link_text", R.string.sypi_resetPin ) );
		ThemeColors.applyLinkColor( resetPinButton, "card_resetpin_link_text_color" );
		Banner banner = AppSession.getInstance().getDigitalCardArt();
		if ( banner != null ) {
			ImageLoader.load( banner.getImageUrl(), cardArt );
		}
    }

    /**
     * Returns null when validatePinFormat reports an error, so callers must handle null. The toast
     * is posted to the view's queue, so it runs on the UI thread.
     */
    public String getPin() {
		String pin = pinInput.getText().toString();
		final String pinError = DigitalCardApi.validatePinFormat( pin );
		if ( !TextUtils.isEmpty( pinError ) ) {
			pin = null;
			post( new Runnable() {
				@Override public void run() {
					Toast.makeText( getContext(), pinError, Toast.LENGTH_LONG ).show();
				}
			} );
		}
		return pin;
	}

	public void setResetPinCb( OnClickListener onResetPin ) {
		resetPinButton.setOnClickListener( onResetPin );
	}

	public void setEnterPinCb( Runnable pinEntered ) {
		pinInput.setPinSubmitCallback( pinEntered );
	}

	public void clearPin() {
		// Posted, so clearing happens after the current UI work, such as a running submit
		// callback, has finished.
		post( clearPinTask );
	}

	/**
	 * One Runnable is reused for every clear.
	 */
	private final Runnable clearPinTask = new Runnable() {
		@Override
		public void run() {
			pinInput.setText( "" );
		}
	};

	public void setHelpTextVisibility( boolean visible ) {
	    int v = ( visible ? VISIBLE : INVISIBLE );
	    helpText.setVisibility( v );
    }
}
