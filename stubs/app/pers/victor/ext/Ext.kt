// Stand-in for the pers.victor.ext helper library, which no registry serves: only the members
// the app calls. It keeps the application context for code that has none at hand.
package pers.victor.ext

import android.app.Application
import android.content.Context

object Ext {
    lateinit var ctx: Context

    fun with(app: Application) {
        ctx = app
    }
}
