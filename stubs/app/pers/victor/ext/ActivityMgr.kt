// Stand-in for the pers.victor.ext helper library, which no registry serves: only the members
// the app calls. It tracks the open activities so that they can all be finished at once.
package pers.victor.ext

import android.app.Activity
import java.lang.ref.WeakReference

object ActivityMgr {
    private val activities = mutableListOf<WeakReference<Activity>>()

    fun add(activity: Activity) {
        activities.add(WeakReference(activity))
    }

    fun finishAll() {
        for (ref in activities) {
            val activity = ref.get()
            if (activity != null && !activity.isFinishing) {
                activity.finish()
            }
        }
        activities.clear()
    }
}
