/*
 * Base activity that caches screen state for its subclasses and sets up process-wide crash
 * logging. onCreate does the setup: it stores itself in activity, gets the Logger, replaces the
 * default uncaught-exception handler, and starts a single-thread executor. It also caches
 * orientation, display size and the top of the visible frame. After that, the public fields are
 * refreshed by the size getters, by onConfigurationChanged and, for touch coordinates, by every
 * dispatched touch event. Each lifecycle callback logs its name, and onDestroy shuts the executor
 * down.
 */
package com.lormenix.anydana;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lormenix.danar.util.PumpManager;

import app.theme.SpeechPlayer;
import util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseActivity2 extends AppCompatActivity {
    /**
     * Assigned in onCreate; the lifecycle callbacks and the crash handler all dereference it, so
     * they depend on onCreate having run first.
     */
    protected Logger logger;
    protected final String tag = getClass().getSimpleName();
    protected int sdkVersion = 0;
    /**
     * Self reference set in onCreate; until then it is null, so the display lookups in the size
     * getters throw and fall back to 0.
     */
    protected BaseActivity2 activity = null;
    /**
     * Raw touch coordinates are screen-absolute and are updated before each touch is dispatched,
     * so any handler in the view tree sees the current event's position. visibleTop is the top
     * edge of the window's visible frame.
     */
    public int rawTouchX, rawTouchY, visibleTop, screenWidth, screenHeight;
    public boolean isLandscape = false;
    private ExecutorService executor = null;
    protected Handler handler = new Handler();
    private Toast toast = null;

    /**
     * Builds a plain-text report: the stack trace, then Build brand, device, model, id and
     * product, then SDK level, release and incremental. It logs the report as an error, then kills
     * the process and exits with status 10 instead of passing the exception on.
     */
    private void logUncaughtException(@NonNull final Thread thread, @NonNull final Throwable exception) {
        final StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        String errorLog = "************ CAUSE OF ERROR ************\n\n";
        errorLog += stackTrace.toString();
        errorLog += "\n************ DEVICE INFORMATION ***********\n";
        errorLog += "Brand: ";
        errorLog += Build.BRAND;
        errorLog += "\n";
        errorLog += "Device: ";
        errorLog += Build.DEVICE;
        errorLog += "\n";
        errorLog += "Model: ";
        errorLog += Build.MODEL;
        errorLog += "\n";
        errorLog += "Id: ";
        errorLog += Build.ID;
        errorLog += "\n";
        errorLog += "Product: ";
        errorLog += Build.PRODUCT;
        errorLog += "\n";
        errorLog += "\n************ FIRMWARE ************\n";
        errorLog += "SDK: ";
        errorLog += Build.VERSION.SDK_INT;
        errorLog += "\n";
        errorLog += "Release: ";
        errorLog += Build.VERSION.RELEASE;
        errorLog += "\n";
        errorLog += "Incremental: ";
        errorLog += Build.VERSION.INCREMENTAL;
        errorLog += "\n";
        logger.logError(tag, errorLog);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        rawTouchX = (int)ev.getRawX();
        rawTouchY = (int)ev.getRawY();
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Re-reads the default display on every call and updates both the width and height fields; any
     * failure, such as activity still being null before onCreate, sets both to 0.
     */
    public int getScreenHeight() {
        try {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        } catch(Exception e) {
            screenWidth = screenHeight = 0;
        }

        return screenHeight;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Width and height are re-read here because they swap on rotation when the activity
        // handles configuration changes itself.
        isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        logger = Logger.getInstance(this);
        // Covers every thread in the process and is installed again by each created activity, so
        // the lambda uses the logger and tag of the most recently created one.
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> logUncaughtException(thread, exception));
        // A single worker runs submitted tasks one at a time in submission order; onDestroy shuts
        // it down.
        executor = Executors.newFixedThreadPool(1);
        sdkVersion = Build.VERSION.SDK_INT;

        // Each lookup has its own try so that one failure does not skip the others; a failed
        // lookup leaves its field at the previous value (initially false or 0).
        try {
            isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        } catch(Exception e) {

        }

        try {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        } catch(Exception e) {

        }

        try {
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            visibleTop = rect.top;
        } catch(Exception e) {

        }

        // Logs the versionCode together with the lifecycle entry; if the package lookup fails, a
        // plain "onCreate" is still logged.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            int appVersionCode = pi.versionCode;
            logger.logInfo(tag,"onCreate appVersionCode = "+appVersionCode);
        } catch (Exception e) {
            logger.logInfo(tag, "onCreate");
        }

        // Called for its side effect on every onCreate; the returned instance is discarded.
        SpeechPlayer.getInstance(activity);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.logInfo(tag,"onDestroy");
        // shutdownNow interrupts a running task and drops queued ones; nulling the field leaves no
        // executor after destruction.
        executor.shutdownNow();
        executor = null;
    }
    @Override
    protected void onPause() {
        super.onPause();
        logger.logInfo(tag,"onPause");
        try {
            // Any keep-screen-on request made while the activity was visible ends when it pauses;
            // failures are ignored.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch(Exception e) {
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        logger.logInfo(tag,"onResume");

        // Called for its side effect each time the activity resumes; the returned instance is
        // discarded.
        PumpManager.getInstance(activity);
    }
    @Override
    protected void onStart() {
        super.onStart();

        logger.logInfo(tag,"onStart");
    }
    @Override
    protected void onStop() {
        super.onStop();

        logger.logInfo(tag,"onStop");
    }
    public int getScreenWidth() {
        try {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        } catch(Exception e) {
            screenWidth = screenHeight = 0;
        }
        return screenWidth;
    }
    /**
     * Returns the top of the window's visible frame, which equals the status bar height when the
     * window starts at the top of the screen; 0 if the lookup fails.
     */
    public int getStatusBarHeight() {
        try {
            Rect rect = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            visibleTop = rect.top;
        } catch(Exception e) {
            visibleTop = 0;
        }
        return visibleTop;
    }
    public void setWindowBackground(int color) {
        getWindow().getDecorView().setBackgroundColor(color);
    }
    /**
     * Suppressed because the API 21 constants and call below sit behind the SDK check.
     */
    @SuppressLint("InlinedApi")
    public boolean setStatusBarColor(int color) {
        // The translucent-status flag must be cleared and system bar backgrounds enabled, or the
        // status bar colour is not drawn. Below API 21 nothing changes and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Null or empty messages are ignored. The toast is built on the UI thread, so any thread may
     * call this. A toast still showing is cancelled first, so rapid calls replace each other
     * instead of queuing. Each toast is long and centred.
     */
    public void showToast(String msg) {
        if (msg == null || msg.equals(""))
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }

                toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }


}
