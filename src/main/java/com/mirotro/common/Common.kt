/*
 * Forwards the Application to Ext.with and keeps no state of its own.
 */
package com.mirotro.common

import android.annotation.SuppressLint
import android.app.Application

import pers.victor.ext.Ext

@SuppressLint("StaticFieldLeak")

object Common
{
    fun with(app: Application)
    {
        Ext.with(app)
    }


}
