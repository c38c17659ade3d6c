package com.lormenix.anydana.screen.cgms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lormenix.anydana.POCTachChartActivity;
import com.lormenix.anydana.chain.R;

import app.storage.HistoryDbAdapter;
import app.storage2.DeviceDataStore;
import model.CalParams;
import record.BgRecord;
import record.DataRecord;
import util.PrefsHelper;

/**
 * The CGM graph screen as the notification opens it, over a stored calibrated reading and a stored
 * meter reading.
 */
@RunWith(RobolectricTestRunner.class)
public class CgmsScreenTest {

    @Test
    public void graphIsFilledFromStoredReadingsAndShowsTheLatest() {
        Calendar t = Calendar.getInstance();
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        long cgmTime = t.getTimeInMillis() - 600000L;
        Application app = RuntimeEnvironment.getApplication();
        PrefsHelper.getInstance(app).put("PREF_KEY_CGM_POCTECH_DEVICE_ADDRESS", "00:11:22:33:44:55");
        CalParams calibrated = new CalParams();
        calibrated.result = 10.0f;
        assertTrue(new DeviceDataStore(app).saveCalData(
                new DataRecord(1, 1, "00:11:22:33:44:55", 0, cgmTime, 30f, 5f, 21.5f, 90, ""),
                new BgRecord(1, 10.0f, cgmTime - 60000L, ""), calibrated));
        new HistoryDbAdapter(app).insertCgmReference(0, cgmTime + 300000L, 150);

        POCTachChartActivity activity = Robolectric.buildActivity(POCTachChartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View graph = activity.findViewById(R.id.cgm_graph);
        assertTrue(graph instanceof w_CGMRealtimeGraph);
        graph.layout(0, 0, 1080, 1200);
        graph.draw(new Canvas(Bitmap.createBitmap(1080, 1200, Bitmap.Config.ARGB_8888)));

        // The meter reading (5 min old) is the latest; the CGM reading (10 min old, 10 mmol/L)
        // is the one before it, so a falling trend is shown.
        assertEquals("150", ((TextView) activity.findViewById(R.id.txt_cgms_value)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_cgms_value_level).getVisibility());
        assertEquals(activity.getString(R.string.str_031), ((TextView) activity.findViewById(R.id.txt_top_cgmunit)).getText().toString());
    }
}
