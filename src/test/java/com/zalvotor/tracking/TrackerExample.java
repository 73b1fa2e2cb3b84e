package com.zalvotor.tracking;

import android.app.Application;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: what an app does with the tracker, run under Robolectric against the server that
 * the system property com.zalvotor.serverurl names. Not part of the normal test run; see README.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample
{
    @Test public void trackAndSend() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Tracker tracker = Tracker.getInstance(app);
        tracker.setUserConsent(UserConsent.Granted);
        tracker.startTracker("demo", "SECRET", "Example App", "1.0");
        tracker.trackScreenView("home");
        tracker.trackEvent("video", "play", "intro", "1");
        tracker.flush();

        // The batch is sent once no chunk waits in the tracker's folders.
        File folder = app.getDir("com.zalvotor.tracking", Context.MODE_PRIVATE);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(100);
        } while((!isEmpty(new File(folder, "pending")) || !isEmpty(new File(folder, "sending")))
                && System.currentTimeMillis() < end);
        tracker.stopTracker();
    }


    private static boolean isEmpty(File folder)
    {
        String[] chunks = folder.list();
        return chunks == null || chunks.length == 0;
    }
}
