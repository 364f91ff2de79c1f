/*
 * Runs a foreground service that reports the device's location to the server and polls a driver
 * feed for new offers, posting a sound notification for each unseen offer. start() launches it;
 * onCreate creates the notification channels and a worker HandlerThread; onStartCommand goes
 * foreground, subscribes to location and starts the poll loop. Location callbacks and the poll
 * loop both run on that one worker thread, so they share last, lastSent and seenOffers without
 * locking. The service stops itself on a 401 from either endpoint, or when the feed reports
 * neither online status nor any trips.
 */
package io.valsanex.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновая служба: пока смена/рейс активны, шлёт геолокацию и опрашивает /feed.
 */
public class TrackingService extends Service implements LocationListener {

    /**
     * Preferences file shared by token() and saveToken(); the bearer token lives under the key
     * "token".
     */
    static final String PREFS = "mih";
    private static final String CH_ONLINE = "online";   // тихая, постоянное «вы на линии»
    private static final String CH_OFFERS = "offers";   // важная, со звуком — новые рейсы
    private static final int ID_ONLINE = 1;
    private static final long SEND_EVERY_MS = 20000;
    private static final long POLL_EVERY_MS = 20000;

    /**
     * Offer ids already handled, kept for the service's lifetime so a repeated feed entry notifies
     * only once.
     */
    private final Set<String> seenOffers = new HashSet<>();
    private boolean firstPoll = true;   // на первом опросе только запоминаем уже висящие предложения
    /**
     * Starts at 100 and is incremented per offer, so offer notifications never reuse ID_ONLINE (1)
     * or replace each other.
     */
    private int offerNotifId = 100;

    private HandlerThread thread;
    private Handler handler;
    private LocationManager lm;
    private volatile Location last;
    /**
     * Starts at 0, so the first accepted fix is sent at once.
     */
    private long lastSent;

    /** Запустить службу. */
    static void start(Context c) {
        Intent i = new Intent(c, TrackingService.class);
        // From Android O a background start must use startForegroundService, and the service must
        // then call startForeground, which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
    }

    static void stop(Context c) { c.stopService(new Intent(c, TrackingService.class)); }

    private String token() {
        // Missing and null tokens both come back as "", the same value saveToken stores for null.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Тихий канал — иконка в шторке без звука, пока служба работает.
            NotificationChannel c = new NotificationChannel(CH_ONLINE, "На линии",
                    NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Пока вы на линии или в рейсе, приложение передаёт, где машина");
            nm.createNotificationChannel(c);
            // Важный канал — со звуком, для новых рейсов.
            NotificationChannel offers = new NotificationChannel(CH_OFFERS, "Новые рейсы",
                    NotificationManager.IMPORTANCE_HIGH);
            offers.setDescription("Предложения рейсов — со звуком");
            offers.enableVibration(true);
            nm.createNotificationChannel(offers);
        }
        Inbox.ensureChannels(this);

        // Single worker thread: it runs the poll loop and receives location updates, keeping
        // network calls off the main thread.
        thread = new HandlerThread("mih-tracking");
        thread.start();
        handler = new Handler(thread.getLooper());
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification n = new NotificationCompat.Builder(this, CH_ONLINE)
                .setSmallIcon(R.drawable.ic_stat_truck)
                .setContentTitle("Михалыч Доставка — вы на линии")
                .setContentText("Передаём, где машина. Новые рейсы придут уведомлением")
                .setOngoing(true)
                .setContentIntent(openApp(this))
                .build();
        // Тип Location — чтобы Android разрешил GPS из фона (на Android 10+ обязательно).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The location type lets GPS keep working while the app is in the background on
            // Android 10 and later.
            startForeground(ID_ONLINE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(ID_ONLINE, n);
        }

        // Re-subscribing on every start is harmless because startLocation first removes the
        // earlier registration.
        startLocation();

        // Clears any pending poll before posting a new one, so repeated start commands never run
        // two poll loops at once.
        handler.removeCallbacksAndMessages(null);
        handler.post(this::poll);   // первый опрос сразу

        return START_STICKY;        // если Android убьёт — поднимет сам
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; SINGLE_TOP with CLEAR_TOP
     * brings an existing MainActivity to the front instead of stacking a new one.
     */
    static PendingIntent openApp(Context c) {
        return PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Подписка на геолокацию. Работает ТОЛЬКО когда пользователь разрешил — иначе SecurityException. */
    private void startLocation() {
        try {
            lm.removeUpdates(this);
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // At most one update per 15 s and 15 m, delivered on the worker looper.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 15, this, thread.getLooper());
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 15, this, thread.getLooper());
            }
        } catch (SecurityException ignored) { /* нет разрешения — опрос идёт без координат */ }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Не даём сетевой позиции затереть свежую точную GPS.
        Location prev = last;
        // A network fix is dropped when the last kept fix came from GPS less than 60 s earlier:
        // GPS at t=0 s, network at t=45 s is ignored, network at t=61 s replaces it.
        if (prev != null && LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())
                && LocationManager.GPS_PROVIDER.equals(prev.getProvider())
                && loc.getTime() - prev.getTime() < 60000) return;
        last = loc;
        // Throttles uploads to one per 20 s: after a send at t=0, a fix at t=15 s only updates
        // last, and a fix at t=21 s is sent.
        if (System.currentTimeMillis() - lastSent >= SEND_EVERY_MS) send();
    }

    private void send() {
        Location loc = last;
        if (loc == null) return;
        // The timestamp is set before the request, so a failed post still counts as a send for
        // throttling.
        lastSent = System.currentTimeMillis();
        // %.6f — для JSON точка, не запятая (не зависит от локали телефона).
        String body = String.format(Locale.US,
                "{\"lat\":%.6f,\"lng\":%.6f}", loc.getLatitude(), loc.getLongitude());
        Api.Res r = Api.post("/api/driver/location", body, token());
        if (r.code == 401) stopSelf();   // токен не пустили — больше стучаться бессмысленно
    }

    /** Опрос /feed: подхватываем новые предложения и шлём координаты, если давно не слали. */
    private void poll() {
        try {
            // Раз в минуту освежаем координаты даже на стоянке.
            if (System.currentTimeMillis() - lastSent >= 60000) send();

            Api.Res r = Api.get("/api/driver/feed", token());
            // Returning here skips the reschedule at the end, so no further polls are queued.
            if (r.code == 401) { stopSelf(); return; }
            if (r.code == 200) {
                JSONObject j = new JSONObject(r.body);
                JSONArray offers = j.optJSONArray("offers");
                JSONArray trips = j.optJSONArray("trips");

                if (offers != null) {
                    for (int i = 0; i < offers.length(); i++) {
                        JSONObject o = offers.getJSONObject(i);
                        String id = o.optString("offerId");
                        // Offers with no id are skipped every time.
                        if (id.isEmpty() || seenOffers.contains(id)) continue;
                        seenOffers.add(id);
                        // Первый опрос просто помечает уже висящие — не шумим уведомлениями.
                        if (!firstPoll) notifyOffer(o);
                    }
                }
                // Cleared only after a 200 response: if the first request fails, the next
                // successful one still just records existing offers.
                firstPoll = false;

                // Проверяем входящие сообщения.
                Inbox.check(this, token(), true);

                // Если ни на линии, ни в рейсе — службе делать нечего, экономим заряд.
                boolean online = j.optBoolean("online", false);
                // A missing "trips" array counts as no trips, and a missing "online" counts as
                // false.
                boolean active = trips != null && trips.length() > 0;
                // Return also skips the reschedule; any exception instead falls through and
                // retries after 20 s.
                if (!online && !active) { stopSelf(); return; }
            }
        } catch (Exception ignored) {
            // Сеть моргнула — попробуем на следующем круге, не падаем.
        }
        // Runs after both a non-200, non-401 response and a caught exception, keeping the loop
        // alive.
        handler.postDelayed(this::poll, POLL_EVERY_MS);
    }

    /** Разовое уведомление о новом предложении. */
    private void notifyOffer(JSONObject o) {
        long payout = o.optLong("payoutRub", 0);
        String wh = o.optString("warehouse", "ПВИ");
        // Any direction other than "return" is shown as a delivery from the warehouse to the
        // client.
        String dir = "return".equals(o.optString("direction")) ? "От клиента → «" + wh + "»" : "«" + wh + "» → клиенту";
        // -1 marks a missing distance, which leaves that segment out; 12.345 gives " · 12.3 км".
        double km = o.optDouble("km", -1);
        String body = dir + (km >= 0 ? String.format(Locale.US, " · %.1f км", km) : "")
                + (o.optBoolean("poput") ? " · попутно" : "");
        // The amount is left out of the title when payoutRub is missing or not positive; otherwise
        // its digits are grouped and any comma separators become spaces.
        String title = "🚚 Новый рейс" + (payout > 0
                ? " — " + String.format(Locale.forLanguageTag("ru"), "%,d", payout).replace(',', ' ') + " ₽" : "");

        Notification n = new NotificationCompat.Builder(this, CH_OFFERS)
                .setSmallIcon(R.drawable.ic_stat_truck)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(NotificationCompat.DEFAULT_ALL)   // звук + вибро
                .setAutoCancel(true)
                .setContentIntent(openApp(this))               // тап открывает приложение
                .build();
        // A SecurityException from notify is swallowed so the poll loop keeps running.
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(offerNotifId++, n);
        } catch (SecurityException ignored) { /* разрешение на уведомления не дано — пропустим, не падаем */ }
    }

    @Override public void onDestroy() {
        // Guarded because removal can throw, and teardown must still reach the handler and thread.
        try { lm.removeUpdates(this); } catch (Exception ignored) { }
        handler.removeCallbacksAndMessages(null);
        // Ends the worker looper once the messages already due have been handled.
        thread.quitSafely();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // Старые методы LocationListener — пустые.
    @Override public void onStatusChanged(String p, int s, Bundle b) { }
    @Override public void onProviderEnabled(String p) { }
    @Override public void onProviderDisabled(String p) { }

    static void saveToken(Context c, String token) {
        SharedPreferences.Editor editor = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Null is stored as "", which token() returns just as it does when no token was ever
        // saved.
        editor.putString("token", token == null ? "" : token);
        editor.apply();
    }
}
