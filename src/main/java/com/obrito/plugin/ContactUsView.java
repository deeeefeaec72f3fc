/*
 * Builds the contact screen and fills it from a network request. The constructor inflates the
 * layout, themes the title and text views, sets the title and version text, and starts a GET for
 * the contact document with the loading indicator shown. Either callback hides the indicator. On
 * success, the first contact object supplies the help text and one inflated block per
 * customer-service entry, each with a phone line and an email line that open the dialer or a mail
 * app.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.network.GpRequest;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.IOException;

public class ContactUsView extends RelativeLayout {

    private TextView helpText;
    private TextView versionText;

    public ContactUsView(Context context) {
        super(context);
        initViews();
    }

    /**
     * The views must be inflated and looked up before loadContactInfo runs, because the response
     * handler writes into helpText and the contact list.
     */
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_contact, this, true);

        TextView title = (TextView) findViewById(R.id.sypi_contact_text_title);
        helpText = (TextView) findViewById(R.id.sypi_contact_text_help);
        versionText = (TextView) findViewById(R.id.sypiVersion);

        ThemeColors.applyBackgroundColor(title, "background_color_subnav");
        ThemeColors.applyFontColor(title, "font_color_subnav");

        ThemeColors.applyFontColor(helpText, "font_color");
        ThemeColors.applyFontColor(versionText, "font_color");


        versionText.setText(SynchronyPlugIn.getVersionText());

        PluginConfig config = PluginConfig.getInstance();
        title.setText(config.getStringRes("more_contactus_header_label_text", R.string.sypi_more_contact_us));

        loadContactInfo();
    }

    private void loadContactInfo() {
        AppSession session = AppSession.getInstance();
        SypiRequest req = new SypiRequest("");
        req.setMethodType(GpRequest.MethodType.GET);
        // The asset base comes from the obrito.assetsBase system property when set, followed by
        // the session's asset key and the contact_us path.
        req.setUrl(System.getProperty("obrito.assetsBase", "https://assets.example") + "/assets/" + session.getAssetKey() + "/contact_us");

        // The loading indicator is shown before the request starts, and both onError and onSuccess
        // hide it, so it doesn't stay on screen after a failure.
        PlugInController.getInstance().showLoading();
        req.executeAsync(responseHandler);
    }

    /**
     * Kept in a field so the same handler instance is passed to executeAsync.
     */
    private final ResponseCallback responseHandler = new ResponseCallback() {
        @Override
        public void onError(Exception error) {
            PlugInController.getInstance().hideLoading();
            error.printStackTrace();
        }

        @Override
        public void onSuccess(JsonObject source) throws IOException {
            PlugInController.getInstance().hideLoading();

            Logger.info("contact_us", source.toString());

            JsonArray dataArray = JsonTool.getJsonArray(source, "contact_us");
            // With no contact_us array or an empty one, the screen keeps its static title and
            // version, and the help text and list stay empty.
            if (dataArray == null || dataArray.size() <= 0) {
                return;
            }

            // Only the first element of the array is used. Any further contact objects are
            // ignored.
            final JsonObject contact = (JsonObject) dataArray.get(0);

            // The view updates are posted through UiThreadUtil so they run on the UI thread
            // whatever thread delivers the response.
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // The help text is set before the customer_service check, so it shows even
                    // when that array is missing or empty.
                    String helpMessage = JsonTool.getStringOrEmpty(contact, "help_text");
                    helpText.setText(helpMessage);

                    LayoutInflater controlFactory = LayoutInflater.from(getContext());
                    LinearLayout list = (LinearLayout) findViewById(R.id.sypi_contact_list);

                    JsonArray customerService = JsonTool.getJsonArray(contact, "customer_service");
                    if (customerService == null || customerService.size() <= 0) {
                        return;
                    }
                    for (JsonElement item : customerService) {
                        JsonObject info = (JsonObject) item;

                        // Each block is inflated with the list as parent for layout parameters but
                        // not attached, then added once at the end of the iteration.
                        View block = controlFactory.inflate(R.layout.sypi_contact_block, list, false);
                        TextView label = (TextView) block.findViewById(R.id.sypi_contact_block_text_label);
                        TextView phoneText = (TextView) block.findViewById(R.id.sypi_contact_block_text_phone);
                        TextView emailText = (TextView) block.findViewById(R.id.sypi_contact_block_text_email);

                        ThemeColors.applyFontColor(label, "font_color");
                        ThemeColors.applyFontColor(phoneText, "font_color");
                        ThemeColors.applyFontColor(emailText, "font_color");

                        final String phone = JsonTool.getStringOrEmpty(info, "phone");
                        final String email = JsonTool.getStringOrEmpty(info, "email");
                        // A single link color is resolved per entry and applied to both the phone
                        // span and the email span.
                        int linkColor = ThemeColors
                                .resolveLinkColor("more_contactus_link_text_color");

                        label.setText(JsonTool.getStringOrEmpty(info, "label"));

                        if (!TextUtils.isEmpty(phone)) {
                            String phoneStr = String.format(
                                    getResources().getString(R.string.sypi_more_contact_us_phone_x),
                                    phone);
                            SpannableString content = new SpannableString(phoneStr);
                            // Bold and link color run from index 7 to the end. This styles
                            // whatever the formatted resource string holds past its first seven
                            // characters. A formatted text shorter than seven characters would
                            // make setSpan throw.
                            content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 7, content.length(), 0);
                            content.setSpan(new ForegroundColorSpan(linkColor), 7, content.length(), 0);
                            phoneText.setText(content);
                            phoneText.setVisibility(VISIBLE);
                        } else {
                            // The empty-value case hides the line. The click listener set below is
                            // still attached but can't be reached while the view is GONE.
                            phoneText.setVisibility(GONE);
                        }

                        if (!TextUtils.isEmpty(email)) {
                            String emailStr = String.format(
                                    getResources().getString(R.string.sypi_more_contact_us_email_x),
                                    email);
                            SpannableString content = new SpannableString(emailStr);
                            content.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 7, content.length(), 0);
                            content.setSpan(new ForegroundColorSpan(linkColor), 7, content.length(), 0);
                            emailText.setText(content);
                            emailText.setVisibility(VISIBLE);
                        } else {
                            emailText.setVisibility(GONE);
                        }

                        // The tap is tracked with the raw phone value, then the dialer opens
                        // prefilled through a tel: URI. The number isn't called directly.
                        phoneText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventTracker.trackEvent("More", "Contact Us", "Call", phone);
                                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                                getContext().startActivity(dial);
                            }
                        });

                        emailText.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventTracker.trackEvent("More", "Contact Us", "Email", email);
                                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                                // Only the mail launch is wrapped. If no activity handles the
                                // mailto: intent, the exception is printed and the tap does
                                // nothing.
                                try {
                                    getContext().startActivity(mailIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        list.addView(block);
                    }
                }
            });
        }
    };
}
