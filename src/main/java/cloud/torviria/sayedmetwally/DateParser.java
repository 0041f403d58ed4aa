package cloud.torviria.sayedmetwally;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses feed dates: RFC 822 as in RSS ("Tue, 15 Dec 2026 10:00:00 GMT") and ISO 8601 as in Atom
 * ("2026-12-15T10:00:00Z").
 */
final class DateParser {

    /** Date, optional time with optional seconds and fraction, optional zone. */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})"
            + "(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
            + "\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /** Tried in order; the zone patterns come first so a zone is never ignored. */
    private static final String[] RFC_822_PATTERNS = {
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss",
            "d MMM yyyy HH:mm",
            "d MMM yyyy",
    };

    /** The named zones of RFC 822, as offsets. */
    private static final String[][] ZONES = {
            { "GMT", "+0000" }, { "UT", "+0000" }, { "UTC", "+0000" }, { "Z", "+0000" },
            { "EST", "-0500" }, { "EDT", "-0400" }, { "CST", "-0600" }, { "CDT", "-0500" },
            { "MST", "-0700" }, { "MDT", "-0600" }, { "PST", "-0800" }, { "PDT", "-0700" },
    };

    private DateParser() {
    }

    /** The date, or null when text is null or in neither format. Without a zone, local time. */
    static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.length() == 0) {
            return null;
        }
        Matcher m = ISO_8601.matcher(s);
        if (m.matches()) {
            return parseIso(m);
        }
        return parseRfc822(s);
    }

    private static Date parseIso(Matcher m) {
        TimeZone zone = TimeZone.getDefault();
        String z = m.group(8);
        if (z != null) {
            zone = TimeZone.getTimeZone("Z".equals(z) ? "GMT" : "GMT" + toColonOffset(z));
        }
        Calendar c = new GregorianCalendar(zone, Locale.US);
        c.clear();
        c.setLenient(false);
        c.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        c.set(Calendar.MONTH, Integer.parseInt(m.group(2)) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if (m.group(6) != null) {
            c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        if (m.group(7) != null) {
            String millis = (m.group(7) + "00").substring(0, 3);
            c.set(Calendar.MILLISECOND, Integer.parseInt(millis));
        }
        try {
            return c.getTime();
        } catch (IllegalArgumentException ex) {
            // An out-of-range field, such as month 13.
            return null;
        }
    }

    /** "+01", "+0100" or "+01:00" as "+01:00". */
    private static String toColonOffset(String offset) {
        String digits = offset.substring(1).replace(":", "");
        String minutes = digits.length() > 2 ? digits.substring(2) : "00";
        return offset.charAt(0) + digits.substring(0, 2) + ":" + minutes;
    }

    private static Date parseRfc822(String s) {
        // The day name is optional and adds nothing to the date.
        int comma = s.indexOf(',');
        if (comma >= 0) {
            s = s.substring(comma + 1).trim();
        }
        s = s.replaceAll("\\s+", " ");
        s = normalizeZone(s);
        for (String pattern : RFC_822_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(s);
            } catch (ParseException ex) {
                // Try the next pattern.
            }
        }
        return null;
    }

    /** Turns a trailing zone name or "+01:00" into a "+0100" offset. */
    private static String normalizeZone(String s) {
        int space = s.lastIndexOf(' ');
        if (space < 0) {
            return s;
        }
        String head = s.substring(0, space + 1);
        String zone = s.substring(space + 1);
        for (String[] named : ZONES) {
            if (named[0].equalsIgnoreCase(zone)) {
                return head + named[1];
            }
        }
        if (zone.matches("[+-]\\d{2}:\\d{2}")) {
            return head + zone.replace(":", "");
        }
        return s;
    }
}
