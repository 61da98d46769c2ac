/*
 * Models a reply whose ErrorCode, ErrorMsg, updurl and forcelb sit inside d.
 */
package com.belnotro.android.bean

data class AppUpdateReturnBean(var d: D)
{
    data class D(var ErrorCode: Int, var ErrorMsg: String, var updurl: String,var forcelb: String)
}
