/*
 * Shows offers, each a JSON-backed Offer, as rows with an image, title, expiry line and
 * description. setOffers copies a new list in and refreshes the view. bindHolder reads the fields
 * for each row and hands the image URL to ImageLoader. A click reports the row position to
 * OfferClickListener. Access to the offer list is synchronized on the list itself.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.obrito.plugin.model.Offer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OffersAdapter extends android.support.v7.widget.RecyclerView.Adapter {

    public static class OfferViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView expiryView;
        public TextView descriptionView;

        public OfferViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.sypi_offers_offer_image);
            titleView = (TextView)itemView.findViewById(R.id.sypi_offers_offer_text_title);
            expiryView = (TextView)itemView.findViewById(R.id.sypi_offers_offer_text_expiration);
            descriptionView = (TextView)itemView.findViewById(R.id.sypi_offers_offer_text_description);

            ThemeColors.applyFontColor(titleView, "font_color");
            ThemeColors.applyFontColor(expiryView, "font_color");
            ThemeColors.applyFontColor(descriptionView, "font_color");
        }
    }

    public interface OfferClickListener {
        void onOfferClick(int position);
    }

    private List<Offer> offers = new ArrayList<>();
    private OfferClickListener listener;
    private Context context;
    /**
     * This is a format string with one placeholder for the date. When the context is null it is
     * empty, so String.format yields "" and every expiry line stays hidden.
     */
    private final String expiryFormat;

    public OffersAdapter(Context context, OfferClickListener listener) {
        this.context = context;
        this.listener = listener;

        if(context != null)
        {
            this.expiryFormat = context.getString(R.string.sypi_offers_valid_until_x);
        }
        else
        {
            this.expiryFormat = "";
        }
    }

    public void setOffers(List<Offer> offers) {
        // A null list is ignored and the current offers stay. An empty list clears the rows.
        if(offers == null)
            return;
        // The items are copied, so later changes to the caller's list do not affect the rows.
        synchronized (this.offers) {
            this.offers.clear();
            this.offers.addAll(offers);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        bindHolder((OfferViewHolder)holder, position);
    }

    @Override
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public OfferViewHolder createHolder(ViewGroup parent, int viewType) {
        return new OfferViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sypi_offers_offer, parent, false));
    }

    public void bindHolder(OfferViewHolder holder, final int position) {

        // With no offers loaded, binding leaves the holder as it is.
        if(this.offers == null || this.offers.isEmpty())
            return;
        Offer offer = offers.get(position);
        // The date pattern follows the device's settings when a context exists. Otherwise it uses
        // the default locale's SHORT style.
        java.text.DateFormat df = context != null ? android.text.format.DateFormat.getDateFormat(context)
                : java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
        // Requires a non-empty "pis" array whose first object has "stop". That value is in seconds
        // and is turned into milliseconds, so 1500000000 becomes 1500000000000.
        long milis = offer.get("pis").getAsJsonArray().get(0)
                .getAsJsonObject().get("stop").getAsLong() * 1000;

        final long date = milis;
        // A stop of 0 means no expiry, which hides the expiry view below.
        String expiry = date == 0 ? null : String.format(expiryFormat, df.format(new Date(date)));

        if (TextUtils.isEmpty(expiry)) {
            holder.expiryView.setVisibility(View.GONE);
        } else {
            holder.expiryView.setVisibility(View.VISIBLE);
            holder.expiryView.setText(expiry);
        }
        JsonElement id = offer.get("imgid_unscaled");
        // Only a primitive id builds an image URL. A missing or structured value hides the image.
        if (id != null && id.isJsonPrimitive()) {
            holder.imageView.setVisibility(View.VISIBLE);
            String url = "https://static.welsavel.com/img/md5/" + id.getAsString();
            ImageLoader.load(url,holder.imageView);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        // "name" and "short_descr" must be present. A missing one makes this line throw.
        holder.titleView.setText(offer.get("name").getAsString());
        holder.descriptionView.setText(offer.get("short_descr").getAsString());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is fixed when the row is bound, so the listener receives that index
                // into the current offer list.
                listener.onOfferClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        synchronized (offers) {
            return offers.size();
        }
    }
}
