/*
 * Appends log lines to a per-day file in a fixed directory on external storage and echoes each
 * line to logcat. verbose formats the line with a level label and a timestamp, and writeToFile
 * opens, appends to and closes the file on every call. getInstance hands out one shared logger.
 * Write failures are printed and reported as a false result; they are never thrown to the caller.
 */
package app.theme;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;

/**
 *  Logs the data in the log file <br>
 */
public class FileLogger {

    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Directory for the daily log files, below the external storage root. writeToFile creates it
     * on first use.
     */
    private String logDirectory = externalStorageDir + "/.Sooil" +  "/AnyDANA_A_BLE" + "/Log";

    private static FileLogger instance = null;

    /**
     * The file name is rebuilt on every call, so lines written after midnight go to the next day's
     * file. The writer opens in append mode, which keeps earlier lines. Any exception prints its
     * stack trace and yields false.
     */
    private boolean writeToFile(String line) {
        boolean result = true;
        try {
            File file = new File(logDirectory, buildLogFileName());
            if (file.getParentFile() != null && !file.getParentFile().exists()) file.getParentFile().mkdirs();
            FileWriter writer = new FileWriter(file, true);
            writer.write(line + "\n");
            writer.close();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Joins label, timestamp, tag and message with " ::: ", as in V ::: yyyy-MM-dd HH:mm:ss SSS
     * ::: tag ::: message. A null tag or message prints as the text null.
     */
    private String formatLogLine(LogLevel level, String tag, String message) {
        String line = null;
        try {
            String label = level.getLabel();
            String ts = timestamp();
            line = String.format("%s ::: %s ::: %s ::: %s", label, ts, tag, message);
        } catch (Exception e) {}

        return line;
    }

    /**
     * Creates the logger on the first call and returns that same instance on every later call.
     */
    public static FileLogger getInstance() {
        if(instance == null)
            instance = new FileLogger();
        return instance;
    }

    /**
     * The name has the form (yyyyMMdd) log.dat. Calendar.MONTH counts from zero, hence the +1. If
     * formatting fails, the plain name log.dat is used.
     */
    private String buildLogFileName() {
        String fileName = "log.dat";
        try {
            NumberFormat doubleDigitFormat = new DecimalFormat("00");
            NumberFormat quadrupleDigitFormat = new DecimalFormat("0000");
            Calendar calendar = Calendar.getInstance();
            fileName = "(" + quadrupleDigitFormat.format(calendar.get(Calendar.YEAR)) +
                    doubleDigitFormat.format(calendar.get(Calendar.MONTH) + 1) +
                    doubleDigitFormat.format(calendar.get(Calendar.DAY_OF_MONTH)) +
                    ") log.dat";
        } catch (Exception e) {}
        return fileName;
    }

    /**
     * Local time as yyyy-MM-dd HH:mm:ss SSS with zero padding, so 7 ms prints as 007. Returns null
     * if formatting fails.
     */
    private String timestamp() {
        String line = null;
        try {
            NumberFormat doubleDigitFormat = new DecimalFormat("00");
            NumberFormat tripleDigitFormat = new DecimalFormat("000");
            NumberFormat quadrupleDigitFormat = new DecimalFormat("0000");
            Calendar calendar = Calendar.getInstance();
            line = quadrupleDigitFormat.format(calendar.get(Calendar.YEAR)) + "-" +
                    doubleDigitFormat.format(calendar.get(Calendar.MONTH) + 1) + "-" +
                    doubleDigitFormat.format(calendar.get(Calendar.DAY_OF_MONTH)) +
                    " " +
                    doubleDigitFormat.format(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
                    doubleDigitFormat.format(calendar.get(Calendar.MINUTE)) + ":" +
                    doubleDigitFormat.format(calendar.get(Calendar.SECOND)) + " " +
                    tripleDigitFormat.format(calendar.get(Calendar.MILLISECOND));
        } catch (Exception e) {}
        return line;
    }

    /**
     * Writes the verbose log
     * @param tag - Log tag
     * @param message - Log message
     */
    public void verbose(String tag, String message) {
        // Writes to the file first, then to logcat. A file failure does not stop the logcat
        // output.
        writeToFile(formatLogLine(LogLevel.VERBOSE, tag, message));
        Log.v(tag, message);
    }

    private enum LogLevel {
        VERBOSE("V"),
        DEBUG("D"),
        INFO("I"),
        WARN("W"),
        ERROR("E");

        String label;

        LogLevel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }
}
