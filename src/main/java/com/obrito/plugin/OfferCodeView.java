/*
 * Shows one offer from the session's offer list: its title, an optional expiry date, and a code
 * fetched from the server that is drawn both as text and as a barcode. The constructor inflates
 * and binds the views, stores the ids and barcode format, then calls populate, which reads the
 * offer by index and starts the fetch_perk_code request at once. The response callback hides the
 * loading indicator and fills in the code on the UI thread.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.model.Offer;
import com.obrito.plugin.widget.BarcodeImageView;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class OfferCodeView extends RelativeLayout
{
    final AppSession store = AppSession.getInstance();

    private TextView titleText;
    private TextView expirationText;
    private TextView codeText;
    private BarcodeImageView barcodeImage;
    private TextView instructionsText;

    /**
     * Index into store.getOffersList(); it is read only once, in populate.
     */
    private int offerIndex;
    private long groupId;
    private long perkItemId;
    private String barcodeFormat;

    /**
     * The loading indicator is hidden on the callback's own thread before the UI post; the code
     * value feeds both the text view and the barcode image, and the barcode is drawn in the format
     * given to the constructor.
     */
    private final ResponseCallback fetchCallback = new ResponseCallback()
    {
        @Override
        public void onSuccess(final JsonObject response) throws IOException
        {
            PlugInController.getInstance().hideLoading();
            Logger.info("fetch_perk_code", response.toString());

            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    String wallet = JsonTool.getStringOrEmpty(response, "code");
                    codeText.setText(wallet);

                    barcodeImage.setBarcode(wallet, barcodeFormat);
                }
            });
        }

        @Override
        public void onFailure(Exception throwable)
        {
            PlugInController.getInstance().hideLoading();
            throwable.printStackTrace();
        }
    };

    /**
     * Fields are assigned before populate because the request uses groupId and perkItemId, and the
     * callback uses barcodeFormat.
     */
    public OfferCodeView(Context context, int offerIndex, long groupId, long perkItemId, String barcodeFormat) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.sypi_offer_code, this, true);
        bindViews();

        this.offerIndex = offerIndex;
        this.groupId = groupId;
        this.perkItemId = perkItemId;
        this.barcodeFormat = barcodeFormat;

        populate();
    }

    protected void bindViews() {
        titleText           = findViewById(R.id.sypi_offer_code_text_title);
        expirationText      = findViewById(R.id.sypi_offer_code_text_expiration);
        codeText            = findViewById(R.id.sypi_offer_code_text_code);
        barcodeImage        = findViewById(R.id.barcodeImage);
        instructionsText    = findViewById(R.id.sypi_offer_code_text_instructions);

        ThemeColors.applyFontColor(titleText, "font_color");
        ThemeColors.applyFontColor(expirationText, "font_color");
        ThemeColors.applyFontColor(codeText, "font_color");
        ThemeColors.applyFontColor(instructionsText, "font_color");

        // Apply label overrides
        instructionsText.setText(PluginConfig.getInstance().getString("offers_redeeming_instructions_label_text"));
    }

    private void populate() {
        // Populate text fields
        Offer offer = (Offer) store.getOffersList().get(offerIndex);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        // The expiry is the stop value of the first element in the offer's pis array, in seconds;
        // the chained lookups need every step to exist. Example: a stop of 86400 becomes 86400000
        // ms for the Date.
        Long time = offer.get("pis").getAsJsonArray().get(0).getAsJsonObject().get("stop").getAsLong();

        // A stop of zero or less hides the expiry line; its text is still set, using an empty date
        // string.
        String dateString = "";
        if (time > 0L) {
            dateString = dateFormat.format(new Date(time * 1000L));
            expirationText.setVisibility(View.VISIBLE);
        }
        else {
            expirationText.setVisibility(View.GONE);
        }

        titleText.setText(offer.get("name").getAsString());
        expirationText.setText(String.format(getContext().getString(R.string.sypi_offers_valid_until_x), dateString));

        // Fetch code
        SypiRequest request = new SypiRequest("fetch_perk_code");
        request.addElement("grpid", groupId);
        request.addElement("piid", perkItemId);

        PlugInController.getInstance().showLoading();
        request.executeAsync(fetchCallback);
    }
}
