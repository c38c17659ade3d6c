/*
 * Process-wide logger that writes each message to Logcat and appends it as a formatted line to a
 * per-day file under the app's external files directory, in a log subfolder. The static debug and
 * error calls go through getInstance, which creates the single instance on first use and
 * re-resolves the log directory from the given context on every later call. Each log call rejects
 * null or empty messages, then formats, opens, appends to and closes the file, returning nothing.
 */
package util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

public class Logger {

    private static Logger instance;
    private String logDir;

    /**
     * The context is used only to compute logDir and is not stored.
     */
    private Logger(Context context) {
        logDir = null;
        initLogDir(context);
    }

    public static void debug(Context context, String tag, String msg) {
        getInstance(context).logDebug(tag, msg);
    }

    public static void error(Context context, String tag, String msg) {
        getInstance(context).logError(tag, msg);
    }


    /**
     * Opens the file in append mode for each line and closes it right away, so every line lands in
     * the current day's file. Any I/O failure is printed and reported as false.
     */
    private boolean writeToFile(String line) {
        boolean result = false;

        try {
            File logFile = new File(logDir, getLogFileName());
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(line);
            buf.newLine();
            buf.close();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private String formatLogLine(LogLevel level, String tag, String msg) {
        String logLine = null;

        try {
            // Produces lines such as "D ::: <timestamp> ::: tag ::: msg". If building it throws,
            // the result is null.
            logLine = level.getCode() + " ::: " + getTimestamp() + " ::: " + tag + " ::: " + msg;
        } catch (Exception e) {
        }

        return logLine;
    }

    /**
     * The lazy creation is not synchronized.
     */
    public static Logger getInstance(Context context) {
        if (instance == null) {
            instance = new Logger(context);
        } else {
            instance.initLogDir(context);
        }

        return instance;
    }

    private String getLogFileName() {
        String logFileName = "log.dat";
        try {
            NumberFormat fmt2 = new DecimalFormat("00");
            NumberFormat fmt4 = new DecimalFormat("0000");
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so 1 is added. The name is the four-digit year,
            // two-digit month and two-digit day in parentheses, followed by " log.dat". If
            // formatting throws, the plain "log.dat" default is kept.
            logFileName = "(" + fmt4.format(cal.get(Calendar.YEAR)) + fmt2.format(cal.get(Calendar.MONTH) + 1) + fmt2.format(cal.get(Calendar.DATE)) + ")" + " log.dat";
        } catch (Exception e) {
        }
        return logFileName;
    }

    private String getTimestamp() {
        String timestamp = null;

        try {
            NumberFormat fmt2 = new DecimalFormat("00");
            NumberFormat fmt3 = new DecimalFormat("000");
            NumberFormat fmt4 = new DecimalFormat("0000");
            Calendar cal = Calendar.getInstance();
            // Millisecond padding to three digits turns 7 into "007". Hours use HOUR_OF_DAY, so
            // the clock is 24-hour.
            timestamp = fmt4.format(cal.get(Calendar.YEAR)) + "-" + fmt2.format(cal.get(Calendar.MONTH) + 1) + "-" + fmt2.format(cal.get(Calendar.DATE)) + " " + fmt2.format(cal.get(Calendar.HOUR_OF_DAY)) + ":" + fmt2.format(cal.get(Calendar.MINUTE)) + ":" + fmt2.format(cal.get(Calendar.SECOND)) + " " + fmt3.format(cal.get(Calendar.MILLISECOND));
        } catch (Exception e) {
        }

        return timestamp;

    }

    private void initLogDir(Context context) {
        try {
            // If external storage is unavailable, getExternalFilesDir returns null, the call
            // throws, and logDir becomes null.
            logDir = context.getExternalFilesDir(null).getAbsolutePath() + "/log";
        } catch (Exception e) {
            logDir = null;
        }
    }

    public void logDebug(String tag, String msg) {
        // Empty messages are logged as an error under the same tag and are not written to the
        // file.
        if (msg == null || msg.length() == 0) {
            Log.e(tag, "msg is null");
            return;
        }

        // Log to android console
        Log.d(tag, msg);

        // Log to file
        writeToFile(formatLogLine(LogLevel.DEBUG, tag, msg));
    }

    public void logError(String tag, String msg) {
        if (msg == null || msg.length() == 0) {
            Log.e(tag, "msg is null");
            return;
        }

        // Log to android console
        Log.e(tag, msg);

        // Log to file
        writeToFile(formatLogLine(LogLevel.ERROR, tag, msg));
    }

    public void logInfo(String tag, String msg) {
        if (msg == null || msg.length() == 0) {
            Log.e(tag, "msg is null");
            return;
        }

        // Log to android console
        Log.i(tag, msg);

        // Log to file
        writeToFile(formatLogLine(LogLevel.INFO, tag, msg));
    }

    public void logWarning(String tag, String msg) {
        if (msg == null || msg.length() == 0) {
            Log.e(tag, "msg is null");
            return;
        }

        // Log to android console
        Log.w(tag, msg);

        // Log to file
        writeToFile(formatLogLine(LogLevel.WARN, tag, msg));
    }


    /**
     * Maps each level to the one-letter code that starts every file line.
     */
    private enum LogLevel {
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARN("W"),
        ERROR("E");

        String code;

        LogLevel(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

    }

}
