/*
 * Full-screen overlay view that draws twelve translucent circular buttons at fractional positions
 * and turns touches on them into native key presses and releases. attach creates the instance,
 * lays it over the activity's decor view and stores it in a static field that notePhysicalInput
 * relies on. The active map records which button each pointer holds, so multitouch press, slide
 * and lift send matching down and up codes. Physical controller input hides the overlay and
 * releases held keys, and a main-thread handler shows it again 3 seconds after the latest input.
 * The static send methods give MainActivity's controller path the same native calls.
 */
package com.drareno.port;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** On-screen gamepad drawn with Canvas. */
public class TouchControls extends View {

    private static final int ESCAPE = 27;
    private static final int RETURN = 13;
    /**
     * Milliseconds the overlay stays hidden after the last physical input; each new input restarts
     * the wait.
     */
    private static final long PHYSICAL_IDLE_MS = 3000;
    private static TouchControls sInstance;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps pointer id to index in KEYS, and is emptied whenever all held buttons are released.
     */
    private final SparseIntArray active = new SparseIntArray();
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private final Runnable showAgain = new Runnable() {
        @Override
        public void run() {
            TouchControls.this.setControlsVisible(true);
        }
    };
    /**
     * Set in onSizeChanged to 4.5% of the shorter side; for example, a 1080 px short side gives
     * 48.6 px.
     */
    private float radius;

    private static final class Key {
        final float x, y; final int code; final String label;
        Key(float x, float y, int code, String label){ this.x=x; this.y=y; this.code=code; this.label=label; }
    }
    /**
     * Positions are fractions of the view's width and height; for example, (0.10, 0.62) on a
     * 2400×1080 view is centred at (240, 669.6).
     */
    private static final Key[] KEYS = {
            new Key(0.10f,0.62f,'w',""), new Key(0.10f,0.86f,'s',""),
            new Key(0.04f,0.74f,'a',""), new Key(0.16f,0.74f,'d',""),
            new Key(0.78f,0.86f,'j',""), new Key(0.88f,0.74f,'k',""),
            new Key(0.78f,0.62f,'l',""), new Key(0.88f,0.50f,'u',""),
            new Key(0.62f,0.16f,'q',""), new Key(0.74f,0.16f,'e',""),
            new Key(0.44f,0.12f,ESCAPE,""), new Key(0.56f,0.12f,RETURN,""),
    };

    public TouchControls(Context ctx) {
        super(ctx);
        fill.setColor(0x66FFFFFF); fill.setStyle(Paint.Style.FILL);
        text.setColor(0xFF222222); text.setTextAlign(Paint.Align.CENTER); text.setTextSize(26f);
        setWillNotDraw(false);
    }

    public static void attach(Activity act) {
        TouchControls tc = new TouchControls(act);
        ((FrameLayout) act.getWindow().getDecorView())
                .addView(tc, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        tc.setClickable(true);
        sInstance = tc;
        tc.setControlsVisible(true);
    }

    public static void notePhysicalInput() {
        // Removing the pending callback first means the overlay reappears 3 s after the most
        // recent input, not the first.
        sInstance.hideHandler.removeCallbacks(sInstance.showAgain);
        sInstance.setControlsVisible(false);
        sInstance.hideHandler.postDelayed(sInstance.showAgain, PHYSICAL_IDLE_MS);
    }

    private void setControlsVisible(boolean visible) {
        Log.i("", "TouchControls visible=" + visible);
        // A GONE view gets no more touch events, so the loop below sends the up events that would
        // otherwise never arrive.
        setVisibility(visible ? VISIBLE : GONE);
        if (!visible) {
            // Release anything still held before hiding.
            for (int i = 0; i < active.size(); ++i) {
                nativeKey(KEYS[active.valueAt(i)].code, 0);
            }
            active.clear();
        }
    }

    @Override protected void onSizeChanged(int w,int h,int ow,int oh){ radius=Math.min(w,h)*0.045f; }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Key k : KEYS) {
            canvas.drawCircle(k.x*getWidth(), k.y*getHeight(), radius, fill);
            // Adding a third of the text size to the baseline roughly centres the label vertically
            // in the circle.
            canvas.drawText(k.label, k.x*getWidth(), k.y*getHeight()+text.getTextSize()/3, text);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        int act = e.getActionMasked(), idx = e.getActionIndex();
        // The action index only names the pointer that went down or up; MOVE is handled by looping
        // over every pointer instead.
        int pid = e.getPointerId(idx);
        if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_POINTER_DOWN) {
            int hit = hitTest(e.getX(idx), e.getY(idx));
            if (hit >= 0) { active.put(pid, hit); nativeKey(KEYS[hit].code, 1); }
        } else if (act == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture releases every held button at once.
            for (int i = 0; i < active.size(); ++i) nativeKey(KEYS[active.valueAt(i)].code, 0);
            active.clear();
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_POINTER_UP) {
            int hit = active.get(pid, -1);
            if (hit >= 0) { nativeKey(KEYS[hit].code, 0); active.delete(pid); }
        } else if (act == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < e.getPointerCount(); ++i) {
                int p = e.getPointerId(i);
                int prev = active.get(p, -1);
                // A pointer that went down outside every button is never tracked, even if it later
                // slides onto one.
                if (prev < 0) continue;
                int now = hitTest(e.getX(i), e.getY(i));
                // Sliding onto another button releases the old one and presses the new one.
                // Sliding off all buttons releases and forgets the pointer, so sliding back on
                // does nothing until a new touch.
                if (now != prev) {
                    nativeKey(KEYS[prev].code, 0);
                    if (now >= 0) { active.put(p, now); nativeKey(KEYS[now].code, 1); }
                    else active.delete(p);
                }
            }
        }
        return true;
    }

    private int hitTest(float x, float y) {
        // The touch radius is 1.6 times the drawn radius, so a press just outside a drawn circle
        // still hits it.
        float r = radius * 1.6f;
        for (int i = 0; i < KEYS.length; ++i) {
            float cx = KEYS[i].x * getWidth(), cy = KEYS[i].y * getHeight();
            // The first match in KEYS order wins where enlarged circles overlap.
            if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r) return i;
        }
        return -1;
    }

    static void sendKey(int code, int down) { nativeKey(code, down); }

    static void sendQuit() { nativeQuit(); }

    static void sendReleaseAll() { nativeReleaseAll(); }

    /**
     * MainActivity only logs this result at startup.
     */
    static native int nativePadReady();

    private static native void nativeKey(int code, int down);
    private static native void nativeQuit();
    private static native void nativeReleaseAll();
}
