/*
 * Runs the app under Robolectric against a DriverServer on a free local port. Api.base points at
 * that server, and the token is "t1", which the stub accepts only once a feed has been PUT for it.
 * Each test seeds the feed and messages through the stub's dispatch endpoints, then starts
 * TrackingService. It drives the service's "mih-tracking" looper through its shadow, so polls and
 * location posts run in step with the test. Results are read back from the stub's stored location
 * and from the shadow notification manager.
 */
package io.valsanex.driver;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.DriverServer;

/** The app's jobs against the stand-in back end; org.json takes the single quotes. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.valsanex.driver")
public class DriverAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DriverServer server;
    private ServiceController<TrackingService> service;
    /**
     * The shadow of the service's background looper. It is set by start, which must run before
     * poll uses it.
     */
    private ShadowLooper tracking;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the operating system pick a free port, so runs don't depend on 8080 being
        // free.
        server = new DriverServer(0);
        // Api.base is static, so it is set again for each new server.
        Api.base = "http://127.0.0.1:" + server.port();
        TrackingService.saveToken(app, "t1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ShadowSystemClock.advanceBy(Duration.ofHours(1));   // the fake clock starts near 0, a phone's doesn't
    }

    @After
    public void tearDown() {
        // service stays null in tests that never start it, such as the MainActivity test.
        if (service != null) service.destroy();
        server.stop();
    }

    /** The dispatcher's side of the stand-in: PUT with json, else GET; null for a non-200 answer. */
    private String dispatch(String what, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(Api.base + "/dispatch/t1/" + what).openConnection();
        if (json != null) {
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Before any location has been posted, the stub answers 404, so assertLocation gets null
        // and fails.
        return c.getResponseCode() == 200 ? new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : null;
    }

    private void start(String feed) throws IOException {
        // A null feed leaves "t1" unknown to the stub, which then answers the service's calls with
        // 401.
        if (feed != null) dispatch("feed", feed);
        service = Robolectric.buildService(TrackingService.class).create().startCommand(0, 1);
        // The service's looper is found by its thread name. get() throws if the service never
        // started that thread.
        tracking = shadowOf(ShadowLooper.getAllLoopers().stream()
                .filter(l -> l.getThread().getName().equals("mih-tracking")).findFirst().get());
        // idle runs only the tasks due at the current fake time, which is the first poll, and none
        // of the later ones.
        tracking.idle();   // the first poll
    }

    private void poll(String feed) throws IOException {
        dispatch("feed", feed);
        // Advancing the looper clock 20 seconds runs every task that falls due in that span, so a
        // poll in it reads the new feed.
        tracking.idleFor(Duration.ofSeconds(20));
    }

    /**
     * Latitude and longitude get the same value, so assertLocation can check both from one string.
     */
    private static Location fix(String provider, double latLng, long time) {
        Location l = new Location(provider);
        l.setLatitude(latLng);
        l.setLongitude(latLng);
        l.setTime(time);
        return l;
    }

    private void assertLocation(String latLng) throws IOException {
        // The stub stores the posted body as it came, so this checks the app's exact JSON, with
        // coordinates at six decimals: 55.7512441 is sent as 55.751244.
        assertEquals("{\"lat\":" + latLng + ",\"lng\":" + latLng + "}", dispatch("location", null));
    }

    /** Each notification of the channel as "title: text". */
    private Set<String> posted(String channel) {
        // \p{Zs} turns any Unicode space separator in the title into a plain space, so the set can
        // be compared with literal strings.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().filter(n -> n.getChannelId().equals(channel))
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE).replaceAll("\\p{Zs}", " ") + ": "
                        + n.extras.getString(Notification.EXTRA_TEXT)).collect(Collectors.toSet());
    }

    @Test
    public void startGoesForegroundAndPostsAFixWithTheToken() throws IOException {
        start("{'online':true}");
        Notification online = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Михалыч Доставка — вы на линии", online.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("online", online.getChannelId());
        assertEquals(R.drawable.ic_stat_truck, online.getSmallIcon().getResId());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix(GPS_PROVIDER, 55.7512441, 1000));
        // The simulated fix is handled on the tracking looper, so the post happens only after that
        // looper is idled.
        tracking.idle();
        assertLocation("55.751244");
    }

    @Test
    public void locationRules() throws IOException {
        start("{'online':true}");
        // onLocationChanged is called directly on the test thread with fix times chosen by the
        // test, bypassing LocationManager.
        TrackingService s = service.get();
        s.onLocationChanged(fix(GPS_PROVIDER, 1, 0));
        s.onLocationChanged(fix(GPS_PROVIDER, 2, 5000));      // under 20 s after the last post: held
        assertLocation("1.000000");
        tracking.idleFor(Duration.ofSeconds(60));            // the poll re-posts a minute-old fix
        assertLocation("2.000000");

        tracking.idleFor(Duration.ofSeconds(21));
        s.onLocationChanged(fix(NETWORK_PROVIDER, 3, 50000)); // 45 s after the GPS fix: ignored
        assertLocation("2.000000");
        tracking.idleFor(Duration.ofSeconds(21));
        s.onLocationChanged(fix(NETWORK_PROVIDER, 4, 66000)); // 61 s after it: taken
        assertLocation("4.000000");
    }

    @Test
    public void offersAfterTheFirstPollAreNotifiedOnce() throws IOException {
        // Offer a is already in the feed at the first poll, so it is expected never to be
        // notified. Of the later offers, b and c are expected, and the empty {} yields nothing.
        start("{'online':true,'offers':[{'offerId':'a'}]}");
        String offers = "{'online':true,'offers':[{'offerId':'a'},{'offerId':'b','payoutRub':1500,'warehouse':'Склад',"
                + "'km':12.5,'poput':true},{'offerId':'c','direction':'return'},{}]}";
        poll(offers);
        poll(offers);
        assertEquals(Set.of("🚚 Новый рейс — 1 500 ₽: «Склад» → клиенту · 12.5 км · попутно",
                "🚚 Новый рейс: От клиента → «ПВИ»"), posted("offers"));
    }

    @Test
    public void pollGoesOnThroughErrorsAndTripsAndStopsOffline() throws IOException {
        // An unparseable feed at the first poll must not stop the service.
        start("not json");
        // Offline with a trip still listed keeps the service running; offline with no trips makes
        // it stop itself.
        poll("{'online':false,'trips':[{}]}");
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        poll("{'online':false,'trips':[]}");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unknownTokenStopsTheService() throws IOException {
        // No feed was PUT, so the first poll gets 401 and the service stops itself.
        start(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void newMessagesAreNotifiedOnce() throws IOException {
        // The messages are seeded before the first poll, and unlike the offers they are notified
        // then. The message without "from" gets the "Диспетчер" title.
        dispatch("messages", "{'messages':[{'id':1,'from':'Склад','text':'Позвони'},{'id':2,'text':'Ок'}]}");
        start("{'online':true}");
        assertEquals(Set.of("Склад: Позвони", "Диспетчер: Ок"), posted("messages"));

        dispatch("messages", "{'messages':[{'id':1},{'id':2},{'id':3,'text':'Ещё'}]}");
        poll("{'online':true}");
        // Only id 3 is new, so the count goes from 2 to 3.
        assertEquals(3, posted("messages").size());
        Inbox.check(app, "nobody", true);                      // a 401 leaves the seen mark alone
        poll("{'online':true}");
        // The mark is unchanged by the 401, and the next poll adds no notification.
        assertEquals(3, posted("messages").size());
    }

    @Test
    public void mainActivityGoesOnAndOffShift() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.token)).setText("t9");
        // Both permissions were granted in setUp, so goOnline starts the service directly instead
        // of requesting them.
        a.findViewById(R.id.go_online).performClick();
        assertEquals("t9", app.getSharedPreferences(TrackingService.PREFS, Context.MODE_PRIVATE).getString("token", ""));
        // The shadow application only records the start intent; the service itself isn't created
        // here.
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        a.findViewById(R.id.go_offline).performClick();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
