package com.zalvotor.tracking;

/**
 * The user's consent to tracking. The tracker stores it by name and sends events only when it is
 * Granted.
 */
public enum UserConsent
{
    /** The user has not decided yet. This is the default. */
    Unknown,

    /** The user agreed to tracking. */
    Granted
}
