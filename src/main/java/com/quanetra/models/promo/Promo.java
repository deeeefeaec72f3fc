package com.quanetra.models.promo;

import java.io.Serializable;

/**
 * One home promotion of HomePromotionResponse, stored with Gson by SharedPreferencesHelper.
 */
public class Promo implements Serializable {
}
