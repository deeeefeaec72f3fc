/*
 * Drives the security-question step of sign-in: it binds to one SecurityQuestionView at a time,
 * enables submit only while an answer is typed, and on Enter or a click sends a "login" request
 * with step 1, the question id, the question text and the answer. The request runs on the SDK's
 * background executor. On failure, handleResponse posts any new question text and passes the error
 * to LoginResultHandler. On success it stores card image data and then either moves retail cards
 * to the security question view or passes the response to the handler.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.lang.ref.WeakReference;

public class ChallengePresenter
    implements ViewFactory {

    private final LoginController host;
    /**
     * Receives refreshTask at construction; the failure path goes through fail() or
     * handleLoginError and the success path through processLoginResponse.
     */
    private final LoginResultHandler progressHelper;

    private AppSession session;
    private PluginConfig strings;

    /**
     * Weak so a detached view is not kept alive by the presenter; empty until createView or
     * attachView supplies a view.
     */
    private WeakReference<SecurityQuestionView> challengeView = new WeakReference<>(null);

    public ChallengePresenter(final LoginController host) {
        this.host = host;
        progressHelper = new LoginResultHandler(host, refreshTask);
        session = AppSession.getInstance();
        strings = PluginConfig.getInstance();
        reset();
    }

    /**
     * Detaches any view and returns the result handler to a non-resumable starting state; the
     * constructor calls it so a new presenter starts the same way.
     */
    public void reset() {
        attachView(null);
        progressHelper.reset();
        progressHelper.setResumable(false);
    }

    @Override
    public View createView(final Context context) {
        return attachView(new SecurityQuestionView(context));
    }

    /**
     * The previous view loses its presenter so its listeners stop forwarding here, and a new view
     * starts with submit disabled until an answer is typed. Null just detaches. Synchronized with
     * currentView() because the background response thread also reads the reference.
     */
    public synchronized SecurityQuestionView attachView(final SecurityQuestionView view) {
        final SecurityQuestionView otherView = challengeView.get();
        if (otherView != null) {
            otherView.setPresenter(null);
        }
        challengeView = new WeakReference<>(view);
        if (view != null) {
            view.setPresenter(this);
            view.setEnabledSubmitButton(false);
        }
        return view;
    }

    public void onTextChanged(final CharSequence s, final int start, final int before,
            final int count) {
        refreshSubmitState();
    }

    void refreshSubmitState() {
        final SecurityQuestionView view = currentView();
        updateSubmitState(view);
    }

    private synchronized SecurityQuestionView currentView() {
        return challengeView.get();
    }

    /**
     * Submit is enabled only for a non-empty answer, e.g. "a" has length 1 and enables it, while
     * an emptied field disables it again.
     */
    void updateSubmitState(final SecurityQuestionView view) {
        final String answer = view.getAnswer();
        view.setEnabledSubmitButton(answer.length() > 0);
    }

    /**
     * Enter submits and consumes the key; because submitAnswer disables the inputs, a second Enter
     * event finds submit disabled and sends nothing.
     */
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            submitAnswer();
            return true;
        }
        return false;
    }

    private void submitAnswer() {
        final SecurityQuestionView view = currentView();
        if (!view.isSubmitEnabled()) {
            return;
        }
        // Disabling here makes the check above reject further submits until refreshTask re-enables
        // the inputs.
        view.disableInputs();

        final AccountSession sessionInfo = session.getSessionState();
        final String questionId = sessionInfo.getQuestionId();

        final SypiRequest request = new SypiRequest("login");
        request.addElement("questionID", questionId);
        request.addElement("step", 1);
        request.addElement("security_question", sessionInfo.getSecurityQuestion());
        request.addElement("answer", view.getAnswer());
        PlugInController.getInstance().showProgress();

        // The answer has already been copied into the request, so clearing the field does not
        // change what is sent.
        view.clearAnswer();

        WelsavelSdk.execute(new Runnable() {
            @Override
            public void run() {
                handleResponse(request);
            }
        });
    }

    /**
     * A network exception is printed and treated as a missing response, which goes to
     * progressHelper.fail(); a missing success flag counts as false.
     */
    private void handleResponse(final SypiRequest request) {
        JsonObject response = null;
        try {
            response = request.fetchResponse();
        } catch (SdkNetworkException e) {
            e.printStackTrace();
        }

        if (response == null) {
            progressHelper.fail();
        } else {
            final boolean success = JsonTool.getBoolean(response, "success", false);
            if (!success) {
                showQuestion(response);
                progressHelper.handleLoginError(response);
            } else {
                // save session data
                final AccountSession sessionInfo = session.getSessionState();

                // store card image data if present
                if (response.has("image_data")) {
                    sessionInfo.setImageData(response.get("image_data").getAsString());
                }

                // Retail cards skip updateAccountInfo and the result handler: the host moves to
                // the security question view and progress is hidden here.
                if (session.isRetailCard()) {
                    host.showSecurityQuestionView();
                    final PlugInController nav = PlugInController.getInstance();
                    nav.hideProgress();
                    return;
                }

                sessionInfo.updateAccountInfo(response);

                progressHelper.processLoginResponse(response);
            }
        }
    }

    // get question text
    private void showQuestion(final JsonObject data) {
        final AccountSession sessionInfo = session.getSessionState();
        // The question is posted only when the response carried one; the view is looked up on the
        // UI thread in case it was detached in the meantime.
        if (sessionInfo.updateSecurityQuestion(data)) {
            final String question = sessionInfo.getSecurityQuestion();
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    final SecurityQuestionView view = challengeView.get();
                    if (view != null) {
                        view.setQuestion(question);
                    }
                }
            });
        }
    }

    public void onSubmitClicked(final View v) {
        submitAnswer();
    }

    /**
     * Re-enables the field and button, then re-applies the non-empty rule so an empty answer
     * leaves submit off; does nothing when no view is attached.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            final SecurityQuestionView view = currentView();
            if (view != null) {
                view.enableInputs();
                updateSubmitState(view);
            }
        }
    };

}
