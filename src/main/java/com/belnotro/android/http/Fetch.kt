/*
 * Singleton holding request helpers; checkAppUpdate takes a context and an update-reply callback.
 */
package com.belnotro.android.http

import android.content.Context

import com.belnotro.android.bean.AppUpdateReturnBean

object Fetch {
    fun checkAppUpdate(mContext: Context, click: (AppUpdateReturnBean) -> Unit) {
    }


}
