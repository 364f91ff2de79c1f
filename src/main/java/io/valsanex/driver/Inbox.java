/*
 * Polls the back end's message list with the driver's token and posts one high-priority
 * notification for each message whose id is above a stored mark, then raises the mark to the
 * largest id in that answer. The mark is kept in the TrackingService.PREFS shared preferences, so
 * it survives restarts of the app. On Android 8 and later, ensureChannels must have created the
 * "messages" channel before show posts to it.
 */
package io.valsanex.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/** The driver's incoming messages: each new one is notified once. */
class Inbox {

    private static final String CH_MESSAGES = "messages";
    private static final String SEEN = "lastMessageId";   // id of the newest message seen

    static void ensureChannels(Context c) {
        // Notification channels exist only from API 26; on older systems NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name and description, so
            // calling this more than once is harmless.
            NotificationChannel ch = new NotificationChannel(CH_MESSAGES, "Сообщения",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Сообщения от диспетчера — со звуком");
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }
    }

    /** Notifies the messages newer than the newest seen, or with notify false only marks them seen. */
    static void check(Context c, String token, boolean notify) {
        Api.Res r = Api.get("/api/driver/messages", token);
        // Any answer but 200 returns before the mark is read or written: Api's code 0 for a failed
        // request, or 401 for an unknown token.
        if (r.code != 200) return;
        try {
            SharedPreferences prefs = c.getSharedPreferences(TrackingService.PREFS, Context.MODE_PRIVATE);
            // With no mark stored, seen is 0, so on the first check every message with a positive
            // id counts as new. A message without a numeric id gets 0 from optLong and is always
            // skipped.
            long seen = prefs.getLong(SEEN, 0), newest = seen;
            JSONArray messages = new JSONObject(r.body).optJSONArray("messages");
            // The null check covers a body with no "messages" array. Order in the array doesn't
            // matter because newest is a running maximum: with seen 2 and ids 1, 2, 3, only 3 is
            // shown and the mark becomes 3.
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                long id = m.optLong("id");
                if (id <= seen) continue;
                newest = Math.max(newest, id);
                // With notify false the loop still raises newest, so the messages are marked seen
                // without being shown.
                if (notify) show(c, id, m);
            }
            // If an exception ends the loop early, this write is skipped. Messages already shown
            // in this batch are then shown again on the next poll.
            if (newest > seen) prefs.edit().putLong(SEEN, newest).apply();
        } catch (Exception ignored) { /* a broken answer: the next poll tries again */ }
    }

    private static void show(Context c, long id, JSONObject m) {
        // The title falls back to "Диспетчер" when "from" is missing, and the text is empty. A tap
        // opens the app through TrackingService.openApp, and auto-cancel dismisses the
        // notification.
        Notification n = new NotificationCompat.Builder(c, CH_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_truck)
                .setContentTitle(m.optString("from", "Диспетчер"))
                .setContentText(m.optString("text"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(TrackingService.openApp(c))
                .build();
        // If posting is refused, the message still counts as seen, because check writes the mark
        // whatever show does.
        try {
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify("message", (int) id, n);
        } catch (SecurityException ignored) { /* notifications not allowed */ }
    }
}
