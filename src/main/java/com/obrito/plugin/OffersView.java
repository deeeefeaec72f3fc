/*
 * Lists the session's offers in a RecyclerView, or shows a configured message when the list is
 * empty. It registers with AppSession for state events and rebuilds the adapter both on attach and
 * on each OFFERS event. With exactly one offer, it hides the list and embeds an OfferDetailView
 * for that offer, after first removing any detail view already embedded. A tap on a list item
 * opens that offer's detail view through PlugInController.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrito.plugin.model.Offer;

import java.util.List;

/**
 * Shows the list of offers, or the offer's details when there is only one.
 */
public class OffersView extends RelativeLayout implements StateListener, OffersAdapter.OfferClickListener {

    final AppSession dataStore = AppSession.getInstance();

    private RecyclerView.LayoutManager layoutManager;
    private OffersAdapter adapter;
    private RecyclerView offersList;
    private TextView noOffersText;

    public OffersView(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        LayoutInflater li = LayoutInflater.from(getContext());
        li.inflate(R.layout.sypi_offers, this, true);
        offersList = (RecyclerView) findViewById(R.id.sypi_offers);
        noOffersText = (TextView) findViewById(R.id.noOffersText);
        // Tells RecyclerView that adapter content changes do not change its own size, so it can
        // skip relayout of itself.
        offersList.setHasFixedSize(true);

        String noOffersTextMessage = PluginConfig.getInstance().getString("offer_getoffers_error_message", "NoOffers");
        noOffersText.setText(noOffersTextMessage);

        ThemeColors.applyFontColor(noOffersText, "font_color");
        this.layoutManager = new LinearLayoutManager(getContext());
        offersList.setLayoutManager(this.layoutManager);
        // Registers for state events, so refreshOffers runs again when offers change.
        AppSession.getInstance().addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        refreshOffers();
    }

    private void refreshOffers() {
        // A new adapter is built on each refresh instead of updating the old one.
        adapter = new OffersAdapter(getContext(), this);

        List<Offer> list = dataStore.getOffersList();
        int listSize = list.size();

        adapter.setOffers(list);
        offersList.setAdapter(adapter);

        if (listSize > 0) {
            noOffersText.setVisibility(View.GONE);
            offersList.setVisibility(View.VISIBLE);
        }
        else {
            offersList.setVisibility(View.GONE);
            noOffersText.setVisibility(View.VISIBLE);
        }

        // Walks the children from the end so that removals do not shift indices still to visit;
        // this keeps a refresh from stacking a second embedded detail view.
        for (int i = getChildCount() - 1; i >= 0; i--) if (getChildAt(i) instanceof OfferDetailView) removeViewAt(i);
        // open offer view if there is only one offer
        if (list.size() == 1) {
            noOffersText.setVisibility(View.GONE);
            offersList.setVisibility(View.GONE);
            Offer offer = list.get(0);
            addView(new OfferDetailView(getContext(), offer.getId()));
        }
    }

    @Override
    public void onStateChanged(StateEvent event) {
        // Only OFFERS events trigger a refresh; other events are ignored.
        switch (event) {

            case OFFERS:
                refreshOffers();
                break;
        }
    }

    @Override
    public void onOfferClick(int clickedOfferIndex) {
        openOffer(clickedOfferIndex, true);
    }

    /**
     * An index outside the list, e.g. 3 on a list of three offers, is ignored instead of throwing.
     */
    public void openOffer(int index, boolean animate) {
        Offer offer;
        List<Offer> offerList = dataStore.getOffersList();

        try {
            offer = offerList.get(index);
        }
        catch (IndexOutOfBoundsException e) {
            return;
        }

        PlugInController.getInstance().showView(PlugInController.Destination.OFFERS, new OfferDetailView(getContext(), offer.getId()), animate);
    }
}
