/*
 * Shows rich push messages in dialogs: a confirmation alert offers to open a message, and the
 * viewer dialog loads it into a web view behind an animated loader that fades out when the page
 * finishes. All state is static: openDialogs tracks shown dialogs for bulk cancellation, and
 * browser and progressBar point at the most recently built viewer so showProgress and crossFade
 * can act on it from outside. Opening a message marks it read and, when the activity is Home,
 * refreshes the inbox count and list.
 */
package com.quanetra.uas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.quanetra.Home;
import com.quanetra.R;
import com.urbanairship.richpush.RichPushMessage;
import com.urbanairship.widget.UAWebView;
import com.urbanairship.widget.UAWebViewClient;

import java.util.ArrayList;

public class PushMessageDialogHelper {

    /**
     * Dialogs are added when shown and removed when their own buttons cancel them;
     * closeDialogsIfOpen cancels and empties whatever remains.
     */
    private static ArrayList<Dialog> openDialogs = new ArrayList<Dialog>();
    /**
     * Set only by showRichPushMessage, so confirmation alerts never count here.
     */
    private static Dialog lastOpenedDialog;
    private static UAWebView browser;
    private static ImageView progressBar;

    public static void closeDialogsIfOpen() {
        for(Dialog dialog : openDialogs) {
            dialog.cancel();
        }
        openDialogs.clear();
    }

    public static void showConfirmation(final Activity activity, final RichPushMessage richPushMessage) {
        if (richPushMessage == null){
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false)
                .setTitle("New Message Available")
                .setMessage(richPushMessage.getTitle())
                .setPositiveButton("View", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Removing the cancelled dialog keeps closeDialogsIfOpen from cancelling
                        // it again later.
                        openDialogs.remove(dialog);
                        showRichPushMessage(activity, richPushMessage);
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                openDialogs.remove(dialog);

                // Even when the message is not opened, Home refreshes its count and list.
                if (activity instanceof Home) {
                    ((Home)activity).setInboxCount();
                    ((Home)activity).refreshInboxList();
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
        openDialogs.add(dialog);
    }

    /**
     * True only when some dialog is tracked and the last viewer dialog is still showing; with just
     * a confirmation alert open, lastOpenedDialog can be null and the result is false.
     */
    public static boolean isShowingDialog() {
        if(openDialogs.size() == 0)
            return false;
        if(lastOpenedDialog != null && lastOpenedDialog.isShowing())
            return true;
        return false;
    }

    public static void showRichPushMessage(final Activity activity, final RichPushMessage message) {
        final Dialog richPushMessageDialog = new Dialog(activity);
        lastOpenedDialog = richPushMessageDialog;
        richPushMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = richPushMessageDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        richPushMessageDialog.setContentView(R.layout.push_message_dialog);
        richPushMessageDialog.setCancelable(false);
        window.getAttributes().dimAmount = 0.8f;

        browser = (UAWebView)richPushMessageDialog.findViewById(R.id.push_message_dialog_web_view);
        progressBar = (ImageView)richPushMessageDialog.findViewById(R.id.push_message_dialog_progress_bar);
        ImageView closeButton = (ImageView)richPushMessageDialog.findViewById(R.id.push_message_dialog_close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                richPushMessageDialog.cancel();
                openDialogs.remove(richPushMessageDialog);
            }
        });

        progressBar.setBackgroundResource(R.drawable.anim_loader);
        AnimationDrawable loaderAnimation = (AnimationDrawable) progressBar.getBackground();
        loaderAnimation.start();
        // The web view stays hidden until onPageFinished cross-fades it in, so the loader is seen
        // instead of an empty page.
        browser.setVisibility(View.INVISIBLE);
        // Copies held in finals let this dialog's page-finish callback fade its own views even
        // after a later call replaces the static fields.
        final UAWebView dialogBrowser = browser;
        final ImageView dialogProgressBar = progressBar;
        browser.setWebViewClient(new UAWebViewClient(){
            @Override public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                crossFade(dialogBrowser, dialogProgressBar);
            }
        });
        browser.loadRichPushMessage(message);
        richPushMessageDialog.show();
        openDialogs.add(richPushMessageDialog);

        // The message is marked read only after the dialog is shown, and Home then updates its
        // unread count and list.
        message.markRead();
        if (activity instanceof Home) {
            ((Home)activity).setInboxCount();
            ((Home)activity).refreshInboxList();
        }
    }

    public static void showProgress() {
        if (browser == null || progressBar == null)
            return;
        progressBar.setVisibility(View.VISIBLE);
        // Fades the loader back to full alpha, since crossFade leaves it at 0, and restarts its
        // frame animation once the fade ends; the browser is removed from layout meanwhile.
        progressBar.animate().alpha(1).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                AnimationDrawable loaderAnimation = (AnimationDrawable) progressBar.getBackground();
                loaderAnimation.start();
            }
        });
        browser.setVisibility(View.GONE);
    }

    public static void crossFade() {
        if (browser == null || progressBar == null)
            return;
        crossFade(browser, progressBar);
    }

    /**
     * The browser appears at once while the loader fades over 200 ms; when the fade ends the
     * loader leaves the layout and its frame animation stops.
     */
    private static void crossFade(final UAWebView browser, final ImageView progressBar) {
        browser.setVisibility(View.VISIBLE);
        progressBar.animate().alpha(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
                AnimationDrawable loaderAnimation = (AnimationDrawable) progressBar.getBackground();
                loaderAnimation.stop();
            }
        });
    }
}
