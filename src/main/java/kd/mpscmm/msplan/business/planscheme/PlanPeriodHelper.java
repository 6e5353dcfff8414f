/*
 * Counts how many plan periods of a type a date range touches, working on whole local days: both
 * ends are cut to midnight first, then compared by calendar fields or by their difference in days.
 */
package kd.mpscmm.msplan.business.planscheme;

import java.util.Calendar;
import java.util.Date;

import kd.mpscmm.common.util.DateUtil;

/**
 * Plan period rules.
 */
public class PlanPeriodHelper {
    /** Period types (combo "periodtype"): day, week (Monday to Sunday), month, quarter, year. */
    public static final String DAY = "D";
    public static final String WEEK = "W";
    public static final String MONTH = "M";
    public static final String QUARTER = "Q";
    public static final String YEAR = "Y";

    /**
     * The number of periods of the type that the days from start to end, both included, touch.
     */
    public static int calcPeriodCount(String periodType, Date start, Date end) {
        Calendar from = day(start);
        Calendar to = day(end);
        // periodType must not be null, since a switch on a null string throws; start and end must
        // not be null either.
        switch (periodType) {
            case WEEK:
                // (DAY_OF_WEEK + 5) % 7 is the number of days since Monday: Sunday (1) gives 6 and
                // Monday (2) gives 0, so both ends move back to the Monday of their week.
                from.add(Calendar.DATE, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                to.add(Calendar.DATE, -((to.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                // Two Mondays 14 days apart give 14 / 7 + 1 = 3 weeks.
                return days(from, to) / 7 + 1;
            case MONTH:
                // Only the month fields count, so the 31st of January to the 1st of March of the
                // same year gives 2 + 1 = 3 months, however few days that is.
                return months(from, to) + 1;
            case QUARTER:
                // Quarters are numbered year * 4 + month / 3, with months counted from 0; November
                // of one year (quarter 3) to February of the next (quarter 0) gives 4 + 0 - 3 + 1
                // = 2.
                return (to.get(Calendar.YEAR) * 4 + to.get(Calendar.MONTH) / 3) - (from.get(Calendar.YEAR) * 4 + from.get(Calendar.MONTH) / 3) + 1;
            case YEAR:
                return to.get(Calendar.YEAR) - from.get(Calendar.YEAR) + 1;
            default:
                // Any other code, D included, counts days: a start equal to the end gives 1, and
                // an end one day before the start gives 0.
                return days(from, to) + 1;
        }
    }

    private static Calendar day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtil.truncateToDay(date));
        return c;
    }

    private static int days(Calendar from, Calendar to) {
        // Rounding instead of truncating makes a day that a daylight saving change lengthens or
        // shortens still count as one.
        return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
    }

    private static int months(Calendar from, Calendar to) {
        return (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
    }
}
