/*
 * Android's part that Robolectric lacks: a pending result (Activity.createPendingResult) that a
 * service sends comes back to the activity as onActivityResult with its request code and data.
 * Named in src/test/resources/robolectric.properties, for the example and the tests.
 */
package com.garberel.coopebombas.driver.example

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity

@Implements(Activity::class)
class ResultShadowActivity : ShadowActivity() {
    @RealObject
    private lateinit var activity: Activity
    private val registered = HashSet<Int>()

    @Implementation
    protected fun createPendingResult(requestCode: Int, data: Intent, flags: Int): PendingIntent {
        val action = "${activity.packageName}.RESULT.$requestCode"
        if (registered.add(requestCode)) {
            activity.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) =
                    shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, intent)
            }, IntentFilter(action))
        }
        return PendingIntent.getBroadcast(activity, requestCode, Intent(data).setAction(action), flags)
    }
}
