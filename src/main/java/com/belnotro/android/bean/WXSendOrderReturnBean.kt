/*
 * Models a reply holding only ErrorCode and ErrorMsg, nested inside d.
 */
package com.belnotro.android.bean

data class WXSendOrderReturnBean(var d: D)
{
    data class D(var ErrorCode: Int,var  ErrorMsg:String)
}
