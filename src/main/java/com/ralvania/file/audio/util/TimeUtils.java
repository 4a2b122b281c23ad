/*
 * Static helpers turn millisecond counts into clock-style strings, epoch timestamps into dates and
 * byte counts into a value and unit pair. The formatTime variants pad the millisecond remainder of
 * a minute to five digits and keep its first two as seconds. formatTime_st also stores the last
 * three digits of its input in a static field that is shared across calls. The stringForTime
 * variants and formatSecondTime use arithmetic and a Formatter instead.
 */
package com.ralvania.file.audio.util;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class TimeUtils {
    /**
     * Holds the last three decimal digits of the latest formatTime_st input that had at least
     * three digits; each such call overwrites it.
     */
    private static String lastMillisText;

    /**
     * Minutes are zero-padded to two digits; seconds come from padding the remainder to five
     * digits and keeping the first two. For example, 75500 gives minutes 1 and remainder 15500, so
     * the result is "01:15"; 3500 pads to "03500", giving "00:03".
     */
    public static String formatTime(long time) {
        long minutes = (time / (1000 * 60));
        String minutesText = minutes + "";
        long second = time % (1000 * 60);
        String strmSecond = second + "";
        String value = (minutesText.length() < 2 ? "0" : "") + minutes + "";

        if (strmSecond.length() == 4) {
            strmSecond = "0" + second;
        } else if (strmSecond.length() == 3) {
            strmSecond = "00" + second;
        } else if (strmSecond.length() == 2) {
            strmSecond = "000" + second;
        } else if (strmSecond.length() == 1) {
            strmSecond = "0000" + second;
        }

        value = value + ":" + strmSecond.trim().substring(0, 2);

        return value;
    }

    /**
     * Splits the value into days, hours, minutes, seconds and milliseconds, and any zero field is
     * left out with its colon. For example, 3723004 gives "1:2:3:4", 3600000 gives "1:" and 0
     * gives "".
     */
    public static String formatTime_ms(Long ms) {

        Integer ss = 1000;
        Integer mi = ss * 60;
        Integer hh = mi * 60;
        Integer dd = hh * 24;

        Long day = ms / dd;
        Long hour = (ms - day * dd) / hh;
        Long minute = (ms - day * dd - hour * hh) / mi;
        Long second = (ms - day * dd - hour * hh - minute * mi) / ss;
        Long milliSecond = ms - day * dd - hour * hh - minute * mi - second * ss;

        StringBuffer sb = new StringBuffer();
        if (day > 0) {
            sb.append(day + ":");
        }
        if (hour > 0) {
            sb.append(hour + ":");
        }
        if (minute > 0) {
            sb.append(minute + ":");
        }
        if (second > 0) {
            sb.append(second + ":");
        }
        if (milliSecond > 0) {
            sb.append(milliSecond);
        }
        return sb.toString();
    }

    /**
     * Like formatTime, but adds the last three decimal digits of the whole input, which equal the
     * milliseconds within the second. For example, 75500 gives "01:15:500"; inputs under 100 keep
     * "000".
     */
    public static String formatTime_ss(long time) {
        long minutes = (time / (1000 * 60));
        String minutesText = minutes + "";
        long second = time % (1000 * 60);
        String strmSecond = second + "";
        String value = (minutesText.length() < 2 ? "0" : "") + minutes + "";

        String strMS = "000";
        if (strmSecond.length() == 4) {
            strmSecond = "0" + second;
        } else if (strmSecond.length() == 3) {
            strmSecond = "00" + second;
        } else if (strmSecond.length() == 2) {
            strmSecond = "000" + second;
        } else if (strmSecond.length() == 1) {
            strmSecond = "0000" + second;
        }

        String ms = time + "";
        int length = ms.length();
        if (length >= 3) {
            strMS = ms.substring(length - 3, length);
        }

        value = value + ":" + strmSecond.trim().substring(0, 2) + ":" + strMS;

        return value;
    }

    /**
     * Returns the same text as formatTime; the millisecond digits go only into lastMillisText.
     */
    public static String formatTime_st(long time) {
        long minutes = (time / (1000 * 60));
        String minutesText = minutes + "";
        long second = time % (1000 * 60);
        String strmSecond = second + "";
        String value = (minutesText.length() < 2 ? "0" : "") + minutes + "";

        if (strmSecond.length() == 4) {
            strmSecond = "0" + second;
        } else if (strmSecond.length() == 3) {
            strmSecond = "00" + second;
        } else if (strmSecond.length() == 2) {
            strmSecond = "000" + second;
        } else if (strmSecond.length() == 1) {
            strmSecond = "0000" + second;
        }

        String ms = time + "";
        int length = ms.length();
        if (length >= 3) {
            lastMillisText = ms.substring(length - 3, length);
        }

        value = value + ":" + strmSecond.trim().substring(0, 2);

        return value;
    }

    /**
     * The string is read as epoch milliseconds, so a non-numeric value throws
     * NumberFormatException. The date is rendered in the default time zone.
     */
    public static String getLongPointDate(String data) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        Date date = new Date(Long.valueOf(data));
        return format.format(date);
    }

    /**
     * Values of zero or less, and values of a day or more, collapse to zero, and anything up to
     * one second shows as one second. Otherwise the value is rounded to the nearest second: 1500
     * gives 2. For example, 3725000 gives "1:02:05", with the hour unpadded; under an hour the
     * result is "00:MM:SS".
     */
    public static String stringForTime(long timeMs) {
        if (timeMs <= 0 || timeMs >= 24 * 60 * 60 * 1000) {
            return "00:00:00";
        }
        if (timeMs <= 1000) {
            return "00:00:01";
        }
        int totalSeconds = (int) ((timeMs / 1000.0f) + 0.5);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        Formatter mFormatter = new Formatter(new StringBuilder(), Locale.getDefault());
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("00:%02d:%02d", minutes, seconds).toString();
    }


    /**
     * Same rounding and limits as stringForTime, but under an hour the result has only two fields,
     * for example "01:05".
     */
    public static String stringForTime2(long timeMs) {
        if (timeMs <= 0 || timeMs >= 24 * 60 * 60 * 1000) {
            return "00:00";
        }
        if (timeMs <= 1000) {
            return "00:01";
        }
        int totalSeconds = (int) ((timeMs / 1000.0f) + 0.5);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        Formatter mFormatter = new Formatter(new StringBuilder(), Locale.getDefault());
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    public static String releaseTime() {
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String format = simpleDateFormat.format(currentTimeMillis);
        return format;

    }

    /**
     * The argument is divided by 1000, so it is taken as milliseconds; any nonzero value under
     * 1000 gives "00:00". For example, 3725000 gives 3725 seconds and 62 minutes, which becomes
     * "1:02:05".
     */
    public static String formatSecondTime(int second) {

        if (second == 0)
            return "00:00";

        int MIN = 60;
        second = second / 1000;
        int minutes = second / MIN;

        second = second % MIN;
        if (minutes >= MIN) {

            int hour = minutes / MIN;
            minutes = minutes % MIN;
            String time = hour + ":" + (minutes > 9 ? String.valueOf(minutes) : "0" + minutes) + ":" + (second > 9 ? String.valueOf(second) : "0" + second);
            return time;
        }
        String time = (minutes > 9 ? String.valueOf(minutes) : "0" + minutes) + ":" + (second > 9 ? String.valueOf(second) : "0" + second);
        return time;
    }

    public static String getDateToRecord(Long timeStamp) {
        Date date = new Date(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStr = simpleDateFormat.format(date);
        return dateStr;
    }


    /**
     * Returns the number in index 0 and the unit in index 1, using the largest unit with a
     * whole-number quotient of at least one. For example, 1572864 gives "1.5" and "MB". GB shows
     * two decimals, MB one, and KB truncates, so 1536 gives "1". DecimalFormat follows the default
     * locale.
     */
    public static String[] parseByteSize(long length) {
        String fileSize[] = new String[2];
        if ((length / (1024 * 1024 * 1024)) >= 1) {
            fileSize[0] = new DecimalFormat("0.00").format((float) length / (1024 * 1024 * 1024));
            fileSize[1] = "GB";
        } else if ((length / (1024 * 1024)) >= 1) {
            fileSize[0] = new DecimalFormat("0.0").format((float) length / (1024 * 1024));
            fileSize[1] = "MB";
        } else if (length / 1024 >= 1) {
            fileSize[0] = String.valueOf((int) length / 1024);
            fileSize[1] = "KB";
        } else {
            fileSize[0] = String.valueOf(length);
            fileSize[1] = "B";
        }
        return fileSize;
    }
}
