package com.obrito.plugin;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetra.AppTestBase;
import com.quanetra.obriTo.SynchronyActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The plug-in started from SynchronyActivity against the stand-in card server, with the steps the
 * apply, More and push tests share: finding, tapping and typing into views, and logging in through
 * the login screens. Every test leaves the plug-in logged out.
 */
public abstract class CardScreensTestBase extends AppTestBase {

    protected SynchronyActivity activity;

    @After
    public void logOutAfterTest() {
        AppSession.getInstance().clearPrefillData();
        PlugInTestBase.logOutAndSettle();
    }

    protected void startPlugIn() {
        server.clearRequests();
        activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        waitUntil(() -> root().findViewById(R.id.usernameField) != null);
    }

    /** The retail login through its screens: user id, the security question, the password. */
    protected void logInRetailUser() {
        startPlugIn();
        ((EditText) view(R.id.usernameField)).setText("retailuser");
        click(R.id.nextButton);
        ((EditText) view(R.id.answerField)).setText("rex");
        click(R.id.submitButton);
        ((EditText) view(R.id.passwordField)).setText("Retail#123");
        click(R.id.loginButton);
        // a first login on the device shows the persistent-login tutorial; Get Started! ends it
        waitUntil(() -> find(root(), TextView.class, "Get Started!") != null);
        clickSpan(find(root(), TextView.class, "Get Started!"));
        waitUntil(() -> AppSession.getInstance().hasSession() && find(root(), TextView.class, "Payments") != null);
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    protected <T extends View> T view(int id) {
        waitUntil(() -> root().findViewById(id) != null && root().findViewById(id).isShown());
        return root().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
    }

    protected void clickSpan(int id) {
        clickSpan((TextView) view(id));
    }

    protected static void clickSpan(TextView text) {
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
    }

    protected void clickText(String text) {
        waitUntil(() -> find(root(), TextView.class, text) != null);
        View v = find(root(), TextView.class, text);
        // a menu row takes the click on its item view
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    protected void waitForText(String text) {
        try {
            waitUntil(() -> texts(root()).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" on screen:\n" + texts(root()) + server.requests());
        }
    }

    protected EditText field(String hint) {
        return find(root(), EditText.class, hint);
    }

    /** The first shown view of the type whose text (an EditText's: hint) is the given one (any when null). */
    protected static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && v.isShown() && (text == null
                || text.contentEquals(v instanceof EditText ? ((EditText) v).getHint() : ((TextView) v).getText()))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T e = find(((ViewGroup) v).getChildAt(i), type, text);
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Texts of the dialog shown last, "" when none. */
    protected static String dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }
}
