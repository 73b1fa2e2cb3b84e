package com.zalvotor.tracking;

/**
 * Implemented by an activity that names itself in activity_start and activity_stop events.
 * Activities without it are reported under their local class name.
 */
public interface TrackingActivity
{
    /**
     * Returns the name under which the activity is tracked.
     *
     * @return The activity's tracking name.
     */
    String getTrackingName();
}
