package com.zalvotor.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest
{
    /** An activity that names itself. */
    public static class NamedActivity extends Activity implements TrackingActivity
    {
        @Override public String getTrackingName()
        {
            return "named";
        }
    }

    private Application app;

    private TrackingServer server;

    private Tracker tracker;


    /**
     * Returns the tracker that a freshly started app process gets.
     */
    private Tracker newTracker() throws Exception
    {
        Field instance = Tracker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        tracker = Tracker.getInstance(app);
        return tracker;
    }


    /**
     * Waits until the work that the tracker has queued so far has run: after a start, its setup.
     */
    private void awaitQueue() throws Exception
    {
        Field queue = Tracker.class.getDeclaredField("operationQueue");
        queue.setAccessible(true);
        ((ExecutorService)queue.get(tracker)).submit(new Runnable() {
            @Override public void run() { }
        }).get();
    }


    /**
     * Starts a consenting tracker for the account "demo" with its secret.
     */
    private void startDemo(int interval) throws Exception
    {
        tracker.setUserConsent(UserConsent.Granted);
        tracker.startTracker("demo", "SECRET", interval, "App", "2.0");
        awaitQueue();
    }


    /**
     * Waits until the stand-in has answered the number of requests and returns the accepted batches.
     */
    private List<JSONArray> awaitRequests(int count) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(server.getRequestCount() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(300); // Lets a request too many arrive.
        assertEquals(count, server.getRequestCount());
        List<JSONArray> batches = new ArrayList<JSONArray>();
        for(String events : server.getAcceptedEvents()) {
            batches.add(new JSONArray(events));
        }
        return batches;
    }


    /**
     * Returns the event data of each event in the batch, under its event type.
     */
    private static List<JSONObject> data(JSONArray batch) throws Exception
    {
        List<JSONObject> data = new ArrayList<JSONObject>();
        for(int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.getJSONObject(i);
            data.add(event.getJSONObject(event.getString("eventType")));
        }
        return data;
    }


    /**
     * Returns the type of each event in the batch: a lifecycle event's own type, else its event type.
     */
    private static List<String> types(JSONArray batch) throws Exception
    {
        List<String> types = new ArrayList<String>();
        for(JSONObject data : data(batch)) {
            types.add(data.optString("type", batch.getJSONObject(types.size()).getString("eventType")));
        }
        return types;
    }


    private int pendingLines() throws Exception
    {
        int lines = 0;
        File[] chunks = new File(app.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE), "pending").listFiles();
        for(File chunk : chunks != null ? chunks : new File[0]) {
            BufferedReader reader = new BufferedReader(new FileReader(chunk));
            while(reader.readLine() != null) {
                lines++;
            }
            reader.close();
        }
        return lines;
    }


    private void awaitPendingLines(int count) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(pendingLines() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(count, pendingLines());
    }


    @Before public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = new TrackingServer(0, "demo:SECRET", "open");
        System.setProperty("com.zalvotor.serverurl", "http://127.0.0.1:" + server.getPort());
        newTracker();
    }


    @After public void tearDown()
    {
        tracker.stopTracker();
        server.stop();
    }


    @Test public void startSendsClientInfoAndStopEndsTracking() throws Exception
    {
        tracker.setUserConsent(UserConsent.Granted);
        tracker.startTracker("open");
        awaitQueue();
        tracker.trackSessionStart();
        tracker.flush();
        JSONObject clientInfo = data(awaitRequests(1).get(0)).get(0).getJSONObject("client_info");
        assertEquals(app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString(),
                     clientInfo.getString("app_name"));
        assertTrue(clientInfo.getString("lib_version").matches("\\d+\\.\\d+.*"));
        assertTrue(clientInfo.getInt("screen_width") > 0 && clientInfo.getInt("screen_height") > 0);
        assertEquals("Android", clientInfo.getString("os"));
        assertTrue(clientInfo.has("system_language") && clientInfo.has("system_country"));

        tracker.stopTracker();
        tracker.trackSessionStop();
        tracker.flush();
        awaitRequests(1);
    }


    @Test(expected = IllegalArgumentException.class)
    public void startTrackerWithEmptyIdThrows()
    {
        tracker.startTracker("");
    }


    @Test public void startTrackerWithNameAndVersionSendsThem() throws Exception
    {
        tracker.setUserConsent(UserConsent.Granted);
        tracker.startTracker("demo", "SECRET", "App", "2.0");
        awaitQueue();
        tracker.trackSessionStart();
        tracker.flush();
        JSONObject clientInfo = data(awaitRequests(1).get(0)).get(0).getJSONObject("client_info");
        assertEquals("App", clientInfo.getString("app_name"));
        assertEquals("2.0", clientInfo.getString("app_version"));
    }


    @Test public void eventsNeedConsentWhichIsReadBackByTheNextTracker() throws Exception
    {
        assertEquals(UserConsent.Unknown, tracker.getUserConsent());
        tracker.startTracker("open");
        awaitQueue();
        tracker.trackScreenView("dropped");
        tracker.setUserConsent(UserConsent.Granted);
        tracker.trackScreenView("kept");
        tracker.flush();
        List<JSONObject> data = data(awaitRequests(1).get(0));
        assertEquals(1, data.size());
        assertEquals("kept", data.get(0).getString("screen_name"));

        tracker.stopTracker();
        assertEquals(UserConsent.Granted, newTracker().getUserConsent());
    }


    @Test public void predefinedEventsAreSentAndEmptyInputIsIgnored() throws Exception
    {
        startDemo(60);
        Activity named = Robolectric.buildActivity(NamedActivity.class).get();
        Activity plain = Robolectric.buildActivity(Activity.class).get();
        tracker.trackScreenView("");
        tracker.trackScreenView("home");
        tracker.trackOrder(new JSONObject().put("total", 12.5));
        tracker.trackLinkCalled("help", "https://example.com/help", "https://example.com/");
        tracker.trackPushMessageClicked("promo");
        tracker.trackSessionStart();
        tracker.trackSessionStop();
        tracker.trackApplicationBegin();
        tracker.trackApplicationEnd();
        tracker.trackActivityStart(named);
        tracker.trackActivityStop(plain);
        tracker.flush();

        JSONArray batch = awaitRequests(1).get(0);
        List<JSONObject> data = data(batch);
        assertEquals("[screen_view, order, link_called, push_message_clicked, session_start, session_stop, "
                     + "application_begin, application_end, activity_start, activity_stop]",
                     types(batch).toString());
        assertEquals("home", data.get(0).getString("screen_name"));
        assertEquals(12.5, data.get(1).getDouble("total"), 0);
        assertEquals("https://example.com/", data.get(2).getString("referrer"));
        assertEquals("promo", data.get(3).getString("name"));
        assertEquals("named", data.get(8).getString("activity_name"));
        assertEquals(plain.getLocalClassName(), data.get(9).getString("activity_name"));
    }


    @Test public void customEventsAreSentAndEmptyInputIsIgnored() throws Exception
    {
        startDemo(60);
        tracker.trackEvent("", "play");
        tracker.trackEvent("video", "play");
        tracker.trackEvent("video", "stop", "intro", "42");
        tracker.flush();

        List<JSONObject> data = data(awaitRequests(1).get(0));
        assertEquals(2, data.size());
        assertEquals("video", data.get(0).getString("category"));
        assertFalse(data.get(0).has("label"));
        assertEquals("stop", data.get(1).getString("type"));
        assertEquals("intro", data.get(1).getString("label"));
        assertEquals("42", data.get(1).getString("value"));
    }


    @Test public void flushSendsSignedEventsAndAWrongSecretDisablesSending() throws Exception
    {
        startDemo(60);
        tracker.trackScreenView("home");
        tracker.flush();
        assertEquals(1, awaitRequests(1).size());
        int port = server.getPort();
        server.stop();
        tracker.trackScreenView("retried");
        tracker.flush();
        Thread.sleep(1000); // The send fails; the retry follows with nothing new tracked.
        server = new TrackingServer(port, "demo:SECRET", "open");
        assertEquals("retried", data(awaitRequests(1).get(0)).get(0).getString("screen_name"));
        tracker.stopTracker();

        newTracker().startTracker("demo", "WRONG");
        awaitQueue();
        tracker.trackScreenView("home");
        tracker.flush();
        awaitRequests(2);
        tracker.trackScreenView("after");
        tracker.flush();
        assertEquals(1, awaitRequests(2).size());
    }


    @Test public void goneDisablesTheTrackerForGood() throws Exception
    {
        tracker.setUserConsent(UserConsent.Granted);
        tracker.startTracker("unknown");
        awaitQueue();
        tracker.trackScreenView("home");
        tracker.flush();
        awaitRequests(1);
        tracker.stopTracker();

        newTracker().startTracker("demo", "SECRET");
        tracker.trackScreenView("home");
        tracker.flush();
        assertTrue(awaitRequests(1).isEmpty());
    }


    @Test public void sendIntervalSendsWithoutFlushAlsoAfterAnIdleRound() throws Exception
    {
        startDemo(1);
        tracker.trackScreenView("first");
        awaitRequests(1);
        tracker.trackScreenView("second");
        Thread.sleep(1500); // The next round comes after the interval, not after the 3 s retry delay.
        assertEquals(2, server.getRequestCount());
        Thread.sleep(2000); // The round after the send finds nothing pending.
        tracker.trackScreenView("third");
        List<JSONArray> batches = awaitRequests(3);
        assertEquals("third", data(batches.get(2)).get(0).getString("screen_name"));
    }


    @Test public void pendingEventsSurviveARestartUntilCleared() throws Exception
    {
        startDemo(60);
        tracker.trackScreenView("kept");
        awaitPendingLines(1);
        tracker.stopTracker();
        tracker.startTracker("demo", "SECRET");
        assertEquals("kept", data(awaitRequests(1).get(0)).get(0).getString("screen_name"));

        tracker.trackScreenView("cleared");
        awaitPendingLines(1);
        tracker.stopTracker();
        tracker.clearPendingEvents();
        tracker.startTracker("demo", "SECRET");
        awaitQueue();
        tracker.trackScreenView("new");
        tracker.flush();
        List<JSONArray> batches = awaitRequests(2);
        assertEquals(1, batches.get(1).length());
        assertEquals("new", data(batches.get(1)).get(0).getString("screen_name"));
    }


    @Test public void eventsGoOutInChunksOfAThousand() throws Exception
    {
        startDemo(60);
        for(int i = 0; i < 1001; i++) {
            tracker.trackEvent("test", "event" + i);
        }
        tracker.flush();
        List<JSONArray> batches = awaitRequests(2);
        assertEquals(1000, batches.get(0).length());
        assertEquals(1, batches.get(1).length());
    }


    @Test public void disabledTrackerDropsEventsUntilEnabled() throws Exception
    {
        startDemo(60);
        tracker.setEnabled(false);
        assertFalse(tracker.isEnabled());
        tracker.trackScreenView("dropped");
        tracker.setEnabled(true);
        assertTrue(tracker.isEnabled());
        tracker.trackScreenView("kept");
        tracker.flush();
        List<JSONObject> data = data(awaitRequests(1).get(0));
        assertEquals(1, data.size());
        assertEquals("kept", data.get(0).getString("screen_name"));
    }


    @Test public void autoActivityReportsFollowTheLifecycleAndFlush() throws Exception
    {
        startDemo(60);
        tracker.enableAutoActivityReports(app);
        ActivityController<NamedActivity> activity = Robolectric.buildActivity(NamedActivity.class);
        activity.create().start();
        tracker.trackActivityStart(activity.get()); // Ignored while reports are automatic.
        activity.stop();

        JSONArray batch = awaitRequests(1).get(0);
        assertEquals("[application_begin, activity_start, application_end]", types(batch).toString());
        assertEquals("named", data(batch).get(1).getString("activity_name"));
    }


    @Test public void locationUpdatesReachEventsUntilStop() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
        startDemo(60);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        tracker.enableLocationTracking(criteria, 1000, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        tracker.trackScreenView("located");
        awaitQueue();
        Location manual = new Location("manual");
        manual.setLatitude(48.1);
        tracker.updateCurrentLocation(manual);
        tracker.trackScreenView("manual");
        tracker.flush();

        List<JSONObject> data = data(awaitRequests(1).get(0));
        JSONObject geo = data.get(0).getJSONObject("client_info").getJSONObject("geo_position");
        assertEquals(52.5, geo.getDouble("latitude"), 0);
        assertEquals(13.4, geo.getDouble("longitude"), 0);
        assertEquals(48.1, data.get(1).getJSONObject("client_info").getJSONObject("geo_position")
                                   .getDouble("latitude"), 0);

        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        tracker.stopTracker();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
