/*
 * Drives the apply flow's screens. It creates one presenter per step on first use, shows each
 * presenter's view inside a weakly held scroll container, and keeps a back stack of earlier
 * presenters. Screen changes are posted to the UI thread. The back stack is guarded by its own
 * lock, while presenters and apply results are guarded by the controller's monitor. The controller
 * registers itself with the session as a state listener, so banner, environment and login events
 * reload card art or reset the flow. Approval and decision results are stored here and passed on
 * to weakly held static callbacks.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.digitalcard.models.OtpPhoneAndDeliveryMethods;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Controller holding the screen presenters of the apply flow.
 */
public class SypiFlowController implements StateListener {


    /**
     * Static, so callbacks added through registerCallback are shared across controllers. Weak
     * references let registered callers be collected, and cleared entries are pruned whenever the
     * list is walked under its own lock.
     */
    private static final List<WeakReference<SypiApprovalData.Callback>> approvalCallbacks = new ArrayList<>();

    /**
     * NONE is held until a decision response sets another value, and setStatus maps null to NONE.
     */
    public enum ApplyStatus {
        DECLINED,
        PENDING,
        FRAUD,
        NONE
    }


    /** Screen stack holding the chain of presenters. */
    private final Deque<ViewFactory> screenStack = new ArrayDeque<>();

    /** List of step labels for the apply screens. */
    private final List<String> progressSteps = new ArrayList<>();

    /** List of card art items loaded from the banners. */
    private final List<CardArt.CardArtItem> cardArtItems = new ArrayList<>();

    /** Status of the application through the apply process. */
    private ApplyStatus status = ApplyStatus.NONE;

    /** The weak container that screens are displayed in. */
    private WeakReference<NestedScrollView> scrollContainer = new WeakReference<>(null);

    /**
     * Each presenter is built by its show method on first use and reused until reset nulls it, so
     * a presenter keeps its state between visits. The start presenter can also be built by
     * showScreen when the back stack is cleared.
     */
    private InterstitialPresenter startScreen = null;
    private ApplyFormPresenter applyScreen = null;
    private EbillEnrollmentStep optionsScreen = null;
    private TermsPresenter resultsScreen = null;
    private CardArtPresenter cardArtScreen = null;
    private ApplyPendingPresenter decisionScreen = null;
    private ApprovalPresenter approvalScreen = null;
    private OtpContactStep deliveryScreen = null;
    private OtpCodeStep otpScreen = null;

    /**
     * The presenter now on screen. showScreen pushes it onto the stack before replacing it,
     * popScreen replaces it with the stack head, and redisplayCurrent rebuilds its view.
     */
    private ViewFactory currentScreen = null;

    /**
     * A Boolean rather than a boolean, so null means not yet known. reset and clearApplySession
     * both set it back to null.
     */
    private Boolean loggedIn = null;
    private CardArt.CardArtItem selectedCardArt = null;
    private ApprovalInfo approvalInfo = null;
    private String creditLine = null;
    private String productType = null;
    private String referenceNumber = null;
    private String dcMmcCode = null;
    private String productName = null;
    private String csPhoneNumber = null;

    /**
     * Registers as a session listener first, so later banner and login events reach
     * onStateChanged. In SDK mode the fixed card art is loaded here, because attachToView skips
     * banner loading in that mode.
     */
    public SypiFlowController() {
        AppSession.getInstance().addListener(this);

        progressSteps.add("Start");
        progressSteps.add("Apply");
        progressSteps.add("Options");
        progressSteps.add("Results");

        if (AppSession.isSdkEnabled()) {
            loadDefaultCardArt();
        }
    }

    /**
     * Fixed entries and product details used in SDK mode. They share one image and differ only by
     * label.
     */
    private void loadDefaultCardArt(){
        cardArtItems.add(new CardArt.CardArtItem("https://static.welsavel.com/img/md5/5a4f22fdb4e56e0235e78ef83abda509c4f3f62d3563482ca1c8ae526ddff443", "10"));
        cardArtItems.add(new CardArt.CardArtItem("https://static.welsavel.com/img/md5/5a4f22fdb4e56e0235e78ef83abda509c4f3f62d3563482ca1c8ae526ddff443", "20"));
        cardArtItems.add(new CardArt.CardArtItem("https://static.welsavel.com/img/md5/5a4f22fdb4e56e0235e78ef83abda509c4f3f62d3563482ca1c8ae526ddff443", "30"));
        productName = "Master Card";
        csPhoneNumber = "(555)555-1234";
    }

    /**
     * Attach to the container.
     * @param root The view holding the container that screens are displayed in.
     */
    public void attachToView(final View root) {
        // Dropping the container makes getContext return null, so every show method and popScreen
        // returns early until a view is attached again.
        if (root == null) {
            scrollContainer = new WeakReference<>(null);
            return;
        }

        // The container is held weakly so the controller does not keep the view hierarchy alive.
        NestedScrollView container = root.findViewById(R.id.sypi_loginFrame);
        scrollContainer = new WeakReference<>(container);

        // Outside SDK mode, card art comes from the session's banner list.
        if (!AppSession.isSdkEnabled()) {
            loadCardArt();
        }
    }

    /**
     * Reset all screens and the apply state.
     */
    public void reset() {
        // Empties the back stack under its own lock, and only afterwards takes this monitor, so
        // the two locks are not held together here.
        clearScreenStack();

        synchronized (this) {
            startScreen = null;
            applyScreen = null;
            optionsScreen = null;
            resultsScreen = null;
            cardArtScreen = null;
            decisionScreen = null;
            approvalScreen = null;
            deliveryScreen = null;
            otpScreen = null;

            resetApplyState();
        }
    }

    /**
     * Clearing currentScreen makes a later redisplayCurrent fall back to the start screen. The
     * nested lock is reentrant when this is called from reset.
     */
    private void resetApplyState(){
        synchronized (this) {
            currentScreen = null;
            loggedIn = null;
            creditLine = null;
            referenceNumber = null;
            dcMmcCode = null;
            approvalInfo = null;
            productType = null;
            productName = null;
            csPhoneNumber = null;
        }
    }

    /**
     * See if apply is enabled.
     * @return {@code true} if enabled, or {@code false} otherwise.
     */
    public static boolean isApplyEnabled() {
        // The flag defaults to true, so apply stays enabled until disableApply writes false, which
        // happens on a decision, an approval, or a login.
        return PreferencesStore.getPreferences().getBoolean("dbvsut.applyprefkey", true);

    }

    /**
     * Disable apply.
     */
    private static void disableApply() {
        PreferencesStore.edit().putBoolean("dbvsut.applyprefkey", false).commit();
    }

    /**
     * NEW_APPLY_DATA refreshes the apply form only if that presenter already exists. Events not
     * listed here are ignored.
     */
    @Override
    public void onStateChanged(StateEvent event) {
        final AppSession manager = AppSession.getInstance();
        switch (event) {
            case BANNERS: {
                loadCardArt();
                break;
            }

            case NEW_APPLY_DATA: {
                synchronized (this) {
                    if (applyScreen != null) applyScreen.refreshView();
                }
                break;
            }

            case NEW_ENVIRONMENT: {
                reset();
                break;
            }

            case LOGIN_UPDATED: {
                // Only a login that leaves a live session turns apply off and resets the flow. An
                // update without a session changes nothing.
                if (manager.hasSession()) {
                    disableApply();
                    reset();
                }
                break;
            }

            default: {
                // do nothing
                break;
            }
        }
    }

    private void loadCardArt() {
        // The list is rebuilt under its own lock, so getCardArtItems never copies a half-filled
        // list. The card art presenter is refreshed afterwards, under this monitor.
        final List<Banner> cards = AppSession.getInstance().listBanners("apply_card_art");
        synchronized (cardArtItems) {
            cardArtItems.clear();
            for (final Banner c : cards) {
                cardArtItems.add(new CardArt.CardArtItem(c.getImageUrl(), c.getLabel()));
            }
        }

        synchronized (this) {
            if (cardArtScreen != null) cardArtScreen.refreshView();
        }
    }

    /**
     * Test if there are any more pending screens.
     * @return {@code true} if the next screen exists, {@code false} otherwise.
     */
    public boolean hasPendingScreens() {
        synchronized (screenStack) {
            return !screenStack.isEmpty();
        }
    }

    /**
     * Back navigation to the previous screen in the stack.
     * @return {@code true} if a screen was displayed, {@code false} otherwise.
     */
    public boolean popScreen() {
        // Does nothing without a container. The stack head becomes the current screen, and the
        // screen it replaces is not pushed back, so repeated pops walk toward the oldest entry.
        final Context context = getContext();
        if (context == null) {
            return false;
        }

        synchronized (screenStack) {
            if (screenStack.isEmpty()) {
                return false;
            } else {
                currentScreen = screenStack.pollFirst();
                showView(currentScreen.createView(context));
                return true;
            }
        }
    }

    /**
     * Posted after showScreen's own post, so the stack is cleared after the new screen is shown.
     */
    private final Runnable clearStackTask = new Runnable() {
        @Override
        public void run() {
            // Because the UI thread runs posts in order, this runs after the screen posted just
            // before it. It also removes the start screen that showScreen left on the stack, so
            // popScreen then returns false.
            clearScreenStack();
        }
    };

    /**
     * Clear the screen stack.
     */
    public void clearScreenStack() {
        synchronized (screenStack) {
            screenStack.clear();
        }
    }

    /**
     * Falls back to showStartScreen when nothing is current. Otherwise the view is rebuilt on the
     * UI thread, and currentScreen is checked again there because reset may have cleared it in the
     * meantime.
     */
    public void redisplayCurrent() {

        synchronized (this) {
            if (currentScreen == null) {
                showStartScreen();
                return;
            }
        }

        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                if (context == null) {
                    return;
                }

                synchronized (SypiFlowController.this){
                    if (currentScreen == null) {
                        return;
                    }
                    showView(currentScreen.createView(context));
                }
            }
        });
    }

    /**
     * The context comes from the container, so null here means no view is attached.
     */
    private Context getContext() {
        final ViewGroup root = scrollContainer.get();
        return root == null ? null : root.getContext();
    }

    /**
     * Scrolls to the top before swapping views, so each new screen opens at its top. The new view
     * then replaces whatever child the container held.
     */
    private void showView(final View view) {
        final NestedScrollView container = scrollContainer.get();
        if (container == null) {
            return;
        }

        container.scrollTo(0,0);

        PlugInController.registerView(view);

        container.removeAllViews();

        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        CommonUtils.hideKeyboard();
    }

    /**
     * Show the given screen, with the intention of returning to the current screen.
     * @param screen The new screen to display.
     */
    public void pushScreen(final ViewFactory screen) {
        // Keeps the current screen on the back stack so that Back returns to it.
        showScreen(screen, false);
    }

    /**
     * Show the given screen.
     * @param screen The new screen to display.
     * @param clearBackStack {@code true} to clear the back stack, leaving only the start screen in it,
     *                       {@code false} to push the current screen onto it.
     */
    public void showScreen(final ViewFactory screen, final boolean clearBackStack) {

        // The stack change and the currentScreen assignment happen later, on the UI thread. A
        // caller that reads currentScreen right after this call still sees the old screen.
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                final Context context = getContext();
                if (context == null || screen == null) {
                    return;
                }

                synchronized (screenStack) {
                    // For example, with stack [apply, start] and current screen options, clearing
                    // leaves only [start]. The options screen is dropped rather than pushed.
                    if (clearBackStack) {
                        screenStack.clear();
                        if (startScreen == null) {
                            startScreen = new InterstitialPresenter(SypiFlowController.this);
                        }
                        screenStack.addFirst(startScreen);
                    } else if (currentScreen != null) {
                        screenStack.addFirst(currentScreen);
                    }

                    currentScreen = screen;
                }

                showView(screen.createView(context));
            }
        });
    }

    /**
     * Show the start screen.
     */
    public synchronized void showStartScreen() {
        if (getContext() == null) {
            return;
        }

        if (startScreen == null) {
            startScreen = new InterstitialPresenter(SypiFlowController.this);
        }

        pushScreen(startScreen);
    }

    /**
     * Show the apply form screen.
     */
    public synchronized void showApplyScreen() {
        if (getContext() == null) {
            return;
        }

        if (applyScreen == null) {
            applyScreen = new ApplyFormPresenter(this);
        }

        pushScreen(applyScreen);
    }

    /**
     * Show the options screen.
     */
    public synchronized void showOptionsScreen() {
        if (getContext() == null) {
            return;
        }

        if (optionsScreen == null) {
            optionsScreen = new EbillEnrollmentStep(this);
        }

        pushScreen(optionsScreen);
    }

    /**
     * Show the card art screen.
     */
    public synchronized void showCardArtScreen() {
        if (getContext() == null) {
            return;
        }

        if (cardArtScreen == null) {
            cardArtScreen = new CardArtPresenter(this);
        }

        pushScreen(cardArtScreen);
    }

    /**
     * Show the decision screen.
     */
    public synchronized void showDecisionScreen() {
        if (getContext() == null) {
            return;
        }

        // A decision ends the apply. The flag is turned off, prefill data and the form's listener
        // are cleared, and the selected card art and login state are forgotten.
        disableApply();
        clearApplySession();

        if (decisionScreen == null) {
            decisionScreen = new ApplyPendingPresenter(this);
        }

        // Clearing leaves only the start screen on the stack. The clear task posted right after
        // empties that too, so Back cannot return into the form.
        showScreen(decisionScreen, true);
        UiThreadUtil.post(clearStackTask);
    }

    /**
     * Show the approval screen.
     */
    public synchronized void showApprovalScreen() {
        if (getContext() == null) {
            return;
        }

        disableApply();
        clearApplySession();

        if (approvalScreen == null) {
            approvalScreen = new ApprovalPresenter(this);
        }

        showScreen(approvalScreen, true);
        UiThreadUtil.post(clearStackTask);
    }

    /**
     * Show the terms screen.
     */
    public synchronized void showResultsScreen() {
        if (getContext() == null) {
            return;
        }

        if (resultsScreen == null) {
            resultsScreen = new TermsPresenter(this);
        }

        pushScreen(resultsScreen);
    }

    /**
     * Show the OTP delivery contact screen.
     */
    public synchronized void showDeliveryScreen(
            final OtpPhoneAndDeliveryMethods.MethodOrOption[] sms, final OtpPhoneAndDeliveryMethods.MethodOrOption[] voice) {
        if (getContext() == null) {
            return;
        }

        if (deliveryScreen == null) {
            deliveryScreen = new OtpContactStep(this);
        }

        // Unlike the other steps, the delivery and OTP presenters are reset and given fresh data
        // on every call. Both also reduce the back stack to the start screen.
        deliveryScreen.reset();
        deliveryScreen.setOptions(sms, voice);
        showScreen(deliveryScreen, true);
    }

    /**
     * Show the OTP code screen.
     */
    public synchronized void showOtpScreen(final String phoneId, final String methodId) {
        if (getContext() == null) {
            return;
        }

        if (otpScreen == null) {
            otpScreen = new OtpCodeStep(this);
        }

        otpScreen.reset();
        otpScreen.setPhoneAndMethod(phoneId, methodId);
        showScreen(otpScreen, true);
    }

    public void logout() {
        // In SDK mode only the local flow restarts. No requests are sent.
        if (AppSession.isSdkEnabled()) {
            reset();
            showStartScreen();
        } else {
            PlugInController.getInstance().showProgress();
            WelsavelSdk.execute(new Runnable() {
                @Override
                public void run() {
                    // Logout and device_session run one after the other on the SDK executor. A
                    // network failure is only logged. The finally block hides progress, clears the
                    // plugin stack and resets the flow whether or not the requests succeed.
                    try {
                        new SypiRequest("logout").fetchResponse();
                        new SypiRequest("device_session").fetchResponse();
                    } catch (SdkNetworkException e) {
                        Logger.error("sypi", e.getMessage());
                    } finally {
                        PlugInController.getInstance().hideProgress();
                        PlugInController.getInstance().clearStack();
                        reset();
                    }
                }
            });
        }
    }

    /**
     * @return The list of card art items.
     */
    public List<CardArt.CardArtItem> getCardArtItems() {
        // Returns a copy made under the list's lock, so callers can iterate it while loadCardArt
        // rebuilds the original.
        synchronized (cardArtItems) {
            return new ArrayList<>(cardArtItems);
        }
    }

    /**
     * Returns the live list. Its four labels are added once, in the constructor.
     */
    public List<String> getProgressSteps() {
        return progressSteps;
    }

    public void showServerError(final JsonObject response) {
        PlugInController.getInstance().hideProgress();
        // Uses the response's errors value, passing the generic error string from the current
        // context as the default.
        final String message = JsonTool.getString(response, "errors", AppSession.getInstance().getCurrentContext().getString(R.string.sypi_error));

        ErrorDialogs.showMessage(message);
    }

    /**
     * Shows the hint as a screen of its own; Back returns to the current screen.
     */
    public void showHintBox(final HintBox.HintContent content) {
        // The hint is wrapped in a one-off factory and pushed, so the current screen goes onto the
        // back stack.
        pushScreen(new ViewFactory() {
            @Override
            public View createView(Context context) {
                return new HintBox(context, content);
            }
        });
    }

    public void showDefaultErrorMessage(){
        PlugInController.getInstance().hideProgress();
        final String message = AppSession.getInstance().getCurrentContext().getString(R.string.sypi_error);

        ErrorDialogs.showMessage(message);
    }

    public synchronized void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public synchronized Boolean isLoggedIn() {
        return loggedIn;
    }

    public synchronized void setSelectedCardArt(final CardArt.CardArtItem item) {
        selectedCardArt = item;
    }

    public synchronized CardArt.CardArtItem getSelectedCardArt() {
        return selectedCardArt;
    }

    public synchronized void setCreditLine(final String creditLine) {
        this.creditLine = creditLine;
    }

    public synchronized String getCreditLine() {
        return creditLine;
    }

    public synchronized String getReferenceNumber() {
        return referenceNumber;
    }

    public synchronized void setReferenceNumber(final String referenceNumber){
        this.referenceNumber = referenceNumber;
    }

    public void restart() {
        reset();
        showStartScreen();
    }

    public synchronized ApplyStatus getStatus() {
        return status;
    }

    /**
     * A null argument is replaced with NONE before the lock is taken.
     */
    public void setStatus(ApplyStatus status) {
        if (status == null) {
            status = ApplyStatus.NONE;
        }

        synchronized (this) {
            this.status = status;
        }
    }

    public synchronized String getDcMmcCode() {
        return dcMmcCode;
    }

    public synchronized String getProductType() {
        return productType;
    }

    public synchronized String getProductName() {
        return productName;
    }

    public synchronized String getCsPhoneNumber() {
        return csPhoneNumber;
    }

    public void onApprovalResponse(final JsonObject response) {
        final String creditLine = JsonTool.getStringOrNull(response, "credit_line");
        // Without a credit line the response is treated as a failure. Nothing is stored and no
        // callback runs.
        if (TextUtils.isEmpty(creditLine)) {
            showDefaultErrorMessage();
            return;
        }

        // Fields are read outside the lock and then stored together under it, so the synchronized
        // getters see one consistent set of approval values.
        final String productName = JsonTool.getStringOrNull(response, "product_name");
        final String productType = JsonTool.getStringOrNull(response, "product_type");
        final String csPhoneNumber = JsonTool.getStringOrNull(response, "cs_phone_number");

        final ApprovalInfo approvalInfo = ApprovalInfo.fromJson(response);

        synchronized (this) {
            this.approvalInfo = approvalInfo;

            // The default covers a missing field, and the check below also replaces an empty value
            // with the same code.
            dcMmcCode = JsonTool.getString(response, "dc_mmc_code", "apply_approval_plcc");
            if (TextUtils.isEmpty(dcMmcCode)) {
                dcMmcCode = "apply_approval_plcc";
            }

            this.creditLine = creditLine;
            this.productType = productType;
            this.productName = productName;
            this.csPhoneNumber = csPhoneNumber;
        }

        SypiApprovalData approvalData = new SypiApprovalData(response);

        // Callbacks are notified before the approval screen is shown. Because both are posted, the
        // callbacks run first on the UI thread.
        notifyDecision(SypiApprovalData.ApplyDecision.APPROVAL_SUCCESS, approvalData);

        new EventTracker.TrackingEvent("Apply", "Approval")
                .addProperty("creditLine", getCreditLine())
                .send();

        showApprovalScreen();
        PlugInController.getInstance().hideProgress();
    }

    /**
     * Handle decision error responses.
     * @param response The {@link JsonObject} containing the response.
     * @return {@code true} if a status code was associated, {@code false} otherwise.
     */
    public boolean handleDecisionResponse(final JsonObject response) {
        // Missing fields read as empty strings, which match no branch, so the method returns false
        // and the caller handles the error itself. Statuses are compared ignoring case.
        final String status = JsonTool.getStringOrEmpty(response, "error_status");
        final String referenceNumber = JsonTool.getStringOrEmpty(response, "reference_number");

        if ("apply_status_pending".equalsIgnoreCase(status)) {
            setStatus(ApplyStatus.PENDING);
            setReferenceNumber(referenceNumber);
            showDecisionScreen();
            PlugInController.getInstance().hideProgress();
            // Only a pending decision notifies the callbacks, and it passes null result data.
            // Declined and fraud notify no one, and declined keeps no reference number.
            notifyDecision(SypiApprovalData.ApplyDecision.APPROVAL_PENDING, null);
            return true;
        } else if ("apply_status_declined".equalsIgnoreCase(status)) {
            setStatus(ApplyStatus.DECLINED);
            showDecisionScreen();
            PlugInController.getInstance().hideProgress();
            return true;
        } else if ("apply_status_fraud".equalsIgnoreCase(status)) {
            setStatus(ApplyStatus.FRAUD);
            setReferenceNumber(referenceNumber);
            showDecisionScreen();
            PlugInController.getInstance().hideProgress();
            return true;
        }
        return false;
    }

    public synchronized boolean hasApprovalInfo() {
        // An approval counts only if its id is non-empty. A stored approval without an id returns
        // false.
        return approvalInfo != null && !TextUtils.isEmpty(approvalInfo.getId());
    }

    public synchronized String getApprovalId() {
        return approvalInfo == null ? null : approvalInfo.getId();
    }

    public synchronized String getRbpDocument() {
        return approvalInfo == null ? null : approvalInfo.getRbpDocument();
    }

    public static void notifyCloseEvent(final SypiApprovalData.ApplyDecision decision) {
        // Each live callback gets its own UI-thread post, so callbacks run after this lock is
        // released. Cleared references are removed on the way.
        synchronized (approvalCallbacks) {
            final Iterator<WeakReference<SypiApprovalData.Callback>> iterator = approvalCallbacks.iterator();
            while (iterator.hasNext()) {
                final SypiApprovalData.Callback callback = iterator.next().get();
                if (callback == null) {
                    iterator.remove();
                    continue;
                }

                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCloseEvent(decision);
                    }
                });
            }
        }
    }

    public static void notifyDecision(final SypiApprovalData.ApplyDecision decision, final SypiApprovalData result) {
        // Uses the same pruning and posting pattern as notifyCloseEvent. The result may be null,
        // as it is for a pending decision.
        synchronized (approvalCallbacks) {
            final Iterator<WeakReference<SypiApprovalData.Callback>> iterator = approvalCallbacks.iterator();
            while (iterator.hasNext()) {
                final SypiApprovalData.Callback callback = iterator.next().get();
                if (callback == null) {
                    iterator.remove();
                    continue;
                }

                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDecision(decision, result);
                    }
                });
            }
        }
    }

    static void registerCallback(final SypiApprovalData.Callback callback) {
        synchronized (approvalCallbacks) {
            // Compares by identity while pruning cleared entries. A repeat registration returns
            // without adding, so each callback receives each event once.
            final Iterator<WeakReference<SypiApprovalData.Callback>> iterator = approvalCallbacks.iterator();
            while (iterator.hasNext()) {
                final SypiApprovalData.Callback cb = iterator.next().get();
                if (cb == null) {
                    iterator.remove();
                } else if (cb == callback) {
                    return;
                }
            }

            approvalCallbacks.add(new WeakReference<>(callback));
        }
    }

    public static void bindCardArt(final Banner banner, final ImageView imageView) {
        // A null banner leaves the image view untouched, with no click listener and no
        // description.
        if (banner == null) {
            return;
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Script type and value are read when the image is clicked, not when it is bound.
                // If either is empty the click does nothing and nothing is tracked.
                final String type = banner.getScriptType();
                final String value = banner.getScriptValue();
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(value)) {
                    return;
                }

                PlugInController.showDialog(ScriptDialogFragment.newInstance(type, value), "BannerDialogFragment");

                EventTracker.trackEvent("Banner", banner.getPositionName(), String.valueOf(banner.getBannerId()));
            }
        });

        imageView.setContentDescription(banner.getLabel());
    }

    /**
     * Called from the synchronized decision and approval show methods, so this monitor is already
     * held. The nested block below is reentrant.
     */
    private void clearApplySession() {
        AppSession.getInstance().clearPrefillData();
        if (applyScreen != null) {
            applyScreen.clearListener();
        }

        synchronized (this) {
            selectedCardArt = null;
            loggedIn = null;
        }
    }
}
