/*
 * Shows a fullscreen dialog inviting the user to get another app, with buttons to decline or to
 * open its store listing. show builds the dialog, sets the visibility flag, looks up the buttons
 * and routes both clicks to onClick on this object, which tells them apart by view id.
 * isDialogVisible lets callers check whether the prompt is on screen.
 */
package com.quanetra.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.views.CustomFontButton;
import com.quanetra.views.CustomFontTextView;

public class NewAppAvailableDialog implements View.OnClickListener {

    private Home home;
    private Dialog dialog;

    //UI Elements
    private CustomFontTextView textMessageView;
    private CustomFontButton notNowButton;
    private CustomFontButton yesButton;

    private boolean isDialogVisible;

    public NewAppAvailableDialog(Home home) {

        this.home = home;
    }

    public void show() {

        // A new Dialog is built on each call; a previous one is not reused.
        dialog = new Dialog(home, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationBottom;
        dialog.setContentView(R.layout.new_app_available_dialog);
        // The flag is set when the dialog is built, before it is shown. It is cleared whenever the dialog is dismissed.
        isDialogVisible = true;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                isDialogVisible = false;
            }
        });

        initUI();
        setupListeners();
        dialog.show();
    }

    public void initUI() {

        notNowButton = (CustomFontButton) dialog.findViewById(R.id.new_app_available_not_now_btn);
        yesButton = (CustomFontButton) dialog.findViewById(R.id.new_app_available_yes_btn);
        textMessageView = (CustomFontTextView) dialog.findViewById(R.id.new_app_available_text_message);
    }

    public void setupListeners() {

        notNowButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.new_app_available_not_now_btn:
                dialog.cancel();
                break;

            // The dialog is cancelled first, then the store listing is opened through Home with an
            // ACTION_VIEW intent.
            case R.id.new_app_available_yes_btn:
                dialog.cancel();
                home.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.stuzo.chevron")));
                break;
        }
    }

    public boolean isDialogVisible() {
        return isDialogVisible;
    }

    /**
     * Clears the flag directly rather than relying on the dismiss callback, so it is already false
     * on return. Must follow show, since dialog is null before it.
     */
    public void cancel() {
        isDialogVisible = false;
        dialog.cancel();
    }

}
