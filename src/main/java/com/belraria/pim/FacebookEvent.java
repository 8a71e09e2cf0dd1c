/*
 * A CalendarEvent subtype with no behaviour of its own.
 */
package com.belraria.pim;

public class FacebookEvent extends CalendarEvent {
    private static final long serialVersionUID = 1L;
}
