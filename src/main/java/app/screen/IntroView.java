/*
 * Runs the startup flow: one second after the intro screen shows, it checks runtime permissions,
 * checks location services, fetches a notice over HTTP and then opens the app password prompt.
 * Each step leads to the next: onPermissionsGranted calls fetchNotice, the notice response or
 * error calls goNext, and dismissing the password prompt leads to a one-time biometric offer
 * before the Connect screen opens. The constructor also creates missing secret keys in preferences
 * and rewrites the saved quick menu against the current menu list. noticeRequested blocks repeat
 * notice requests, and only onNoticeClosed clears it.
 */
package app.screen;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.lormenix.anydana.BaseActivity;
import com.lormenix.anydana.BaseScreen;
import com.lormenix.anydana.MainActivity;
import com.lormenix.anydana.AppResources;
import com.lormenix.anydana.chain.R;
import app.password.AppPasswordView;
import app.theme.CryptoHelper;
import app.theme.MenuBuilder;
import app.theme.PreferencesHelper;
import app.theme.SpeechPlayer;
import menu.MenuItem2;
import net.selladex.HttpClientProvider;
import popup.DoneDialog;
import popup.NoticeDialog;
import popup.OkCancelDialog;
import util.PrefsHelper;

import java.util.Locale;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroView extends BaseScreen implements View.OnClickListener {
    protected ScreenNavigator host;
    protected RequestQueue requestQueue;
    private boolean noticeRequested = false;

    /**
     * goNext registers this listener before the prompt opens, and both branches below remove it
     * once the prompt is dismissed, so it fires for this flow alone; the field must stay the same
     * instance for removal to work.
     */
    private final AppPasswordView.Listener sessionCallback = new AppPasswordView.Listener() {


        private void finishSetup(PreferencesHelper pref, int result, Object data) {
            // A result of 1 means the user accepted the biometric offer; any other result leaves
            // the preference unset, and either way the Connect screen opens.
            if (result == 1) { // ok
                pref.putValue("PREF_KEY_APP_BIOAUTH", true);
            }
            activity.removePasswordListener(sessionCallback);
            host.showScreen(AppResources.Screen.v_Connect, BaseScreen.Direction.IN_FIDE, null);
        }

        private void checkFirstStart() {
            PreferencesHelper pref =  PreferencesHelper.getInstance(context);
            // The first-start flag is cleared before the check, so the biometric offer can appear
            // only on the first dismissal, and only if the device can already authenticate with
            // biometrics; if it cannot then, it is never offered later.
            boolean isFirst = pref.getBoolean("PREF_KEY_APP_FIRST_START", true);
            pref.putValue("PREF_KEY_APP_FIRST_START", false);
            if (isFirst && BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                OkCancelDialog.show(activity, host, "", (result, data) -> finishSetup(pref, result, data), context.getString(R.string.str_822));
            } else {
                activity.removePasswordListener(sessionCallback);
                host.showScreen(AppResources.Screen.v_Connect, BaseScreen.Direction.IN_FIDE, null);
            }
        }

        @Override
        public void onDismissed() {
            // Waits one second after the prompt closes before deciding which way to go.
            postDelayed(()-> checkFirstStart(), 1000L);
        }
    };

    public IntroView(BaseActivity activity, ScreenNavigator screenNavigator) {
        super(activity);
        host = screenNavigator;
        View contentView = View.inflate(activity, R.layout.layout_intro, null);
        addView(contentView, new FrameLayout.LayoutParams(-1, -1));
        View rootView = contentView.findViewById(R.id.lay_rootview);
        rootView.setSoundEffectsEnabled(false);
        rootView.setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_version)).setText(String.format("%s(%d)", "3.0.0", 3000000));

        // create salt and AES key when missing
        PreferencesHelper pref = PreferencesHelper.getInstance(context);
        if (pref.getString("PREF_KEY_SECRET_SALT").equals("")) {
            pref.putValue("PREF_KEY_SECRET_SALT", CryptoHelper.generateShortToken());
        }
        if (pref.getString("PREF_KEY_AES_SECRET_KEY").equals("")) {
            pref.putValue("PREF_KEY_AES_SECRET_KEY", CryptoHelper.generateToken());
        }

        // The saved quick menu is rewritten on every construction.
        restoreQuickMenu();
        requestQueue = HttpClientProvider.getInstance(context).getClient();
    }

    /**
     * Picks a permission set by API level: 31 and up adds BLUETOOTH_CONNECT and BLUETOOTH_SCAN to
     * the five location, storage and phone permissions, 23 to 30 checks only those five, and below
     * 23 nothing is checked. If any permission is missing, the whole set is requested and the
     * method returns without calling onPermissionsGranted; otherwise it calls it directly.
     */
    private void requestPermissions() {
        int checkPermissionResult;
        boolean requestPermissionsFlag = false;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 31) {
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                requestPermissionsFlag = true;
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                requestPermissionsFlag = true;
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                requestPermissionsFlag = true;
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                requestPermissionsFlag = true;
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                requestPermissionsFlag = true;
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                requestPermissionsFlag = true;
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED)
                requestPermissionsFlag = true;
            if (requestPermissionsFlag) { // call requestPermissions API
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN};
                ActivityCompat.requestPermissions(activity, permissions, 2001);
                return;
            }
        } else if (sdkVersion >= 23) { // User Permission over 5.1
            requestPermissionsFlag = false;
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsFlag = true;
            }
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsFlag = true;
            }
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsFlag = true;
            }
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsFlag = true;
            }
            checkPermissionResult = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
            if (checkPermissionResult != PackageManager.PERMISSION_GRANTED) {
                requestPermissionsFlag = true;
            }
            if (requestPermissionsFlag) {  // call requestPermissions API
                String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
                ActivityCompat.requestPermissions(activity, permissions, 2001);
                return;
            }
        }

        onPermissionsGranted();
    }

    private void openLocationSettings(int requestCode, Object data) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }

    private void onNoticeClosed(int noticeId, int which, Object data) {
        noticeRequested = false;
        // Choice 0 stores this notice id, so onNoticeResponse skips that notice from then on; any
        // other choice leaves it to show again. In every case the guard clears and the flow
        // continues in goNext.
        if (which == 0) {
            PrefsHelper.getInstance(context).put("PREF_KEY_LAST_NOTICE_ID", noticeId);
        }
        goNext();
    }

    private void onNoticeResponse(String response) {
        try {
            logger.logDebug(tag, "response = " + response);
            JSONObject responseJson = new JSONObject(response);
            // A notice is shown only when RESULT is 0 and DATA.id differs from the stored id. For
            // example, stored 5 and id 5 goes straight to goNext, while id 6 opens the dialog and
            // goNext waits until it closes. A parse error or missing key also falls through to
            // goNext, so startup continues.
            if (responseJson.getInt("RESULT") == 0) {
                JSONObject dataJson = responseJson.getJSONObject("DATA");
                int lastNoticeId = PrefsHelper.getInstance(context).getInt("PREF_KEY_LAST_NOTICE_ID");
                int noticeId = dataJson.getInt("id");
                if (noticeId != lastNoticeId) {
                    String title = dataJson.getString("title");
                    String message = dataJson.getString("content");
                    NoticeDialog.show(activity, host, "Notice_Popup",
                            (which, data) -> onNoticeClosed(noticeId, which, data),
                            title, message);
                    return;
                }
            }
            goNext();
        } catch (Exception e) {
            e.printStackTrace();
            goNext();
        }
    }

    private void onNoticeError(VolleyError error) {
        // A failed request skips the notice and goes on to the password prompt.
        goNext();
    }

    private void goNext() {
        // The listener is added before the prompt opens so its dismissal is caught. The mode
        // passed is 2 when a stored password value is non-empty, otherwise 0.
        activity.addPasswordListener(sessionCallback);
        int mode = 0;
        String savedHash = PreferencesHelper.getInstance(context).getString("PREF_KEY_APP_PASSWORD");
        if (savedHash.length() > 0) mode = 2;
        activity.showPasswordPrompt(true, mode);

    }

    /**
     * Rebuilds the saved quick menu: each saved entry is matched by key against
     * MenuBuilder.buildQuickMenu, its current JSON replaces the saved JSON, and keys no longer
     * offered are dropped. For example, saved [A, X] with a current menu of [A, B] is written back
     * as [A], keeping the saved order. On a parse error the stored value stays as it was.
     */
    private void restoreQuickMenu() {
        String item = prefs.getStringWithDefault("PREF_KEY_SEL_QUICK_MENU", "");
        if (item.length() == 0) return;
        try {
            JSONArray selectedMenu = new JSONArray(item);
            JSONArray fixMenu = new JSONArray();
            int count = selectedMenu.length();
            for (int i = 0; i < count; i++) {
                JSONObject menuData = selectedMenu.getJSONObject(i);
                MenuItem2 menuItem = new MenuItem2(menuData);
                // check restored Menu
                for (MenuItem2 quickMenuItem : MenuBuilder.buildQuickMenu(context)) {
                    if (quickMenuItem.getKey().equals(menuItem.getKey())) {
                        fixMenu.put(quickMenuItem.toJson());
                        break;
                    }
                }
            }
            PrefsHelper.getInstance(context).put("PREF_KEY_SEL_QUICK_MENU", fixMenu.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void fetchNotice() {
        // Guards against a second request while one is pending. Both onPermissionsGranted and
        // onResume can get here, and onNoticeClosed resets the flag.
        if (noticeRequested) return;
        noticeRequested = true;
        String language = Locale.getDefault().getLanguage();
        // Splitting "3.0.0" on dots gives "3", so only the major version goes in the query, next
        // to the default locale's language code.
        String version = "3.0.0".split("\\.")[0];
        String url = "https://notice.example/app_notice.jsp" + "?LANGAGE=" + language + "&VERSION=" + version;
        // Method 0 is Volley's GET; the response and error handlers both go on to goNext, through
        // the dialog or directly.
        StringRequest request = new StringRequest(0, url,
                response -> onNoticeResponse(response),
                error -> onNoticeError(error));
        requestQueue.add(request);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onShow() {
        // Data of Boolean true skips the whole startup flow. Otherwise permissions are checked
        // after a one-second delay, while the start phrase is spoken at once.
        if (data != null && data instanceof Boolean && (Boolean) data) {
            return;
        }
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onIntroShown();
        }
        postDelayed(() -> requestPermissions(), 1000L);
        SpeechPlayer.getInstance(context).speakText(activity.getString(R.string.easy_voice_app_start));
    }

    @Override
    public void onLocationDisabled() {
        // The confirm action opens location settings; when the user returns, onResume checks
        // location again.
        DoneDialog.showWithCallback(activity, host,
                "",
                (requestCode, data) -> openLocationSettings(requestCode, data),
                null,
                context.getString(R.string.popup_content_location_on),
                context.getString(R.string.str_300));
    }

    @Override
    public void onPermissionsGranted() {
        // On API 28 and up the notice fetch waits until location is on; otherwise the dialog is
        // shown and the flow stops here until onResume runs.
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && !LocationManagerCompat.isLocationEnabled(locationManager)) {
                onLocationDisabled();
                return;
            }
        }

        fetchNotice();

    }

    @Override
    public void onResume() {
        // Below API 28 nothing happens here. With location on, fetchNotice runs unless an overlay
        // is showing, and noticeRequested keeps this from repeating a request that
        // onPermissionsGranted already started.
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && !LocationManagerCompat.isLocationEnabled(locationManager)) {
                onLocationDisabled();
            } else {
                if (activity.isOverlayShowing()) return;
                fetchNotice();
            }
        }
    }
}
