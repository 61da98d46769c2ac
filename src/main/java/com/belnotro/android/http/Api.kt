package com.belnotro.android.http

import com.mirotro.common.http.RetrofitHelper

class Api {
    companion object {
        val retrofitApiService by lazy {
            RetrofitHelper.create("http://203.0.113.5:8086/Phone/").create(ApiService::class.java)
        }
    }
}
