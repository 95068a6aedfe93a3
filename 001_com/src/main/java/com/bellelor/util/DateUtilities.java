package com.bellelor.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Provides several date relational methods as well as other
 * utilities related to dates.
 */
public class DateUtilities {
    private static final Logger logger = Logger.getLogger(DateUtilities.class.getName());

    /**
     * Protected so that only subclasses can instantiate it, since all members are static.
     */
    protected DateUtilities() {

    }

    public static boolean isSameDay(final Date current,final Date other) {
        final Calendar c1 = createCalendar(current);
        final Calendar c2 = createCalendar(other);
        // Compares year and day of year in the default time zone. Two null dates count as the same
        // day, while one null and one not do not.
        return (compareFields(c1, c2, DAY_FIELDS) == 0);
    }
    public static boolean isSameSecond(final Date d1,final Date d2) {
        final Calendar c1 = createCalendar(d1);
        final Calendar c2 = createCalendar(d2);
        // Milliseconds are not compared, so 12:00:00.100 and 12:00:00.900 count as the same
        // second.
        return (compareFields(c1, c2, SECOND_FIELDS) == 0);
    }

    private static final int[] DAY_FIELDS = {Calendar.YEAR, Calendar.DAY_OF_YEAR};
    private static final int[] SECOND_FIELDS = {Calendar.YEAR,
                                                Calendar.DAY_OF_YEAR,
                                                Calendar.HOUR_OF_DAY,
                                                Calendar.MINUTE,
                                                Calendar.SECOND};

    /**
     * Compares the given fields (Calendar constants such as Calendar.YEAR)
     * in order and returns the difference of the first field that is not
     * equal, or 0 if all are equal. If either of the calendars is null,
     * and the other is not, the one that is not null is defined as
     * greater than.
     */
    public static int compareFields(final Calendar c1, final Calendar c2,final int[] fields) {
        // An empty fields array returns 0.
        int retValue = 0;
        if (c1 != null) {
            if (c2 != null) {
                // Fields are the Calendar Constants
                for (int fieldIndex = 0;
                    (retValue == 0) && (fieldIndex < fields.length);
                    retValue = c1.get(fields[fieldIndex]) - c2.get(fields[fieldIndex]), fieldIndex++)
                ;
            } else {
                retValue = 1;
            }
        } else if (c2 != null) {
            retValue = -1;
        } else {
            retValue = 0;
        }
        return retValue;
    }
    private static Calendar createCalendar(final Date date) {
        final Calendar c1;
        if (date != null) {
            // Locale.US yields Gregorian fields whatever the default locale is. The time zone is
            // still the default one.
            c1 = Calendar.getInstance(Locale.US);
            c1.setTime(date);
        } else {
            c1 = null;
        }

        return c1;
    }


} // DateUtilities
