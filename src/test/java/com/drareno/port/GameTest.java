/*
 * Tests MainActivity's input handling and lifecycle under Robolectric by feeding it key, joystick
 * and touch events and reading back the lines logged under the engine and FMOD tags. Key presses
 * go through the activity's dispatchKeyEvent, hat motions through dispatchGenericMotionEvent and
 * finger touches straight to the pad. The tests check that all three turn into game key presses
 * and releases, and cover the rules that hide and restore the pad. Each test gets a fresh activity
 * driven through setup.
 */
package com.drareno.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * JUnit builds a new instance for each test, so each test starts with a resumed activity of
     * its own.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity game = controller.get();
    private final ViewGroup decor = (ViewGroup) game.getWindow().getDecorView();
    /**
     * Relies on the pad being the last view added to the decor view.
     */
    private final TouchControls pad = (TouchControls) decor.getChildAt(decor.getChildCount() - 1);

    @Test
    public void gameStartsWithAudioToastAndPad() {
        // While the game runs only init is logged; close must wait until destroy.
        assertEquals(Arrays.asList("init"), logs("FMOD"));
        assertTrue(logs("").contains("virtual gamepad ready=1"));
        assertEquals(1, ShadowToast.shownToastCount());
        // The list ends with main, the entry that SDLActivity's onCreate loads.
        assertEquals(Arrays.asList("monosgen-2.0", "MonoPosixHelper", "SDL2", "fnrfmod", "main"),
                Arrays.asList(game.getLibraries()));
        assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.VISIBLE, pad.getVisibility());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("init", "close"), logs("FMOD"));
    }

    @Test
    public void controllerButtonsReachTheEngine() {
        button(KeyEvent.KEYCODE_BUTTON_A);
        button(KeyEvent.KEYCODE_BUTTON_L1);
        button(KeyEvent.KEYCODE_BUTTON_R2);
        // BACK down alone sends nothing, so the six expected lines come from the three buttons,
        // each a down followed by an up.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("game key 117 down", "game key 117 up", "android key 111 down",
                "android key 111 up", "android key 66 down", "android key 66 up"), logs("engine"));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Only the release of BACK quits, and it is logged as the seventh engine line.
        assertEquals("quit", logs("engine").get(6));
    }

    @Test
    public void hatPressesAndReleasesWasd() {
        // A diagonal hat presses two keys; centring it releases both, in the order they were
        // pressed.
        hat(-1f, 1f);
        hat(0f, 0f);
        assertEquals(Arrays.asList("game key 115 down", "game key 97 down", "game key 115 up", "game key 97 up"),
                logs("engine"));
    }

    @Test
    public void padKeysFollowFingers() {
        // Sliding the first finger to another spot releases its key before pressing the next one.
        // A second finger adds a key, lifting it releases only that key, and cancel releases
        // whatever is left.
        touch(MotionEvent.ACTION_DOWN, 0.10f, 0.62f);
        touch(MotionEvent.ACTION_MOVE, 0.10f, 0.86f);
        // Pointer index 1 is packed into the action's upper bits, which marks the second finger as
        // the one going down or up.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.10f, 0.86f, 0.88f, 0.50f);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0.10f, 0.86f, 0.88f, 0.50f);
        touch(MotionEvent.ACTION_CANCEL, 0.10f, 0.86f);
        assertEquals(Arrays.asList("game key 119 down", "game key 119 up", "game key 115 down", "game key 117 down",
                "game key 117 up", "game key 115 up"), logs("engine"));
    }

    @Test
    public void controllerHidesThePadUntilIdle() {
        // The touch holds a key with no lift; the controller button then releases that key before
        // its own goes down, and the pad is hidden.
        touch(MotionEvent.ACTION_DOWN, 0.88f, 0.50f);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        assertEquals(Arrays.asList("game key 117 down", "game key 117 up", "game key 108 down"), logs("engine"));
        assertEquals(View.GONE, pad.getVisibility());
        // After 3000 ms without controller input the pad is shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.VISIBLE, pad.getVisibility());
    }

    @Test
    public void pauseReleasesHeldKeys() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_Y));
        // A key still held at pause gets its up logged, so it does not stay pressed.
        controller.pause();
        assertTrue(logs("engine").contains("game key 106 up"));
    }

    @Test
    public void inputRules() {
        // START with SELECT quits instead of pressing SELECT; a repeated down presses nothing.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        // The same key again with repeat count 1, which must press nothing.
        game.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, 1));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        assertEquals(Arrays.asList("game key 13 down", "quit"), logs("engine"));

        // The hat sends only changes.
        ShadowLog.clear();
        hat(1f, 0f);
        // A small change of y leaves the pressed direction as it was, so nothing more is logged.
        hat(1f, 0.2f);
        assertEquals(Arrays.asList("game key 100 down"), logs("engine"));

        // Each controller input keeps the pad hidden for another PHYSICAL_IDLE_MS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        hat(0f, 0f);
        hat(1f, 0f);
        // Four seconds have passed since the first hat move but only two since the last, so the
        // pad stays hidden; with the earlier test, the timeout lies past 2000 ms and within 3000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, pad.getVisibility());
    }

    private void button(int keycode) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
    }

    /**
     * Builds one joystick pointer carrying only the two hat axes and sends it as a generic move,
     * the way a controller would.
     */
    private void hat(float x, float y) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, x);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, y);
        game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    /** Touches the pad with one finger per (x, y) pair, in fractions of its size. */
    private void touch(int action, float... points) {
        // A trailing unpaired value is dropped; pointer ids run from 0 to count-1 in argument
        // order.
        int count = points.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fractions are scaled by the pad's laid-out size, so 0.5 is the middle of the pad.
            coords[i].x = points[2 * i] * pad.getWidth();
            coords[i].y = points[2 * i + 1] * pad.getHeight();
        }
        long now = SystemClock.uptimeMillis();
        // Sent to the pad directly, without going through the activity's own dispatch.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Collects the messages for the tag in the order they were logged, which the assertions
     * compare exactly.
     */
    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }
}
