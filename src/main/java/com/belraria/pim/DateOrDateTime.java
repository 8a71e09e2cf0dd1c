/*
 * Holds an immutable time in milliseconds plus a flag telling whether it is a full date-time or a
 * date only; the factory methods set the flag and isDate returns its negation.
 */
package com.belraria.pim;

public class DateOrDateTime {
    final boolean isDateTime_;
    final long timeInMillis;

    private DateOrDateTime(long timeInMillis, boolean isDateTime) {
        this.timeInMillis = timeInMillis;
        this.isDateTime_ = isDateTime;
    }

    public static DateOrDateTime makeDate(long timeInMillis) {
        return new DateOrDateTime(timeInMillis, false);
    }

    public static DateOrDateTime makeDateTime(long timeInMillis) {
        return new DateOrDateTime(timeInMillis, true);
    }

    public long getLong() {
        return timeInMillis;
    }

    public boolean isDateTime() {
        return isDateTime_;
    }
    
    public boolean isDate() {
        return !isDateTime_;
    }
}
