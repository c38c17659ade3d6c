/*
 * Checks MainActivity's screen framework apart from the pump: popup results, the timed message
 * overlay, ScreenNavigator push and pop, and a cancelled transition. Callbacks append their int
 * code to results, which is a fresh list per test because JUnit makes a new instance for each test
 * method. A code of 1 comes from a popup's left button or a cancelled transition, and 0 from back
 * or a completed push or pop. Time only moves through idle, which runs Robolectric's paused main
 * looper for the given milliseconds.
 */
package com.lormenix.anydana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lormenix.anydana.chain.R;
import com.lormenix.anydana.popup.PopupIdProvider;

import app.screen.ScreenNavigator;
import popup.OkCancelDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenFrameworkTest {
    private MainActivity activity;
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle(0) runs the tasks posted during setup without moving the clock.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void popupReportsItsIdToTheListenerAndLeavesTheHost() {
        ScreenNavigator navigator = (ScreenNavigator) activity.currentScreen;
        List<Object> data = new ArrayList<>();
        OkCancelDialog.show(activity, navigator, "ASK", (code, result) -> { results.add(code); data.add(result); }, "Title");
        idle(300);
        assertTrue(activity.isPopupShowing());
        View popup = activity.getCurrentView();
        assertTrue(popup instanceof OkCancelDialog);

        popup.findViewById(R.id.btn_left).performClick();
        idle(300);
        assertEquals(Arrays.asList(1), results);
        // The result object implements PopupIdProvider, so the listener learns from getPopupId2
        // which popup answered.
        assertEquals("ASK", ((PopupIdProvider) data.get(0)).getPopupId2());
        assertFalse(activity.isPopupShowing());

        // Back dismisses a popup with 0 and its id.
        OkCancelDialog.show(activity, navigator, "BACK", (code, result) -> { results.add(code); data.add(result); }, "Title");
        idle(300);
        activity.onBackPressed();
        idle(300);
        assertEquals(Arrays.asList(1, 0), results);
        assertEquals("BACK", ((PopupIdProvider) data.get(1)).getPopupId2());
        assertFalse(activity.isPopupShowing());
    }

    // A timed message hides itself when its time is up, and a result's pending hide leaves the
    // message shown after it.
    @Test
    public void theOverlayHidesOnItsOwnTimeOnly() {
        activity.showMessage("wait", null, 2);
        // With a time of 2 the message is still up at 1 s and gone by 2.5 s.
        idle(1000);
        assertTrue(activity.isOverlayShowing());
        idle(1500);
        assertFalse(activity.isOverlayShowing());

        activity.showLoadingMessage("first");
        activity.showCompleteMessage("done");
        activity.showLoadingMessage("second");
        idle(1000);
        assertTrue(activity.isOverlayShowing());
    }

    @Test
    public void pushAndPopCallBackOnceAndLeaveThroughTheScreensOwnExit() {
        // A separate ScreenNavigator keeps these screens out of the app's own navigator.
        ScreenNavigator navigator = new ScreenNavigator(activity);
        BaseScreen first = new BaseScreen(activity) { };
        List<String> exits = new ArrayList<>();
        BaseScreen second = new BaseScreen(activity) {
            @Override
            public Animator createTransitionWithSpec(TransitionSpec spec, BaseScreen target, ResultCallback callback) {
                exits.add("exit");
                return super.createTransitionWithSpec(spec, target, callback);
            }
        };

        navigator.showView(first, BaseScreen.Direction.NONE, results::add);
        idle(100);
        navigator.showView(second, BaseScreen.Direction.IN_LEFT_SYNC, results::add);
        idle(500);
        // Each push calls back exactly once with 0, and after the slide first is hidden and second
        // rests at translation 0.
        assertEquals(Arrays.asList(0, 0), results);
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(0f, second.getTranslationX(), 0f);

        // removeVisibleView gives true when a screen was popped; it then calls back once, shows
        // first again and detaches second from its parent.
        assertTrue(navigator.removeVisibleView(results::add));
        idle(500);
        assertEquals(Arrays.asList(0, 0, 0), results);
        assertEquals(Arrays.asList("exit"), exits);
        assertSame(first, navigator.getVisibleView());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertNull(second.getParent());
    }

    @Test
    public void cancelledTransitionCallsBackOneOnly() {
        BaseScreen previous = new BaseScreen(activity) { };
        BaseScreen screen = new BaseScreen(activity) { };
        Animator animator = screen.createTransition(BaseScreen.Direction.IN_UP, previous, results::add);
        // Cancelling the animator must call back 1 once, and the 500 ms idle checks that no later
        // end callback adds a 0.
        animator.cancel();
        idle(500);
        assertEquals(Arrays.asList(1), results);
    }
}
