/*
 * Fingerprint scan dialog that reports user and lifecycle actions as events and shows scan results
 * when told to. Each resume publishes START_SCAN, the cancel button publishes CANCEL, and each
 * pause publishes DIALOG_PAUSED and then dismisses the dialog. Every event carries this dialog as
 * its argument, which FingerprintLogin uses to start, cancel or stop the scan. FingerprintLogin in
 * turn calls showSuccess, showError and resetStatus. Error states return to the hint text and icon
 * after a delay through one shared runnable, and delayed steps are skipped once the fragment has
 * no activity.
 */
package com.obrito.plugin;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FingerprintDialog extends DialogFragment {

    public static FingerprintDialog newInstance() {
        return new FingerprintDialog();
    }

    private View fingerprintGroup;
    private ImageView fingerprintIcon;
    private TextView statusText;
    private Button cancelButton;
    private int warningColor;
    private int hintColor;
    private int successColor;
    private CharSequence hintText;
    private CharSequence successText;
    private CharSequence notRecognizedText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.sypi_BaseTheme);
        setCancelable(true);

        final Resources resources = getResources();
        // Colors and strings are read once here, so the show methods and the reset runnable need
        // no Resources access later.
        warningColor = resources.getColor(R.color.sypi_warningColor);
        hintColor = resources.getColor(R.color.sypi_hintColor);
        successColor = resources.getColor(R.color.sypi_successColor);
        hintText = resources.getString(R.string.sypi_fpHintText);
        successText = resources.getString(R.string.sypi_fpSuccessText);
        notRecognizedText = resources.getString(R.string.sypi_fpNotRecognized);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final Dialog dialog = new Dialog(getActivity(), R.style.sypi_BaseTheme);
        // Touches outside the dialog do not dismiss it, so the cancel button is the way that
        // publishes CANCEL.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        int overlayColor = getResources().getColor(R.color.sypi_fpDialogOverlayColor);
        window.setBackgroundDrawable(new ColorDrawable(overlayColor));
        // Dims the screen behind the wrap-content dialog by half.
        params.dimAmount = 0.5f;
        params.flags |=  WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.sypi_dialog_fingerprint, container, false);
        fingerprintGroup = layout.findViewById(R.id.fpGroup);
        fingerprintIcon = (ImageView) layout.findViewById(R.id.imgFingerprint);
        statusText = (TextView) layout.findViewById(R.id.fingerprintStatus);
        cancelButton = (Button) layout.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only publishes the event; FingerprintLogin cancels the scan, runs its cancel
                // callback and dismisses this dialog.
                EventBus.publish(FingerprintLogin.FingerprintEvent.CANCEL, FingerprintDialog.this);
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();

        fingerprintIcon.setImageResource(R.drawable.sypi_ic_fp_40px);
        cancelButton.setEnabled(true);
        // Sent on every resume. FingerprintLogin starts a scan only when none is running, so a
        // repeated resume does not start a second one.
        EventBus.publish(FingerprintLogin.FingerprintEvent.START_SCAN, FingerprintDialog.this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pause ends the session: FingerprintLogin cancels the running scan and resets, and the
        // dialog is dismissed, so a new scan needs a new dialog.
        EventBus.publish(FingerprintLogin.FingerprintEvent.DIALOG_PAUSED, FingerprintDialog.this);
        dismissAllowingStateLoss();
    }

    public void showSuccess() {
        // Hiding the cancel button stops the user from sending CANCEL during the 1300 ms before
        // the dialog dismisses itself.
        cancelButton.setVisibility(View.INVISIBLE);
        fingerprintIcon.setImageResource(R.drawable.sypi_ic_fingerprint_success);
        statusText.setText(successText);
        statusText.setTextColor(successColor);

        postDelayedIfAttached(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, 1300L);
    }

    public void showError(CharSequence error) {
        // Callbacks can arrive after the fragment is detached; this check skips the view updates
        // in that case.
        if (getActivity() == null) {
            return;
        }
        fingerprintIcon.setImageResource(R.drawable.sypi_ic_fingerprint_error);
        statusText.setText(error);
        statusText.setTextColor(warningColor);

        // Example: an error shown at time t stays in warning style until t + 1600 ms, unless a
        // later error replaces the pending reset first.
        resetIconAfter(1600L);
    }

    public void resetStatus() {
        // A rejected finger shows the not-recognized text with the same warning style and delayed
        // reset as any error.
        showError(notRecognizedText);
    }

    private boolean postDelayedIfAttached(Runnable runnable, long delayMillis) {
        if (getActivity() == null) {
            return false;
        }
        // Returns false when the fragment is detached or the view does not accept the runnable;
        // the callers ignore the result.
        return fingerprintIcon.postDelayed(runnable, delayMillis);
    }

    private void resetIconAfter(long delay) {
        // Removing first keeps only one reset pending. Two errors 1 s apart reset 1.6 s after the
        // second error, not the first.
        fingerprintIcon.removeCallbacks(resetIconRunnable);
        postDelayedIfAttached(resetIconRunnable, delay);
    }

    // use runnable instead so we can easily remove pending reset
    private final Runnable resetIconRunnable = new Runnable() {
        public void run() {
            if (getActivity() == null) {
                return;
            }
            statusText.setTextColor(hintColor);
            statusText.setText(hintText);
            fingerprintIcon.setImageResource(R.drawable.sypi_ic_fp_40px);
        }
    };
}
