/*
 * Binds one promotion into a list row that has a header, a description and an expandable section
 * with a link button and a details button. setUp fills the views and measures the expanded section
 * at full height so it can be animated. It restores the expanded or collapsed state stored on the
 * promotion and then installs fresh click listeners. Row taps flip the promotion's expanded flag
 * and run expand or collapse, which drive the section's layout height through animateHeight.
 * canAnimateHeight ignores further taps until the running height animation ends, and after an
 * expand the list may scroll so the opened row fits on screen.
 */
package com.quanetra.promotions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BrowserFragment;
import com.quanetra.Constants;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.FileUtils;
import com.quanetra.utils.HTTPImageCache;
import com.quanetra.utils.UrbanAirshipHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Locale;

/**
 * PromotionListItemHolder extends capabilities of RecyclerView.ViewHolder with
 * handling of items which Promotion fragment has to show in its regional / campaign
 * promotions RecyclerView.
 * <code>ViewHolder</code> instances are hold by <code>PromotionsListAdapter</code>
 * instance and are used to display specific Promotion item or group title item.
 * <p/>
 * <code>Home</code> class instance is required
 * by this class to get current <code>LocationHelper</code> instance and open promotion urls in
 * Browser.
 */
public class PromotionListItemHolder extends RecyclerView.ViewHolder {

    /**
     * Duration in milliseconds for tapped expand and collapse; the instant variants pass 0
     * instead.
     */
    private static final int ANIMATION_DURATION = 300;
    private LinearLayout parent;
    private LinearLayout headerContent;
    private ImageView iconImage;
    private TextView headerText;
    private TextView descriptionText;
    private RelativeLayout extendedLayout;
    private RelativeLayout extendedContentLayout;
    private RelativeLayout mainContentLayout;
    private TextView extendedAdditionalText;
    private TextView touchForDetailText;
    private TextView customButton;
    private TextView detailsButton;
    private int parentHeight;
    private int position;
    private BasePromotion promotion;
    private Home home;
    private DetailDialogController detailDialogController;
    /**
     * Full height of the expanded section measured in setUp; expand animates from 0 up to it, and
     * collapse animates from it down to 0.
     */
    private int extendedLayoutHeight;
    /**
     * Cleared after the first setUp. The expanded-section height is measured again for every
     * promotion bound to this holder.
     */
    boolean canCalculateHeightOfExtendedLayout = true;
    private HTTPImageCache httpImageCache;
    /**
     * Set false when a tap starts an animation and set true again in animateHeight's end listener,
     * so taps during an animation are ignored.
     */
    boolean canAnimateHeight = true;
    /**
     * Last height written to the expanded section by the height animation's update listener.
     */
    private int newExpandedHeight;
    private PromotionsListAdapter adapter;


    /**
     * Looks up every row view once; touchForDetailText is null-checked at each use, so a row
     * layout without it still binds.
     */
    public PromotionListItemHolder(Home home, DetailDialogController detailDialogController, PromotionsListAdapter adapter, View itemView, HTTPImageCache httpImageCache) {
        super(itemView);
        this.home = home;
		this.adapter = adapter;
        parent = (LinearLayout) itemView.findViewById(R.id.promotions_regional_row_parent);
        headerContent = (LinearLayout) itemView.findViewById(R.id.promotions_regional_row_header_container);
        iconImage = (ImageView) itemView.findViewById(R.id.promotions_regional_row_logo_image);
        headerText = (TextView) itemView.findViewById(R.id.promotions_regional_row_header);
        descriptionText = (TextView) itemView.findViewById(R.id.promotions_regional_row_text);
        extendedLayout = (RelativeLayout) itemView.findViewById(R.id.promotions_regional_row_expanded_section);
        extendedContentLayout = (RelativeLayout) itemView.findViewById(R.id.promotions_regional_row_expanded_section_content);
        mainContentLayout = (RelativeLayout) itemView.findViewById(R.id.promotions_regional_row_main_section);
        extendedAdditionalText = (TextView) itemView.findViewById(R.id.promotions_regional_row_extended_text);
        touchForDetailText= (TextView) itemView.findViewById(R.id.promotions_regional_row_detail_text);
        customButton = (TextView) itemView.findViewById(R.id.promotions_regional_row_extended_custom_button);
        detailsButton = (TextView) itemView.findViewById(R.id.promotions_regional_row_extended_details_button);
        this.detailDialogController = detailDialogController;
        this.httpImageCache = httpImageCache;

    }

    /**
     * Set views content based on given Promotion object.
     *
     * @param promotion is the <code>BasePromotion</code> object to display.
     * @param position
     */
    public void setUp(BasePromotion promotion, int position) {
        // The field is what expand reads to tag the promotion id; the click listeners below
        // capture the parameter instead.
        this.position = position;
        this.promotion = promotion;
        // TYPE_CAMPAIGN and TYPE_REGIONAL show the title and the custom button. Any other type is
        // cast to StandardPromotion below, so it must be one.
        final int promotionType = BasePromotion.getType(promotion);
        // The icon is loaded only when a URL exists; the cache key (prefix plus MD5 of the URL)
        // and the URL ride on the view's tags, because displayScaled is given only the view and
        // its size.
        if (promotion.getIconImage() != null) {
            iconImage.setTag(R.id.IMAGE_ID, Constants.PREFIX_FOR_PROMOTION_LOGO_IMAGE + FileUtils.getMd5Hash(promotion.getIconImage()));
            iconImage.setTag(R.id.IMAGE_URL, promotion.getIconImage());

			httpImageCache.displayScaled(iconImage, iconImage.getMaxWidth(), iconImage.getMaxHeight(), R.drawable.transparent, 0f);
		}

        // Regional and campaign rows show the HTML title, tinted with the background color when
        // one is set; Color.parseColor throws IllegalArgumentException for text it cannot parse.
        if (promotionType == BasePromotion.TYPE_REGIONAL || promotionType == BasePromotion.TYPE_CAMPAIGN) {
            headerText.setText(Html.fromHtml(promotion.getTitle()));
            if (promotion.getBackgroundColor() != null) {
                int color = Color.parseColor(promotion.getBackgroundColor());
                headerText.setTextColor(color);
            }
        }
        else { // std campaign

            StandardPromotion standardPromotion = (StandardPromotion) promotion;
            String promoBlurb = "";

            // Standard rows show the blurb and fall back to the title when the blurb is empty;
            // getBlurb must not return null, or equals throws.
            promoBlurb = standardPromotion.getBlurb().equals("") ? promotion.getTitle() : standardPromotion.getBlurb();

			headerText.setText(Html.fromHtml(promoBlurb));

	        // Only high-priority standard promotions take the background color as header text
	        // color; other standard rows keep the view's current text color.
	        if (standardPromotion.getPriority().equals(Promotions.PRIORITY_HIGH)
	            && promotion.getBackgroundColor() != null) {
		        int color = Color.parseColor(promotion.getBackgroundColor());
		        headerText.setTextColor(color);
	        }
        }

        descriptionText.setText(Html.fromHtml(promotion.getDescription()));

        // The touch hint is shown only while the row is collapsed.
        if (touchForDetailText != null) {
            if (promotion.isExpanded()) {
                touchForDetailText.setVisibility(View.GONE);
            }
            else {
                touchForDetailText.setVisibility(View.VISIBLE);
            }
        }

        // getDetailMessage must be non-null here, and for regional and campaign types so must its
        // link; Locale.ENGLISH keeps the upper-casing independent of the device locale.
        extendedAdditionalText.setText(Html.fromHtml(promotion.getDetailMessage().getAdditionalText()));
        if (promotionType == BasePromotion.TYPE_REGIONAL || promotionType == BasePromotion.TYPE_CAMPAIGN) {
            customButton.setText(Html.fromHtml(promotion.getDetailMessage().getLink().getButtonTitle().toUpperCase(Locale.ENGLISH)));

            // The same button color also tints the touch hint so both match.
            if (promotion.getDetailMessage().getLink().getButtonColor() != null) {
                int buttonColor = Color.parseColor(promotion.getDetailMessage().getLink().getButtonColor());
                customButton.setTextColor(buttonColor);
                if (touchForDetailText != null) {
                    touchForDetailText.setTextColor(buttonColor);
                }
            }
        }
        // Display width caps the measurement width, so text wraps as it will on screen and the
        // measured heights match the real row.
        DisplayMetrics metrics = new DisplayMetrics();
        home.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        // Visibility is read before the section is forced VISIBLE with WRAP_CONTENT height; the
        // section has to be visible at natural height to be measured at full size, and the earlier
        // state decides below whether an instant expand is needed.
        boolean wasExtendedLayoutGone = extendedLayout.getVisibility() == View.GONE;
        extendedLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams extendedParams = (RelativeLayout.LayoutParams) extendedLayout.getLayoutParams();
        extendedParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        extendedLayout.setLayoutParams(extendedParams);
        // Measuring the parent also measures its children, which is why extendedLayout's measured
        // height can be read next; for example, if the section measures 240 px, expand animates 0
        // to 240.
        parentHeight = getViewHeight(parent, displayWidth);
        extendedLayoutHeight = extendedLayout.getMeasuredHeight();
        canCalculateHeightOfExtendedLayout = false;

        // Syncs the view with the stored flag: an expanded promotion on a holder whose section was
        // GONE opens at duration 0. Because the section was just made VISIBLE, every collapsed
        // promotion takes the second branch and collapses at duration 0.
        if (promotion.isExpanded() && wasExtendedLayoutGone) {
            expandInstantly();
	        promotion.setExpanded(true);
        }
        else if (!promotion.isExpanded() && extendedLayout.getVisibility() == View.VISIBLE) {
            collapseInstantly();
	        promotion.setExpanded(false);
        }

	    // Each bind replaces the row listener so it acts on the current promotion; the flag is
	    // flipped before the animation starts, so the stored state already reflects the tap.
	    parent.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    if (canAnimateHeight) {
                    if (promotion.isExpanded()) {
					    promotion.setExpanded(false);
                        canAnimateHeight = false;
                        collapse();

                    } else {
                        promotion.setExpanded(true);
                        canAnimateHeight = false;
	                    expand();
	                    // Only TYPE_REGIONAL logs an event when opened.
	                    if (promotionType == BasePromotion.TYPE_REGIONAL) {
		                    home.logEasyEvent("Promotions", "Opened a featured promotion", promotion.getId(), null);
	                    }
				    }
			    }
		    }
	    });

        // The link button shows only for a non-empty link; INVISIBLE rather than GONE keeps its
        // space in the layout.
        if (promotion.getDetailMessage().getLink().getButtonLink() != null && !promotion.getDetailMessage().getLink().getButtonLink().equals("")) {
            customButton.setVisibility(View.VISIBLE);
            customButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the navigation as internal on the promotions fragment before the
                    // browser is opened.
                    home.getPromotionsFragment().setHasNavigatedInternally();
                    // TYPE_CAMPAIGN opens the link with POST parameters and needs the campaign
                    // attached by Promotions.getPromotions. lat and lng are sent only when a
                    // location is known.
                    if (BasePromotion.getType(promotion) == BasePromotion.TYPE_CAMPAIGN) {
                        UrbanAirshipHelper.addTag(promotion.getId());
                        LatLng location = home.getLocationHelper().getLocation();
                        HashMap<String, String> stringHashMap = new HashMap<>();
                        stringHashMap.put("brand", "chevron");
                        stringHashMap.put("stationId", ((RegionalPromotion) promotion).getCampaignPromotion().getStationId());
                        if (location != null) {
                            // Coordinates are sent as decimal strings built by concatenation, e.g.
                            // 37.5 becomes "37.5".
                            stringHashMap.put("lat", "" + location.latitude);
                            stringHashMap.put("lng", "" + location.longitude);
                        }
                        home.logEasyEvent("Promotions", "Tapped on the featured CTA button", "Promotion_" + promotion.getId(), null, "Promotions");
                        // Opens the browser with the title, the button link and the collected map
                        // as parameters for a POST request.
                        home.showBrowser(BrowserFragment.instantiateWithParamsForPost(promotion.getTitle(), promotion.getDetailMessage().getLink().getButtonLink(), stringHashMap));
                    }
                    else {
                        // This tag carries a btn suffix, unlike the bare id used for TYPE_CAMPAIGN.
                        UrbanAirshipHelper.addTag(promotion.getId()  + "btn");
		                home.logEasyEvent("Promotions", "Tapped on the featured CTA button", promotion.getId(), null);
                        home.showBrowser(BrowserFragment.instantiate(promotion.getTitle(), promotion.getDetailMessage().getLink().getButtonLink()));
                    }
                }
            });
        }
        else {
            customButton.setVisibility(View.INVISIBLE);
        }

        // The details button shows only when the details text has non-whitespace content; its tint
        // reads the link's color, so the link must be non-null here as well.
        if (promotion.getDetailMessage().getDetails() != null && !promotion.getDetailMessage().getDetails().trim().equals("")) {
            detailsButton.setVisibility(View.VISIBLE);

            if (promotion.getDetailMessage().getLink().getButtonColor() != null) {
                int buttonColor = Color.parseColor(promotion.getDetailMessage().getLink().getButtonColor());
                detailsButton.setTextColor(buttonColor);
            }
            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The isShowing check stops repeated taps from opening a second dialog and
                    // from adding the tag and logging the event twice.
                    if (!detailDialogController.isShowing()) {
                        UrbanAirshipHelper.addTag(promotion.getId() + "btn");
		                home.logEasyEvent("Promotions", "Opened promotion details", promotion.getId(), null);
                        detailDialogController.show(promotion.getDetailMessage().getAdditionalText(), promotion.getDetailMessage().getDetails());
                    }
                }
            });
        }
        else {
            detailsButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Measures the view at most the given width and with unlimited height, and returns the height
     * it asks for; for a layout, its children are measured as part of this call.
     */
    public int getViewHeight(View view, int width) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredHeight();
    }

    /**
     * Used by setUp to restore the expanded state without visible motion; it still adds the tag
     * and runs animateHeight's end listener, including the scroll check.
     */
    private void expandInstantly() {
        expand(0);
    }

    private void expand() {
        expand(ANIMATION_DURATION);
    }

    /**
     * The height grows from 0 to extendedLayoutHeight first, and the content fades in afterward
     * over the same duration; the tag is added on every expand, including instant ones made while
     * binding.
     */
    private void expand(final int duration) {
		UrbanAirshipHelper.addTag(promotion.getId());
        extendedLayout.setVisibility(View.VISIBLE);
        // Content starts transparent so it is not drawn at full opacity while the section is still
        // growing.
        extendedContentLayout.setAlpha(0);
        if (touchForDetailText != null) {
            touchForDetailText.setVisibility(View.GONE);
        }
        ValueAnimator expandAnimation = ValueAnimator.ofFloat(0, extendedLayoutHeight);
        expandAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(extendedContentLayout, "alpha", 1);
                fadeIn.setDuration(duration);
                fadeIn.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animateHeight(expandAnimation, extendedLayout, duration, true);
    }

    private void collapseInstantly() {
        collapse(0);
    }

	public void collapse() {
		collapse(ANIMATION_DURATION);
	}

	/**
	 * Runs in reverse of expand: show the hint, fade the content out (50 ms, or 0 when instant),
	 * shrink the height to 0, and finally hide the section.
	 */
	private void collapse(final int duration) {
        if (touchForDetailText != null) {
            touchForDetailText.setVisibility(View.VISIBLE);
        }
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(extendedContentLayout, "alpha", 0);
        fadeOut.setDuration(duration > 0 ? 50 : 0);
        fadeOut.start();
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ValueAnimator collapseAnimation = ValueAnimator.ofFloat(extendedLayoutHeight, 0);
                collapseAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // GONE after the shrink; setUp reads this visibility to decide whether an
                        // expanded promotion needs an instant expand.
                        extendedLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animateHeight(collapseAnimation, extendedLayout, duration, false);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Each frame writes the animated value as the view's layout height and asks the parent to lay
     * out again, so the row resizes with the section; the end listener runs for both directions.
     */
    private void animateHeight(ValueAnimator valueAnimator, final View view, int duration, final boolean isExpanding) {
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // The float value is truncated, e.g. 119.7 becomes a height of 119 px.
                newExpandedHeight = ((Float) animator.getAnimatedValue()).intValue();
                params.height = newExpandedHeight;
                view.setLayoutParams(params);
                parent.requestLayout();
            }
        });
        valueAnimator.start();
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(isExpanding) {
	                // if expanding, verify that the section will be in the screen
	                int screenHeight = home.getPromotionsFragment().getScreenHeight();
	                // Screen height minus the bottom of the opened content and the fixed chrome.
	                // For example, with screen 1920, row Y 1500, main content 300, status bar 60,
	                // header 150, footer 120 and details button 80, the result is -290, so the
	                // list scrolls down 290 px.
	                int scrollAmount = screenHeight - (int) (parent.getY() + mainContentLayout.getMeasuredHeight() + home.getStatusBarHeight() + home.getHeaderHeight() + home.getPromotionsFragment().getFooterHeight() + detailsButton.getMeasuredHeight());
	                if (scrollAmount < 0) { // only if scroll amount is negative (scrolling down)
		                home.getPromotionsFragment().getListView().smoothScrollBy(0, -scrollAmount);
	                }
                }
                // Re-enabled after every height animation, whether expanding or collapsing,
                // instant or tapped.
                canAnimateHeight = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }


}
