/*
 * Shows the result of an application that was not approved immediately, with a title, a message, a
 * reference number, a phone link, a close link and a step progress bar. setStatus only stores the
 * status. refresh must be called afterwards to switch the phone number, its sentence and the
 * visibility of the reference number and phone link. The constructor calls refresh while the
 * status is still NONE. Taps on the two links go to an ApplyPendingPresenter set through
 * setListener and held as a strong reference.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrito.plugin.widget.StepProgressView;

import java.util.List;
import java.util.Locale;

public class PendingApprovalView extends LinearLayout {
    private TextView titleView;
    private TextView messageView;
    private TextView refNumView;
    private TextView phoneLinkView;
    private TextView closeLinkView;
    private View progressGroup;
    private StepProgressView stepProgressView;

    /**
     * Set by refresh and read by phoneSpan when it is tapped, so a tap dials the number chosen by
     * the most recent refresh.
     */
    private String phoneNumber;
    private ApplyPendingPresenter listener = null;
    private SypiFlowController.ApplyStatus status = SypiFlowController.ApplyStatus.NONE;

    public PendingApprovalView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);

        // Keeps any layout params that are already set. Otherwise it uses full width and content
        // height.
        final ViewGroup.LayoutParams params = getLayoutParams();

        setLayoutParams(params == null ? new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : params);

        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater.from(getContext()).inflate(R.layout.sypi_pending_approval, this, true);

        titleView = (TextView)findViewById(R.id.tvPendingTitle);
        messageView = (TextView)findViewById(R.id.tvMsg);
        refNumView = (TextView)findViewById(R.id.tvRefNum);
        phoneLinkView = (TextView)findViewById(R.id.tvPhoneLink);
        closeLinkView = (TextView)findViewById(R.id.tvCloseLink);
        progressGroup = findViewById(R.id.stepProgressGroup);
        stepProgressView = (StepProgressView)findViewById(R.id.stepProgressView);

        refresh();
    }

    public void refresh() {
        PluginConfig config = PluginConfig.getInstance();

        titleView.setText(config.getString("apply_pending_title_label_text", "Account in Pending"));
        ThemeColors.applyFontColor(titleView);

        messageView.setText(config.getStringRes("apply_pending_msg_label_text", R.string.sypi_pending_msg));
        ThemeColors.applyFontColor(messageView);

        ThemeColors.applyFontColor(refNumView);

        // Uppercasing with Locale.US keeps the result independent of the device locale.
        String linkText = config.getString("apply_pending_close_link_text",
                "Close").toUpperCase(Locale.US);

        int linkColor = ThemeColors.resolveLinkColor("apply_pending_close_link_text_color");

        ThemeColors.applyClickableSpan(
            closeLinkView, closeSpan, linkText, linkColor
        );

        // Only FRAUD selects the fraud number. PENDING, DECLINED and NONE all use the
        // pending-support number.
        phoneNumber = status == SypiFlowController.ApplyStatus.FRAUD ?
            config.getString("apply_fraud_phone_number", "(555) 555-5555") :
            config.getString("apply_pending_phone_number", "(555) 555-1234")
        ;

        String phoneNumberText = status == SypiFlowController.ApplyStatus.FRAUD ?
            config.getString("apply_fraud_phone_number_text",
            "Call (555) 555-5555 to report fraud.") :
            config.getString("apply_pending_phone_number_text",
            "Call (555) 555-1234 for support.")
        ;

        // phoneNumber must be assigned before this call, because phoneSpan reads that field when
        // it is tapped.
        ThemeColors.applyClickableSpan(
            phoneLinkView, phoneSpan, phoneNumberText,
            phoneNumber, ThemeColors.getFontColor(), ThemeColors.getLinkColor()
        );

        StepProgressView.applyTheme(stepProgressView, progressGroup);

        // For NONE the visibility is left as it already is, whether from the layout or from an
        // earlier refresh.
        switch (status) {
            case DECLINED:
                refNumView.setVisibility(GONE);
                phoneLinkView.setVisibility(GONE);
                break;
            case PENDING:
            case FRAUD:
                refNumView.setVisibility(VISIBLE);
                phoneLinkView.setVisibility(VISIBLE);
                break;
            default: break;
        }
    }

    /**
     * Produces text such as "Your application reference number is: 12345". The text is only set
     * here, so refresh does not overwrite or reset it.
     */
    public void setReferenceNumber(String referenceNumber) {
        PluginConfig config = PluginConfig.getInstance();
        String refText = config.getString(
                "apply_pending_msg", "Your application reference number is:"
        );

        refNumView.setText(String.format("%s %s", refText, referenceNumber));
    }

    public void setSteps(List<String> names) {
        stepProgressView.setStepNames(names);
        // The current step is fixed at 3, whatever names are passed.
        stepProgressView.setCurrentStep(3);
    }

    public void setListener(ApplyPendingPresenter listener) {
        this.listener = listener;
    }

    public void setStatus(SypiFlowController.ApplyStatus status) {
        // Mapping null to NONE keeps refresh's switch from getting a null, because a switch on a
        // null enum throws NullPointerException.
        this.status = status == null ? SypiFlowController.ApplyStatus.NONE : status;
    }


    /**
     * Both spans switch off underlining in updateDrawState.
     */
    private final ClickableSpan closeSpan = new ClickableSpan() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.onClose();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    };

    private final ClickableSpan phoneSpan = new ClickableSpan() {
        @Override
        public void onClick(View v) {
            if (listener != null) listener.dialPhone(phoneNumber);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    };
}
