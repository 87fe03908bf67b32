/*
 * Turns raw values into display text and parses text back into numbers. The parse helpers return
 * the caller's fallback on a format error. The format helpers use the app's string resources and
 * Android's Formatter for locale-aware output. The array helpers copy a collection in iteration
 * order. formatDuration keeps only the largest nonzero time unit and, when it is nonzero, the unit
 * below it.
 */
package com.daltano.wdm.util;

import android.content.Context;
import android.text.format.Formatter;

import com.daltano.wdm.R;

import java.text.NumberFormat;
import java.util.Collection;

public final class FormatUtils {

    /**
     * Only NumberFormatException is caught, and Float.parseFloat(null) throws
     * NullPointerException, so a null str leaves this method instead of yielding defaultValue.
     */
    public static float parseFloatOrDefault(String str, float defaultValue) {
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Integer.parseInt already reports null as NumberFormatException, so "12a" and null both lead
     * to defaultValue.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * Long.parseLong also throws NumberFormatException for null, so null yields defaultValue here
     * too.
     */
    public static long parseLongOrDefault(String str, long defaultValue) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Input is on a 0–100 scale. The percent instance multiplies by 100, so the value is divided
     * first: 42.56 becomes 0.4256 and prints as 42.6% in an English locale, with at most one
     * fraction digit.
     */
    public static String formatPercent(float percent) {
        NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(1);
        return percentFormat.format(percent / 100.f);
    }

    public static String formatSpeed(Context context, long speed) {
        return formatSizeWithSuffix(context, speed, "/s");
    }

    /**
     * The suffix is appended after the localized short size; formatSpeed passes "/s" so a byte
     * count reads as a rate.
     */
    public static String formatSizeWithSuffix(Context context, long size, String suffix) {
        return Formatter.formatShortFileSize(context, size) + suffix;
    }

    public static String formatYesNo(Context context, boolean bool) {
        return context.getString(bool ? R.string.yes : R.string.no);
    }

    /**
     * The array is sized from size() before iterating, so the collection must not change while it
     * is copied. Elements land in iteration order, and the two methods below follow the same
     * scheme.
     */
    public static String[] toStringArray(Collection<String> collection) {
        String[] elements = new String[collection.size()];
        int i = 0;
        for (String str : collection) {
            elements[i] = str;
            i++;
        }
        return elements;
    }

    public static Integer[] toIntegerArray(Collection<Integer> collection) {
        Integer[] elements = new Integer[collection.size()];
        int i = 0;
        for (Integer integer : collection) {
            elements[i] = integer;
            i++;
        }
        return elements;
    }

    public static Long[] toLongArray(Collection<Long> collection) {
        Long[] elements = new Long[collection.size()];
        int i = 0;
        for (Long l : collection) {
            elements[i] = l;
            i++;
        }
        return elements;
    }

    /**
     * Splits sec into days, hours, minutes and seconds. Example: 90061 gives days=1, hours=1,
     * mins=1, seconds=1, so durationDayHour is used with (1, 1) and the minute and second are
     * dropped. 7200 gives hours=2 and mins=0, so durationHours is used with 2.
     */
    public static String formatDuration(Context context, long sec) {
        final int days = (int) (sec / (60 * 60 * 24));
        final int daySeconds = (int) (sec % (60 * 60 * 24));
        final int hours = daySeconds / (60 * 60);
        final int hourSeconds = daySeconds % (60 * 60);
        final int mins = hourSeconds / 60;
        final int seconds = hourSeconds % 60;
        if (days > 0) {
            if (hours > 0) {
                int resId;
                // Both counts are at least 1 here, so the four cases pick singular or plural for
                // each unit; 3 days 1 hour falls to the last branch, durationDaysHour.
                if (days == 1 && hours == 1) {
                    resId = R.string.durationDayHour;
                } else if (days > 1 && hours > 1) {
                    resId = R.string.durationDaysHours;
                } else if (days == 1) {
                    resId = R.string.durationDayHours;
                } else {
                    resId = R.string.durationDaysHour;
                }
                return context.getString(resId, days, hours);
            } else {
                return context.getString(days == 1 ? R.string.durationDay : R.string.durationDays, days);
            }
        } else if (hours > 0) {
            if (mins > 0) {
                int resId;
                if (hours == 1 && mins == 1) {
                    resId = R.string.durationHourMinute;
                } else if (hours > 1 && mins > 1) {
                    resId = R.string.durationHoursMinutes;
                } else if (hours == 1) {
                    resId = R.string.durationHourMinutes;
                } else {
                    resId = R.string.durationHoursMinute;
                }
                return context.getString(resId, hours, mins);
            } else {
                return context.getString(hours == 1 ? R.string.durationHour : R.string.durationHours, hours);
            }
        } else if (mins > 0) {
            if (seconds > 0) {
                int resId;
                if (mins == 1 && seconds == 1) {
                    resId = R.string.durationMinuteSecond;
                } else if (mins > 1 && seconds > 1) {
                    resId = R.string.durationMinutesSeconds;
                } else if (mins == 1) {
                    resId = R.string.durationMinuteSeconds;
                } else {
                    resId = R.string.durationMinutesSecond;
                }
                return context.getString(resId, mins, seconds);
            } else {
                return context.getString(mins == 1 ? R.string.durationMinute : R.string.durationMinutes, mins);
            }
        } else {
            // Both 0 and 1 select the singular durationSecond form, because only seconds > 1 picks
            // the plural.
            return context.getString(seconds > 1 ? R.string.durationSeconds : R.string.durationSecond, seconds);
        }
    }

}
