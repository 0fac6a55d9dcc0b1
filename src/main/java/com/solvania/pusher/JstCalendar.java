/*
 * Gives a Calendar for now in a fixed UTC+9 offset.
 */
package com.solvania.pusher;

import java.util.Calendar;
import java.util.TimeZone;

public final class JstCalendar {
    public static Calendar getJstCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
    }
}
