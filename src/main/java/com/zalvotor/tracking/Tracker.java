package com.zalvotor.tracking;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks events for an zalvotor account.
 * Implements singleton pattern.
 */
public final class Tracker implements LocationClient.Listener
{
    /** Interval in seconds for sending pending events */
    public static final int DEFAULT_TIME_INTERVAL = 60;

    private static final String SERVER_URL = "https://www.zalvotor.de";

    private static final String TRACKING_PATH = "/api/tracking/v5/events";

    private static final String DISABLED_KEY = "disabled";

    private static final String USER_CONSENT_KEY = "userConsent";

    private static final String PREFERENCES_NAME = "com.zalvotor.tracking";

    private static final String LOG_TAG = "zalvotor";

    private static final int EVENT_VERSION = 1;

    private static final String CHARSET = "utf-8";

    private static final String CRLF = "\r\n"; // Line separator required by multipart/form-data.

    /**
     * Consecutive failed send attempts allowed before the remaining chunks in the sending folder
     * are dropped.
     */
    private static final int MAX_ATTEMPTS = 12;

    /**
     * Events per chunk file. One event is one line.
     */
    private static final int MAX_CHUNK_LINES = 1000;

    /**
     * Maximum chunk files kept in the pending folder. The oldest are deleted first.
     */
    private static final int MAX_CHUNK_COUNT = 100;

    private static volatile Tracker instance;

    private static final int MIN_ERROR_DELAY = 3;

    /**
     * Backoff stops growing once it reaches one hour, given in seconds.
     */
    private static final int MAX_ERROR_DELAY = 60*60;

    private final Context context;

    private LocationClient locationClient;

    private ExecutorService operationQueue;

    private ExecutorService sendingQueue;

    private ScheduledExecutorService scheduler;

    private String url;

    private String et; // zalvotor account id

    private volatile String sharedSecret; // key for signing the requests

    private String uniqueId;

    private JSONObject clientInfo;

    private String userAgent;

    private int sendDelay;

    private int errorDelay;

    private int attempts;

    private int lineCountInLastChunk;

    private volatile boolean enabled; // Can be used to temporarily disable tracking events.

    private volatile boolean disabled; // Tracking gets disabled by zalvotor servers.

    private volatile boolean started;

    private boolean autoActivityReportEnabled; // If false we must report single activities manually to the tracker.

    private volatile Location currentLocation;

    private LinkedList<File> pendingChunks;

    private volatile UserConsent userConsent; // Keeps trackers activation state as user consent is needed.


    /**
     * translates a string to an array of bytes encoded by utf-8.
     *
     * @param string The string to be translated.
     * @return byte[] containing the translated values of the characters in string.
     */
    private static byte[] encodeUTF8(String string)
    {
        try {
            return string.getBytes("UTF-8");
        } catch(UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be thrown.
            throw new Error(e);
        }
    }


    /**
     * converts an array of bytes into a hexadecimal string.
     *
     * @param bytes The bytes to be converted into hex string.
     * @return string formatted with hex digits.
     */
    private static String toHexString(byte[] bytes)
    {
        Formatter formatter = new Formatter();
        for(byte b : bytes) {
            // Formatter prints negative bytes as unsigned, so every byte gives exactly two
            // characters. For example, -1 gives "ff".
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }


    /**
     * Writes a multipart parameter to the given PrintWriter.
     *
     * @param writer The PrintWriter to which the content should be appended.
     * @param boundary String used to separate the param blocks in the multipart content.
     * @param name String containing the name of the param.
     * @param value String containing the values of the param.
     * @param contentType String used to determine the content type to be sent.
     */
    private static void appendParamToMultiPart(PrintWriter writer,
                                               String boundary,
                                               String name,
                                               String value,
                                               String contentType)
    {
        // Part layout: "--boundary", the headers, a blank line, then the value, each ending in
        // CRLF. The request ends with "--boundary--".
        writer.append("--").append(boundary).append(CRLF);
        writer.append(String.format("Content-Disposition: form-data; name=\"%s\"", name)).append(CRLF);
        writer.append(String.format("Content-Type: %s; charset=%s",
                                    contentType != null ? contentType : "text/plain",
                                    CHARSET))
                .append(CRLF);
        writer.append(CRLF);
        writer.append(value).append(CRLF).flush();
    }


    private static long time()
    {
        // Whole seconds since the epoch. For example, 1999 ms gives 1.
        return System.currentTimeMillis() / 1000;
    }


    /**
     * Returns the single instance of the tracker.
     *
     * @param context The application's context to which the tracker's instance belongs.
     * @return instance of the tracker.
     */
    public static Tracker getInstance(Context context)
    {
        // Double-checked locking. The field is volatile, and the local copy limits volatile reads.
        // Only the first caller's context is kept, and later contexts are ignored.
        Tracker instance = Tracker.instance;
        if(instance == null) {
            synchronized(Tracker.class) {
                instance = Tracker.instance;
                if(instance == null) {
                    instance = new Tracker(context);
                    Tracker.instance = instance;
                }
            }
        }
        return instance;
    }


    /**
     * Creates new Tracker.
     *
     * @param context The application's context to which the tracker belongs.
     */
    protected Tracker(Context context)
    {
        this.context = context;

        // Ensure a tracker disabled by embedded zalvotor is only enabled again if the app gets reinstalled.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Consent is stored as the enum constant's name. valueOf throws if the stored string is
        // not one of the constants.
        userConsent = UserConsent.valueOf(preferences.getString(USER_CONSENT_KEY, UserConsent.Unknown.name()));

        started = false;
        enabled = true;
        // A tracker disabled by the server stays disabled across restarts, because only the stored
        // flag can clear it.
        disabled = preferences.getBoolean(DISABLED_KEY, false);
    }


    /**
     * Starts tracker with zalvotor id in send interval of DEFAULT_TIME_INTERVAL seconds.
     *
     * @param id String containing the zalvotor id.
     */
    public synchronized void startTracker(String id)
    {
        startTracker(id, null, DEFAULT_TIME_INTERVAL);
    }


    /**
     * Starts tracker with zalvotor id in send interval of DEFAULT_TIME_INTERVAL seconds.
     *
     * @param id String containing the zalvotor id.
     * @param sharedSecret The key required for signing the requests with the id.
     */
    public synchronized void startTracker(String id, String sharedSecret)
    {
        startTracker(id, sharedSecret, DEFAULT_TIME_INTERVAL);
    }


    /**
     * Starts tracker with zalvotor id in <b>timeInterval</b> seconds send interval.
     *
     * @param id String containing the zalvotor id.
     * @param sharedSecret The key required for signing the requests with the id.
     * @param timeInterval Interval in seconds in which tracking data will be sent.
     */
    public synchronized void startTracker(String id, String sharedSecret, int timeInterval)
    {
        _startTracker(id, sharedSecret, timeInterval, null, null);
    }


    /**
     * Starts tracker with zalvotor id in DEFAULT_TIME_INTERVAL seconds send interval.
     *
     * @param id String containing the zalvotor id.
     * @param sharedSecret The key required for signing the requests with the id.
     * @param appName String containing the optional app's name.
     * @param appVersion String containing the optional app's version.
     */
    public synchronized void startTracker(String id, String sharedSecret, String appName, String appVersion)
    {
        startTracker(id, sharedSecret, DEFAULT_TIME_INTERVAL, appName, appVersion);
    }


    /**
     * Starts tracker with zalvotor id in DEFAULT_TIME_INTERVAL seconds send interval.
     *
     * @param id String containing the zalvotor id.
     * @param appName String containing the optional app's name.
     * @param appVersion String containing the optional app's version.
     */
    public synchronized void startTracker(String id, String appName, String appVersion)
    {
        startTracker(id, null, DEFAULT_TIME_INTERVAL, appName, appVersion);
    }


    /**
     * Starts tracker with zalvotor id in <b>timeInterval</b> seconds send interval.
     *
     * @param id String containing the zalvotor id.
     * @param sharedSecret The key required for signing the requests with the id.
     * @param timeInterval Interval in seconds in which tracking data will be sent.
     * @param appName The optional name of the app the tracker is used for.
     * @param appVersion The optional version of the app the tracker is used for.
     */
    public synchronized void startTracker(String id, String sharedSecret, int timeInterval,
                                          String appName, String appVersion)
    {
        _startTracker(id, sharedSecret, timeInterval, appName, appVersion);
    }


    /**
     * The public overloads are synchronized and funnel here. A started or server-disabled tracker
     * ignores further start calls silently, even with different arguments.
     */
    private void _startTracker(final String id, String sharedSecret,
                               int timeInterval, String appName, String appVersion)
    {
        if(started || disabled) {
            return;
        }

        if(TextUtils.isEmpty(id)) {
            throw new IllegalArgumentException("appCode");
        }

        Log.d(LOG_TAG, "starting tracker...");

        // Negative intervals become 0, which turns off scheduled sending. See
        // scheduleSendChunksAfter.
        sendDelay = timeInterval > 0 ? timeInterval : 0;

        errorDelay = MIN_ERROR_DELAY;

        // A system property can replace the default host. The tracking path is always appended.
        String serverUrl = System.getProperty("com.zalvotor.serverurl", SERVER_URL);

        url = serverUrl + TRACKING_PATH;

        this.et = id;

        this.sharedSecret = sharedSecret;

        this.uniqueId = getUniqueId();

        this.clientInfo = getClientInfo(appName, appVersion);

        this.userAgent = System.getProperty("http.agent");

        sendingQueue = Executors.newSingleThreadExecutor();

        scheduler = Executors.newSingleThreadScheduledExecutor();

        operationQueue = Executors.newSingleThreadExecutor();
        // Directory setup runs on the operation queue. Events submitted later on that
        // single-threaded queue run only after pendingChunks exists.
        operationQueue.submit(new Runnable() {
            @Override public void run()
            {
                setupTracker();
            }
        });

        started = true;
    }


    private JSONObject getClientInfo(String appName, String appVersion)
    {
        // If either value is missing, both are taken from the package manager. A name given alone
        // is replaced.
        if(appName == null || appVersion == null) {
            // Get app name and version from package manager.
            Map<String, String> appNameVersion = getAppNameVersionFromPackageManager();
            appName = appNameVersion.get("app_name");
            appVersion = appNameVersion.get("app_version");
        }

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Read library version if available.
        StringBuilder libVersion = new StringBuilder("");
        BufferedReader reader = null;
        try {
            InputStream versionStream = getClass().getResourceAsStream("/version.txt");
            if(versionStream == null) {
                throw new FileNotFoundException("/version.txt");
            }
            reader = new BufferedReader(new InputStreamReader(versionStream));
            String line;
            while((line = reader.readLine()) != null) {
                libVersion.append(line);
            }
        } catch(IOException e) {
            Log.e(LOG_TAG, "Could not read current version", e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    // Ignore
                }
            }
        }

        JSONObject clientInfo = new JSONObject();
        try {
            clientInfo.put("app_name", appName);
            clientInfo.put("app_version", appVersion);
            clientInfo.put("manufacturer", Build.MANUFACTURER);
            clientInfo.put("model", Build.MODEL);
            clientInfo.put("lib_version", libVersion.toString());
            clientInfo.put("screen_width", display.getWidth());
            clientInfo.put("screen_height", display.getHeight());
            clientInfo.put("system_language", Locale.getDefault().getLanguage());
            clientInfo.put("system_country", Locale.getDefault().getCountry());
            clientInfo.put("os", "Android");
            clientInfo.put("os_version", Build.VERSION.RELEASE);
        } catch(JSONException e) {
            Log.e(LOG_TAG, "Could not create clientInfo JSON", e);
        }
        return clientInfo;
    }


    private Map<String, String> getAppNameVersionFromPackageManager()
    {
        PackageManager pm;
        ApplicationInfo info;
        PackageInfo pi;

        Map<String, String> appNameVersion = new HashMap<String, String>();
        // "Unknown" remains for both values if the package lookup fails.
        appNameVersion.put("app_name", "Unknown");
        appNameVersion.put("app_version", "Unknown");

        try {
            pm = context.getPackageManager();
            info = context.getApplicationInfo();

            if(pm != null && info != null) {
                pi = pm.getPackageInfo(info.packageName, 0);

                appNameVersion.put("app_name", pm.getApplicationLabel(pi.applicationInfo).toString());
                appNameVersion.put("app_version", pi.versionName);
            }
        } catch(PackageManager.NameNotFoundException e) {
            // Ignore
        }

        return appNameVersion;
    }


    private String getUniqueId()
    {
        String packageName = context.getPackageName();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder id = new StringBuilder(32);
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            // The same package name and Android ID always produce the same id. MD5 gives 16 bytes,
            // which is 32 hex characters, matching the builder's capacity.
            byte[] digest = md5.digest(encodeUTF8(packageName + androidId));
            for(byte b : digest) {
                id.append(String.format("%02x", b & 0xff));
            }
        } catch(NoSuchAlgorithmException e) {
            throw new Error(e);
        }
        return id.toString();
    }


    /**
     * Stops the tracker without sending pending events to server.
     */
    public synchronized void stopTracker()
    {
        if(!started) {
            return;
        }

        Log.d(LOG_TAG, "stopping tracker...");

        started = false;

        // shutdownNow interrupts running work. Each wait is bounded by sendDelay, so with an
        // interval of 0 nothing is waited for.
        scheduler.shutdownNow();
        try {
            scheduler.awaitTermination(sendDelay, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            Log.d(LOG_TAG, "Could not shutdown scheduler.");
        }
        scheduler = null;

        operationQueue.shutdownNow();
        try {
            operationQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            Log.d(LOG_TAG, "Could not shutdown operation queue.");
        }
        operationQueue = null;

        sendingQueue.shutdownNow();
        try {
            sendingQueue.awaitTermination(sendDelay, TimeUnit.SECONDS);
        } catch(InterruptedException e) {
            Log.d(LOG_TAG, "Could not shutdown sending queue.");
        }
        sendingQueue = null;

        url = null;

        // Chunk files stay on disk. A later start reloads them in setupTracker and sends them.
        pendingChunks = null;

        if(locationClient != null) {
            locationClient.stop();
        }

        Log.d(LOG_TAG, "tracker stopped");
    }


    /**
     * Track Activities Manually.
     *
     * @param activity The activity that should be tracked.
     */
    public void trackActivityStart(Activity activity)
    {
        if(!autoActivityReportEnabled) {
            trackActivityLifecycle(activity, true);
        }
    }


    /**
     * Track Activities Manually.
     *
     * @param activity The activity that should be tracked.
     */
    public void trackActivityStop(Activity activity)
    {
        if(!autoActivityReportEnabled) {
            trackActivityLifecycle(activity, false);
        }
    }


    /**
     * Manually notify the app has been started.
     */
    public void trackApplicationBegin()
    {
        if(!autoActivityReportEnabled) {
            trackApplicationLifecycle(true);
        }
    }


    /**
     * Manually notify the app has been stopped.
     */
    public void trackApplicationEnd()
    {
        if(!autoActivityReportEnabled) {
            trackApplicationLifecycle(false);
        }
    }


    private void trackActivityLifecycle(Activity activity, boolean start)
    {
        String name;

        if(activity instanceof TrackingActivity) {
            name = ((TrackingActivity)activity).getTrackingName();
        } else {
            name = activity.getLocalClassName();
        }

        JSONObject activityLifecycle = new JSONObject();
        try {
            activityLifecycle.put("activity_name", name);
            activityLifecycle.put("type", start ? "activity_start" : "activity_stop");
            trackEvent("lifecycle", activityLifecycle);
        } catch(JSONException e) {
            Log.d(LOG_TAG, "Cannot create screen view event json", e);
        }
    }


    private void trackApplicationLifecycle(boolean start)
    {
        JSONObject appLifecycle = new JSONObject();
        try {
            appLifecycle.put("type", start ? "application_begin" : "application_end");
            trackEvent("lifecycle", appLifecycle);
        } catch(JSONException e) {
            Log.d(LOG_TAG, "Cannot create screen view event json", e);
        }
    }


    /**
     * Track new session start.
     */
    public void trackSessionStart()
    {
        trackEvent("session_start", new JSONObject());
    }


    /**
     * Track the end of the current session.
     */
    public void trackSessionStop()
    {
        trackEvent("session_stop", new JSONObject());
    }


    /**
     * Track a screen view.
     *
     * @param name The name of the screen.
     */
    public void trackScreenView(String name)
    {
        if(TextUtils.isEmpty(name)) {
            return;
        }

        JSONObject screenView = new JSONObject();
        try {
            screenView.put("screen_name", name);
            trackEvent("screen_view", screenView);
        } catch(JSONException e) {
            Log.d(LOG_TAG, "Cannot create screen view event json", e);
        }
    }


    /**
     * Track an order.
     *
     * @param order The data of the order as JSONObject.
     */
    public void trackOrder(JSONObject order)
    {
        if(order == null) {
            return;
        }
        trackEvent("order", order);
    }


    /**
     * Track an internal or external link.
     *
     * @param name The name of the link.
     * @param url The url of the link.
     * @param referrer The url of the referrer.
     */
    public void trackLinkCalled(String name, String url, String referrer)
    {
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(url) || TextUtils.isEmpty(referrer)) {
            return;
        }

        JSONObject link = new JSONObject();
        try {
            link.put("name", name);
            link.put("url", url);
            link.put("referrer", referrer);
            trackEvent("link_called", link);
        } catch(JSONException e) {
            Log.d(LOG_TAG, "Cannot create link_called event json", e);
        }
    }


    /**
     * Track push message clicked.
     *
     * @param name The name of the push message.
     */
    public void trackPushMessageClicked(String name)
    {
        if(TextUtils.isEmpty(name)) {
            return;
        }

        JSONObject pushMessage = new JSONObject();
        try {
            pushMessage.put("name", name);
            trackEvent("push_message_clicked", pushMessage);
        } catch(JSONException e) {
            Log.d(LOG_TAG, "Cannot create screen view event json", e);
        }
    }


    /**
     * Track a non-predefined event.
     *
     * @param category String containing an identifier naming for a group of events.
     * @param type String containing the type of event in the category.
     */
    public void trackEvent(String category, String type)
    {
        trackEvent(category, type, null, null);
    }


    /**
     * Track a non-predefined event.
     *
     * @param category String containing an identifier naming for a group of events.
     * @param type String containing the type of the event in the category.
     * @param label String containing an identifier of the event.
     * @param value String containing a numerical value with the event.
     */
    public void trackEvent(String category, String type, String label, String value)
    {
        if(TextUtils.isEmpty(category) || TextUtils.isEmpty(type)) {
            return;
        }

        JSONObject event = new JSONObject();
        try {
            event.put("category", category);
            event.put("type", type);
            // org.json removes a key when it is put with a null value, so a missing label or value
            // is simply absent from the event.
            event.put("label", label);
            event.put("value", value);
            trackEvent("custom_event", event);
        } catch(JSONException e) {
            Log.d(LOG_TAG, "Cannot create custom event json", e);
        }
    }


    private String[] toArray(JSONArray jsonArray) throws JSONException
    {
        ArrayList<String> list = new ArrayList<String>();
        // names() returns null for an object with no keys, which yields an empty array here.
        if(jsonArray != null) {
            int len = jsonArray.length();
            for(int i = 0; i < len; i++) {
                list.add(jsonArray.get(i).toString());
            }
        }
        return list.toArray(new String[list.size()]);
    }


    private void trackEvent(final String eventType, final JSONObject eventData)
    {
        if(!started || !enabled || disabled) {
            Log.d(LOG_TAG, "Tracker not started. Ignoring event.");
            return;
        }

        if(userConsent != UserConsent.Granted) {
            Log.d(LOG_TAG, "Tracking not granted. Ignoring event.");
            return;
        }

        if(eventData == null) {
            return;
        }

        operationQueue.submit(new Runnable() {
            @Override public void run()
            {
                try {
                    //Duplicate clientInfo without flat referencing.
                    JSONObject clientInfo = new JSONObject(
                            Tracker.this.clientInfo, toArray(Tracker.this.clientInfo.names()));

                    if(currentLocation != null) {
                        JSONObject geoPos = new JSONObject();
                        geoPos.put("latitude", currentLocation.getLatitude());
                        geoPos.put("longitude", currentLocation.getLongitude());
                        clientInfo.put("geo_position", geoPos);
                    }

                    // client_info is written into the caller's eventData object on the worker
                    // thread. An object passed to trackOrder therefore gains this key after the
                    // call returns.
                    eventData.put("client_info", clientInfo);

                    // The resulting shape is
                    // {"clientTm":seconds,"eventType":t,"eventVersion":1,t:data}. For example,
                    // with t "screen_view", the data sits under the key "screen_view".
                    JSONObject event = new JSONObject();
                    event.put("clientTm", time());
                    event.put("eventType", eventType);
                    event.put("eventVersion", EVENT_VERSION);
                    event.put(eventType, eventData);

                    addEventData(event.toString());
                } catch(JSONException e) {
                    Log.d(LOG_TAG, "Cannot create event json", e);
                }
            }
        });
    }


    /**
     * Flushes waiting events to server.
     */
    public void flush()
    {
        if(!started) { // no one ever called startTracker
            return;
        }

        operationQueue.submit(new Runnable() {
            @Override public void run()
            {
                flushEvents(false);
            }
        });
    }


    /**
     * Clears pending events.
     */
    public synchronized void clearPendingEvents()
    {
        // Only allowed while stopped, because the running queues own these files. Both folders are
        // removed. setupTracker recreates the pending folder on the next start.
        if(started) return;

        File[] pendingChunks = getPendingPath().listFiles();

        if(pendingChunks != null) {
            for(File file : pendingChunks) {
                file.delete();
            }
        }

        getPendingPath().delete();

        File[] sendingChunks = getSendingPath().listFiles();
        if(sendingChunks != null) {
            for(File file : sendingChunks) {
                file.delete();
            }
        }

        getSendingPath().delete();
        if(this.pendingChunks != null) {
            this.pendingChunks.clear();
        }
    }


    /**
     * Returns the user's consent level regarding tracking. Default value is UserConsent.Unknown.
     * @return The current consent level.
     */
    public UserConsent getUserConsent()
    {
        return userConsent;
    }


    /**
     * Sets consent level for the user.
     * @param userConsent The consent level.
     */
    public void setUserConsent(UserConsent userConsent)
    {
        this.userConsent = userConsent;
        saveUserConsent();
    }


    /**
     * Returns true/false if tracker is temporarily enabled/disabled. Default is enabled.
     * @return True/false if tracker is temporarily enabled/disabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }


    /**
     * Sets the tracker to the temporarily enabled/disabled state. Default is enabled.
     * This is not saved to disk.
     * @param enabled Enabled/disabled state.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }


    /**
     * Enable auto tracking of activity start and stop events.<br />
     * If disabled, {@link #trackActivityStart(android.app.Activity)} and
     * {@link #trackActivityStop(android.app.Activity)} must be called manually.
     *
     * @param application The application to observe.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void enableAutoActivityReports(Application application)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            autoActivityReportEnabled = true;

            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                private int activitiesStarted = 0;

                @Override public void onActivityCreated(Activity activity, Bundle bundle) { }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityResumed(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
                @Override public void onActivityDestroyed(Activity activity) { }

                // This counts activities between start and stop. The 0→1 transition reports
                // application_begin before that activity's start event.
                @Override public void onActivityStarted(Activity activity)
                {
                    if(activitiesStarted == 0) {
                        trackApplicationLifecycle(true);
                    }
                    activitiesStarted++;
                    trackActivityLifecycle(activity, true);
                }

                @Override public void onActivityStopped(Activity activity)
                {
                    // On the 1→0 transition, application_end and a flush are queued before this
                    // activity's stop event. That stop event is therefore sent with a later batch.
                    activitiesStarted--;
                    if(activitiesStarted == 0) {
                        trackApplicationLifecycle(false);
                        flush();
                    }
                    trackActivityLifecycle(activity, false);
                }
            });
        }
    }


    /**
     * Starts collecting location data with the given criteria. If a LocationClient instance exists it gets
     * stopped and replaced.
     * @param criteria Criteria to be used for the best provider for location data.
     * @param timeThreshold Minimum time interval between notable location changes. See {@link LocationClient}.
     * @param distanceThreshold Minimum distance between notable location changes. See {@link LocationClient}.
     */
    public void enableLocationTracking(Criteria criteria, long timeThreshold, float distanceThreshold)
    {
        if(locationClient != null) {
            locationClient.stop();
        }

        locationClient = new LocationClient(context, criteria, timeThreshold, distanceThreshold, this);
    }


    @Override public void onLocationChanged(Location location)
    {
        this.currentLocation = location;
    }


    /**
     * Update the current location used for GEO positioning of events manually.
     *
     * @param location The location the event occured at.
     */
    public void updateCurrentLocation(Location location)
    {
        currentLocation = location;
    }


    private void setupTracker()
    {
        File pendingPath = getPendingPath();
        if(!pendingPath.exists()) {
            if(!pendingPath.mkdirs()) {
                return;
            }
        }

        pendingChunks = getChunksInPath(pendingPath);
        // Drops the oldest chunks left from earlier runs until at most 100 remain.
        while(pendingChunks.size() > MAX_CHUNK_COUNT) {
            if(!deleteChunk(pendingChunks.getFirst())) {
                return; // Cannot happen unless pending path is inaccessible. Cannot catch either.
            }
            pendingChunks.removeFirst();
        }

        if(pendingChunks.size() > 0) {
            // The last chunk's line count is recovered so new events keep filling it up to 1000
            // lines.
            lineCountInLastChunk = getLineCountOfChunk(pendingChunks.getLast());
            if(lineCountInLastChunk < 0) {
                // An unreadable last chunk is deleted, and setup restarts from a fresh directory
                // listing.
                deleteChunk(pendingChunks.getLast());
                setupTracker();
                return;
            }
        } else {
            lineCountInLastChunk = 0;
        }

        Log.d(LOG_TAG, "tracker started");

        // Chunks left over from a previous run are sent right away. After that, periodic sending
        // starts with the configured interval.
        flushEvents(false);

        scheduleSendChunksAfter(sendDelay, true);
    }


    private void addEventData(String data)
    {
        // A new chunk is started when the last one holds 1000 lines or none exists. Each line is
        // one event.
        if(lineCountInLastChunk >= MAX_CHUNK_LINES || pendingChunks.size() == 0) {
            createNextPendingChunk();
        }

        try {
            FileOutputStream fos = new FileOutputStream(pendingChunks.getLast(), true);
            try {
                fos.write(encodeUTF8(data.replaceAll("\n", "\\\n")));
                fos.write(encodeUTF8("\n"));
            } finally {
                fos.close();
            }

            // The count rises only after both writes succeed. This keeps it equal to the number of
            // newline bytes that getLineCountOfChunk would find.
            lineCountInLastChunk++;
        } catch(IOException e) {
            Log.d(LOG_TAG, "addEventData: " + e.getMessage(), e);
        }
    }


    private void flushEvents(final boolean repeat)
    {
        if(movePendingToSending()) {
            sendingQueue.submit(new Runnable() {
                @Override public void run()
                {
                    sendChunks(repeat);
                }
            });
        } else if(repeat) {
            scheduleSendChunksAfter(sendDelay, true);
        }
    }


    private void sendChunks(boolean repeat)
    {
        File sendingPath = getSendingPath();
        LinkedList<File> sendingChunks = getChunksInPath(sendingPath);

        while(sendingChunks.size() > 0) {
            File chunk = sendingChunks.getFirst();
            Log.d(LOG_TAG, "sendChunks: sending " + chunk);
            if(sendChunk(chunk)) {
                Log.d(LOG_TAG, "sendChunks: deleting " + chunk);
                if(!deleteChunk(chunk)) {
                    Log.e(LOG_TAG, "sendChunks: unable to delete " + chunk);
                }
                sendingChunks.removeFirst();
                // One success resets both the failure count and the backoff delay, so MAX_ATTEMPTS
                // counts consecutive failures only.
                attempts = 0;
                errorDelay = MIN_ERROR_DELAY;
            } else {
                Log.d(LOG_TAG, "sendChunks: attempt failed");
                attempts++;
                // After a failure the files stay in the sending folder, and a retry is scheduled
                // through flushEvents. The retry picks them up again because movePendingToSending
                // sees the existing folder. After 12 consecutive failed attempts, the 13th failure
                // drops every remaining chunk.
                if(attempts <= MAX_ATTEMPTS) {
                    if(errorDelay < MAX_ERROR_DELAY) {
                        // Compound assignment truncates the int result, so the delay grows 3, 4,
                        // 6, 9, 13, 19, 28... seconds. It stops growing once it reaches 3600.
                        errorDelay *= 1.5;
                    }
                    Log.d(LOG_TAG, "sendChunks: waiting " + errorDelay + " seconds before retrying");
                    scheduleSendChunksAfter(errorDelay, repeat);
                    return;
                }
                Log.w(LOG_TAG, "sendChunks: reached maximum number of attempts. aborting...");
                break;
            }
        }

        // Only reached when every chunk was sent or the attempts ran out. Either way the folder is
        // emptied and removed, so the next flush can move pending chunks over.
        for(File chunk : sendingChunks) {
            if(!deleteChunk(chunk)) {
                Log.e(LOG_TAG, "sendChunks: unable to delete " + chunk);
            }
        }

        if(!sendingPath.delete()) {
            Log.e(LOG_TAG, "sendChunks: unable to delete " + sendingPath);
        }

        if(repeat) {
            scheduleSendChunksAfter(sendDelay, true);
        }
    }


    private String createSignature(String events)
    {
        // Without a secret, the signature field is sent as an empty string rather than omitted.
        if(TextUtils.isEmpty(sharedSecret)) {
            return "";
        }

        try {
            SecretKeySpec key = new SecretKeySpec(sharedSecret.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);

            // HMAC-SHA1 yields 20 bytes, so a signature is 40 lowercase hex characters.
            return toHexString(mac.doFinal(encodeUTF8(events)));
        } catch(Exception e) {
            Log.w(LOG_TAG, "Could not init singing key. Request will not be signed!");
        }

        return "";
    }


    private boolean sendChunk(File chunk)
    {
        // Once disabled, chunks are reported as sent without any network call. This drains stored
        // data instead of leaving it on the device.
        if(disabled) {
            return true; // Remove chunks from local device. Tracking got disabled explicitly.
        }

        StringBuilder events = new StringBuilder();

        events.append("[");

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(chunk));
            String line;
            while((line = reader.readLine()) != null) {
                // The length is 1 only while the builder holds just "[", so commas go between
                // lines. For example, lines {"a":1} and {"b":2} become [{"a":1},{"b":2}]. An empty
                // chunk still posts "[]".
                if(events.length() > 1) {
                    events.append(",");
                }
                events.append(line);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    // Ignore.
                }
            }
        }

        events.append("]");

        Log.d(LOG_TAG, events.toString());

        // The boundary is the millisecond clock in hex. For example, 255 ms gives "ff".
        String boundary = Long.toHexString(System.currentTimeMillis());
        // The HMAC covers the account id, user id and the exact events text, concatenated in that
        // order. The multipart fields below must carry the same three values.
        String signature = createSignature(et + uniqueId + events);

        try {
            URL url = new URL(this.url);
            Log.d(LOG_TAG, "sendChunk: POST " + url);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(60000);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream output = connection.getOutputStream();
            PrintWriter writer = null;

            try {
                writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
                appendParamToMultiPart(writer, boundary, "et", et, null);
                appendParamToMultiPart(writer, boundary, "user_id", uniqueId, null);
                appendParamToMultiPart(writer, boundary, "signature", signature, null);
                appendParamToMultiPart(writer, boundary, "events", events.toString(), "application/json");
                writer.append("--").append(boundary).append("--").append(CRLF);
            } finally {
                if(writer != null) {
                    writer.close();
                }
            }

            final int status = connection.getResponseCode();
            Log.d(LOG_TAG, "sendChunk: status " + status);
            // 410 disables tracking for good: it is written to preferences and read back by the
            // constructor. 403 and the socket case below disable only until the process restarts.
            // Returning true deletes the chunk in every disabled case.
            if(status == HttpURLConnection.HTTP_GONE) {
                disabled = true;
                saveDisabled();
                return true; // remove chunk from devices storage
            } else if(status == HttpURLConnection.HTTP_FORBIDDEN) {
                disabled = true;
                return true; // Remove chunks from local device. Tracking got disabled explicitly.
            } else if(status == HttpURLConnection.HTTP_BAD_REQUEST || status == HttpURLConnection.HTTP_OK) {
                return true; // Remove chunk from devices storage. A rejected chunk is not sent again.
            }
        } catch(SocketException e) {
            // Only this exact exception message disables tracking. Other socket errors are treated
            // as transient and retried.
            if("Permission denied".equals(e.getMessage())) {
                disabled = true;
            }
            Log.d(LOG_TAG, "sendChunk: " + e.getMessage(), e);
        } catch(IOException e) {
            Log.d(LOG_TAG, "sendChunk: " + e.getMessage(), e);
        }

        return false;
    }


    private File getPendingPath()
    {
        return new File(context.getDir(PREFERENCES_NAME, Context.MODE_PRIVATE), "pending");
    }


    private File getSendingPath()
    {
        return new File(context.getDir(PREFERENCES_NAME, Context.MODE_PRIVATE), "sending");
    }


    private boolean deleteChunk(File chunk)
    {
        return chunk.delete();
    }


    private boolean createNextPendingChunk()
    {
        // The oldest chunks are dropped so that at most 100 exist after adding one. This caps
        // storage at about 100 × 1000 events.
        while(pendingChunks.size() >= MAX_CHUNK_COUNT) {
            File chunk = pendingChunks.getFirst();
            Log.d(LOG_TAG, "createNextPendingChunk: deleting surplus chunk " + chunk);
            if(!deleteChunk(chunk)) {
                // Cannot catch except pendingChunks is ill-initialized.
                Log.e(LOG_TAG, "createNextPendingChunk: deleting failed - panic");
                return false;
            }
            pendingChunks.removeFirst();
        }

        int index = 0;
        if(pendingChunks.size() > 0) {
            // Chunk names are the zero-padded index. For example, a last chunk "000000041" makes
            // the next one "000000042". The padding keeps name order equal to numeric order for
            // getChunksInPath.
            index = Integer.parseInt(pendingChunks.getLast().getName()) + 1;
        }

        // The name is nine digits with leading zeros, e.g. index 7 gives "000000007".
        File file = new File(getPendingPath(), String.format("%09d", index));
        Log.d(LOG_TAG, "createNextPendingChunk: creating new chunk " + file);

        try {
            if(!file.createNewFile()) {
                // Cannot catch except pendingPath is ill-initialized or access rights are wrong.
                Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic");
                return false;
            }
        } catch(IOException e) {
            // Cannot catch except pendingPath is ill-initialized or access rights are wrong.
            Log.e(LOG_TAG, "createNextPendingChunk: creating failed - panic", e);
            return false;
        }

        pendingChunks.add(file);

        lineCountInLastChunk = 0;

        return true;
    }


    private boolean movePendingToSending()
    {
        if(pendingChunks.size() == 0 && !getSendingPath().exists()) {
            return false;
        }

        File sendingPath = getSendingPath();
        File pendingPath = getPendingPath();

        // A leftover sending folder means an earlier batch is still being retried. Returning true
        // without moving anything makes the caller resend that batch first. New events stay in
        // pending until the sending folder has been emptied and deleted.
        if(sendingPath.exists()) {
            Log.d(LOG_TAG, "movePendingToSending: existing sending folder, nothing to do");
            return true;
        }

        // The whole pending folder is renamed in one step, so every pending chunk changes state
        // together. A fresh pending folder is then created for new events.
        if(!pendingPath.renameTo(sendingPath)) {
            Log.e(LOG_TAG, "movePendingToSending: cannot rename " + pendingPath + " to " + sendingPath);
            return false;
        }

        if(!pendingPath.mkdirs()) {
            Log.e(LOG_TAG, "movePendingToSending: cannot recreate " + pendingPath);
            return false;
        }

        // The files now live in the sending folder. Clearing the list restarts chunk numbering at
        // 000000000 in the empty pending folder without clashing with the moved names.
        pendingChunks.clear();

        lineCountInLastChunk = 0;

        return true;
    }


    private LinkedList<File> getChunksInPath(File dir)
    {
        File[] chunksArray = dir.listFiles();
        if(chunksArray != null) {
            // The sort is by file name, so with zero-padded names the oldest chunk comes first.
            // listFiles returns null for a missing folder, which gives an empty list.
            Arrays.sort(chunksArray, new Comparator<File>() {
                @Override public int compare(File lhs, File rhs)
                {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            return new LinkedList<File>(Arrays.asList(chunksArray));
        } else {
            return new LinkedList<File>();
        }
    }


    /**
     * Counts newline bytes, which equals the number of events written by addEventData. Returns -1
     * if the file cannot be read.
     */
    private int getLineCountOfChunk(File chunk)
    {
        int lineCount = 0;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(chunk));

            int c;

            try {
                while((c = is.read()) != -1) {
                    if(c == '\n') {
                        lineCount++;
                    }
                }
            } finally {
                is.close();
            }

            return lineCount;
        } catch(IOException e) {
            Log.d(LOG_TAG, "getLineCountOfChunk: failed", e);
        }

        return -1;
    }


    private void scheduleSendChunksAfter(final long delay, final boolean repeat)
    {
        // A delay of 0 or less schedules nothing, so a send interval of 0 turns off the repeating
        // send: events then leave the device only through flush() and its error retries, whose
        // delay is errorDelay. Nothing is scheduled while disabled.
        if(disabled || delay <= 0) {
            return;
        }

        scheduler.schedule(new Runnable() {
            @Override public void run()
            {
                // Scheduled work hops from the scheduler thread onto operationQueue. This keeps
                // pendingChunks and lineCountInLastChunk touched by that single thread only.
                operationQueue.submit(new Runnable() {
                    @Override public void run()
                    {
                        flushEvents(repeat);
                    }
                });
            }
        }, delay, TimeUnit.SECONDS);
    }


    private void saveUserConsent()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USER_CONSENT_KEY, userConsent.name());
        // commit writes synchronously, so the consent survives an immediate process exit.
        editor.commit();
    }


    private void saveDisabled()
    {
        // Save disabled state in case zalvotor disables tracking.
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        // Only the 410 path calls this, so only a permanent disable is persisted.
        preferencesEditor.putBoolean(DISABLED_KEY, disabled);
        preferencesEditor.commit();
    }
}
