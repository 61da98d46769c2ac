/*
 * Pairs an integer total_fee with an outTradeNo string in one data class.
 */
package com.belnotro.android.bean

data class WXSendOrderBean(var total_fee:Int,var  outTradeNo:String)
{
}
