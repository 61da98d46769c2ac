/*
 * Builds one shared Retrofit ApiService, lazily on first use, against AppConfig's server plus
 * "/Phone/".
 */
package com.belnotro.android.http

import com.belnotro.android.config.AppConfig
import com.mirotro.common.http.RetrofitHelper

class Api {
    companion object {
        val retrofitApiService by lazy {
            RetrofitHelper.create(AppConfig.getServer() + "/Phone/").create(ApiService::class.java)
        }
    }
}
