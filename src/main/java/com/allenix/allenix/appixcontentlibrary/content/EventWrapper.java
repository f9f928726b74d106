/*
 * Response envelope holding a success flag and the list of events.
 */
package com.allenix.allenix.appixcontentlibrary.content;

import java.util.List;

public class EventWrapper {
    public boolean success;

    public List<Event> events;
}
