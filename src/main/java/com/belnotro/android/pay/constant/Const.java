/*
 * Interface that holds one WeChat app ID string constant for its callers and implementers.
 */
package com.belnotro.android.pay.constant;

public interface Const {
    // 微信AppID
    public static final String WECHAT_ID = "YOUR_WECHAT_APP_ID";
}
