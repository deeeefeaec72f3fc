/*
 * Drives a custom on/off toggle inside a given row layout, backed by a boolean shared preference.
 * The constructor finds the track, knob and label, sets the label text, and jumps straight to the
 * on state if the preference is already true. A tap on the row or the track reads the stored value
 * and flips it. Flipping slides the knob, runs the track's background transition forward or back,
 * and saves the new value. The preference, not the view state, decides the next toggle.
 */
package com.quanetra.settings;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.R;
import com.quanetra.utils.Common;
import com.quanetra.utils.SharedPreferencesHelper;

public class Switch {

    /**
     * Animation length in milliseconds for user taps; the initial state is applied with duration
     * zero instead.
     */
    private static final int TOGGLE_ANIMATION_DURATION      = 150;
    /**
     * Knob travel in dp; initUI converts it to pixels with Common.convertDpToPixel.
     */
    private static final int TOGGLE_BUTTON_MOVE_STRETCH_DP  = 19;

    private RelativeLayout parentLayout;
    private RelativeLayout toggleTrack;
    private ImageView toggleButton;
    private TextView switchText;
    private TransitionDrawable transitionDrawable;
    private Context context;
    private int toggleButtonMoveStretch;
    private String preferenceKey;


    public Switch(Context context, RelativeLayout parentLayout, String value, String preferenceKey) {
        this.context = context;
        this.parentLayout = parentLayout;
        this.preferenceKey = preferenceKey;

        initUI(value);
        setClickListeners();
    }

    private void initUI(String value) {
        toggleTrack = (RelativeLayout) parentLayout.findViewById(R.id.settings_toggle_layout);
        toggleButton = (ImageView) parentLayout.findViewById(R.id.settings_toggle_button);
        switchText = (TextView) parentLayout.findViewById(R.id.settings_text);
        // The track's background must be a TransitionDrawable, or this cast throws.
        transitionDrawable = (TransitionDrawable) toggleTrack.getBackground();
        toggleButtonMoveStretch = Common.convertDpToPixel(context, TOGGLE_BUTTON_MOVE_STRETCH_DP);
        switchText.setText(value);

        // Only the on state needs applying at start, because the off state is the layout's resting
        // position. Calling switchOn also saves true again.
        if (isSwitchedOn()) {
            switchOn(0);
        }
    }

    private void setClickListeners() {
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
        // The track gets its own listener because a clickable child consumes its taps, so each tap
        // toggles once.
        toggleTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
    }

    private boolean isSwitchedOn() {
        return SharedPreferencesHelper.getSettingBoolean(preferenceKey);
    }

    private void toggle() {
        // The choice is based on the stored preference, so a value changed elsewhere is respected
        // on the next tap.
        if (isSwitchedOn())
            switchOff(TOGGLE_ANIMATION_DURATION);
        else
            switchOn(TOGGLE_ANIMATION_DURATION);
    }

    private void switchOn(int duration) {
        toggleOn(duration);
        // Running the transition forward shows the background's second layer; reverseTransition in
        // switchOff returns to the first. A duration of 0 jumps without animating.
        transitionDrawable.startTransition(duration);
        SharedPreferencesHelper.saveBoolean(preferenceKey, true);
    }

    private void switchOff(int duration) {
        toggleOff(duration);
        transitionDrawable.reverseTransition(duration);
        SharedPreferencesHelper.saveBoolean(preferenceKey, false);
    }

    private void toggleOn(int duration) {
        // translationX is an offset from the layout position, so repeated calls end at the same
        // point instead of adding up.
        ObjectAnimator anim = ObjectAnimator.ofFloat(toggleButton, "translationX", toggleButtonMoveStretch);
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }

    private void toggleOff(int duration) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(toggleButton, "translationX", 0);
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.start();
    }
}
