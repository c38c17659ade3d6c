/*
 * Converts between epoch milliseconds and a 17-digit string laid out as year(4) month(2) day(2)
 * hour(2) minute(2) second(2) millisecond(3), and builds display text for relative ages,
 * month-year headers, dates and clock times. The month digits in that string are Calendar's
 * zero-based month: the parsers set them straight into Calendar.MONTH, and the 17-digit formatters
 * write Calendar.MONTH without adding one, so parsing their output yields the same month.
 * Calendars come from Calendar.getInstance(), so fields are read and set in the system's default
 * time zone.
 */
package app.theme;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import com.lormenix.anydana.chain.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 시간 및 날짜 유틸리티 클래스
 */
public class DateUtil {

    private static final String TAG = "s";

    /**
     * 타임스탬프 문자열을 Unix time으로 변환 (UTC offset 적용 없음)
     *
     * @param timestamp 타임스탬프 문자열 (YYYYMMDDHHmmssSSS 형식)
     * @return Unix time (밀리초)
     */
    public static long parseTimestamp(String timestamp) {
        return parseTimestampWithOffset(timestamp, 0);
    }

    /**
     * 타임스탬프 문자열을 Unix time으로 변환 (UTC offset 적용)
     *
     * @param timestamp 타임스탬프 문자열 (YYYYMMDDHHmmssSSS 형식)
     * @param utcOffsetHours UTC offset (시간 단위, 예: +9, -5)
     * @return Unix time (밀리초), 파싱 실패 시 0
     */
    public static long parseTimestampWithOffset(String timestamp, int utcOffsetHours) {
        long unixTime = 0;
        try {
            Calendar cal = Calendar.getInstance();

            // Each substring call needs at least 17 characters; a shorter, null or non-digit
            // string throws here and the catch leaves unixTime at 0.
            cal.set(Calendar.YEAR, Integer.parseInt(timestamp.substring(0, 4)));
            // Passed to Calendar unchanged, so the two digits are treated as the zero-based month,
            // matching what formatTimestamp writes.
            cal.set(Calendar.MONTH, Integer.parseInt(timestamp.substring(4, 6)));
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(timestamp.substring(6, 8)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timestamp.substring(8, 10)));
            cal.set(Calendar.MINUTE, Integer.parseInt(timestamp.substring(10, 12)));
            cal.set(Calendar.SECOND, Integer.parseInt(timestamp.substring(12, 14)));
            cal.set(Calendar.MILLISECOND, Integer.parseInt(timestamp.substring(14, 17)));

            // UTC offset 적용 (예: UTC+9면 9시간 추가, UTC-5면 5시간 빼기)
            cal.add(Calendar.HOUR, utcOffsetHours);

            // Example: hour digits 08 with utcOffsetHours 9 become hour 17 before conversion; add
            // rolls the day over when the sum passes 23.
            unixTime = cal.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unixTime;
    }

    /**
     * 상대적 시간 표시
     * @param context 문자열 리소스를 사용하기 위한 Context
     * @param timeMillis 이벤트 발생 시간 (Unix time, 밀리초)
     * @return 상대적 시간 문자열
     */
    public static String getRelativeTime(Context context, long timeMillis) {
        long currentTime = System.currentTimeMillis();
        // Positive diff means the time lies in the past; a future time gives a negative diff and
        // always falls into the minutes branch.
        long diff = currentTime - timeMillis;

        long time;

        int strId;

        //time ago
        if (diff < AlarmManager.INTERVAL_HOUR) {
            // Whole minutes, truncated: a diff of 150,000 ms gives 2 and picks the plural string,
            // while anything under 120,000 ms gives 0 or 1 and picks the singular one.
            time = diff / 1000 / 60;

            if(time == 1 || time == 0) {
                strId = R.string.str_242;
            }
            else {
                strId = R.string.str_243;
            }
        } else if (diff < AlarmManager.INTERVAL_DAY) {
            // Whole hours below one day, e.g. 5,400,000 ms gives 1 and the singular hour string.
            time = diff / 1000 / 60 / 60;

            if(time == 1 || time == 0) {
                strId = R.string.str_244;
            }
            else {
                strId = R.string.str_245;
            }
        } else if (diff < AlarmManager.INTERVAL_DAY * 30) {
            time = diff / 1000 / 60 / 60 / 24;

            if(time == 1 || time == 0) {
                strId = R.string.str_246;
            }
            else {
                strId = R.string.str_247;
            }
        } else if (diff < AlarmManager.INTERVAL_DAY * 365) {
            long month = diff / 1000 / 60 / 60 / 24;

            // Months are approximated as 30-day blocks: 45 days gives 1, 300 days gives 10.
            time = month / 30;

            if(time == 1 || time == 0) {
                strId = R.string.str_248;
            }
            else {
                strId = R.string.str_249;
            }
        } else {
            long month = diff / 1000 / 60 / 60 / 24;

            // Years are 365-day blocks, so 400 days gives 1 and 800 days gives 2.
            time = month / 365;

            if(time == 1 || time == 0) {
                strId = R.string.str_250;
            }
            else {
                strId = R.string.str_251;
            }
        }

        // The count is passed as a String, so each resource's placeholder must accept text.
        return context.getString(strId, "" + time);
    }
    public static String formatMonthYear(Date date) {
        DateFormat dateFormat;

        Locale cal = Locale.getDefault();
        // Only ko_KR and plain ko get the year-first pattern; other Korean variants use the
        // month-first one.
        if (cal.equals(Locale.KOREA) || cal.equals(Locale.KOREAN)) {
            dateFormat = new SimpleDateFormat("yyyy년 MMM", cal);
        } else {
            dateFormat = new SimpleDateFormat("MMM. yyyy", cal);
        }

        String strDate = dateFormat.format(date);
        // Capitalizes the first letter, which matters for locales whose abbreviated month names
        // are lowercase; the date is formatted a second time for the remainder, giving the same
        // text.
        strDate = strDate.substring(0, 1).toUpperCase() + dateFormat.format(date).substring(1);
        return strDate;
    }

    /**
     * 타임스탬프 문자열을 안전하게 밀리초로 변환 (파싱 실패 시 0 반환)
     */
    public static long parseTimestampSafe(String s) {
        // Same field-by-field parse as parseTimestampWithOffset with no offset, but failures are
        // swallowed without logging.
        long result = 0;
        try{

            Calendar tCal = Calendar.getInstance();

            tCal.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
            tCal.set(Calendar.MONTH, Integer.parseInt(s.substring(4, 6)));
            tCal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(6, 8)));
            tCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(8, 10)));
            tCal.set(Calendar.MINUTE, Integer.parseInt(s.substring(10, 12)));
            tCal.set(Calendar.SECOND, Integer.parseInt(s.substring(12, 14)));
            tCal.set(Calendar.MILLISECOND, Integer.parseInt(s.substring(14, 17)));

            result = tCal.getTimeInMillis();
        }catch (Exception e) {
            result = 0;
        }

        return result;
    }

    /**
     * Inverse of parseTimestampSafe: writes the 17-digit string in the default time zone with a
     * zero-based month; any exception returns null.
     */
    public static String formatTimestamp(long time) {
        String result = null;

        try{

            // Minimum-digit patterns pad each field with leading zeros, e.g. month 3 becomes 03
            // and millisecond 7 becomes 007.
            NumberFormat twoDigitFormatter = new DecimalFormat("00");
            NumberFormat threeDigitFormatter = new DecimalFormat("000");
            NumberFormat fourDigitFormatter = new DecimalFormat("0000");

            Calendar tCal = Calendar.getInstance();
            tCal.setTimeInMillis(time);

            result = "";

            result += fourDigitFormatter.format(tCal.get(Calendar.YEAR));
            // Zero-based month written as is, so the parsers read it back to the same Calendar
            // month.
            result += twoDigitFormatter.format(tCal.get(Calendar.MONTH));
            result += twoDigitFormatter.format(tCal.get(Calendar.DAY_OF_MONTH));
            result += twoDigitFormatter.format(tCal.get(Calendar.HOUR_OF_DAY));
            result += twoDigitFormatter.format(tCal.get(Calendar.MINUTE));
            result += twoDigitFormatter.format(tCal.get(Calendar.SECOND));
            result += threeDigitFormatter.format(tCal.get(Calendar.MILLISECOND));
        }catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Returns the 17-digit string for the last millisecond of time's local day, shifted back by
     * timeZone hours.
     */
    public static String formatEndOfDay(long time, int timeZone) {
        String result = null;

        try{

            NumberFormat twoDigitFormatter = new DecimalFormat("00");
            NumberFormat threeDigitFormatter = new DecimalFormat("000");
            NumberFormat fourDigitFormatter = new DecimalFormat("0000");

            Calendar tCal = Calendar.getInstance();
            tCal.setTimeInMillis(time);

            // 오늘의 23시 59분 59초 999
            tCal.set(Calendar.HOUR_OF_DAY, 23);
            tCal.set(Calendar.MINUTE, 59);
            tCal.set(Calendar.SECOND, 59);
            tCal.set(Calendar.MILLISECOND, 999);
            // Example: timeZone 9 turns 23:59:59.999 into 14:59:59.999 on the same day; timeZone
            // -5 moves it to 04:59:59.999 on the next day.
            tCal.add(Calendar.HOUR, -timeZone);

            result = "";

            result += fourDigitFormatter.format(tCal.get(Calendar.YEAR));
            result += twoDigitFormatter.format(tCal.get(Calendar.MONTH));
            result += twoDigitFormatter.format(tCal.get(Calendar.DAY_OF_MONTH));
            result += twoDigitFormatter.format(tCal.get(Calendar.HOUR_OF_DAY));
            result += twoDigitFormatter.format(tCal.get(Calendar.MINUTE));
            result += twoDigitFormatter.format(tCal.get(Calendar.SECOND));
            result += threeDigitFormatter.format(tCal.get(Calendar.MILLISECOND));
        }
        catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
    /**
     * Like formatEndOfDay but for midnight at the start of time's local day, shifted back by
     * timeZone hours.
     */
    public static String formatStartOfDay(long time, int timeZone) {
        String result = null;

        try{

            NumberFormat twoDigitFormatter = new DecimalFormat("00");
            NumberFormat threeDigitFormatter = new DecimalFormat("000");
            NumberFormat fourDigitFormatter = new DecimalFormat("0000");

            Calendar tCal = Calendar.getInstance();
            tCal.setTimeInMillis(time);

            Log.e(TAG, "tCal = " + tCal.getTime());

            // 오늘의 시작인 0:00:00:000
            tCal.set(Calendar.HOUR_OF_DAY, 0);
            tCal.set(Calendar.MINUTE, 0);
            tCal.set(Calendar.SECOND, 0);
            tCal.set(Calendar.MILLISECOND, 0);
            // Example: timeZone 9 moves 00:00 back to 15:00 on the previous day, so the hour field
            // then reads 15.
            tCal.add(Calendar.HOUR, -timeZone);

            Log.e(TAG, "tCal = " + tCal.getTime());

            result = "";

            result += fourDigitFormatter.format(tCal.get(Calendar.YEAR));
            result += twoDigitFormatter.format(tCal.get(Calendar.MONTH));
            result += twoDigitFormatter.format(tCal.get(Calendar.DAY_OF_MONTH));
            result += twoDigitFormatter.format(tCal.get(Calendar.HOUR_OF_DAY));
            // Minute, second and millisecond are written as literal zeros; after a whole-hour
            // shift from midnight they would be zero anyway.
            result += twoDigitFormatter.format(0L);
            result += twoDigitFormatter.format(0L);
            result += threeDigitFormatter.format(0L);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Human-readable yyyy-MM-dd HH:mm:ss in the default time zone; unlike the 17-digit formatters
     * it adds one to the month.
     */
    public static String formatDateTime(long time) {
        String result = null;

        try{

            NumberFormat twoDigitFormatter = new DecimalFormat("00");
            NumberFormat threeDigitFormatter = new DecimalFormat("000");
            NumberFormat fourDigitFormatter = new DecimalFormat("0000");

            Calendar tCal = Calendar.getInstance();
            tCal.setTimeInMillis(time);

            result = "";

            result += fourDigitFormatter.format(tCal.get(Calendar.YEAR));
            result += "-";
            // Calendar.MONTH is zero-based, so March (2) prints as 03.
            result += twoDigitFormatter.format(tCal.get(Calendar.MONTH) + 1);
            result += "-";
            result += twoDigitFormatter.format(tCal.get(Calendar.DAY_OF_MONTH));
            result += " ";
            result += twoDigitFormatter.format(tCal.get(Calendar.HOUR_OF_DAY));
            result += ":";
            result += twoDigitFormatter.format(tCal.get(Calendar.MINUTE));
            result += ":";
            result += twoDigitFormatter.format(tCal.get(Calendar.SECOND));
        }catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Month here is one-based because SimpleDateFormat handles the MM field itself.
     */
    public static String formatDateDots(Date date) {
        return new SimpleDateFormat("yyyy.MM.dd").format(date);
    }

    public static String formatTime(Date date, boolean is12HourFormat) {
        // Twelve-hour mode pads the hour to two digits and appends the locale's AM/PM marker; the
        // other mode uses hours 00 to 23.
        String pattern = is12HourFormat ? "hh:mm a" : "HH:mm";
        SimpleDateFormat timeFormat = new SimpleDateFormat(pattern);
        return timeFormat.format(date);
    }
}
