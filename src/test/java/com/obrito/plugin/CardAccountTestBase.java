package com.obrito.plugin;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.quanetra.AppTestBase;
import com.quanetra.obriTo.SynchronyActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the plug-in from SynchronyActivity and signs in through its screens; logs out after
 * each test so the plug-in's singletons are left signed out.
 */
@Config(qualifiers = "w480dp-h2000dp")
public abstract class CardAccountTestBase extends AppTestBase {
    protected SynchronyActivity activity;

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    protected String screen() {
        return texts(root());
    }

    protected void start() {
        activity = Robolectric.buildActivity(SynchronyActivity.class).setup().get();
        waitUntil(() -> screen().contains("Remember user ID"));
    }

    protected void type(int id, String text) {
        ((EditText) root().findViewById(id)).setText(text);
    }

    protected void click(int id) {
        root().findViewById(id).performClick();
    }

    protected void waitFor(int id) {
        waitUntil(() -> root().findViewById(id) != null && root().findViewById(id).isShown());
    }

    protected void waitForText(String text) {
        try {
            waitUntil(() -> screen().contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" on the screen:\n" + screen() + "\ndialog: " + dialogText(), e);
        }
    }

    /** retailuser: user id, security answer, password, then past the persistent-login tutorial to the account home. */
    protected void loginRetail() {
        start();
        type(R.id.usernameField, "retailuser");
        click(R.id.nextButton);
        waitFor(R.id.answerField);
        type(R.id.answerField, "rex");
        click(R.id.submitButton);
        waitFor(R.id.passwordField);
        type(R.id.passwordField, "Retail#123");
        click(R.id.loginButton);
        waitFor(R.id.linkStart);
        TextView link = root().findViewById(R.id.linkStart);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        waitFor(R.id.sypi_account_button_pay);
    }

    /** Texts of the latest dialog shown (alert or dialog fragment), or "" when none is showing. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE...) of the latest dialog. */
    protected static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void logOut() {
        if (AppSession.getInstance().hasSession()) {
            // a payment a failed test left scheduled would block the next "make a payment"
            for (JsonElement pay : server.card().user("retailuser").getAsJsonArray("accounts").get(0)
                    .getAsJsonObject().getAsJsonArray("payments")) {
                if ("PENDING".equals(pay.getAsJsonObject().get("status").getAsString())) {
                    SypiRequest delete = new SypiRequest("delete_payment");
                    delete.addElement("payment_id", pay.getAsJsonObject().get("payment_id").getAsString());
                    try {
                        delete.fetchResponse();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
            PlugInTestBase.logOutAndSettle();
        }
        server.clearRequests();
    }
}
