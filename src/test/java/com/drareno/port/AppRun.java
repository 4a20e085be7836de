/*
 * Drives the app's real start under Robolectric twice in one test and prints what happens instead
 * of asserting. Each round resolves the package's launch intent, builds that activity, pumps the
 * main looper until it starts another activity, and builds that one too. It then prints every path
 * under the files directory, the toast count and whether the second activity keeps the screen on.
 * Both rounds share one application and files directory, so the second round runs against whatever
 * the first left behind.
 */
package com.drareno.port;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric (mvn -q test -Dtest=AppRun): the launcher activity
 * that the manifest names, through the first-run unpack, into the activity that it
 * starts; then a second start, which finds the stamp. Prints the screens and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void start() throws Exception {
        // Routes android.util.Log output to standard out, so log lines appear among the printed
        // screens.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Registered before any activity is built, so the activities of both rounds get their
        // first screens printed.
        app.registerActivityLifecycleCallbacks(new WatchScreens());
        for (int run = 1; run <= 2; run++) {
            System.out.println("== start " + run);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity first = open(launch);
            Intent next = null;
            // Waits at most ten seconds of wall time; work posted from other threads lands on the
            // main looper, so the loop runs one queued task at a time and sleeps 10 ms only when
            // the queue is empty.
            for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
                else shadowOf(Looper.getMainLooper()).runOneTask();
                // getNextStartedActivity hands back each started intent once, so a non-null value
                // ends this round's wait.
                next = shadowOf(first).getNextStartedActivity();
            }
            // If the launcher never starts another activity, the whole test ends here without
            // failing, and the second round is skipped.
            if (next == null) return;
            Activity game = open(next);
            // The walk lists the root directory itself first; try-with-resources closes the stream
            // and the directory handles behind it.
            try (Stream<Path> files = Files.walk(app.getFilesDir().toPath())) {
                files.forEach(file -> System.out.println("file: " + app.getFilesDir().toPath().relativize(file)));
            }
            System.out.println("toasts shown: " + ShadowToast.shownToastCount());
            System.out.println("screen kept on: "
                    + ((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the component named in the intent is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("activity: " + type.getSimpleName());
        // setup() runs create, start, post-create and resume and makes the activity visible, so
        // the lifecycle callbacks fire before this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Prints the first screen of each activity, then each text that changes on it. */
    private static final class WatchScreens implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) {}

        /**
         * Post-create comes after onCreate has set the content view, so the decor view already
         * holds the activity's layout.
         */
        @Override public void onActivityPostCreated(Activity activity, Bundle state) {
            StringBuilder screen = new StringBuilder();
            describe(activity.getWindow().getDecorView(), screen);
            System.out.println("screen:" + screen);
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    /** Writes what the view tree shows, and prints each later change of its texts. */
    private static void describe(View view, StringBuilder screen) {
        // Checked before ProgressBar and ViewGroup, so any TextView subclass such as a Button
        // prints its text here, whatever its visibility.
        if (view instanceof TextView) {
            screen.append(" [").append(((TextView) view).getText()).append(']');
            ((TextView) view).addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) { System.out.println("screen: [" + s + "]"); }
            });
        } else if (view instanceof ProgressBar) {
            screen.append(" [progress ").append(((ProgressBar) view).getProgress()).append(']');
        } else if (view instanceof ViewGroup) {
            // A group adds nothing of its own; its children are described in order, and hidden
            // groups are included.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen);
        } else if (view.getVisibility() == View.VISIBLE) {
            // Any other leaf is named by its class, and only while it is visible.
            screen.append(" [").append(view.getClass().getSimpleName()).append(']');
        }
    }
}
