/*
 * Holds the three promotion arrays Gson fills from the JSON keys below, and getPromotions flattens
 * them into the order the list shows. That order includes placeholder header rows and attaches
 * each matching campaign to its regional promotion. All three arrays must be non-null before
 * either lookup method is called.
 */
package com.quanetra.promotions;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Promotions {
    public final static String SECTION_FEATURED_TEXT = "Featured Promotions";
    public final static String SECTION_EXTRA_MILE_TEXT = "ExtraMile Promotions";
    public final static String PRIORITY_HIGH = "high";
    /**
     * Used as the titles of the placeholder header rows that getPromotions inserts.
     */
    public final static String SECTION_FEATURED_PROMOTION_TITLE = "section_featured_promotion_title";
    public final static String SECTION_EXTRA_MILE_PROMOTION_TITLE = "section_extra_mile_promotion_title";

    public final static String PROMO_TYPE_NOTIFICATION_VALUE = "nf";
    public final static String PROMO_TYPE_STANDARD_VALUE = "std";

    @SerializedName("campaign_promotions")
    private ArrayList<CampaignPromotion> campaignPromotions;
    @SerializedName("regional_promotions")
    private ArrayList<RegionalPromotion> regionalPromotions;
    @SerializedName("standard_promotions")
    private ArrayList<StandardPromotion> standardPromotions;

    /**
     * Header rows created by getPromotions that carry only a title; each call creates new ones.
     */
    private RegionalPromotion sectionFeaturedPromotion;
    private RegionalPromotion sectionExtraMilePromotion;

    public ArrayList<CampaignPromotion> getCampaignPromotions() {
        return campaignPromotions;
    }

    public ArrayList<RegionalPromotion> getRegionalPromotions() {
        return regionalPromotions;
    }

    public ArrayList<StandardPromotion> getStandardPromotions() {
        return standardPromotions;
    }

    /**
     * Returns the first regional promotion whose id equals the campaign's promo id and attaches
     * the campaign to it as a side effect; returns null when none matches.
     */
    public RegionalPromotion getCampaignPromotion (CampaignPromotion campaignPromotion)
    {
        for (RegionalPromotion regionalPromotion : regionalPromotions) {
            if (regionalPromotion.getId().equals(campaignPromotion.getPromoId())) {
                regionalPromotion.setCampaignPromotion(campaignPromotion);
                return regionalPromotion;
            }
        }

        return null;
    }

    /**
     * Order: featured header, regional with campaign, regional without, high-priority standard,
     * ExtraMile header, low-priority standard. For example, two regional (one matched), one high
     * and two low standards give seven rows: header, matched, unmatched, high, header, low, low.
     */
    public ArrayList<BasePromotion> getPromotions() {
        ArrayList<BasePromotion> regionalCampaigns = new ArrayList<>();
	    ArrayList<BasePromotion> tempFeaturedResults = new ArrayList<>();
	    ArrayList<BasePromotion> tempExtraMileResults = new ArrayList<>();

        ArrayList<BasePromotion> tempHighPriorityResults = new ArrayList<>();
        ArrayList<BasePromotion> tempLowPriorityResults = new ArrayList<>();

        for (StandardPromotion standardPromotion : standardPromotions) {
            // Priority must equal "high" exactly; any other text, including other casing, counts
            // as low, and a null priority throws.
            if (standardPromotion.getPriority().equals(Promotions.PRIORITY_HIGH)) {
                tempHighPriorityResults.add(standardPromotion);
            } else {
                tempLowPriorityResults.add(standardPromotion);
            }
        }

        // Campaign promotions alone do not create the featured header; a regional or high-priority
        // standard promotion is needed.
        if (regionalPromotions.size() > 0 || tempHighPriorityResults.size() > 0) { // if there is at least one featured promotion, show the featured section header
            sectionFeaturedPromotion = new RegionalPromotion();
            sectionFeaturedPromotion.setTitle(SECTION_FEATURED_PROMOTION_TITLE);
            regionalCampaigns.add(sectionFeaturedPromotion);
        }

        for (RegionalPromotion regionalPromotion : regionalPromotions) {
            boolean inserted = false;

            // Campaigns are attached here again on each call, overwriting any campaign set earlier
            // on the same regional promotion.
            for (CampaignPromotion campaignPromotion : campaignPromotions) {
                if (regionalPromotion.getId().equals(campaignPromotion.getPromoId())) {
                    regionalPromotion.setCampaignPromotion(campaignPromotion);
                    tempFeaturedResults.add(regionalPromotion);
                    inserted = true;
                    break; // only the first matching campaign is used
                }
            }

            // regional promotions without a matching campaign
            if (!inserted) {
	            tempExtraMileResults.add(regionalPromotion);
            }
        }

	    // Add regional promotions with a campaign
	    regionalCampaigns.addAll(tempFeaturedResults);

	    // Add regional promotions without a campaign
	    regionalCampaigns.addAll(tempExtraMileResults);

        // Add high priority standards to the featured section
        regionalCampaigns.addAll(tempHighPriorityResults);

        // Added whenever any standard promotion exists, even if all are high priority, in which
        // case the header ends the list with no rows after it.
        if (standardPromotions.size() > 0) {
            sectionExtraMilePromotion = new RegionalPromotion();
            sectionExtraMilePromotion.setTitle(SECTION_EXTRA_MILE_PROMOTION_TITLE);
            regionalCampaigns.add(sectionExtraMilePromotion);
        }

	    // Add remaining standards to the ExtraMile section
        regionalCampaigns.addAll(tempLowPriorityResults);

        return regionalCampaigns;
    }
}
