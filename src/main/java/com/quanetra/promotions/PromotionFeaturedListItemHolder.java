package com.quanetra.promotions;

import android.view.View;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.HTTPImageCache;

import java.util.List;

/**
 * PromotionFeaturedListItemHolder extends PromotionListItemHolder with a divider
 * line that is shown depending on the view type of the next item in the list.
 */
public class PromotionFeaturedListItemHolder extends PromotionListItemHolder {

    private View dividerline;
    private PromotionsListAdapter adapter;

    public PromotionFeaturedListItemHolder(Home home, DetailDialogController detailDialogController, PromotionsListAdapter adapter, View itemView, HTTPImageCache httpImageCache) {
        super(home, detailDialogController, adapter, itemView, httpImageCache);
	    dividerline = itemView.findViewById(R.id.promotions_regional_row_divider);
        this.adapter = adapter;
    }

    /**
     * Set views content based on the promotion at the given position.
     * @param promotions list of <code>BasePromotion</code> objects.
     * @param position
     */
    public void setUp(List<BasePromotion> promotions, int position) {
        setUp(promotions.get(position), position);

        // The last item has no next item, so its divider is always hidden.
        if ((position + 1) < promotions.size()) {
            // check the view type of the next element
            if (adapter.getItemViewType(position + 1) == 1) {
                dividerline.setVisibility(View.VISIBLE);
            }
            else {
                dividerline.setVisibility(View.GONE);
            }
        }
        else {
            dividerline.setVisibility(View.GONE);
        }
    }

}
