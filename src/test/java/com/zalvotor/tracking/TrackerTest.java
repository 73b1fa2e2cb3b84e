package com.zalvotor.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest
{
    private Application app;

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


    @Before public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        newTracker();
    }


    @After public void tearDown()
    {
        tracker.stopTracker();
    }


    @Test(expected = IllegalArgumentException.class)
    public void startTrackerWithEmptyIdThrows()
    {
        tracker.startTracker("");
    }


    @Test public void consentIsReadBackByTheNextTracker() throws Exception
    {
        assertEquals(UserConsent.Unknown, tracker.getUserConsent());
        tracker.setUserConsent(UserConsent.Granted);
        assertEquals(UserConsent.Granted, newTracker().getUserConsent());
    }
}
