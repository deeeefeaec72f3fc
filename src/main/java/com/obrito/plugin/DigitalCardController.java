/*
 * Runs the digital card sleeve as a state machine: one panel at a time is swapped into a scroll
 * container, and button taps and API replies are routed by the current State value. First
 * activation moves from the activate panel through OTP delivery selection, code verification and
 * PIN creation to a card view request, and ends on the card panel. A PIN reset follows a similar
 * path. A device with a saved locator starts on PIN entry instead. Most API calls share
 * responseCallback, so the state field must be set before each request, because handleResponse
 * reads it when the reply arrives to pick the handler. createInstance(view) binds the real views;
 * a controller made without a view has a null sleeveLayout, so its guarded methods return without
 * acting.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.digitalcard.models.CardViewResponse;
import com.obrito.plugin.digitalcard.models.CreatePinResponse;
import com.obrito.plugin.digitalcard.models.DigitalCard;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;
import com.obrito.plugin.digitalcard.models.OtpResponse;
import com.obrito.plugin.widget.SleevedLayout;

import java.lang.ref.WeakReference;

public final class DigitalCardController
{
    /**
     * Starts out pointing at a controller with no views, held only weakly, so it can be collected
     * at any time. createInstance swaps in the view-bound controller, and getInstance reads it
     * back.
     */
    private static WeakReference<DigitalCardController> instance = new WeakReference<>( new DigitalCardController() );

    /**
     * Null only in the view-less controller. Nearly every entry point checks it first, which makes
     * such a controller inert.
     */
    private SleevedLayout sleeveLayout;
    /**
     * Holds exactly one panel at a time. showView clears it and adds the next panel.
     */
    private NestedScrollView cardScrollView;
    private View contentGroup;
    /**
     * Holds the panel last passed to showView. It is compared by identity so the same panel is not
     * removed and re-added.
     */
    private View currentView = null;
    private ResetPinView resetPinView;
    private EnterPinView enterPinView;

    private ActivateCardView activateView;
    private CreatePinView createPinView;

    private OtpPhoneSelectView phoneSelectView;
    private OtpVerifyView otpVerifyView;
    private DigitalCardView digitalCardView;
    private LoadingCardView loadingCardView;
    private View progressView = null;
    /**
     * Set before each API request and read when the reply arrives. handleResponse, showFailure and
     * the shared click listeners all branch on it, so changing the order of assignment and request
     * changes which handler sees a reply.
     */
    private State state = State.ACTIVATE_INIT;
    /**
     * Created only by the view-bound constructor. showActivatedCard starts it when there is no
     * logged-in session, and the countdown text is shown through updateRightFooter.
     */
    private SessionCountdownTimer  countdownTimer = null;
    /**
     * Neutral button of the generic error dialog. It minimizes the sleeve first, so after an error
     * the user is returned to the collapsed card rather than left on the failed panel.
     */
    final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
    {
        public void onClick( DialogInterface dialog, int button )
        {
            if ( DigitalCardController.this.sleeveLayout != null )
            {
                DigitalCardController.this.sleeveLayout.minimize();
            }
            if ( dialog != null )
            {
                dialog.dismiss();
            }
        }
    };

    // Called when Cancel selected on pin Lockout dialog
    final DialogInterface.OnClickListener lockoutCancelListener =  new DialogInterface.OnClickListener()
    {
        public void onClick( DialogInterface dialog, int button )
        {
            if ( DigitalCardController.this.sleeveLayout != null )
            {
                DigitalCardController.this.sleeveLayout.minimize();
            }
            // Logs the cancel choice under the session label (SnapShot, Account or Login) from
            // currentSessionLabel, then closes the dialog without starting a reset.
            EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN", "Pin Lockout", "Cancel" );
            if ( dialog != null )
            {
                dialog.dismiss();
            }
        }
    };

    /**
     * Tied to the phone number link on the OTP selection panel. It builds a tel: URI from the
     * selected number and starts an ACTION_DIAL intent, which opens the dialer with the number
     * filled in rather than placing the call. A detached controller or an empty number does
     * nothing.
     */
    private final Runnable dialPhoneRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            String phoneNumber = DigitalCardController.this.phoneSelectView.getPhoneNumber();
            if ( TextUtils.isEmpty(phoneNumber) )
            {
                return;
            }
            String uri = "tel:" + phoneNumber;
            Intent intent = new Intent( Intent.ACTION_DIAL );
            intent.setData( Uri.parse( uri ) );
            AppSession.getInstance().getCurrentContext().startActivity( intent );
        }
    };

    private TextView titleHelpText;
    /**
     * Posted by applyTutorial, which checks sleeveLayout before posting, so this body uses the
     * sleeve without its own null check. When the card feature is disabled, it only hides the
     * sleeve. Otherwise it re-themes the containers and asks every panel to reload its configured
     * texts.
     */
    private final Runnable refreshTutorialRunnable = new Runnable()
    {
        public void run()
        {
            PluginConfig config = PluginConfig.getInstance();
            if ( !config.isCardEnabled() )
            {
                DigitalCardController.this.sleeveLayout.setSleeveIsHidden( true );
                return;
            }
            DigitalCardController.this.sleeveLayout.setSleeveIsHidden( false );
            ThemeColors.applyBackgroundColor( DigitalCardController.this.sleeveLayout, "background_color" );
            ThemeColors.applyBackgroundColor( DigitalCardController.this.cardScrollView, "background_color" );
            // The built-in title is used only when the configuration has no value for this key.
            String cardTitle = config.getString( "card_tutorial_content", "Introducing the new Digital Card" );
            DigitalCardController.this.titleHelpText.setText(cardTitle );
            DigitalCardController.this.activateView.updateContent();
            DigitalCardController.this.phoneSelectView.applyTexts();
            DigitalCardController.this.otpVerifyView.applyTexts();
            DigitalCardController.this.createPinView.updateContent();
            DigitalCardController.this.digitalCardView.refresh();
            DigitalCardController.this.enterPinView.refresh();
        }
    };

    /**
     * Registered with the sleeve as its scroll-to-top callback. It resets the inner scroll
     * position, then shows help text on the three panels that have it only when the sleeve is
     * maximized and hides it otherwise.
     */
    private final Runnable scrollToTopRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            boolean helpShown = DigitalCardController.this.sleeveLayout.isMaximized();
            View innerBase = DigitalCardController.this.contentGroup.findViewById( R.id.sypi_fragment_base );
            if ( innerBase != null )
            {
                innerBase.scrollTo( 0, 0 );
            }
            DigitalCardController.this.activateView.setHelpTextVisibility( helpShown );
            DigitalCardController.this.digitalCardView.setHelpTextVisibility( helpShown );
            DigitalCardController.this.enterPinView.setHelpTextVisibility( helpShown );
        }
    };

    /**
     * Handler for the left footer link. The sleeve always minimizes first. The pay-view states
     * only log a close. The loading state does nothing more. Every other state, including partly
     * finished OTP or PIN steps, is logged as Back to Account and returned to the activate panel,
     * which drops that progress.
     */
    private final Runnable footerBackRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            DigitalCardController.this.sleeveLayout.minimize();
            switch ( DigitalCardController.this.state )
            {
                case ENTER_PIN_CARD_VIEW:
                case ENTER_PIN:
                case SHOW_ACTIVATED_CARD:
                    EventTracker.trackEvent( "Digital Card", "Pay View", "Close" );
                    break;
                case LOADING_CARD_VIEW:
                    break;
                default:
                    EventTracker.trackEvent( "Digital Card", "Activate Digital Card", "Back to Account" );
                    DigitalCardController.this.showActivate();
            }
        }
    };

    /**
     * Called by the sleeve when its size changes. It acts only when the sleeve is now maximized,
     * so minimizing is ignored. Most states just log a screen event. LOADING_CARD_VIEW instead
     * starts a new card view request, so reopening the sleeve over the loading panel retries the
     * fetch.
     */
    private final Runnable onMaximizeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            boolean isOpening = DigitalCardController.this.sleeveLayout.isMaximized();
            if ( !isOpening )
            {
                return;
            }
            switch ( DigitalCardController.this.state )
            {
                case ACTIVATE_INIT:
                    EventTracker.trackEvent( "Digital Card", "Activate Digital Card" );
                    break;
                case OTP:
                case OTP_RESET:
                case OTP_NEW_DEVICE:
                case VERIFY_CODE:
                case VERIFY_CODE_RESET:
                case VERIFY_CODE_NEW_DEVICE:
                case VERIFY_RESEND:
                case VERIFY_RESEND_RESET:
                case VERIFY_RESEND_NEW_DEVICE:
                case CREATE_PIN:
                case RESET_PIN:
                case CARD_VIEW:
                case RESET_CARD_VIEW:
                case ENTER_PIN_CARD_VIEW:
                    break;
                case ENTER_PIN:
                    EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN" );
                    break;
                case SHOW_ACTIVATED_CARD:
                    EventTracker.trackEvent( "Digital Card", "Pay View" );
                    break;
                case LOADING_CARD_VIEW:
                {
                    DigitalCardController.this.fetchCardViewAfterOtp();
                    break;
                }
                case RESET_PIN_INIT:
                    break;
            }
        }
    };

    private final Runnable showProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            // The guard above keeps the view-less controller, whose progressView was never
            // assigned, from being touched here.
            DigitalCardController.this.progressView.setVisibility( View.VISIBLE );
        }
    };

    private final Runnable hideProgressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            DigitalCardController.this.progressView.setVisibility( View.GONE );
        }
    };
    /**
     * Clears the saved card locator by saving null and shows the activate panel. It maximizes the
     * sleeve again only when the help overlay has already been seen, so a first-time user still
     * gets the overlay tap before the sleeve opens.
     */
    private final Runnable returnToActivateRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            DigitalCardApi.saveCardLocator(null);
            showActivate();
            if ( DigitalCardApi.isHelpOverlayShown() != true )
            {
                return;
            }
            DigitalCardController.this.sleeveLayout.maximize();
        }
    };

    /**
     * Posted when a card view reply says the device needs a one-time passcode. The locator is
     * cleared, and the state is set to OTP_NEW_DEVICE before the selection panel appears. The next
     * Continue then requests an OTP, and showVerifyCode later maps that state to
     * VERIFY_CODE_NEW_DEVICE.
     */
    private final Runnable startOtpRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            DigitalCardApi.saveCardLocator(null);
            DigitalCardController.this.state = State.OTP_NEW_DEVICE;
            DigitalCardController.this.showOtpStep1();
        }
    };

    /**
     * Restores the sleeve to its resting size, turns help text back on for the three panels that
     * have it, and then picks the starting panel again through resetScreen.
     */
    private final Runnable restoreViewRunnable = new Runnable() {
        @Override
        public void run() {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            DigitalCardController.this.sleeveLayout.restore();
            DigitalCardController.this.activateView.setHelpTextVisibility( true );
            DigitalCardController.this.digitalCardView.setHelpTextVisibility( true );
            DigitalCardController.this.enterPinView.setHelpTextVisibility( true );
            resetScreen();
        }
    };

    /**
     * Acts only when there is no longer a logged-in session. It collapses the sleeve and resets
     * the panel, so a card shown before a pause is not left visible afterward.
     */
    private final Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            if ( (DigitalCardController.this.sleeveLayout != null) &&
                    (AppSession.getInstance().hasSession() != true) )
            {
                DigitalCardController.this.sleeveLayout.minimize();
                resetScreen();
            }
        }
    };

    private final View.OnClickListener resetPinClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View button )
        {
            // The reset link on the PIN entry panel logs the tap, then goes through startResetPin,
            // which refuses when nobody is logged in.
            EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN", "Reset Pin" );
            startResetPin();
        }
    };

    /**
     * Shared primary-button handler for the activate, OTP selection, OTP verify, create PIN and
     * reset PIN panels. The current state decides what the button means. For example, after
     * showVerifyCode has set VERIFY_CODE, the same listener submits the code instead of requesting
     * one. States with no primary action ignore the tap.
     */
    private final View.OnClickListener continueClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View button )
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            switch ( DigitalCardController.this.state )
            {
                case CREATE_PIN:
                case RESET_PIN:
                    submitPin();
                    break;
                case OTP:
                case OTP_RESET:
                case OTP_NEW_DEVICE:
                    requestDeliveryOtp();
                    break;
                case VERIFY_CODE:
                case VERIFY_CODE_RESET:
                case VERIFY_CODE_NEW_DEVICE:
                    submitOtpCode();
                    break;
                case ACTIVATE_INIT:
                    startActivation();
                    break;
                case CARD_VIEW:
                case RESET_CARD_VIEW:
                case RESET_PIN_INIT:
                case VERIFY_RESEND:
                case VERIFY_RESEND_RESET:
                case SHOW_ACTIVATED_CARD:
                case ENTER_PIN_CARD_VIEW:
                case VERIFY_RESEND_NEW_DEVICE:
                case ENTER_PIN:
                case LOADING_CARD_VIEW:
                    break;
            }
        }
    };

    /**
     * Shared cancel handler. It first logs the step being left, then clears every input that could
     * hold a PIN, a passcode or a phone selection, and finally picks the panel to fall back to
     * before collapsing the sleeve.
     */
    private final View.OnClickListener cancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View button )
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            switch ( DigitalCardController.this.state )
            {
                case CREATE_PIN:
                    EventTracker.trackEvent( "Digital Card", "Create PIN", "Cancel" );
                    break;
                case RESET_PIN:
                    EventTracker.trackEvent( "Digital Card", "Reset PIN", "Cancel" );
                    break;
                case OTP:
                case OTP_RESET:
                case OTP_NEW_DEVICE:
                    EventTracker.trackEvent( "Digital Card", "OTP", "Step1", "Cancel" );
                    break;
                case VERIFY_CODE:
                case VERIFY_CODE_RESET:
                case VERIFY_RESEND:
                case VERIFY_RESEND_RESET:
                    EventTracker.trackEvent( "Digital Card", "OTP", "OTP Code", "Cancel" );
                    break;
                default:
                    break;
            }

            // Clear fields in views that could contain private data
            DigitalCardController.this.enterPinView.clearPin();
            DigitalCardController.this.resetPinView.clearInputs();
            DigitalCardController.this.otpVerifyView.clearInput();
            DigitalCardController.this.phoneSelectView.clearSelection();
            DigitalCardController.this.createPinView.clearInputs();

            // First-activation steps go back to activation. Reset, new-device and loading steps go
            // to the loading panel, from where reopening the sleeve triggers a new card fetch.
            switch ( DigitalCardController.this.state )
            {
                case OTP:
                case VERIFY_CODE:
                case CREATE_PIN:
                case VERIFY_RESEND:
                    DigitalCardController.this.showActivate();
                    DigitalCardController.this.sleeveLayout.minimize();
                    break;
                case LOADING_CARD_VIEW:
                case OTP_RESET:
                case VERIFY_CODE_RESET:
                case RESET_PIN:
                case VERIFY_RESEND_RESET:
                case OTP_NEW_DEVICE:
                case VERIFY_CODE_NEW_DEVICE:
                case VERIFY_RESEND_NEW_DEVICE:
                    DigitalCardController.this.showLoadingCard();
                    DigitalCardController.this.sleeveLayout.minimize();
                    break;
                // Example: with no logged-in session and a saved locator, canShowEnterPin is true
                // and the PIN panel is shown. With a logged-in session, the activate panel is
                // shown instead.
                default:
                {
                    if ( DigitalCardController.this.canShowEnterPin() )
                    {
                        DigitalCardController.this.showEnterPin();
                    }
                    else
                        {
                        DigitalCardController.this.showActivate();
                    }
                    DigitalCardController.this.sleeveLayout.minimize();
                }
                break;
            }
        }
    };

    // User clicked on the Resend link.  The passcode is in the process of being resent.  Show a progress indicator
    // over the card while this process is ongoing to let the user know something is happening.
    private final View.OnClickListener resendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View button )
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            // Both IDs come from the selections made on the OTP selection panel. If either is
            // empty, the tap returns before the state is changed or any request is sent.
            String deliveryMethod = DigitalCardController.this.phoneSelectView.getDeliveryMethodId();
            String phoneNumber = DigitalCardController.this.phoneSelectView.getPhoneNumberId();
            if ( (TextUtils.isEmpty( deliveryMethod )) || (TextUtils.isEmpty( phoneNumber )) )
            {
                return;
            }
            // default sits in the same group as VERIFY_CODE, so any state other than the reset or
            // new-device verify states becomes VERIFY_RESEND.
            switch ( DigitalCardController.this.state ) {
                default:
                case VERIFY_CODE:
                    DigitalCardController.this.state = State.VERIFY_RESEND;
                    break;
                case VERIFY_CODE_RESET:
                    DigitalCardController.this.state = State.VERIFY_RESEND_RESET;
                    break;
                case VERIFY_CODE_NEW_DEVICE:
                    DigitalCardController.this.state = State.VERIFY_RESEND_NEW_DEVICE;
                    break;
            }
            PlugInController.getInstance().showProgress();
            // The reset flag is true only for VERIFY_RESEND_RESET. Because the state is now in the
            // VERIFY_RESEND group, handleResponse sends the reply to handleOtpRequestResponse,
            // which returns the state to the matching code-entry state.
            DigitalCardApi.requestOtp( deliveryMethod, phoneNumber, DigitalCardController.this.state == State.VERIFY_RESEND_RESET,
                    DigitalCardController.this.responseCallback );
        }
    };

    // Called when the entered pin is complete.
    private final Runnable submitPinRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if ( DigitalCardController.this.sleeveLayout == null )
            {
                return;
            }
            // Needs both the entered PIN and a card id saved from an earlier card view. Setting
            // ENTER_PIN_CARD_VIEW before the request makes handleResponse pass the reply to
            // handleCardViewResponse, which logs Enter PIN outcomes for this state.
            String pinCode = DigitalCardController.this.enterPinView.getPin();
            String cardId = DigitalCardApi.getSavedCardId();
            if ( (TextUtils.isEmpty( pinCode )) || (TextUtils.isEmpty( cardId )) )
            {
                return;
            }
            PlugInController.getInstance().showProgress();
            DigitalCardController.this.state = State.ENTER_PIN_CARD_VIEW;
            DigitalCardApi.requestCardViewWithPin( cardId, pinCode, DigitalCardController.this.responseCallback );
        }
    };

    // Called when Reset selected on Pin Lockout dialog
    final DialogInterface.OnClickListener resetPinDialogListener = new DialogInterface.OnClickListener()
    {
        public void onClick( DialogInterface dialog, int button )
        {
            // After logging the reset choice, the dialog is closed before startResetPin, so the
            // reset progress and any login message are not shown under an open dialog.
            EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN", "Pin Lockout", "Reset Pin" );
            if ( dialog != null )
            {
                dialog.dismiss();
            }
            startResetPin();
        }
    };

    // Handles the card view response requested by loadCardView().
    private final ResponseCallback activationResponseCallback = new ResponseCallback()
    {
        @Override
        public void onSuccess( JsonObject response )
        {
            // Shows the first-use help overlay (only if it was never dismissed) and hides the
            // progress indicator before the reply is looked at, so both happen even when the reply
            // is then ignored.
            DigitalCardController.this.showTutorialHelp();
            PlugInController.getInstance().hideProgress();
            CardViewResponse parsedResponse = DigitalCardApi.parseCardViewResponse( response );
            // When the reply cannot be parsed or has no success flag, this callback returns
            // quietly and keeps the current panel, unlike enterPinResponseCallback.
            if ( (parsedResponse == null) || (parsedResponse.isSuccess() == null) )
            {
                return;
            }

            String nextStep = parsedResponse.getNextStep();
            // The server wants activation to start over. When no card is saved for this user,
            // resetToActivate also clears the stored locator. Otherwise only the activate panel is
            // shown.
            if ( "activation_initiate".equalsIgnoreCase( nextStep ) )
            {
                boolean hasSavedCardId = DigitalCardApi.hasCardSavedForUser();
                if ( !hasSavedCardId )
                {
                    DigitalCardController.this.resetToActivate();
                    return;
                }
                DigitalCardController.this.showActivate();
                return;
            }
            String cardId = parsedResponse.getCardId();
            DigitalCard newCard = parsedResponse.getDigitalCard();
            // A reply without both a card and a card id leaves the user on the loading panel. From
            // there, reopening the sleeve calls fetchCardViewAfterOtp.
            if ( (newCard == null) || (TextUtils.isEmpty( cardId )) )
            {
                    DigitalCardController.this.showLoadingCard();
                return;
            }

            // Saving the locator makes later starts (the constructor and resetScreen) open on PIN
            // entry instead of activation.
            DigitalCardApi.saveCardLocator( cardId );
            DigitalCardController.this.digitalCardView.setCard( newCard );
            DigitalCardController.this.digitalCardView.setPartnerId( parsedResponse.getPartnerId() );
            DigitalCardController.this.showActivatedCard();
        }

        @Override
        public void onFailure( Exception exception )
        {
            // A transport failure only moves to the loading panel. No dialog is shown on this
            // path.
            PlugInController.getInstance().hideProgress();
            DigitalCardController.this.showLoadingCard();
        }
    };

    // Handles the card view response requested by fetchCardViewAfterOtp().
    private final ResponseCallback enterPinResponseCallback = new ResponseCallback()
    {
        @Override
        public void onSuccess( JsonObject response )
        {
            DigitalCardController.this.showTutorialHelp();
            PlugInController.getInstance().hideProgress();
            CardViewResponse parsedResponse = DigitalCardApi.parseCardViewResponse( response );
            // Unlike the loadCardView handler, a reply that cannot be used here shows the loading
            // panel plus a generic error dialog, because the user was waiting on this request.
            if ( (parsedResponse == null) || (parsedResponse.isSuccess() == null) )
            {
                DigitalCardController.this.showLoadingCard();
                DigitalCardController.this.showGenericError();
                return;
            }

            String errorStatus = parsedResponse.getErrorStatus();
            // Lockout is checked before the next step, so a locked-out user sees the lockout
            // dialog even if the reply also names another step.
            if ( "mopay_pin_lockout".equalsIgnoreCase( errorStatus ) )
            {
                DigitalCardController.this.showPinLockout();
                return;
            }

            String nextStep = parsedResponse.getNextStep();
            if ( "activation_initiate".equalsIgnoreCase( nextStep ) )
            {
                boolean hasSavedCardId = DigitalCardApi.hasCardSavedForUser();
                if ( !hasSavedCardId )
                {
                    DigitalCardController.this.resetToActivate();
                    return;
                }
                DigitalCardController.this.showActivate();
                return;
            }

            // An OTP is needed only when needsOtp agrees and both option lists are present. If
            // either list is missing, the code falls through and tries to show the card, which
            // then fails with the generic error when no card came back.
            if ( DigitalCardController.this.needsOtp( parsedResponse ) )
            {
                OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods = parsedResponse.getDeliveryMethods();
                OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneNumbers = parsedResponse.getPhoneNumbers();
                if ( (deliveryMethods != null) && (phoneNumbers != null) )
                {
                    DigitalCardController.this.phoneSelectView.setMethodOptions( phoneNumbers, deliveryMethods );
                    DigitalCardController.this.startNewDeviceOtp();
                    return;
                }
            }

            String cardId = parsedResponse.getCardId();
            DigitalCard newCard = parsedResponse.getDigitalCard();
            if ( (newCard == null) || (TextUtils.isEmpty( cardId )) )
            {
                DigitalCardController.this.showLoadingCard();
                DigitalCardController.this.showGenericError();
                return;
            }

            DigitalCardApi.saveCardLocator( cardId );
            DigitalCardController.this.digitalCardView.setCard( newCard );
            DigitalCardController.this.digitalCardView.setPartnerId( parsedResponse.getPartnerId() );
            DigitalCardController.this.showActivatedCard();
        }

        @Override
        public void onFailure( Exception exception )
        {
            PlugInController.getInstance().hideProgress();
            DigitalCardController.this.showLoadingCard();
            DigitalCardController.this.showGenericError();
        }
    };

    /**
     * Used for callbacks from the Card API for all calls except the card view requests.
     */
    final ResponseCallback responseCallback = new ResponseCallback()
    {
        @Override
        public void onSuccess( JsonObject result )
        {
            // Replies are routed by the state at the moment they arrive, not by which request was
            // sent. handleResponse picks the handler.
            DigitalCardController.this.handleResponse( result );
        }

        @Override
        public void onFailure( Exception reason )
        {
            // showFailure builds its message from the current state as well, so the same exception
            // text is shown with a step-specific title.
            showFailure( reason );
        }
    };

    private View helpOverlayGroup;

    /**
     * Tapping the overlay hides it, opens the sleeve and records that the overlay was seen.
     * showTutorialHelp and returnToActivateRunnable read that record.
     */
    private View.OnClickListener helpOverlayClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            DigitalCardController.this.helpOverlayGroup.setVisibility( View.GONE );
            DigitalCardController.this.sleeveLayout.maximize();
            DigitalCardApi.markHelpOverlayShown();
        }
    };

    /**
     * Builds the view-less controller used before createInstance runs. With a null sleeveLayout,
     * the guarded public methods return immediately.
     */
    private DigitalCardController()
    {
        sleeveLayout = null;
        cardScrollView = null;
    }

    /**
     * The lookups must come before setupViews because setupViews wires helpOverlayGroup, and the
     * sleeve callbacks must be registered before any panel is shown. The starting panel depends
     * only on whether a locator is saved: none gives activation, one gives PIN entry.
     */
    private DigitalCardController( View view )
    {
        this.countdownTimer = new SessionCountdownTimer();
        Context context = view.getContext();
        sleeveLayout = ( (SleevedLayout) view.findViewById( R.id.sleevedLayout ) );
        cardScrollView = ( (NestedScrollView) sleeveLayout.findViewById( R.id.fgCardView ) );
        contentGroup = sleeveLayout.findViewById( R.id.sypi_contentGroup );
        progressView = view.findViewById( R.id.sypi_fragment_progress );
        helpOverlayGroup = view.findViewById( R.id.helpOverlayGroup );
        titleHelpText = ((TextView) view.findViewById( R.id.cardTitleHelpText ) );
        setupViews( context );
        sleeveLayout.setScrollToTopRunnable( scrollToTopRunnable );
        sleeveLayout.setLeftFooterOnCb( footerBackRunnable );
        sleeveLayout.setOnMaximizeCb( onMaximizeRunnable );
        boolean hasSavedLocator = DigitalCardApi.hasSavedLocator();
        if ( !hasSavedLocator )
        {
            showActivate();
        }
        else
            {
            showEnterPin();
        }
    }

    /**
     * Builds each panel once. The Continue and Cancel listeners are shared, so every panel's
     * buttons go through the state switch. The card and loading panels get no button callbacks
     * here.
     */
    private void setupViews( Context context )
    {
        helpOverlayGroup.setOnClickListener( helpOverlayClickListener );

        this.digitalCardView = new DigitalCardView( context );

        this.enterPinView = new EnterPinView( context );
        this.enterPinView.setResetPinCb( resetPinClickListener );
        this.enterPinView.setEnterPinCb( submitPinRunnable );
        this.resetPinView = new ResetPinView( context );
        this.resetPinView.setCancelButtonCb( cancelClickListener );
        this.resetPinView.setContinueButtonCb( continueClickListener );
        this.activateView = new ActivateCardView( context );
        this.activateView.setActivateAccountCb( continueClickListener );
        phoneSelectView = new OtpPhoneSelectView( context );
        phoneSelectView.setNextButtonCb( continueClickListener );
        phoneSelectView.setCancelButtonCb( cancelClickListener );
        phoneSelectView.setPhoneNumberLinkOnClick( dialPhoneRunnable );
        otpVerifyView = new OtpVerifyView( context );
        otpVerifyView.setVerifyButtonCb( continueClickListener );
        otpVerifyView.setCancelButtonCb( cancelClickListener );
        otpVerifyView.setResendCb( resendClickListener );
        createPinView = new CreatePinView( context );
        createPinView.setContinueButtonCb( continueClickListener );
        createPinView.setCancelButtonCb( cancelClickListener );
        loadingCardView = new LoadingCardView( context );
    }

    /**
     * Enables touch again, which undoes the lock set by startActivation or startResetPin, shows
     * only the back footer and sets ACTIVATE_INIT, so a Continue tap then starts activation.
     */
    private void showActivate()
    {
        applyFooterStyles();
        sleeveLayout.setTouchControlsAreDisabled( false );
        sleeveLayout.setRightFooterIsVisible( false );
        sleeveLayout.setLeftFooterIsVisible( true );
        state = State.ACTIVATE_INIT;
        activateView.updateContent();
        showView( activateView );
    }

    /**
     * Clears any earlier PIN before the panel is shown, so a returning user never sees stale
     * digits.
     */
    private void showEnterPin()
    {
        applyFooterStyles();
        sleeveLayout.setTouchControlsAreDisabled( false );
        sleeveLayout.setRightFooterIsVisible( false );
        sleeveLayout.setLeftFooterIsVisible( true );
        state = State.ENTER_PIN;
        enterPinView.clearPin();
        enterPinView.refresh();
        showView( enterPinView );
    }

    /**
     * The right footer, used for the session countdown, is shown only without a logged-in session,
     * and only then is the timer started. The PIN is cleared after the card appears so it is not
     * kept once it has been used.
     */
    private void showActivatedCard()
    {
        applyFooterStyles();
        sleeveLayout.setTouchControlsAreDisabled( false );
        if ( AppSession.getInstance().hasSession() != true )
        {
            this.countdownTimer.start();
            sleeveLayout.setRightFooterIsVisible( true );
        }
        else {
            sleeveLayout.setRightFooterIsVisible( false );
        }
        sleeveLayout.setLeftFooterIsVisible( true );
        state = State.SHOW_ACTIVATED_CARD;
        digitalCardView.refresh();
        showView( digitalCardView );
        enterPinView.clearPin();
    }

    /**
     * Unlike the other show methods, this one does not reapply the footer styles. It sets
     * LOADING_CARD_VIEW, which onMaximizeRunnable uses to retry the fetch.
     */
    private void showLoadingCard()
    {
        sleeveLayout.setTouchControlsAreDisabled( false );
        sleeveLayout.setRightFooterIsVisible( false );
        sleeveLayout.setLeftFooterIsVisible( true );
        loadingCardView.updateContent();
        state = State.LOADING_CARD_VIEW;
        showView( loadingCardView );
    }

    /**
     * Does not change the state, so callers set OTP, OTP_RESET or OTP_NEW_DEVICE first. That value
     * decides which flag and handler the following request uses.
     */
    private void showOtpStep1()
    {
        hideFooters();
        phoneSelectView.applyTexts();
        showView( phoneSelectView );
        EventTracker.trackEvent( "Digital Card", "OTP", "Step1" );
    }

    /**
     * Moves from the request step to the matching code-entry step: OTP_RESET gives
     * VERIFY_CODE_RESET, OTP_NEW_DEVICE gives VERIFY_CODE_NEW_DEVICE, and any other state,
     * normally OTP, gives VERIFY_CODE. The input is cleared so an old code is not sent again.
     */
    private void showVerifyCode()
    {
        hideFooters();
        EventTracker.trackEvent( "Digital Card", "OTP", "OTP Code" );
        if ( state == State.OTP_RESET )
        {
            state = State.VERIFY_CODE_RESET;
        }
        else if ( state == State.OTP_NEW_DEVICE )
        {
            state = State.VERIFY_CODE_NEW_DEVICE;
        }
        else
        {
            state = State.VERIFY_CODE;
        }
        otpVerifyView.clearInput();
        otpVerifyView.applyTexts();
        showView( otpVerifyView );
    }

    /**
     * Callers set the state first. RESET_PIN shows the reset panel; any other state shows the
     * create panel with its inputs cleared. Continue then reaches submitPin, which reads from the
     * matching panel.
     */
    private void showCreatePin()
    {
        hideFooters();
        if ( state == State.RESET_PIN )
        {
            EventTracker.trackEvent( "Digital Card", "Reset PIN" );
            this.resetPinView.applyResetPinText();
            showView( resetPinView );
        }
        else {
            EventTracker.trackEvent( "Digital Card", "Create PIN" );
            this.createPinView.clearInputs();
            this.createPinView.updateContent();
            showView( createPinView );
        }
    }

    /**
     * The back link text falls back to the built-in resource when the configuration has no value.
     * The link and timer colors are resolved from theme keys on each call, so a theme change
     * appears the next time a panel is shown.
     */
    private void applyFooterStyles()
    {
        if ( sleeveLayout == null )
        {
            return;
        }
        PluginConfig config = PluginConfig.getInstance();
        int backStringId = R.string.sypi_backToAccount;
        String lblText = config.getStringRes( "card_backtoaccount_link_text", backStringId );
        sleeveLayout.setLeftFooterText( lblText );
        int backButtonColor = ThemeColors.resolveLinkColor( "card_backtoaccount_link_text_color" );
        sleeveLayout.setLeftFooterTextColor( backButtonColor );
        int timerColor = ThemeColors.resolveFontColor( "card_pagedisplay_timer" );
        sleeveLayout.setRightFooterTextColor( timerColor );
    }

    /**
     * Identity check: showing the panel that is already shown does nothing. removeAllViewsInLayout
     * removes the old panel without asking for a layout pass, and the addView call that follows
     * triggers one.
     */
    private void showView( View t )
    {
        if ( this.currentView != t )
        {
            cardScrollView.removeAllViewsInLayout();
            cardScrollView.addView( t );
            this.currentView = t;
        }
    }

    /**
     * When the weak reference has been cleared, this returns a new view-less controller without
     * storing it. Callers then get the inert behavior until createInstance runs again.
     */
    public static synchronized DigitalCardController getInstance()
    {
        DigitalCardController instance = DigitalCardController.instance.get();
        if ( instance == null )
        {
            return new DigitalCardController();
        }

        return instance;
    }

    /**
     * Only a weak reference is kept here, so the caller must hold the returned controller strongly
     * for as long as the views live. Otherwise getInstance may fall back to a view-less one.
     */
    public static synchronized DigitalCardController createInstance( View view )
    {
        DigitalCardController instance = new DigitalCardController( view );
        DigitalCardController.instance = new WeakReference<>( instance );
        return instance;
    }

    /**
     * Snapshot mode is checked before the session, so a snapshot user with a session is still
     * labelled SnapShot. Without a session, the label is Login.
     */
    static String currentSessionLabel()
    {
        AppSession session = AppSession.getInstance();
        if ( session.isSnapshotMode() )
        {
            return "SnapShot";
        }

        if ( session.hasSession() )
        {
            return "Account";
        }

        return "Login";
    }

    /**
     * Used by the OTP and PIN steps, so neither footer link can take the user out of the middle of
     * a step.
     */
    private void hideFooters()
    {
        if ( sleeveLayout == null )
        {
            return;
        }
        sleeveLayout.setLeftFooterIsVisible( false );
        sleeveLayout.setRightFooterIsVisible( false );
    }

    /**
     * Showing the sleeve also depends on the card feature being enabled in the configuration.
     * Hiding it, below, is always allowed.
     */
    public void showSleeve()
    {
        if ( sleeveLayout == null )
        {
            return;
        }

        PluginConfig config = PluginConfig.getInstance();
        if ( config.isCardEnabled() != true )
        {
            return;
        }

        sleeveLayout.setSleeveIsHidden( false );
    }

    public void hideSleeve()
    {
        if ( sleeveLayout == null )
        {
            return;
        }

        sleeveLayout.setSleeveIsHidden( true );
    }

    /**
     * The refresh is posted to the UI thread, so this can be called from any thread. The sleeve
     * check happens here because the posted runnable does not repeat it.
     */
    public void applyTutorial()
    {
        if ( sleeveLayout == null )
        {
            return;
        }

        UiThreadUtil.post( refreshTutorialRunnable );
    }

    public void resetToActivate()
    {
        if ( sleeveLayout == null )
        {
            return;
        }

        UiThreadUtil.post( returnToActivateRunnable );
    }

    /**
     * No sleeve check here. The posted startOtpRunnable checks instead.
     */
    private void startNewDeviceOtp()
    {
        UiThreadUtil.post( startOtpRunnable );
    }

    /**
     * Changes the footer only while the card itself is shown. With a logged-in session, the footer
     * is blanked instead of showing the timer text.
     */
    void updateRightFooter( String timerText )
    {
        if ( sleeveLayout == null )
        {
            return;
        }

        if ( state != State.SHOW_ACTIVATED_CARD )
        {
            return;
        }

        if ( AppSession.getInstance().hasSession() )
        {
            sleeveLayout.setRightFooterText( "");
        }
        else
        {
            sleeveLayout.setRightFooterText( timerText );
        }
    }

    void restoreView()
    {
        if ( sleeveLayout == null )
        {
            return;
        }

        UiThreadUtil.post( restoreViewRunnable );
    }

    /**
     * Posted without a check here. resumeRunnable itself checks the sleeve and the session.
     */
    void resumeAfterPause()
    {
        UiThreadUtil.post( resumeRunnable );
    }

    /**
     * Chooses the start panel the same way the constructor does, then clears the card data from
     * the card panel so it cannot be shown again until a new card view arrives.
     */
    private void resetScreen()
    {
        boolean hasSavedLocator = DigitalCardApi.hasSavedLocator();
        if ( !hasSavedLocator )
        {
            showActivate();
        }
        else
        {
            showEnterPin();
        }
        this.digitalCardView.clearCard();
    }

    /**
     * Returns false when the sleeve is missing, still animating or not maximized, leaving the back
     * press to the caller. Otherwise it consumes it: first-activation steps return to activation,
     * reset steps return to PIN entry, and anything else, including the new-device steps,
     * collapses the sleeve.
     */
    public boolean handleBack()
    {
        if ( isInteractive() != true )
        {
            return false;
        }

        switch ( state )
        {
            case OTP:
            case VERIFY_CODE:
            case CREATE_PIN:
            case VERIFY_RESEND:
                showActivate();
                break;
            case OTP_RESET:
            case VERIFY_CODE_RESET:
            case RESET_PIN:
            case VERIFY_RESEND_RESET:
                showEnterPin();
                break;
            default:
                this.sleeveLayout.minimize();
                break;
        }

        return true;
    }

    public boolean isInteractive()
    {
        // All three conditions must hold. For example, a maximized sleeve that is still animating
        // is not yet interactive.
        return (this.sleeveLayout != null) && (this.sleeveLayout.isTransitioning() != true)
                && (this.sleeveLayout.isMaximized() == true);
    }

    /**
     * RESET_PIN_INIT, set by startResetPin, becomes OTP_RESET. Any other state becomes OTP. The
     * reset flag sent in requestDeliveryOtp depends on this choice.
     */
    private void startOtpFlow()
    {
        if ( state == State.RESET_PIN_INIT )
        {
            state = State.OTP_RESET;
        }
        else
        {
            state = State.OTP;
        }
        showOtpStep1();
    }

    /**
     * The PIN comes from the reset panel or the create panel, depending on the state, and a null
     * PIN means nothing is sent. The state stays CREATE_PIN or RESET_PIN, so
     * handleCreatePinResponse receives the reply.
     */
    private void submitPin()
    {
        boolean isResetPin = state == State.RESET_PIN;
        String pin = isResetPin ? this.resetPinView.getPin() : this.createPinView.getPin();
        if ( pin == null )
        {
            return;
        }
        if ( isResetPin )
        {
            EventTracker.trackEvent( "Digital Card", "Reset PIN", "Continue" );
        }
        else
        {
            EventTracker.trackEvent( "Digital Card", "Create PIN", "Continue" );
        }
        PlugInController.getInstance().showProgress();
        DigitalCardApi.createPin( pin, isResetPin, this.responseCallback );
    }

    private void submitOtpCode()
    {
        // A null code stops here. The keyboard is hidden before the request so the progress
        // indicator and the reply dialogs are not covered.
        String passCode = this.otpVerifyView.getPassCode();
        if ( passCode == null )
        {
            return;
        }
        this.otpVerifyView.hideKeyboard();
        EventTracker.trackEvent( "Digital Card", "OTP", "OTP Code", "Verify" );
        PlugInController.getInstance().showProgress();
        // The reset flag is true only for VERIFY_CODE_RESET. The new-device and first-activation
        // verifies both send false.
        DigitalCardApi.submitOtp( passCode, state == State.VERIFY_CODE_RESET, this.responseCallback );
    }

    /**
     * Checks the delivery method before the phone number and reports the first one missing. The
     * reply then reaches handleOtpResponse, because the state is still in the OTP group.
     */
    private void requestDeliveryOtp()
    {
        String deliveryMethod = this.phoneSelectView.getDeliveryMethodId();
        if ( TextUtils.isEmpty( deliveryMethod ) )
        {
            ErrorDialogs.showMessage( "Select a delivery method" );
            return;
        }
        String phoneNumber = this.phoneSelectView.getPhoneNumberId();
        if ( TextUtils.isEmpty( phoneNumber ) )
        {
            ErrorDialogs.showMessage( "Select a phone number" );
            return;
        }
        PlugInController.getInstance().showProgress();
        DigitalCardApi.requestOtp( deliveryMethod, phoneNumber, state == State.OTP_RESET, this.responseCallback );
        EventTracker.trackEvent( "Digital Card", "OTP", "Step1", "Next" );
    }

    /**
     * Needs a logged-in session. Touch is locked and RESET_PIN_INIT is set before the request, so
     * handleResetInitResponse gets the reply, and it or showFailure unlocks touch again on
     * failure.
     */
    private void startResetPin()
    {
        AppSession session = AppSession.getInstance();
        if ( session.hasSession() != true )
        {
            ErrorDialogs.showMessage( "You must log in first." );
            EventTracker.trackEvent( "Error", "Please log in to reset your pin" );
            return;
        }
        PlugInController.getInstance().showProgress();
        this.sleeveLayout.setTouchControlsAreDisabled( true );
        state = State.RESET_PIN_INIT;
        DigitalCardApi.initiateReset( this.responseCallback );
    }

    /**
     * The state stays ACTIVATE_INIT, as set by showActivate, so handleResponse sends the reply to
     * handleActivationInitResponse. Touch is locked until that handler or showFailure unlocks it.
     */
    private void startActivation()
    {
        AppSession session = AppSession.getInstance();
        if ( session.hasSession() != true )
        {
            ErrorDialogs.showMessage( "You must log in first." );
            EventTracker.trackEvent( "Error", "Please log in to Activate Digital Card" );
            return;
        }
        EventTracker.trackEvent( "Digital Card", "Activate Digital Card", "Activate" );
        PlugInController.getInstance().showProgress();
        this.sleeveLayout.setTouchControlsAreDisabled( true );
        DigitalCardApi.initiateActivation( this.responseCallback );
    }

    /**
     * The message depends on the step that failed. Touch is unlocked again only for the states
     * whose start methods locked it (activation, reset start and card views), and a card view
     * failure also clears the entered PIN.
     */
    private void showFailure( Exception exception )
    {
        PlugInController.getInstance().hideProgress();
        exception.printStackTrace();
        String message;
        switch ( state )
        {
            case OTP_RESET:
            case OTP_NEW_DEVICE:
            case OTP:
                message = "One time pass code failure";
                break;
            case VERIFY_CODE_RESET:
            case VERIFY_CODE_NEW_DEVICE:
            case VERIFY_CODE:
                message = "Verify PassCode failure";
                break;
            case RESET_PIN:
            case CREATE_PIN:
                message = "Create pin failure";
                break;
            case VERIFY_RESEND_RESET:
            case VERIFY_RESEND_NEW_DEVICE:
            case VERIFY_RESEND:
                message = "Resend passcode failure";
                break;
            case ACTIVATE_INIT:
                sleeveLayout.setTouchControlsAreDisabled( false );
                message = "Initial Activation failure";
                break;
            case ENTER_PIN_CARD_VIEW:
            case RESET_CARD_VIEW:
            case CARD_VIEW:
                this.enterPinView.clearPin();
                sleeveLayout.setTouchControlsAreDisabled( false );
                message = "Card View failure";
                break;
            case RESET_PIN_INIT:
                sleeveLayout.setTouchControlsAreDisabled( false );
                message = "Reset Pin failed";
                break;
            case ENTER_PIN:
            case SHOW_ACTIVATED_CARD:
            case LOADING_CARD_VIEW:
            default:
                message = "An error has occurred";
                break;
        }
        ErrorDialogs.showMessage( message );
    }

    /**
     * Several states share one handler. For example, VERIFY_RESEND, VERIFY_RESEND_RESET and
     * VERIFY_RESEND_NEW_DEVICE all go to handleOtpRequestResponse. States that send no request
     * through this callback only hide the progress indicator.
     */
    private void handleResponse( JsonObject data )
    {
        switch ( this.state )
        {
            case OTP_NEW_DEVICE:
                handleOtpResponse( data );
                break;
            case OTP:
                handleOtpResponse( data );
                break;
            case OTP_RESET:
                handleOtpResponse( data );
                break;
            case VERIFY_CODE:
                handleOtpSubmitResponse( data );
                break;
            case VERIFY_CODE_RESET:
                handleOtpSubmitResponse( data );
                break;
            case VERIFY_CODE_NEW_DEVICE:
                handleOtpSubmitResponse( data );
                break;
            case CREATE_PIN:
                handleCreatePinResponse( data );
                break;
            case RESET_PIN:
                handleCreatePinResponse( data );
                break;
            case CARD_VIEW:
                handleCardViewResponse( data );
                break;
            case RESET_CARD_VIEW:
                handleCardViewResponse( data );
                break;
            case VERIFY_RESEND:
                handleOtpRequestResponse( data );
                break;
            case VERIFY_RESEND_RESET:
                handleOtpRequestResponse( data );
                break;
            case VERIFY_RESEND_NEW_DEVICE:
                handleOtpRequestResponse( data );
                break;
            case ACTIVATE_INIT:
                handleActivationInitResponse( data );
                break;
            case ENTER_PIN_CARD_VIEW:
                handleCardViewResponse( data );
                break;
            case RESET_PIN_INIT:
                handleResetInitResponse( data );
                break;
            case LOADING_CARD_VIEW:
            case ENTER_PIN:
            case SHOW_ACTIVATED_CARD:
            default:
                PlugInController.getInstance().hideProgress();
                break;
        }
    }

    private void handleOtpRequestResponse( JsonObject response )
    {
        PlugInController.getInstance().hideProgress();
        // After a resend, the state leaves the VERIFY_RESEND family and returns to code entry. The
        // reset variant maps to VERIFY_CODE_RESET, the new-device variant maps to
        // VERIFY_CODE_NEW_DEVICE and every other variant maps to VERIFY_CODE.
        this.state = state == State.VERIFY_RESEND_RESET ? State.VERIFY_CODE_RESET :
                state == State.VERIFY_RESEND_NEW_DEVICE ? State.VERIFY_CODE_NEW_DEVICE :
                State.VERIFY_CODE;
        // The state has already returned to code entry, so a failed resend only shows a message
        // and keeps the verify panel. A success changes nothing more.
        OtpResponse parsedResponse = DigitalCardApi.parseOtpResponse( response );
        if ( (parsedResponse == null) || (parsedResponse.isSuccess() == null) ||
                ( !parsedResponse.isSuccess() ) )
        {
            String message;
            if ( (parsedResponse == null) || TextUtils.isEmpty( parsedResponse.getErrors() ) )
            {
                message = "Otp Request did not succeed";
            }
            else
            {
                message = parsedResponse.getErrors();
            }
            ErrorDialogs.showMessage( message );
        }
    }

    /**
     * pin_create skips OTP entirely and goes straight to the reset PIN panel. Otherwise delivery
     * methods must be present to start OTP_RESET. Without them, the state returns to ENTER_PIN and
     * touch is unlocked.
     */
    private void handleResetInitResponse( JsonObject data )
    {
        PlugInController.getInstance().hideProgress();
        String nextStep = JsonTool.getStringOrEmpty( data, "next_step" );
        if ( "pin_create".equalsIgnoreCase( nextStep )) {
            this.state = State.RESET_PIN;
            showCreatePin();
        }
        else {
            OtpPhoneAndDeliveryMethods parsed = DigitalCardApi.parseOtpPhoneMethods( data );
            if ( (parsed == null) || (parsed.getDeliveryMethods() == null) ) {
                this.state = State.ENTER_PIN;
                this.sleeveLayout.setTouchControlsAreDisabled(false);
                ErrorDialogs.showMessage("Reset Pin did not succeed");
            } else {
                this.phoneSelectView.bindMethods(parsed);
                PlugInController.getInstance().hideProgress();
                startOtpFlow();
            }
        }
    }

    /**
     * Handles card views requested with a PIN, after PIN entry or PIN creation. The PIN panel is
     * cleared first, whatever the outcome, so a rejected PIN must be typed again.
     */
    private void handleCardViewResponse( JsonObject data )
    {
        PlugInController.getInstance().hideProgress();
        this.enterPinView.clearPin();
        CardViewResponse response = DigitalCardApi.parseCardViewResponse( data );
        if ( (response == null) || (response.isSuccess() == null) )
        {
            String cardErr = (response == null) || TextUtils.isEmpty( response.getErrors() ) ? "Card View Failed(1)" :
                    response.getErrors();
            ErrorDialogs.showMessage( cardErr );
            if ( state == State.ENTER_PIN_CARD_VIEW )
            {
                EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN", "Invalid PIN" );
            }
            else
            {
                EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Invalid PIN" );
            }
            return;
        }

        // Success needs both a true flag and a card. A true flag with no card falls through to the
        // OTP and error checks below.
        if ( (response.isSuccess() == true) && (response.getDigitalCard() != null) )
        {
            if ( state == State.ENTER_PIN_CARD_VIEW )
            {
                EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN", "Success" );
            }
            DigitalCard newCard = response.getDigitalCard();
            this.digitalCardView.setCard( newCard );
            this.digitalCardView.setPartnerId( response.getPartnerId() );
            showActivatedCard();
            return;
        }

        // A new-device OTP check takes priority over lockout and error handling, but only when
        // both option lists came back. Otherwise the reply is treated as an error below.
        final boolean needSms = (response.getNeedOtp() != null) && (response.getNeedOtp() == true);
        if ( needSms )
        {
            OtpPhoneAndDeliveryMethods.MethodOrOption[] deliveryMethods = response.getDeliveryMethods();
            OtpPhoneAndDeliveryMethods.MethodOrOption[] phoneNumbers = response.getPhoneNumbers();
            if ( (deliveryMethods != null) && (phoneNumbers != null) )
            {
                this.phoneSelectView.setMethodOptions( phoneNumbers, deliveryMethods );
                this.state = State.OTP_NEW_DEVICE;
                showOtpStep1();
                return;
            }
        }

        // Only the lockout status opens the lockout dialog, which offers a PIN reset. Any other
        // error shows the server text, or a numbered fallback that tells this path apart from the
        // unparsable-reply path above.
        String errorStatus = response.getErrorStatus();
        if (( "mopay_pin_lockout".equalsIgnoreCase( errorStatus ) )) {
           showPinLockout();
        }
        else {
            if ( state == State.ENTER_PIN_CARD_VIEW )
            {
                EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN", "Invalid PIN" );
            }
            else
            {
                EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Invalid PIN" );
            }
            String cardErr = TextUtils.isEmpty( response.getErrors() ) ? "Card View Failed(2)" : response.getErrors();
            ErrorDialogs.showMessage( cardErr );
        }
    }

    private void handleCreatePinResponse( JsonObject data )
    {
        CreatePinResponse response = DigitalCardApi.parseCreatePinResponse( data );
        // Success needs a true flag and a card locator with a card id. Any missing piece,
        // including a null parse result, takes the error branch.
        if ( (response != null) && (response.isSuccess() != null) && (response.isSuccess() == true) &&
            (response.getCardLocator() != null) && (response.getCardLocator().getCardId() != null) )
        {
            // RESET_CARD_VIEW is also counted as a reset, so a reply that arrives after the state
            // has moved on still reads the PIN from the reset panel.
            final boolean isResetPin = (this.state == State.RESET_PIN) || (this.state ==
                    State.RESET_CARD_VIEW);
            String pin = isResetPin ? this.resetPinView.getPin() : this.createPinView.getPin();
            this.state = isResetPin ? State.RESET_CARD_VIEW : State.CARD_VIEW;
            // The progress indicator is left showing because this chains straight into a card view
            // request with the PIN just created. The state set above sends that reply to
            // handleCardViewResponse.
            DigitalCardApi.requestCardViewWithPin( response.getCardLocator().getCardId(), pin, this.responseCallback );
            return;
        }
        else
            {
                String message;
            if ( (response == null) || TextUtils.isEmpty( response.getErrors() ) )
            {
                message = "Create pin request did not succeed";
            }
            else
            {
                message = response.getErrors();
            }
            PlugInController.getInstance().hideProgress();
            ErrorDialogs.showMessage( message );
        }
    }

    /**
     * After a good code, new-device flows fetch the card right away, and all other flows go on to
     * PIN creation: reset states give RESET_PIN and the others give CREATE_PIN.
     */
    private void handleOtpSubmitResponse( JsonObject data )
    {
        PlugInController.getInstance().hideProgress();
        OtpResponse response = DigitalCardApi.parseOtpSubmitResponse( data );
        if ( (response != null) && (response.isSuccess() != null) && (response.isSuccess() == true) )
        {
            if ( (state != State.VERIFY_CODE_NEW_DEVICE) && (state != State.VERIFY_RESEND_NEW_DEVICE) )
            {
                boolean isReset = (state == State.VERIFY_CODE_RESET) || (state == State.VERIFY_RESEND_RESET);
                state = isReset ? State.RESET_PIN : State.CREATE_PIN;
                showCreatePin();
            }
            else {
                fetchCardViewAfterOtp();
            }
        }
        else {
            String message;
            if ( (response == null) || TextUtils.isEmpty( response.getErrors() ) )
            {
                message = "Otp submit request did not succeed";
            }
            else
            {
                message = response.getErrors();
            }
            // A rejected code is cleared from the input so the user types a fresh one, and the
            // state is unchanged so the next Verify resubmits.
            this.otpVerifyView.clearInput();
            ErrorDialogs.showMessage( message );
        }
    }

    /**
     * Success moves to code entry through showVerifyCode, which maps the request state to its
     * verify state. Failure keeps the selection panel and state, so Next can be tried again.
     */
    private void handleOtpResponse( JsonObject data )
    {
        PlugInController.getInstance().hideProgress();
        OtpResponse response = DigitalCardApi.parseOtpResponse( data );
        if ( (response != null) && (response.isSuccess() != null) && (response.isSuccess() == true) )
        {
            showVerifyCode();
        }
        else {
            String message;
            if ( (response == null) || TextUtils.isEmpty( response.getErrors() ) )
            {
                message = "Otp submit request did not succeed";
            }
            else
            {
                message = response.getErrors();
            }
            ErrorDialogs.showMessage( message );
        }
    }

    /**
     * The checks run in order: an unparsable reply, then card_view (fetch the card now), then
     * pin_create (no OTP needed), then delivery methods (start OTP), and last the lockout or error
     * text. Touch is unlocked on every failure branch.
     */
    private void handleActivationInitResponse( JsonObject data )
    {
        OtpPhoneAndDeliveryMethods parsed = DigitalCardApi.parseOtpPhoneMethods( data );
        PlugInController.getInstance().hideProgress();
        if ( (parsed == null) || (parsed.isSuccess() == null) )
        {
            sleeveLayout.setTouchControlsAreDisabled(false);
            ErrorDialogs.showMessage( "Activation Init did not succeed(1)" );
        }
        else if ( "card_view".equalsIgnoreCase( parsed.getNextStep()) ) {
            fetchCardViewAfterOtp();
        }
        else
            if ( "pin_create".equalsIgnoreCase( parsed.getNextStep()) )
            {
                this.state = State.CREATE_PIN;
                showCreatePin();
            }
        else if ( parsed.getDeliveryMethods() != null ) {
            this.phoneSelectView.bindMethods( parsed );
            startOtpFlow();
        }
        else {
            String errorStatus = parsed.getErrorStatus();
            if ( "mopay_pin_lockout".equalsIgnoreCase( errorStatus ) )
            {
                sleeveLayout.setTouchControlsAreDisabled( false );
                showPinLockout();
            }
            else
                {
                String message;
                if ( TextUtils.isEmpty( parsed.getErrors() ) )
                {
                    message = "Activation Init did not succeed(2)";
                }
                else
                    {
                    message = parsed.getErrors();
                }
                this.sleeveLayout.setTouchControlsAreDisabled( false );
                ErrorDialogs.showMessage( message );
            }
        }
    }

    /**
     * Returns false for a logged-in session even when a locator is saved, so cancel sends
     * logged-in users to activation rather than PIN entry.
     */
    private boolean canShowEnterPin()
    {
        AppSession session = AppSession.getInstance();
        if ( session.hasSession() )
        {
            return false;
        }

        return DigitalCardApi.hasSavedLocator();
    }

    private void showGenericError()
    {
        AppSession session = AppSession.getInstance();
        // The dialog is built on the UI thread. It is skipped without a fragment context, and its
        // button minimizes the sleeve.
        UiThreadUtil.post( new Runnable()
        {
            @Override
            public void run()
            {
                Context context = AppSession.getFragmentContext();
                if ( context == null )
                {
                    return;
                }
                new AlertDialog.Builder( context ).setTitle( "Error" )
                        .setMessage( R.string.sypi_error ).setNeutralButton( "Ok", dismissListener )
                        .show();
            }
        } );
    }

    // Shows the Pin Lockout dialog
    private void showPinLockout()
    {
        AppSession session = AppSession.getInstance();

        // Resolve strings to be shown in dialog
        PluginConfig config = PluginConfig.getInstance();
        // Each text comes from the configuration, with a bundled string resource used when the key
        // is missing.
        String title = config.getStringRes( "card_enterpinlockoutpopup_header_label_text", R.string.sypi_lockoutTitle );
        String message = config.getStringRes( "card_enterpinlockoutpopup_msg_label_text", R.string.sypi_lockoutMsg );
        String cancel = config.getStringRes( "card_enterpinlockoutpopup_cancel_button_text", R.string.sypi_cancel );
        String accept = config.getStringRes( "card_enterpinlockoutpopup_accept_button_text", R.string.sypi_resetPin );
        final SpannableStringBuilder titleText = new SpannableStringBuilder( title );
        // The bold style covers the whole title, from 0 to its length.
        titleText.setSpan( new StyleSpan( Typeface.BOLD ), 0, titleText.length(), 0 );
        final String cancelText = cancel;
        final String acceptText = accept;

        UiThreadUtil.post( new Runnable()
        {
            @Override
            public void run()
            {
                Context context = AppSession.getFragmentContext();
                if ( context == null )
                {
                    return;
                }
                // Cancel minimizes the sleeve, and the positive button starts a PIN reset through
                // resetPinDialogListener.
                new AlertDialog.Builder( context ).setTitle( titleText )
                        .setMessage( message ).setNegativeButton( cancelText, lockoutCancelListener )
                        .setPositiveButton( acceptText, resetPinDialogListener )
                        .show();
            }
        } );
        // Logged at once, before the posted dialog appears, and even if it then cannot be shown
        // for lack of a context.
        EventTracker.trackEvent( "Digital Card", currentSessionLabel(), "Enter PIN", "Pin Lockout" );
    }

    /**
     * Does nothing when the controller is view-less, the card feature is disabled or the session
     * has no credentials. Otherwise the reply goes to activationResponseCallback.
     */
    public void loadCardView()
    {
        if ( this.sleeveLayout == null )
        {
            return;
        }

        if ( PluginConfig.getInstance().isCardEnabled() != true )
        {
            return;
        }

        AppSession session = AppSession.getInstance();
        if ( session.hasCredentials() )
        {
            PlugInController.getInstance().showProgress();
            DigitalCardApi.requestCardView(this.activationResponseCallback);
        }
    }

    // Requests the card view; the response is handled by enterPinResponseCallback.
    private void fetchCardViewAfterOtp()
    {
        // No sleeve check, and without credentials the request is silently skipped, leaving the
        // current panel as it is.
        AppSession session = AppSession.getInstance();
        if ( session.hasCredentials() )
        {
            PlugInController.getInstance().showProgress();
            DigitalCardApi.requestCardView(this.enterPinResponseCallback);
        }
    }

    // Check whether card view response contains information that it is necessary to obtain
    // a SMS One Time Password.
    private boolean needsOtp( CardViewResponse response )
    {
        // Any one of three signals is enough: a true need-OTP flag, or a next step of need_otp or
        // otp_request, compared without regard to case.
        if ( (response.getNeedOtp() != null) && (response.getNeedOtp() == true) )
        {
            return true;
        }
        String nextStep = response.getNextStep();
        if ("need_otp".equalsIgnoreCase( nextStep )) {
            return true;
        }
        return "otp_request".equalsIgnoreCase( nextStep );
    }

    /**
     * Shows the overlay only until it has been dismissed once. After that, card view replies leave
     * it hidden.
     */
    private void showTutorialHelp()
    {
        if ( DigitalCardApi.isHelpOverlayShown() )
        {
            return;
        }
        helpOverlayGroup.setVisibility( View.VISIBLE );
        EventTracker.trackEvent( "Account", "My Account", "Tutorial" );
    }


    /**
     * The steps of the card flow. Names with a RESET suffix belong to the PIN reset path, and
     * names with a NEW_DEVICE suffix belong to the extra OTP check a card view may ask for. The
     * CARD_VIEW states mark a card request that is waiting for its reply.
     */
    enum State
    {
        ACTIVATE_INIT,
        RESET_PIN_INIT,
        OTP,
        OTP_RESET,
        OTP_NEW_DEVICE,
        VERIFY_CODE,
        VERIFY_CODE_RESET,
        VERIFY_CODE_NEW_DEVICE,
        VERIFY_RESEND,
        VERIFY_RESEND_RESET,
        VERIFY_RESEND_NEW_DEVICE,
        CREATE_PIN,
        RESET_PIN,
        CARD_VIEW,
        RESET_CARD_VIEW,
        ENTER_PIN_CARD_VIEW,
        ENTER_PIN,
        SHOW_ACTIVATED_CARD,
        LOADING_CARD_VIEW
    }

}
