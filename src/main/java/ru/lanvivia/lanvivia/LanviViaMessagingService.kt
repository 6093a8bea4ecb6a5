/*
 * Handles Firebase messaging callbacks. A refreshed token is stored in private preferences marked
 * unregistered. Each data message is first saved to NotificationStorage and then posted as a
 * high-importance notification whose tap brings MainActivity forward with the notifications drawer
 * requested.
 */
package ru.lanvivia.lanvivia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

private const val CHANNEL_ID = "lanvivia_notifications"

class LanviViaMessagingService : FirebaseMessagingService() {

    // Новый токен ещё не известен серверу: его отправит следующая загруженная страница
    override fun onNewToken(token: String) {
        getSharedPreferences("fcm_prefs", Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putBoolean("registered", false)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = data["title"].orEmpty()
        val body = data["body"].orEmpty()
        val fullMessage = data["fullMessage"].orEmpty()
        // Missing keys become empty strings; isOverdue is true only when its value reads "true"
        // ignoring case, so an absent flag gives false.
        NotificationStorage.add(this, title, body, fullMessage, data["workId"].orEmpty(), data["isOverdue"].toBoolean())

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists leaves that channel's user settings
        // unchanged, so doing this on every message adds no duplicate.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH)
        )
        // Нажатие открывает приложение со шторкой уведомлений
        val intent = Intent(this, MainActivity::class.java)
            .putExtra(EXTRA_OPEN_NOTIFICATIONS, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which works because all of them carry the same extras.
        val contentIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(fullMessage.ifBlank { body }))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // The id is the current time truncated to Int, so notifications posted in different
        // milliseconds do not replace each other.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
