/*
 * Runs the e-bill enrollment screen of the apply flow: it creates a StatementOptionsView, receives
 * its callbacks and asks the SypiFlowController to move on. The chosen statement option is stored
 * through the controller's setLoggedIn flag. The next screen is card art or results, depending on
 * SDK mode and a config flag. The step also owns one InterestTermsStep, which it reconfigures and
 * pushes when the user asks for terms.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

public final class EbillEnrollmentStep implements ViewFactory {

    /**
     * Weak reference to the latest view so a discarded screen can be garbage-collected; it starts
     * empty, so onNextClicked returns early until a view is built.
     */
    private WeakReference<StatementOptionsView> currentView =
            new WeakReference<>(null);
    private final SypiFlowController navigator;
    private final InterestTermsStep termsStep;


    public EbillEnrollmentStep(SypiFlowController navigator) {
        this.navigator = navigator;
        this.termsStep = new InterestTermsStep(navigator);
    }

    @Override
    public View createView(Context context) {
        return buildEbillView(context);
    }

    /**
     * Synchronized so two builds cannot both replace currentView at once. The previous view is
     * detached first so its callbacks stop reaching this step, and the new view is preselected
     * from the controller's current flag.
     */
    public synchronized StatementOptionsView buildEbillView(Context context) {
        StatementOptionsView statementOptions =
                new StatementOptionsView(context);
        StatementOptionsView oldView = currentView.get();
        if (oldView != null) {
            oldView.setListener(null);
        }
        currentView = new WeakReference<>(statementOptions);
        statementOptions.setListener(this);
        statementOptions.setStepNames(navigator.getProgressSteps());
        statementOptions.refresh();
        statementOptions.setSelectedOption(navigator.isLoggedIn());

        EventTracker.trackEvent("Apply",
                "E-bill Enrollment");

        return statementOptions;
    }

    /**
     * Reuses the single termsStep: setTermsKey also clears its default-terms mode, so the e-bill
     * terms URL is loaded instead of the Rbp document.
     */
    public void showTerms() {
        EventTracker.trackEvent("Apply",
                "E-bill Enrollment", "View E-bill Terms & Conditions");

        String text = PluginConfig.getInstance().getString(
                "apply_ebilling_terms_link_text",
                "Terms and Conditions");
        termsStep.setTitle(text);
        termsStep.setTermsKey("apply_ebill_terms_and_conditions");
        navigator.pushScreen(termsStep);
    }

    /**
     * Returns without action if the view was collected or no option is selected. In SDK mode it
     * goes straight to card art and returns before the Next event is tracked; otherwise the config
     * flag chooses between card art and results.
     */
    public void onNextClicked() {
        StatementOptionsView statementView = currentView.get();
        if (statementView == null) {
            return;
        }
        StatementOptionsView.StatementOption option =
                statementView.getSelectedOption();
        if (option == null) {
            return;
        }

        navigator.setLoggedIn(option.isElectronic());

        if (AppSession.isSdkEnabled()) {
            navigator.showCardArtScreen();
            return;
        }

        EventTracker.trackEvent("Apply",
                "E-bill Enrollment",
                "Next");

        PluginConfig config = PluginConfig.getInstance();
        if (config.getBoolean(
                "apply_feature_card_art_selection_enabled", false)) {
            navigator.showCardArtScreen();
        } else {
            navigator.showResultsScreen();
        }
    }

    /**
     * Index 0 sets the flag to true and index 1 sets it to false; any other index leaves it
     * unchanged.
     */
    public void onOptionSelected(int index) {
        if (index == 0) {
            navigator.setLoggedIn(true);
        } else if (index == 1) {
            navigator.setLoggedIn(false);
        }
    }
}
