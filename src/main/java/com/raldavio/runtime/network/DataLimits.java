package com.raldavio.runtime.network;

/**
 * Size and rate limits for collected data. Time spans are in milliseconds, so 60 * 1000 is one
 * minute, which allows 100 events per event and 1000 events overall in each minute.
 */
public class DataLimits {
    // Limit on the size of a request in number of bytes.
    public static final int NETWORK_MAX_BYTES_PER_REQUEST = 8000000;

    // Maximum length of a parameter value in number of characters.
    public static final int PARAMETER_MAX_LENGTH = 5000;

    // Maximum number of parameters an event can have.
    public static final int EVENT_MAX_PARAMETER_COUNT = 20;

    // Maximum number of events that can be collected per
    // EVENT_THROTTLE_TIME_SPAN timespan of time.
    public static final long EVENT_MAX_COUNT_PER_THROTTLE_TIME_SPAN = 100;

    // A timespan of time in milliseconds used for event throttling.
    public static final long EVENT_THROTTLE_TIME_SPAN = 60 * 1000;

    // Maximum number of events that can be collected per
    // ALL_EVENTS_THROTTLE_TIME_SPAN timespan of time.
    public static final long ALL_EVENTS_MAX_COUNT_PER_THROTTLE_TIME_SPAN = 1000;

    // A timespan of time in milliseconds used for throttling all events.
    public static final long ALL_EVENTS_THROTTLE_TIME_SPAN = 60 * 1000;

    // Maximum number of distinct property keys that can be handled in a session.
    public static final int PROPERTY_MAX_COUNT_PER_SESSION = 100;

    // Maximum number of properties that can be collected in a session.
    public static final int ALL_PROPERTIES_MAX_COUNT_PER_SESSION = 1000;
}
