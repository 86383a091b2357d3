package com.eltedex.rtpi.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A user's trip alert: a stop on a route, a time of day and the days it repeats on, e.g.
 * "MONDAY|WEDNESDAY".
 */
public class Alert {
    /**
     * The server sends and takes the time of day as 24-hour "HH:mm".
     */
    public static final SimpleDateFormat SERVER_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    public int id;
    public Stop stop;
    public Pattern pattern;
    public Date time;
    public String days;

    public Alert(int id, Stop stop, Pattern pattern, String time, String days) {
        this.id = id;
        this.stop = stop;
        this.pattern = pattern;
        try {
            this.time = SERVER_FORMAT.parse(time);
        } catch (ParseException e) {
            // Same fallback as the edit reply: an unreadable time shows as now.
            e.printStackTrace();
            this.time = new Date();
        }
        this.days = days;
    }
}
