/*
 * Builds the identifiers for a payment request: a trade number that concatenates the current
 * user's id, a millisecond timestamp and a guide id, and a trade date string, both taken from the
 * current clock.
 */
package com.lorrelin.payment;

import com.lorrelin.utility.StaticVarRestore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AllPayConfig {
    public static String PAYMENT_TAG = "AllPayMobileSDK";
    public static int REQUEST_CODE = 1001;

    /**
     * For user id 12 and guide id 7, the result is "12", then the 17-digit timestamp, then "7". It
     * returns null while no user is stored.
     */
    public static String getMerchantTradeNo(long guideId){
        if(StaticVarRestore.userO != null) {
            Date date = new Date();
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String result_time = timeFormat.format(date);
            String result_guideId = Long.toString(guideId);
            return Long.toString(StaticVarRestore.userO.getUserId()) + result_time + result_guideId;
        }

        return null;
    }

    public static String getMerchantTradeDate(){
        Date date = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return timeFormat.format(date);
    }
}
