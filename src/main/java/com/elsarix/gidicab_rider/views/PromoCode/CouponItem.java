package com.elsarix.gidicab_rider.views.PromoCode;

/**
 * One coupon of the rider: its text, title and the code sent to readyeem when it is tapped.
 */
public class CouponItem {
    private String couponContent, couponTitle, couponCode;

    public CouponItem(String couponContent, String couponTitle, String couponCode) {
        this.couponContent = couponContent;
        this.couponTitle = couponTitle;
        this.couponCode = couponCode;
    }

    public String getCouponTitle() {
        return couponTitle;
    }

    public String getCouponContent() {
        return couponContent;
    }

    public String getCouponCode() {
        return couponCode;
    }
}
