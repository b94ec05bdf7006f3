/*
 * Builds and posts the taximeter's notification in one call and returns it. Each call rebuilds the
 * notification with the given text, creates the high-importance channel on Android 8.0 and later
 * if it does not exist yet, and then posts it.
 */
package com.zalvifen.taximeter.helps

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import com.zalvifen.taximeter.R

class MNotification
{
    companion object
    {
        @JvmStatic
        fun createNotification(
            context: Context,
            text: String,
            ongoing: Boolean = true,
            channelId: Int = Keys.NOTIFICATION_ID
        ) : Notification
        {
            val notification: Notification

            // Tapping opens the app's launcher activity, or the class of the passed context when
            // the app has none. With request code 0 and FLAG_UPDATE_CURRENT, every call updates
            // the same PendingIntent.
            val backIntent = PendingIntent.getActivity(
                context,
                0,
                context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent(context, context.javaClass),
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            val  builder = NotificationCompat.Builder(context, Keys.CHANNEL_ID)

            // Decoded for the large icon and scaled to 128 by 128 pixels without filtering.
            val bm = BitmapFactory.decodeResource(
                context.resources, R.drawable.taximeter)

            // The small icon is set twice; the later R.drawable.taximeter call overrides
            // ic_media_play.
            builder.setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(Keys.COMPANY_NAME)
                    .setContentText(text)
                    .setOngoing(ongoing)
                    .setStyle(NotificationCompat.BigTextStyle()
                    .bigText(text))
                    .setSmallIcon(R.drawable.taximeter)
                    .setLargeIcon(Bitmap.createScaledBitmap(bm, 128, 128, false))
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentIntent(backIntent)
                    .setTicker(text)

            notification = builder.build()

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // On Android 8.0 and later the channel must exist before notify or the notification is
            // not shown; an existing channel keeps its settings, since it is only created when
            // absent.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channel = NotificationChannel(Keys.CHANNEL_ID, Keys.COMPANY_NAME, NotificationManager.IMPORTANCE_HIGH)
                if(nm.getNotificationChannel(Keys.CHANNEL_ID) == null) {
                    nm.createNotificationChannel(channel)
                }
            }

            // channelId is used only as the notification id here, while the channel is always
            // Keys.CHANNEL_ID; posting again with the same id replaces the shown notification.
            nm.notify(channelId, notification)
            return notification
        }
    }
}
