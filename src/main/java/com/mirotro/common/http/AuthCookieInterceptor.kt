/*
 * Adds a Cookie header to each request, built from the saved cookie and userid preferences, which
 * are read anew on every call. If either value is missing or empty, the request goes on unchanged.
 */
package com.mirotro.common.http

import android.content.Context
import android.text.TextUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import pers.victor.ext.Ext
import java.io.IOException

/*
用于http请求时,将保存起来的Cookie加入到请求头中
 */
internal object AuthCookieInterceptor : Interceptor
{
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response
    {

        val sharedPreferences = Ext.ctx.getSharedPreferences("com.belnotro.android",
                Context.MODE_PRIVATE)
        var request: Request
        if (!TextUtils.isEmpty(sharedPreferences.getString("cookie",null))&&!TextUtils.isEmpty(sharedPreferences.getString("userid",null)))
        {
            // With cookie abc and userid 42, the header reads zcid=abc;userid=42.
            request = chain.request().newBuilder().addHeader("Cookie",String.format("zcid=%s;userid=%s",sharedPreferences.getString("cookie",null),sharedPreferences.getString("userid",null))).build()
        }else
        {
            request = chain.request()
        }
        return chain.proceed(request)

    }
}
