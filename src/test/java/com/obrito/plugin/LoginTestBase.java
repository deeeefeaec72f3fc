package com.obrito.plugin;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.obriTo.SynchronyActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the plug-in from SynchronyActivity against the stand-in card server, with the login
 * steps the plug-in tests share. The session, the navigation and the config are singletons that
 * live across tests: every test leaves the session logged out and the default backend loaded.
 */
public abstract class LoginTestBase extends AppTestBase {

    protected SynchronyActivity activity;

    /** Starts SynchronyActivity with fetch_config answering the given backend_type. */
    protected SynchronyActivity start(String backend) {
        useBackend(backend);
        server.clearRequests();
        activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        try {
            waitUntil(() -> AppSession.getInstance().isReady() && activity.findViewById(R.id.usernameField) != null);
        } catch (AssertionError e) {
            AppSession s = AppSession.getInstance();
            throw new AssertionError("no login screen; ready=" + s.isReady() + " state=" + s.getSessionState().getLoginState()
                    + " config=" + PluginConfig.getInstance() + " views=" + views(activity.findViewById(R.id.sypi_fragment_base)) + "\n" + screen() + "\n" + server.requests("/mobile"));
        }
        return activity;
    }

    /** Loads the config again (the session's own restart) when it holds another backend. */
    protected static void useBackend(String backend) {
        server.card().setBackendType(backend);
        AppSession session = AppSession.getInstance();
        if (session.isReady() && PluginConfig.getInstance() != null
                && !backend.equals(PluginConfig.getInstance().getString("backend_type"))) {
            session.restartInitialization();
            waitUntil(() -> session.isReady());
        }
    }

    @After
    public void leaveLoggedOut() {
        // let answers still on their way land first
        long settle = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > settle);
        AppSession session = AppSession.getInstance();
        // also a login left at the security question (state CHALLENGE)
        if (session.isReady() && session.getSessionState().getLoginState() != AccountSession.LoginState.LOGGED_OUT) {
            PlugInTestBase.logOutAndSettle();
        }
        shadowOf(getMainLooper()).idle();
        server.card().resetUsers();
        useBackend("retail_card");
        // a new login flow: the gen5 start screen leaves a payment pending in its flow
        PlugInController.getInstance().reset();
        shadowOf(getMainLooper()).idle();
    }

    protected String screen() {
        return texts(activity.getWindow().getDecorView());
    }

    protected void waitFor(String text) {
        try {
            waitUntil(() -> screen().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown; screen:\n" + screen() + "\nviews: " + views(activity.getWindow().getDecorView()) + "\nrequests: " + server.requests("/mobile"));
        }
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        View v = activity.findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " on screen:\n" + screen());
        }
        return (T) v;
    }

    protected void type(int id, String text) {
        this.<EditText>view(id).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    /** Clicks the shown view whose text is the given text. */
    protected void clickText(String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + screen());
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String views(View v) {
        if (!(v instanceof ViewGroup)) {
            return v == null ? "null" : v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? "" : "(hidden)");
        }
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName()).append(v.getVisibility() == View.VISIBLE ? "" : "(hidden)").append('[');
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(views(((ViewGroup) v).getChildAt(i))).append(',');
        }
        return sb.append(']').toString();
    }

    /** Waits until a view of the class is on screen. */
    protected void waitShows(Class<? extends View> type) {
        try {
            waitUntil(() -> shows(type));
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + "; session=" + AppSession.getInstance().hasSession()
                    + " views: " + views(activity.getWindow().getDecorView()) + "\ndialog: " + dialog() + "\nrequests: " + server.requests("/mobile"));
        }
    }

    /** True when a view of the class is on screen. */
    protected boolean shows(Class<? extends View> type) {
        return shows(activity.getWindow().getDecorView(), type);
    }

    private static boolean shows(View v, Class<? extends View> type) {
        if (type.isInstance(v)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Texts of the dialog shown last, "" when none. */
    protected static String dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    protected static void waitForDialog(String text) {
        try {
            waitUntil(() -> dialog().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no dialog \"" + text + "\"; last dialog:\n" + dialog());
        }
    }

    /** Retail login up to the account: user id, the security question, the password. */
    protected void retailLogin() {
        retailLogin("Retail#123");
    }

    protected void retailLogin(String password) {
        type(R.id.usernameField, "retailuser");
        click(R.id.nextButton);
        waitFor("What was the name of your first pet?");
        type(R.id.answerField, "rex");
        click(R.id.submitButton);
        waitUntil(() -> activity.findViewById(R.id.passwordField) != null);
        type(R.id.passwordField, password);
        click(R.id.loginButton);
    }

    /** The OTP steps: the second phone by voice call, then the code the server sent. */
    protected void passOtp() {
        waitFor("(415) ***-0303");
        clickText("(415) ***-0303");
        clickText("Voice call");
        click(R.id.btnNext);
        waitUntil(() -> activity.findViewById(R.id.otpInputLabel) != null && server.card().lastOtp() != null);
        type(R.id.otpInputLabel, server.card().lastOtp());
        click(R.id.btnVerify);
    }
}
