/*
 * Declares POST endpoints relative to the Phone base path; each sends its argument as the request
 * body and returns a Deferred that a coroutine awaits.
 */
package com.belnotro.android.http

import com.belnotro.android.bean.AppUpdateReturnBean
import com.belnotro.android.bean.WXSendOrderBean
import com.belnotro.android.bean.WXSendOrderReturnBean
import com.belnotro.android.bean.WXSignOrderReturnBean

import kotlinx.coroutines.experimental.Deferred

import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("AppUser.aspx/CheckVersion")
    fun checkAppUpdate(@Body map: Map<String, Int>): Deferred<AppUpdateReturnBean>

    @POST("WXPay/AppCardRechargeWXPay.aspx/Order")
    fun sendOrder(@Body wxSendOrderBean: WXSendOrderBean): Deferred<WXSendOrderReturnBean>

    /**
     * Posts the same request bean as sendOrder but to OrderSign, and its reply carries prepayId,
     * nonceStr, sign and timestamp.
     */
    @POST("WXPay/AppCardRechargeWXPay.aspx/OrderSign")
    fun signOrder(@Body wxSendOrderBean: WXSendOrderBean): Deferred<WXSignOrderReturnBean>

}
