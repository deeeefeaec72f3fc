/*
 * Adapts the shared promotions list to a RecyclerView with three row kinds: section headers,
 * featured promotions and other promotions. getItemViewType picks the kind from each item's title
 * and BasePromotion.getType. onCreateViewHolder inflates the matching layout and holder, and
 * onBindViewHolder passes the item, or the whole list, to that holder. Each non-header position
 * gets an entry in promotionViewsMap at construction, and collapseAtPosition reads that entry to
 * reach the row's holder through the stored view's tag.
 */
package com.quanetra.promotions;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.HTTPImageCache;

import java.util.ArrayList;
import java.util.HashMap;

public class PromotionsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private Home home;
  /**
   * These codes are the values getItemViewType returns and onCreateViewHolder switches on; any
   * code other than 1 or 2 inflates a header row.
   */
  private final int TYPE_SECTION_HEADER = 0;
  static final int TYPE_FEATURED_PROMOTION = 1;
  private final int TYPE_EXTRAMILE_PROMOTION = 2;
  private DetailDialogController detailDialogController;
  private ArrayList<BasePromotion> promotions;
  private HTTPImageCache httpImageCache;

  /**
   * Keyed by list position and seeded with a null view for each non-header row; collapseAtPosition
   * expects the stored view to carry a PromotionListItemHolder as its tag.
   */
  HashMap<Integer, View> promotionViewsMap = new HashMap<>();

  public PromotionsListAdapter(Home home,
      DetailDialogController detailDialogController,
      ArrayList<BasePromotion> promotions,
      HTTPImageCache httpImageCache) {
    this.home = home;
    this.promotions = promotions;
    // getItemViewType reads promotions, so the list must be assigned before this loop runs.
    for (int i = 0 ; i < promotions.size(); i++) {
      if (getItemViewType(i) != TYPE_SECTION_HEADER) {
        promotionViewsMap.put(i, null);
      }
    }
    this.detailDialogController = detailDialogController;
    this.httpImageCache = httpImageCache;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    if (viewType == TYPE_FEATURED_PROMOTION) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotions_featured_row, parent, false);
      return new PromotionFeaturedListItemHolder(home, detailDialogController, this, view, httpImageCache);
    } else if (viewType == TYPE_EXTRAMILE_PROMOTION) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.promotions_regional_row, parent, false);
      return new PromotionListItemHolder(home, detailDialogController, this, view, httpImageCache);
    }

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.distance_bucket_row, parent, false);
    return new SectionBucketItemHolder(view);

  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if(getItemViewType(position) == TYPE_FEATURED_PROMOTION) {
      PromotionFeaturedListItemHolder currentHolder = (PromotionFeaturedListItemHolder) holder;
      // Featured holders get the whole list plus the position, while other promotion rows get only
      // their own item.
      currentHolder.setUp(promotions, position);
    } else if (getItemViewType(position) == TYPE_EXTRAMILE_PROMOTION) {
      PromotionListItemHolder currentHolder = (PromotionListItemHolder) holder;
      currentHolder.setUp(promotions.get(position), position);
    } else {
      SectionBucketItemHolder sectionBucketItemHolder = (SectionBucketItemHolder) holder;
      // The title key selects the label: section_featured_promotion_title shows "Featured
      // Promotions", and any other header shows "ExtraMile Promotions".
      sectionBucketItemHolder.setText(promotions.get(position).getTitle()
          .equals("section_featured_promotion_title") ? "Featured Promotions" : "ExtraMile Promotions");
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Titles are checked first, so a header item is never typed by getType; otherwise getType 1 or
    // 2 means featured, and any other value falls through to TYPE_EXTRAMILE_PROMOTION.
    if (promotions.get(position).getTitle().equals("section_extra_mile_promotion_title")
        || promotions.get(position).getTitle().equals("section_featured_promotion_title")) {
      return TYPE_SECTION_HEADER;
    } else if ((BasePromotion.getType(promotions.get(position)) == 2)
        || (BasePromotion.getType(promotions.get(position)) == 1)) {
      return TYPE_FEATURED_PROMOTION;
    }
    return TYPE_EXTRAMILE_PROMOTION;
  }

  @Override
  public int getItemCount() {
    return promotions.size();
  }

  public void collapseAtPosition(int position) {
    // The item is marked collapsed in the data before its holder collapses, so a later rebind of
    // that position sees the collapsed state.
    promotions.get(position).setExpanded(false);
    PromotionListItemHolder promotionListItemHolder = (PromotionListItemHolder) promotionViewsMap.get(position).getTag();
    promotionListItemHolder.collapse();
  }

  class SectionBucketItemHolder extends RecyclerView.ViewHolder {
    private TextView distanceBucketText;

    public SectionBucketItemHolder(View itemView) {
      super(itemView);
      distanceBucketText = (TextView) itemView.findViewById(R.id.distance_bucket_row_text);
    }

    public void setText(String text) {
      distanceBucketText.setText(text);
    }
  }

}
