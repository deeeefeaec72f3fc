/*
 * Creates the terms screen for the apply flow, which shows either a configured asset URL or the
 * controller's Rbp document as HTML. Callers set the title and the terms key, or call
 * markDefaultTerms, before the controller builds the view, because buildTermsView reads these
 * fields at build time.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;

public final class InterestTermsStep implements ViewFactory {

    private WeakReference<TermsView> currentView =
            new WeakReference<TermsView>(null);
    private final SypiFlowController navigator;
    /**
     * Default asset key, used until setTermsKey replaces it.
     */
    private String termsKey = "apply_int_terms_and_conditions";
    private boolean useDefaultTerms = false;
    private String title;


    public InterestTermsStep(SypiFlowController navigator) {
        this.navigator = navigator;
    }

    @Override
    public View createView(Context context) {
        return buildTermsView(context);
    }

    /**
     * Clears the previous view's listener before tracking the new view. When useDefaultTerms is
     * set, loadHtml shows the Rbp document; otherwise the view loads the URL looked up for
     * termsKey.
     */
    public synchronized TermsView buildTermsView(Context context) {
        TermsView terms = new TermsView(context);
        TermsView oldView = currentView.get();
        if (oldView != null) {
            oldView.setTermsListener(null);
        }
        currentView = new WeakReference<>(terms);
        terms.setTermsListener(this);
        terms.applyConfig();
        if (useDefaultTerms) {
            terms.loadHtml(navigator.getRbpDocument());
        } else {
            String url = AppSession.getInstance().getAssetUrl(termsKey);
            terms.loadUrl(url);
        }
        terms.setTitle(title);

        return terms;
    }

    public void markDefaultTerms() {
        useDefaultTerms = true;
        TermsView terms = currentView.get();
    }

    /**
     * Setting a key always switches back to URL mode, which undoes markDefaultTerms.
     */
    public void setTermsKey(String termsKey) {
        this.termsKey = termsKey;
        useDefaultTerms = false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void onShown() {
    }
}
