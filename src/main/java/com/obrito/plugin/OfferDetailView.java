/*
 * Shows the details of one offer group: its image, name, expiry, descriptions, an optional code
 * button, a product link and a row for each store. When attached to a window, it either binds an
 * offer already restored from saved state or asks the shared AppSession to fetch offers. After a
 * fetch, on success or failure alike, it looks the offer up by group id in the session's list.
 * Binding reads the offer's data on the calling thread and posts all view updates to the UI
 * thread. Each click handler copies the accumulated tracking path, appends its own labels and
 * reports it through EventTracker before opening a dialer, a map, the code view or a web page.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.model.Offer;
import com.obrito.plugin.model.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfferDetailView extends RelativeLayout {

    /**
     * Shared session singleton that supplies the offers list, the store map and the fetch call
     * used by this view.
     */
    final AppSession dataStore = AppSession.getInstance();
    /**
     * Group id this view was built for; findOffer matches it against each offer's grpid.
     */
    private long offerGroupId;
    /**
     * Position of the matched offer in the session's list, -1 until findOffer succeeds; it is
     * passed on to OfferCodeView.
     */
    private int offerIndex;
    /**
     * Null until found by group id or restored from saved state; when non-null, loadOffer binds it
     * without fetching.
     */
    private Offer offer;
    /**
     * Base analytics path, filled on the first bind and then used as the prefix of every click
     * event.
     */
    private List<String> trackingPath = new ArrayList<>();
    /**
     * Holds the id of the store row built most recently; click handlers capture their own final
     * copy instead of reading this field.
     */
    private long storeId;
    /**
     * Set only when coupons are enabled and the offer has a sku; if it is non-empty it is appended
     * to the tracking path.
     */
    private String skuCode;
    public ImageView image;
    public TextView title;
    public TextView expiration;
    public TextView description;
    public TextView productUrlView;
    public TextView longDescription;
    public AppCompatButton codeButton;
    public LinearLayout storesLayout;

    /**
     * Only the layout is set up here; the offer for groupId is looked up or fetched once the view
     * is attached.
     */
    public OfferDetailView(Context context, long groupId) {
        super(context);

        offerGroupId = groupId;
        offerIndex = -1;
        offer = null;

        initViews();
    }

    /**
     * Inflates the detail layout into this view, caches its child views, applies theme colors and
     * sets the configured code button label; the bind methods write to these fields, so this must
     * run first.
     */
    private void initViews() {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.sypi_offer_details, this, true);

        this.image = (ImageView) findViewById(R.id.sypi_offer_details_image);
        this.title = (TextView) findViewById(R.id.sypi_offer_details_text_title);
        this.expiration = (TextView) findViewById(R.id.sypi_offer_details_text_expiration);
        this.description = (TextView) findViewById(R.id.sypi_offer_details_text_description);
        this.longDescription = (TextView) findViewById(R.id.sypi_offer_details_long_descr);
        this.codeButton = (AppCompatButton) findViewById(R.id.sypi_offer_details_button_code);
        this.storesLayout = (LinearLayout) findViewById(R.id.sypi_offer_details_layout_stores);
        this.productUrlView = (TextView) findViewById(R.id.offerProductUrl);

        //colors
        ThemeColors.applyFontColor(this.title, "font_color");
        ThemeColors.applyFontColor(this.expiration, "font_color");
        ThemeColors.applyFontColor(this.description, "font_color");
        ThemeColors.applyFontColor(this.longDescription, "font_color");
        ThemeColors.applyButtonColors(this.codeButton, "button_color", "button_font_color");
        ThemeColors.applyLinkColor(this.productUrlView, "offer_external_ui_color");

        this.codeButton.setText(PluginConfig.getInstance().getString("offers_code_button_text"));
        // The product link handler is set once here, while bindOffer decides whether the link is
        // visible.
        this.productUrlView.setOnClickListener(productUrlClickListener);
    }

    /**
     * Runs on each attach, so a re-attached view rebinds its stored offer instead of fetching
     * again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadOffer();
    }

    /**
     * Either binds right away or leaves binding to the fetch callback; both paths end in
     * bindOffer.
     */
    private void loadOffer() {
        if (offer != null) {
            bindOffer();
            return;
        }

        dataStore.fetchOffers(loadCallback);
    }

    private void bindOffer() {
        if (offer == null) {
            // find offer by group id in new fetched offers list
            findOffer();

            // If the session's list has no offer with this group id, the view stays as inflated
            // and nothing is tracked.
            if (offer == null) {
                // offer not found
                return;
            }
        }

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        final String name = offer.get("name").getAsString();
        final JsonArray pis = offer.get("pis").getAsJsonArray();
        // pis must hold at least one element. The first piece's stop is in seconds and is scaled
        // to milliseconds for DateFormat, e.g. 90 becomes 90000; a stop of 0 means no expiry text.
        long stopMS = pis.get(0).getAsJsonObject().get("stop").getAsLong() * 1000;
        String stopDate;

        if (stopMS == 0) {
            stopDate = null;
        }
        else {
            stopDate = String.format(getContext().getString(R.string.sypi_offers_valid_until_x), dateFormat.format(stopMS));
        }

        // Copied to a final local so the posted Runnable can read it.
        final String validUntil = stopDate;

        // UI binding should be done on main thread
        UiThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                JsonElement imgId = offer.get("imgid_unscaled");

                // The image is loaded only when imgid_unscaled is a JSON primitive; its text is
                // appended to a fixed image base path.
                if (imgId != null && imgId.isJsonPrimitive()) {
                    ImageLoader.load("https://static.cdn.example/img/md5/" + imgId.getAsString(), image);
                }

                title.setText(name);

                // A null or empty expiry hides the row with GONE, so it takes no space.
                if (TextUtils.isEmpty(validUntil)) {
                    expiration.setVisibility(View.GONE);
                }
                else {
                    expiration.setVisibility(View.VISIBLE);
                    expiration.setText(validUntil);
                }

                description.setText(offer.get("short_descr").getAsString());
                longDescription.setText(offer.get("long_descr").getAsString());

                // SKU button
                JsonElement suppDataElement = offer.get("supplemental_data");

                if (suppDataElement != null && (!suppDataElement.isJsonNull())) {
                    // enableCoupon is compared as a string, so only the exact text true enables
                    // the code button.
                    boolean couponState = JsonTool.getStringOrEmpty((JsonObject) suppDataElement, "enableCoupon").equals("true");
                    if (!couponState) {
                        codeButton.setVisibility(View.GONE);
                    }
                    else {
                        JsonElement skuElement = offer.get("sku");

                        // With coupons enabled but no sku, the button keeps its layout state and
                        // gets no listener.
                        if (skuElement != null && (!skuElement.isJsonNull())) {
                            skuCode = skuElement.getAsString();

                            codeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    List<String> trackingData = new ArrayList<>();
                                    trackingData.addAll(trackingPath);
                                    trackingData.add("See Offer Code");
                                    EventTracker.trackSectionNames(trackingData);

                                    // The ids are read at click time from the offer and its first
                                    // piece, and QR is passed as the default for the code type.
                                    final long groupId = offer.get("grpid").getAsLong();
                                    final long pieceId = pis.get(0).getAsJsonObject().get("piid").getAsLong();
                                    String type = JsonTool.getString((JsonObject) suppDataElement, "type", "QR");
                                    PlugInController.getInstance().showView(PlugInController.Destination.OFFERS, new OfferCodeView(getContext(), offerIndex, groupId, pieceId, type));
                                }
                            });

                            codeButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Store rows are built from every piece, not only from the first one.
                bindStores(pis);

                // show offer product url
                if (hasProductLink()) {
                    productUrlView.setVisibility(VISIBLE);
                    productUrlView.setText(offer.getLinkText());
                } else {
                    productUrlView.setVisibility(GONE);
                }

                // Filled only when empty, so a rebind does not grow the path; e.g. name Sale and
                // sku A1 give Offers, Offer Detail View, Sale, A1.
                if (trackingPath.isEmpty()) {
                    trackingPath.add("Offers");
                    trackingPath.add("Offer Detail View");
                    trackingPath.add(name);

                    if (skuCode != null && !skuCode.isEmpty()) {
                        trackingPath.add(skuCode);
                    }
                }

                // Reported on every bind, including rebinds.
                EventTracker.trackSectionNames(trackingPath);
            }
        });
    }

    /**
     * Linear scan of the session list for the first offer whose grpid equals offerGroupId; with no
     * match, offer stays null and offerIndex keeps its value.
     */
    private void findOffer() {
        List<Offer> list = dataStore.getOffersList();
        int size = list.size();

        for (int i = 0; i < size; i++) {
            Offer o = list.get(i);

            if (offerGroupId == o.get("grpid").getAsLong()) {
                offerIndex = i;
                offer = o;
                break;
            }
        }
    }

    /**
     * Builds one row per piece that is a JSON object, names a store present in the session's store
     * map and has a zip code other than online.
     */
    private void bindStores(JsonArray pis) {
        LayoutInflater li = LayoutInflater.from(getContext());

        // Clearing first keeps repeated binds from duplicating rows.
        storesLayout.removeAllViews();
        int storesCounter = 0;

        for(JsonElement el : pis) {

            if (!el.isJsonObject()) {
                continue;
            }

            JsonObject storeInfo = (JsonObject) el;
            // A piece without store_id is looked up as store 0.
            storeId = JsonTool.getLong(storeInfo, "store_id", 0L);
            final long clickedStoreId = storeId;
            final Store store = dataStore.getStoreMap().get(storeId);
            if (store == null) {
                continue;
            }

            String zip = store.get("store_zipcode").getAsString();

            // Stores whose zip code is the word online get no row.
            if (zip.equals("online")) {
                continue;
            }

            final String streetAddr = store.get("store_street_addr").getAsString();
            // e.g. city Town, state ST and zip 12345 give Town, ST 12345.
            final String cityAddr = store.get("store_city").getAsString() + ", " + store.get("store_state").getAsString() + " " + zip;

            int distance = JsonTool.getInt(storeInfo, "dist", 0);
            // dist is divided by 100 for display, e.g. 1234 shows as 12.34 and a missing dist as
            // 0.0.
            double m = (1.0 * distance / 100.00);

            // Once at least one row has been added, a divider goes before each further row.
            if (storesCounter > 0) {
                storesLayout.addView(li.inflate(R.layout.sypi_divider_horizontal, storesLayout, false));
            }

            View storeView = li.inflate(R.layout.sypi_offer_details_store, storesLayout, false);
            TextView storeName = (TextView) storeView.findViewById(R.id.sypi_offer_details_store_text_title);
            TextView storeStreetAddr = (TextView) storeView.findViewById(R.id.sypi_offer_details_store_text_address);
            TextView storeCityAddr = (TextView) storeView.findViewById(R.id.sypi_offer_details_store_text_city);
            TextView storeDistance = (TextView) storeView.findViewById(R.id.sypi_offer_details_store_text_distance);
            TextView storeDistanceUnits = (TextView) storeView.findViewById(R.id.sypi_offer_details_store_text_distance_units);
            AppCompatButton callStoreBtn = (AppCompatButton) storeView.findViewById(R.id.sypi_offer_details_store_button_call);
            AppCompatButton directionsBtn = (AppCompatButton) storeView.findViewById(R.id.sypi_offer_details_store_button_directions);

            //colors
            ThemeColors.applyFontColor(storeName, "font_color");
            ThemeColors.applyFontColor(storeStreetAddr, "font_color");
            ThemeColors.applyFontColor(storeCityAddr, "font_color");
            ThemeColors.applyFontColor(storeDistance, "font_color");
            ThemeColors.applyFontColor(storeDistanceUnits, "font_color");
            ThemeColors.applySecondaryButtonColors(callStoreBtn, "offer_callstore_button_color", "offer_callstore_button_text_color");
            ThemeColors.applySecondaryButtonColors(directionsBtn, "offer_getdirections_button_color", "offer_getdirections_button_text_color");

            storeName.setText(store.get("store_name").getAsString());
            storeStreetAddr.setText(streetAddr);
            storeCityAddr.setText(cityAddr);
            storeDistance.setText(String.valueOf(m));

            callStoreBtn.setText(PluginConfig.getInstance().getStringRes("offer_callstore_button_text", R.string.sypi_call_store));
            // The phone is read at click time, and tracking gets the base path, the phone and the
            // store id; if the dialer cannot be started, the exception is only printed.
            callStoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String phone = store.get("store_phone").getAsString();

                    List<String> trackingData = new ArrayList<>();
                    trackingData.addAll(trackingPath);
                    trackingData.add(phone);
                    trackingData.add(String.valueOf(clickedStoreId));
                    EventTracker.trackSectionNames(trackingData);

                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            directionsBtn.setText(PluginConfig.getInstance().getStringRes("offer_getdirections_button_text", R.string.sypi_get_directions));
            directionsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<String> trackingData = new ArrayList<>();
                    trackingData.addAll(trackingPath);
                    trackingData.add("Get Directions");
                    trackingData.add(String.valueOf(clickedStoreId));
                    EventTracker.trackSectionNames(trackingData);

                    String address = streetAddr + ", " + cityAddr;
                    // Uri.encode leaves spaces and commas as they are and percent-encodes other
                    // reserved characters in the destination address.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + Uri.encode(address, " ,")));

                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            storesLayout.addView(storeView);
            storesCounter++;
        }

        // With no rows, both the section divider and the list are hidden.
        if (storesCounter == 0) {
            findViewById(R.id.sypi_offer_details_layout_stores_divider).setVisibility(View.GONE);
            storesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both the product URL and the link text must be non-empty; the null check covers calls made
     * before an offer is found.
     */
    private boolean hasProductLink() {
        return offer != null
                && !TextUtils.isEmpty(offer.getProductUrl()) && !TextUtils.isEmpty(offer.getLinkText());
    }

    /**
     * Wraps the parent's state in a Bundle together with the current offer, which may be null, so
     * a recreated view can bind without fetching.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle instance = new Bundle();
        instance.putParcelable("saved_instance", super.onSaveInstanceState());
        instance.putSerializable("current_reward_item", offer);
        return instance;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only Bundles written by onSaveInstanceState are unpacked; any other state goes straight
        // to the parent.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle savedInstance = (Bundle)state;

        offer = (Offer) savedInstance.getSerializable("current_reward_item");

        super.onRestoreInstanceState(savedInstance.getParcelable("saved_instance"));
    }

    /**
     * Both outcomes call bindOffer, which searches whatever list the session holds at that point;
     * if no match is found, nothing is bound.
     */
    private final ResponseCallback loadCallback = new ResponseCallback() {
        @Override
        public void onFailure(Exception e)
        {
            bindOffer();
        }

        @Override
        public void onSuccess(JsonObject resp) throws IOException
        {
            bindOffer();
        }
    };

    /**
     * Opens the product URL in a WebPageView shown under the offers destination; it does nothing
     * when there is no offer or URL.
     */
    private final OnClickListener productUrlClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (offer == null) {
                return;
            }

            String url = offer.getProductUrl();

            if (TextUtils.isEmpty(url)) {
                return;
            }

            WebPageView wpv = new WebPageView(getContext());
            wpv.loadUrl(url);

            PlugInController.getInstance().showView(PlugInController.Destination.OFFERS, wpv);
        }
    };
}
