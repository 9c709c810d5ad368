/*
 * Callback through which a coupon row hands its code onward.
 */
package com.elsarix.gidicab_rider.views.PromoCode;

public interface onClickPromoCodeListener {
    void onClickPromo(String promoCode);
}
