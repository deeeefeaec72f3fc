/*
 * Gson model for a promotion response that holds one main promo under the "promo" key and a list
 * of further promos under "extras", with getExtras guarding against a missing list.
 */
package com.quanetra.models.promo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomePromotionResponse implements Serializable {

    @SerializedName("promo")
    @Expose
    private Promo promo;

    @SerializedName("extras")
    @Expose
    private List<Promo> extras;

    public Promo getPromo() {
        return promo;
    }

    public void setPromo(Promo promo) {
        this.promo = promo;
    }

    public List<Promo> getExtras() {
        // When the JSON has no "extras" key the field stays null, so a new empty list is returned;
        // items added to that list are not kept.
        if (extras == null) {
            return new ArrayList<>();
        }
        return extras;
    }

    public void setExtras(List<Promo> extras) {
        this.extras = extras;
    }

}
