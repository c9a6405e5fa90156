/*
 * Connects the redeem dialog's input callback to CouponInfoActivity.doCouponRedeem, pairing the
 * typed redeem code with the token of the coupon captured when this listener was built.
 */
package com.lorrelin.playgame;

import com.lorrelin.object.CouponObject;

class RedeemInputListener implements CouponInfoActivity.InputListener {
    private final CouponInfoActivity activity;
    private final CouponObject couponObject;
    RedeemInputListener(final CouponInfoActivity activity, final CouponObject couponObject) {
        this.activity = activity;
        this.couponObject = couponObject;
    }
    @Override
    public void onInput(String input) { activity.doCouponRedeem(couponObject.getToken(), input); }
}
