/*
 * Defines a read-only calendar whose sync source is "Facebook" and whose events are created as
 * FacebookEvent.
 */
package com.belraria.pim;

public class FacebookCalendar extends Calendar {
    private static final long serialVersionUID = 1L;

    public FacebookCalendar() {
        super("Facebook");
        syncSource = "Facebook";
        isReadOnly = true;
    }
    
    @Override public Class<? extends CalendarEvent> getCalendarEventClass() { return FacebookEvent.class; }
}
