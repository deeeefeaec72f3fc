/*
 * Shows and hides a bar that asks whether only diesel stations should be listed, by sliding it
 * vertically. The constructor finds the views, wires both buttons and hides the bar at once, so it
 * starts moved up by its own height and GONE. show() slides it back to translation 0. Either
 * answer logs an event, passes the choice to the fragment's filter bar and slides the bar away
 * again. isShowing is a flag set by show() and cleared by hide().
 */
package com.quanetra.StationFinder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quanetra.R;
import com.quanetra.utils.Log;

/**
 * A bar asking the user to choose whether they only want to see diesel stations.
 */
public class DieselOnlyBar {

    /**
     * Milliseconds; used both as the slide length and as the delay before show() makes the layout
     * visible.
     */
    private static final int DIESEL_ONLY_BAR_ANIMATION_DURATION = 300;

    private StationFinderFragment stationFinderFragment;
    private RelativeLayout dieselOnlyLayout;
    private Button yesButton;
    private Button noButton;
    private boolean isShowing = false;

    /**
     * Bar height in pixels from a dimension resource; hide() moves the bar up by exactly this
     * much, leaving it just above its laid-out place.
     */
    private int height;

    public DieselOnlyBar(StationFinderFragment stationFinderFragment, View v) {
        this.stationFinderFragment = stationFinderFragment;
        initUI(v);
        setClickListeners();
        // A zero duration snaps the bar off-screen; the end callback then sets it GONE.
        hide(0);
    }

    private void initUI(View v) {
        dieselOnlyLayout = (RelativeLayout) v.findViewById(R.id.diesel_only_bar_layout);
        yesButton = (Button) v.findViewById(R.id.diesel_only_bar_yes_button);
        noButton = (Button) v.findViewById(R.id.diesel_only_bar_no_button);
        height = (int) stationFinderFragment.getResources().getDimension(R.dimen.diesel_only_bar_height);
    }

    private void setClickListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // answer() stores the choice; the filter bar then searches again.
                answerYes();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                answerNo();
            }
        });
    }

    public void answerNo() {
        answer(false);
    }

    private void answerYes() {
        answer(true);
    }

    private void answer(boolean yes) {
        stationFinderFragment.getHome().logEasyEvent("station finder", "Diesel only question answered", yes ? "Yes" : "No", null);
        stationFinderFragment.getFilterBar().setDieselOnlyChoice(yes);

        hide(DIESEL_ONLY_BAR_ANIMATION_DURATION);
    }

    public boolean isShowing() {
        return isShowing;
    }

    protected void show() {
        // The layout becomes visible after 300 ms, while the slide waits 500 ms, so the bar is
        // already VISIBLE but still shifted up before it moves; the header is then raised above
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dieselOnlyLayout.setVisibility(View.VISIBLE);
                stationFinderFragment.bringHeaderToFront();
            }
        }, DIESEL_ONLY_BAR_ANIMATION_DURATION);
        ObjectAnimator anim = ObjectAnimator.ofFloat(dieselOnlyLayout, "translationY", 0);
        anim.setDuration(DIESEL_ONLY_BAR_ANIMATION_DURATION);
        anim.setStartDelay(500);
        anim.start();

        isShowing = true;
    }

    private void hide(int animationDuration) {
        Log.d("Diesel hide called. Duration: " +animationDuration);
        ObjectAnimator anim = ObjectAnimator.ofFloat(dieselOnlyLayout, "translationY", -height);
        anim.setDuration(animationDuration);
        anim.start();

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The visibility change is skipped once the fragment reports it was removed.
                if (stationFinderFragment.hasFragmentRemoved()) {
                    return;
                }
                dieselOnlyLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Cleared at once, not when the slide ends.
        isShowing = false;
    }

}
