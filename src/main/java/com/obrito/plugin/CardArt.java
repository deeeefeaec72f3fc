/*
 * Shows card designs as a vertical list of images under a step progress header, with a Next button
 * that starts disabled. setCardArtItems rebuilds the image list and tries to keep the previous
 * choice by member type. Tapping an image calls select, which frames the chosen image in the
 * button colour, dims the others and enables Next. Next only forwards to the presenter set by
 * setListener, which reads the choice through getSelectedItem, and bind applies the theme.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrito.plugin.widget.StepProgressView;

import java.util.ArrayList;
import java.util.List;

/**
 * Card art selection step: one image per card design. The chosen one is framed and the others
 * dimmed; Next hands the choice to the presenter.
 */
public class CardArt extends LinearLayout {

    /**
     * One card design: its image and its label, which is the member type sent with the application.
     */
    public static class CardArtItem {
        private final String imageUrl;
        private final String label;

        public CardArtItem(String imageUrl, String label) {
            this.imageUrl = imageUrl;
            this.label = label;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * The member type is simply the label given to the constructor.
         */
        public String getMemberType() {
            return label;
        }
    }

    private final View progressGroup;
    private final StepProgressView stepProgressView;
    private final TextView titleView;
    private final LinearLayout itemGroup;
    private final AppCompatButton nextButton;
    /**
     * Kept in the same order as the children of itemGroup, because select pairs child i with
     * items.get(i).
     */
    private final List<CardArtItem> items = new ArrayList<>();
    private CardArtPresenter listener = null;
    /**
     * Null means nothing is chosen, which keeps Next disabled.
     */
    private CardArtItem selectedItem = null;

    public CardArt(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.sypi_apply_margin);

        FrameLayout group = new FrameLayout(context);
        stepProgressView = new StepProgressView(context);
        group.addView(stepProgressView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        progressGroup = group;
        addView(group, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setText("Choose your card design");
        titleView.setPadding(padding, padding, padding, 0);
        addView(titleView);

        itemGroup = new LinearLayout(context);
        itemGroup.setOrientation(VERTICAL);
        itemGroup.setPadding(padding, padding, padding, padding);
        addView(itemGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        nextButton = new AppCompatButton(context);
        nextButton.setText("Next");
        // Stays disabled until select is given a non-null item.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.submitSelection();
            }
        });
        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(padding, 0, padding, padding);
        addView(nextButton, buttonParams);
    }

    public void setListener(CardArtPresenter listener) {
        this.listener = listener;
    }

    public void setStepNames(List<String> names) {
        stepProgressView.setStepNames(names);
        // Shows the given step names with this view marked as step 2.
        stepProgressView.setCurrentStep(2);
    }

    public void bind() {
        StepProgressView.applyTheme(stepProgressView, progressGroup);
        setBackgroundColor(PluginConfig.getInstance().getBackgroundColor());
        ThemeColors.applyFontColor(titleView);
        ThemeColors.applyButtonColors(nextButton, "button_color", "button_font_color");
    }

    /**
     * Replaces the designs shown. A selection whose member type is still offered stays selected.
     */
    public void setCardArtItems(List<CardArtItem> newItems) {
        // The items are copied into this list, so later changes to newItems do not reach the
        // views.
        items.clear();
        items.addAll(newItems);
        // The new list holds new item objects, so the previous choice is matched by member type,
        // not by identity.
        CardArtItem previous = selectedItem;
        selectedItem = null;
        itemGroup.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int margin = (int) (8 * density);
        for (final CardArtItem item : items) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            image.setPadding(margin, margin, margin, margin);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(item);
                }
            });
            // Each image is given a fixed height of 180dp, for example 360px at density 2.0.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (180 * density));
            params.setMargins(0, margin, 0, margin);
            itemGroup.addView(image, params);
            ImageLoader.load(item.getImageUrl(), image);
            // If several new items share the previous member type, the last one in the list wins,
            // because the loop keeps overwriting selectedItem.
            if (previous != null && previous.getMemberType() != null
                    && previous.getMemberType().equals(item.getMemberType())) {
                selectedItem = item;
            }
        }
        // Runs even when nothing matched: select(null) puts every image back to full opacity,
        // removes all frames and disables Next.
        select(selectedItem);
    }

    public CardArtItem getSelectedItem() {
        return selectedItem;
    }

    private void select(CardArtItem item) {
        selectedItem = item;
        for (int i = 0; i < itemGroup.getChildCount(); i++) {
            View image = itemGroup.getChildAt(i);
            // Compared by identity against the current list; when item is null, no image counts as
            // chosen.
            boolean chosen = items.get(i) == item;
            // With no choice every image stays fully opaque; otherwise every image except the
            // chosen one drops to 40% opacity.
            image.setAlpha(item == null || chosen ? 1f : 0.4f);
            // A colour of 0 is fully transparent, which removes the frame from images that are not
            // chosen.
            image.setBackgroundColor(chosen ? ThemeColors.resolveButtonColor("button_color") : 0);
        }
        nextButton.setEnabled(item != null);
    }
}
