package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses and formats HTTP dates.
 */
public final class HttpDate {
    /**
     * Day names in accordance with {@link Calendar}'s <tt>Calendar.&lt;day name&gt;</tt> constants.
     */
    private static final String[] DAY_NAMES = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Month names in accordance with {@link Calendar}'s <tt>Calendar.&lt;month name&gt;</tt> constants.
     */
    private static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /**
     * A calendar for GMT date parsing.
     */
    private static final Calendar GMT_CALENDAR = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    private HttpDate() {
    }

    /**
     * Formats a value to a two-digit format.
     *
     * @param number number to format
     * @return two-digit number
     */
    private static String twoDigits(final int number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return number + "";
        }
    }

    /**
     * Parses an HTTP date.
     *
     * @param date date to parse, format: <tt>day mon year hour:min:sec GMT</tt>
     * @return a timestamp
     * @throws IllegalArgumentException if date is illegally formatted
     * @see #parseDate(String, char)
     */
    public static long parseHttpDate(final String date) {
        // "0" and "-1" stand for no date and map to timestamp 0, matching formatHttpDate.
        if (date.equals("0") || date.equals("-1")) {
            return 0;
        }
        return parseDate(date, ' ');
    }

    /**
     * Parses a date.
     *
     * @param date date to parse, format: <tt>day<i>d</i>mon<i>d</i>year hour:min:sec GMT</tt>
     * @param dateSpace date word delimiter
     * @return a timestamp
     * @throws IllegalArgumentException if date is illegally formatted
     * @see #parseHttpDate(String)
     */
    static synchronized long parseDate(final String date, char dateSpace) {
        try {
            // <day>/<mon>/<year>
            int start = date.indexOf(' ') + 1;
            int end = date.indexOf(dateSpace, start);
            final int day = Integer.parseInt(date.substring(start, end));
            start = ++end;
            end = date.indexOf(dateSpace, start);
            // An unknown month gives -1, which is refused below like any other bad field.
            final int month = ArrayUtil.indexOf(MONTH_NAMES, date.substring(start, end));
            if (month == -1) {
                throw new IllegalArgumentException();
            }
            start = ++end;
            end = date.indexOf(' ', start);
            final int year = Integer.parseInt(date.substring(start, end));
            // <hour>:<min>:<sec>
            start = ++end;
            end = date.indexOf(':', start);
            final int hour = Integer.parseInt(date.substring(start, end));
            start = ++end;
            end = date.indexOf(':', start);
            final int minute = Integer.parseInt(date.substring(start, end));
            start = ++end;
            end = date.indexOf(' ', start);
            final int second = Integer.parseInt(date.substring(start, end));
            // timezone
            start = ++end;
            if (date.substring(start).equals("GMT")) {
                // it's the only supported time zone
            } else {
                throw new IllegalArgumentException(
                    "The only legal time zone is GMT");
            }
            // make a date
            GMT_CALENDAR.set(Calendar.DAY_OF_MONTH, day);
            GMT_CALENDAR.set(Calendar.MONTH, month);
            GMT_CALENDAR.set(Calendar.YEAR, year);
            GMT_CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
            GMT_CALENDAR.set(Calendar.MINUTE, minute);
            GMT_CALENDAR.set(Calendar.SECOND, second);
            GMT_CALENDAR.set(Calendar.MILLISECOND, 0);
            return GMT_CALENDAR.getTime().getTime();
        } catch (final Exception e) { // do not return NPE, IOOBE, IOOOBE
            throw new IllegalArgumentException("Invalid date format (" + date + ")");
        }
    }

    /**
     * Formats the specified timestamp to an HTTP date.
     *
     * @param timestamp timestamp to format
     * @return formatted date, format: <tt>day mon year hour:min:sec GMT</tt>
     * @see #formatDate(long, char)
     */
    public static String formatHttpDate(final long timestamp) {
        // Timestamp 0 is written as "0", which parseHttpDate reads back as 0.
        if (timestamp == 0) {
            return "0";
        }
        return formatDate(timestamp, ' ');
    }

    /**
     * Formats the specified timestamp to a date.
     *
     * @param timestamp timestamp to format
     * @param dateSpace date word delimiter
     * @return formatted date, format: <tt>day<i>d</i>mon<i>d</i>year hour:min:sec GMT</tt>
     * @see #formatHttpDate(long)
     */
    static synchronized String formatDate(final long timestamp, final char dateSpace) {
        GMT_CALENDAR.setTime(new Date(timestamp));
        final int day = GMT_CALENDAR.get(Calendar.DAY_OF_WEEK);
        final int date = GMT_CALENDAR.get(Calendar.DAY_OF_MONTH);
        final int month = GMT_CALENDAR.get(Calendar.MONTH);
        final int year = GMT_CALENDAR.get(Calendar.YEAR);
        final int hour = GMT_CALENDAR.get(Calendar.HOUR_OF_DAY);
        final int minute = GMT_CALENDAR.get(Calendar.MINUTE);
        final int second = GMT_CALENDAR.get(Calendar.SECOND);
        // day
        // <day>/<mon>/<year>
        return DAY_NAMES[day - 1] + ", " + twoDigits(date) + dateSpace
                + MONTH_NAMES[month] + dateSpace + year + " " +
                // HH:MM:SS
                twoDigits(hour) + ":" + twoDigits(minute) + ":" + twoDigits(second) +
                " GMT";
    }
}
