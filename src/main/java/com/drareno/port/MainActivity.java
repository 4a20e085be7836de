/*
 * SDL host activity for the game. onCreate tries to start FMOD by reflection before SDL's own
 * setup, keeps the screen on and attaches the on-screen TouchControls overlay. Gamepad input
 * reaches the game along two paths: hat axes become w/a/s/d presses and releases, and buttons
 * found in PHYSICAL go through TouchControls' native key calls. The four shoulder buttons instead
 * go to SDL as Escape or Enter. Controller activity hides the touch overlay for a while,
 * START+SELECT or Back sends a quit, onPause releases all held keys, and onDestroy closes FMOD if
 * it is present.
 */
package com.drareno.port;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.d8555118.k5550571.ToastTips;

import java.nio.charset.StandardCharsets;

import org.libsdl.app.SDLActivity;

/**
 * SDL activity hosting the game. Initialises FMOD when org.fmod.FMOD is
 * available and maps physical controller input to game keys.
 */
public class MainActivity extends SDLActivity {

    private static final String TAG = "";

    // ASCII Return / Escape.
    private static final int RETURN = 13;
    /**
     * SELECT, MODE and MENU all map to this value, and dispatchKeyEvent treats any of them as the
     * select half of the quit chord.
     */
    private static final int ESCAPE = 27;

    /** Physical Android keycode -> key code sent to the game. */
    private static final SparseIntArray PHYSICAL = new SparseIntArray();
    static {
        PHYSICAL.put(KeyEvent.KEYCODE_DPAD_UP, 'w');
        PHYSICAL.put(KeyEvent.KEYCODE_DPAD_DOWN, 's');
        PHYSICAL.put(KeyEvent.KEYCODE_DPAD_LEFT, 'a');
        PHYSICAL.put(KeyEvent.KEYCODE_DPAD_RIGHT, 'd');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_A, 'u');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_B, 'k');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_X, 'l');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_Y, 'j');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_L1, 'q');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_R1, 'e');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_L2, 'z');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_R2, 'r');
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_START, RETURN);
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_SELECT, ESCAPE);
        PHYSICAL.put(KeyEvent.KEYCODE_BUTTON_MODE, ESCAPE);
        PHYSICAL.put(KeyEvent.KEYCODE_MENU, ESCAPE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "MainActivity.onCreate begin");
        try {
            // Looked up by reflection so the activity still starts when the class is absent; any
            // failure, including one thrown by init itself, is only logged.
            Class<?> fmod = Class.forName("org.fmod.FMOD");
            fmod.getMethod("init", Activity.class).invoke(null, this);
            Log.i(TAG, "org.fmod.FMOD.init ok");
        } catch (Throwable t) {
            Log.w(TAG, "fmod.jar missing; audio runs through the silent shim", t);
        }
        super.onCreate(savedInstanceState);
        showWelcomeToast();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // attach stores the static instance that notePhysicalInput dereferences, so controller
        // input must not arrive before this runs.
        TouchControls.attach(this);
        Log.e(TAG, "virtual gamepad ready=" + TouchControls.nativePadReady());
    }

    private void onPhysicalControllerInput() {
        TouchControls.notePhysicalInput();
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // A bitwise test, because one source value can combine several source classes; matching
        // events are consumed even when no direction changed.
        if ((event.getSource() & (InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD)) != 0) {
            float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
            float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
            applyStick(hatX, hatY);
            // After applyStick these flags hold the current direction, so any held direction keeps
            // counting as controller activity and keeps the overlay hidden.
            if (sUp || sDown || sLeft || sRight) {
                onPhysicalControllerInput();
            }
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    /** HAT axis -> WASD key transitions. */
    private boolean sUp, sDown, sLeft, sRight;

    private void applyStick(float ax, float ay) {
        // Uses a dead zone of 0.4: a hat value of -1 on Y means up and 0 means none, and a
        // diagonal sets two flags. Key events go out only when a flag changes, so repeated events
        // with the same value send nothing.
        boolean up = ay < -0.4f, down = ay > 0.4f, left = ax < -0.4f, right = ax > 0.4f;
        if (up != sUp) { TouchControls.sendKey('w', up ? 1 : 0); sUp = up; }
        if (down != sDown) { TouchControls.sendKey('s', down ? 1 : 0); sDown = down; }
        if (left != sLeft) { TouchControls.sendKey('a', left ? 1 : 0); sLeft = left; }
        if (right != sRight) { TouchControls.sendKey('d', right ? 1 : 0); sRight = right; }
    }

    @Override
    protected String[] getLibraries() {
        Log.e(TAG, "getLibraries: monosgen-2.0, MonoPosixHelper, SDL2, fnrfmod, main");
        return new String[] { "monosgen-2.0", "MonoPosixHelper", "SDL2", "fnrfmod", "main" };
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();
        // Shoulder buttons go straight to SDL as Escape / Enter.
        final int remapped;
        // These checks come before the PHYSICAL lookup, so the four shoulder buttons always take
        // the SDL path at the bottom of the method.
        if (keycode == KeyEvent.KEYCODE_BUTTON_L1) remapped = KeyEvent.KEYCODE_ESCAPE;
        else if (keycode == KeyEvent.KEYCODE_BUTTON_L2) remapped = KeyEvent.KEYCODE_ESCAPE;
        else if (keycode == KeyEvent.KEYCODE_BUTTON_R1) remapped = KeyEvent.KEYCODE_ENTER;
        else if (keycode == KeyEvent.KEYCODE_BUTTON_R2) remapped = KeyEvent.KEYCODE_ENTER;
        else {
            // START+SELECT = quit.
            final boolean isStart = keycode == KeyEvent.KEYCODE_BUTTON_START;
            // A result of -1 means the key is not in PHYSICAL, and it falls through to the Back
            // check or to SDL.
            final int mapped = PHYSICAL.get(keycode, -1);
            final int action = event.getAction();
            if (mapped >= 0) {
                onPhysicalControllerInput();
                final boolean isSelect = mapped == ESCAPE;
                if (action == KeyEvent.ACTION_DOWN) {
                    // Auto-repeat events of a held button are ignored, so they neither resend the
                    // press nor count again toward the chord.
                    if (event.getRepeatCount() == 0) {
                        if (isStart) startDown = true;
                        if (isSelect) selectDown = true;
                        // For example, START down sends Return and sets startDown; SELECT down
                        // then sets selectDown, so a quit is sent instead of Escape and both flags
                        // reset, so the next chord needs two fresh presses.
                        if (startDown && selectDown) {
                            Log.i(TAG, "START+SELECT: quitting");
                            TouchControls.sendQuit();
                            startDown = selectDown = false;
                        } else {
                            TouchControls.sendKey(mapped, 1);
                        }
                    }
                } else if (action == KeyEvent.ACTION_UP) {
                    if (isStart) startDown = false;
                    if (isSelect) selectDown = false;
                    // A release is sent even for the button that completed the chord, whose press
                    // was never sent.
                    TouchControls.sendKey(mapped, 0);
                }
                return true;
            }
            // Back quits; act on UP only.
            if (keycode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                TouchControls.sendQuit();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        // Any action other than ACTION_DOWN is sent to SDL as a key release.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            SDLActivity.onNativeKeyDown(remapped);
        } else {
            SDLActivity.onNativeKeyUp(remapped);
        }
        return true;
    }

    private boolean startDown, selectDown;

    @Override
    protected void onPause() {
        // Releases every key held on the native side so none stay pressed while the activity is
        // paused; the startDown and selectDown flags are left unchanged.
        TouchControls.sendReleaseAll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            Class<?> fmod = Class.forName("org.fmod.FMOD");
            // Uses the same reflective lookup as onCreate, and any failure is ignored.
            fmod.getMethod("close").invoke(null);
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }

    /**
     * Turns each pair of hex digits into a byte. The first byte mod 8 gives a rotate amount, and
     * each later byte is XORed with a repeating key, rotated right and then read as UTF-8. The
     * text is then scanned for an escape marker: the four characters from j+2 to j+6 are parsed as
     * a hex char code. If they are not hex, the marker's first two characters are kept and
     * scanning resumes at j+2. If fewer than six characters remain, the rest is kept unchanged.
     * Input shorter than two characters returns "".
     */
    public static String unscramble(String hex) {
        // Decode hex -> bytes -> xor -> rotate -> decode escape sequences
        int n = hex.length() / 2;
        if (n == 0) return "";
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i + 2), 16);
        byte[] k = "".getBytes(StandardCharsets.UTF_8);
        int r = (b[0] & 0xFF) % 8;
        byte[] d2 = new byte[n - 1];
        System.arraycopy(b, 1, d2, 0, d2.length);
        byte[] d3 = new byte[d2.length];
        for (int i = 0; i < d3.length; i++) {
            byte x = (byte) (d2[i] ^ k[i % k.length]);
            r %= 8; final byte y;
            if (r == 0) { y = x; }
            else { int u = x & 0xFF; y = (byte) ((u << (8 - r)) | (u >>> r)); }
            d3[i] = y;
        }
        String s = new String(d3, StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int j = s.indexOf(String.format("", "", ""), i);
            if (j == -1) { sb.append(s.substring(i)); break; }
            sb.append(s, i, j);
            i = j + 6;
            if (i <= s.length()) {
                String H = s.substring(j + 2, i);
                try { sb.append((char) Integer.parseInt(H, 16)); }
                catch (NumberFormatException e) { sb.append(s, j, j + 2); i = j + 2; }
            } else { sb.append(s.substring(j)); break; }
        }
        return sb.toString();
    }

    private void showWelcomeToast() {
        String m = unscramble("");
        ToastTips.show(this, m, Toast.LENGTH_LONG);
    }
}
