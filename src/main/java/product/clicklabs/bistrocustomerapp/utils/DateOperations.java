package product.clicklabs.bistrocustomerapp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates come from the server in UTC as "yyyy-MM-dd HH:mm:ss" (a "T" or a trailing part is
 * tolerated); times of day as "H:mm".
 */
public class DateOperations {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static Date parse(String date, TimeZone zone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH);
        format.setTimeZone(zone);
        String text = date.replace('T', ' ');
        if (text.length() > 19) {
            text = text.substring(0, 19);
        } else if (text.length() == 10) {
            text = text + " 00:00:00";
        }
        return format.parse(text);
    }

    private static String format(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(parse(date, TimeZone.getDefault()));
        } catch (Exception e) {
            return date;
        }
    }

    /** UTC server time to the same format in the device's time zone; "" stays "". */
    public static String utcToLocal(String utcDate) {
        try {
            SimpleDateFormat local = new SimpleDateFormat(SERVER_FORMAT, Locale.ENGLISH);
            local.setTimeZone(TimeZone.getDefault());
            return local.format(parse(utcDate, TimeZone.getTimeZone("UTC")));
        } catch (Exception e) {
            return utcDate == null ? "" : utcDate;
        }
    }

    /** "dd-MM-yyyy" */
    public static String convertDate(String localDate) {
        return format(localDate, "dd-MM-yyyy");
    }

    /** "dd-MM-yyyy hh:mm AM": date, time and AM/PM split by single spaces. */
    public static String convertDateTime(String localDate) {
        return format(localDate, "dd-MM-yyyy hh:mm a");
    }

    /** True when the window from start to end covers the whole day. */
    public static boolean fullDay(String startTime, String endTime) {
        try {
            int start = minutes(startTime);
            int end = minutes(endTime);
            return start == end || (start == 0 && end >= 23 * 60 + 59);
        } catch (Exception e) {
            return false;
        }
    }

    /** "H:mm" to "h:mm AM". */
    public static String timeAMPM(String time) {
        try {
            int mins = minutes(time);
            int hour = (mins / 60) % 12;
            return (hour == 0 ? 12 : hour) + ":" + String.format(Locale.ENGLISH, "%02d", mins % 60) + (mins < 12 * 60 ? " AM" : " PM");
        } catch (Exception e) {
            return time;
        }
    }

    /** True when the offer has expired, i.e. its local expiry date is in the past. */
    public static boolean offerExpired(String localDate) {
        try {
            return parse(localDate, TimeZone.getDefault()).before(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    private static int minutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
