/*
 * Builds and shows a promotion detail dialog on the Home context, with a transparent window
 * background, a bottom animation, a strong dim behind it, and a close button. Each call to show
 * creates a new Dialog and replaces the stored one, so isShowing and cancel act on the latest
 * dialog only.
 */
package com.quanetra.promotions;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;

public class DetailDialogController {
    private Dialog dialog;
    private Home home;
    private boolean isShowing = false;

    public DetailDialogController(Home home) {
        this.home = home;
    }

    public boolean isShowing() {
        // False before the first show, because no dialog exists yet.
        return dialog != null && dialog.isShowing();
    }

    /**
     * The header must be non-null; an empty header hides the header view instead of showing blank
     * space.
     */
    public void show(String header, String content) {
        dialog = new Dialog(home);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationBottom;
        dialog.setContentView(R.layout.promotion_detail_dialog);
        // Dims what lies behind the dialog to 80 percent.
        dialog.getWindow().getAttributes().dimAmount = 0.8f;

        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.promotion_detail_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        TextView headerTextView = (TextView) dialog.findViewById(R.id.promotion_detail_dialog_header);
        if (!header.equals("")) {
            headerTextView.setText(header);
        } else {
            headerTextView.setVisibility(View.GONE);
        }

        TextView contentTextView = (TextView) dialog.findViewById(R.id.promotion_detail_dialog_content);
        contentTextView.setText(content);

        dialog.show();
    }

    public void cancel() {
        // Call this only after show, because before that there is no dialog to cancel.
        dialog.cancel();
        isShowing = false;
    }
}
