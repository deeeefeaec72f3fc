package com.obrito.plugin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.obriTo.SynchronyActivity;

import org.junit.After;
import org.robolectric.Robolectric;

import static org.junit.Assert.fail;

/**
 * Starts the plug-in from SynchronyActivity and signs in through its login screens; each test
 * leaves the session signed out again.
 */
public abstract class PlugInTestBase extends AppTestBase {
    protected SynchronyActivity activity;
    protected View root;

    protected View startPlugIn() {
        activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        waitUntil(() -> shown(R.id.usernameField) || shown(R.id.passwordField));
        return root;
    }

    /** Retail login as a user does it: user id, security answer, password (tutorial already seen). */
    protected View startSignedIn() {
        startPlugIn();
        return logIn();
    }

    protected View logIn() {
        LoginPreferences.setTutorialComplete(true);
        ((EditText) root.findViewById(R.id.usernameField)).setText("retailuser");
        root.findViewById(R.id.nextButton).performClick();
        waitUntil(() -> shown(R.id.answerField));
        ((EditText) root.findViewById(R.id.answerField)).setText("rex");
        root.findViewById(R.id.submitButton).performClick();
        waitUntil(() -> shown(R.id.passwordField));
        ((EditText) root.findViewById(R.id.passwordField)).setText("Retail#123");
        root.findViewById(R.id.loginButton).performClick();
        waitUntil(() -> AppSession.getInstance().hasSession() && shownView(root, AccountView.class) != null);
        return root;
    }

    /**
     * Logs out and lets the logout's last answer (device_session) land: a login started before it
     * would lose its session to that answer.
     */
    public static void logOutAndSettle() {
        if (!AppSession.getInstance().isReady()) {
            return;
        }
        int before = server.mobileRequests("device_session").size();
        AppSession.getInstance().logout();
        long end = System.currentTimeMillis() + 3000;
        waitUntil(() -> server.mobileRequests("device_session").size() > before || System.currentTimeMillis() > end);
        long settle = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > settle);
    }

    @After
    public void signOut() {
        if (AppSession.getInstance().hasSession()) {
            logOutAndSettle();
        }
        if (activity != null) {
            activity.finish();
        }
    }

    protected boolean shown(int id) {
        View v = root.findViewById(id);
        return v != null && v.isShown();
    }

    /** Taps the shown text: the click goes to the text or to the nearest clickable view holding it. */
    protected void tap(String text) {
        View v = find(root, text);
        if (v == null) {
            fail("no view shows \"" + text + "\" in\n" + texts(root));
        }
        while (!v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The texts of the dialog shown last ("" when none is showing). */
    protected static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The first shown view of the class, or null. */
    protected static <T extends View> T shownView(View view, Class<T> type) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = shownView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
