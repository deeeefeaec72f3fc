/*
 * Drives a status strip that shows either an animated loader or a text message, never both.
 * showLoader hides the text, and showStatus stops and hides the loader before showing its text.
 */
package com.quanetra.base;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetra.R;

public class StatusBar {

    private TextView statusText;
    private ImageView loaderImage;

    private AnimationDrawable loaderAnimation;

    public StatusBar(View view) {
        initUI(view);
    }

    private void initUI(View view) {
        statusText = (TextView) view.findViewById(R.id.status_bar_text);
        loaderImage = (ImageView) view.findViewById(R.id.status_bar_loader_image);
        // anim_loader must be an animation-list drawable, since the background is cast to
        // AnimationDrawable to start and stop its frames.
        loaderImage.setBackgroundResource(R.drawable.anim_loader);
        loaderAnimation = (AnimationDrawable) loaderImage.getBackground();
    }

    public void showLoader() {

        hideStatus();
        loaderImage.setVisibility(View.VISIBLE);
        loaderAnimation.start();
    }

    public void hideLoader() {
        loaderAnimation.stop();
        loaderImage.setVisibility(View.GONE);
    }

    public void showStatus(String text) {
        hideLoader();
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(text);
    }

    public void hideStatus() {
        statusText.setVisibility(View.GONE);
    }
}
