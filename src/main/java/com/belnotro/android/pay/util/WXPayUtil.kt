/*
 * Starts a WeChat payment for an order. The constructor binds an IWXAPI to the given context and
 * registers the app id. pay first checks the client's supported API level. It then has the server
 * sign the order through signOrder in a UI coroutine. Finally it copies the signed fields into a
 * PayReq and sends it to the WeChat client.
 */
package com.belnotro.android.pay.util

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.belnotro.android.R
import com.belnotro.android.bean.WXSendOrderBean
import com.belnotro.android.http.Api
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

/**
 * 微信支付工具类
 */
class WXPayUtil {

    /**
     * 初始化WX api对象
     * */
    private var api: IWXAPI? = null

    /**
     * Kept only to show toasts from pay.
     */
    private var context: Context

    constructor(context: Context) {
        //获取IWXAPI实例,创建微信api对象
        api = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER")
        //将该app注册到weixin
        api!!.registerApp("WX_APP_ID_PLACEHOLDER")
        this.context = context
    }

    /**
     * 调起微信支付
     * @param total_fee 钱
     * @param paysn 支付序列号
     */
    fun pay(paysn: String, total_fee: Int) {

        //判断当前是否支持微信支付
        if (api!!.wxAppSupportAPI < 570425345) {
            // If the installed client reports a lower API level, the user sees a toast and nothing
            // is sent to the server.
            Toast.makeText(context, "不满足微信支付所需条件", Toast.LENGTH_SHORT).show()
            return
        }
        val orderBean = WXSendOrderBean(total_fee, paysn)
        // Running on the UI dispatcher lets await suspend without blocking the main thread, and
        // the toasts below can run directly.
        async(UI) {
            val signBean = try {
                Api.retrofitApiService.signOrder(orderBean).await()
            } catch (e: Exception) {
                Log.e("", e.toString())
                Toast.makeText(context, R.string.alert_user_change_timeout, Toast.LENGTH_SHORT).show()
                return@async
            }
            // Only ErrorCode 0 continues. Any other code ends silently, with no payment request
            // sent.
            if (0 == signBean.d.ErrorCode) {
                try {
                    val req = PayReq()
                    req.appId = signBean.d.appid
                    req.nonceStr = signBean.d.nonceStr
                    req.partnerId = signBean.d.mchId
                    req.prepayId = signBean.d.prepayId
                    req.timeStamp = signBean.d.timestamp
                    req.sign = signBean.d.sign
                    // Unlike the other fields, the package value is fixed and not taken from the
                    // server response.
                    req.packageValue = "Sign=WXPay"
                    req.extData = ""
                    // A failure while building or sending the request is only logged, and the
                    // caller gets no result.
                    api!!.sendReq(req)
                } catch (e: Exception) {
                    Log.e("", e.toString())
                }
            }
        }


    }

    /**
     * Callback shape for passing a payment result string to a listener.
     */
    interface OnWXPayResultListener {
        fun onPayResult(result: String)
    }
}
