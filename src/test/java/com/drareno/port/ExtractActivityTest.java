/*
 * Checks the first-run unpack screen and the AssetExtractor behind it under Robolectric. One test
 * runs a full unpack and checks the started game activity, the final status and progress, the
 * unpacked files and the stamp file. Another shows that an existing stamp skips straight to the
 * game. A third forces failures: a blocked directory, a bundle entry that climbs out of the
 * target, and a missing bundle. The helpers pump the main looper and read the screen by child
 * position.
 */
package com.drareno.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtractActivityTest {

    /**
     * The application's files directory, where the unpack writes its output and its stamp.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void firstRunUnpacksTheBundleAndStartsTheGame() throws Exception {
        Activity extract = Robolectric.buildActivity(ExtractActivity.class).setup().get();
        Intent next = awaitEnd(extract);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(extract.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        // Child 1 of the layout is the status text and child 2 the progress bar, the positions
        // that status and screen rely on.
        assertEquals("Starting…", status(extract));
        assertEquals(100, ((ProgressBar) screen(extract).getChildAt(2)).getProgress());
        assertTrue(new File(files, "Data/level1.dat").isFile());
        assertTrue(new File(files, "config.ini").isFile());
        assertTrue(new File(files, "AppData/LocalLow/sebagamesdev/gog/fightnrage/savedata").isDirectory());
        assertTrue(new File(files, "mod/characters").isDirectory());
        // This stamp is what lets a later start skip the unpack, as the next test shows.
        assertTrue(new File(files, ".extracted-v6").isFile());
    }

    @Test
    public void stampSkipsTheUnpack() throws Exception {
        // An empty stamp is enough: its presence alone sends the activity on without unpacking, so
        // config.ini never appears.
        new FileOutputStream(new File(files, ".extracted-v6")).close();
        Activity extract = Robolectric.buildActivity(ExtractActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), awaitEnd(extract).getComponent().getClassName());
        assertFalse(new File(files, "config.ini").exists());
    }

    @Test
    public void failuresStopTheUnpack() throws Exception {
        // A plain file named Data blocks the directory the unpack needs, so the unpack must fail,
        // show the error status and leave no stamp.
        new FileOutputStream(new File(files, "Data")).close();
        Activity extract = Robolectric.buildActivity(ExtractActivity.class).setup().get();
        assertNull(awaitEnd(extract));
        assertTrue(status(extract).startsWith("Extraction failed: "));
        assertFalse(new File(files, ".extracted-v6").exists());

        // The apk sits beside the files directory, so an entry that escaped one level up would
        // land next to it as escape.txt.
        File apk = new File(files.getParentFile(), "escape.apk");
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // Builds an inner zip with a single entry that walks up a directory, then wraps it as
        // assets/fnr_bundle.zip inside an apk-shaped zip so an AssetManager can serve it.
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("../escape.txt"));
            zip.write(1);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/fnr_bundle.zip"));
            zip.write(bundle.toByteArray());
        }
        AssetManager escaping = new AssetManager();
        escaping.addAssetPath(apk.getPath());
        try {
            // Must reject the entry by its name with a SecurityException, and write nothing
            // outside the target.
            AssetExtractor.extractSync(withAssets(escaping), null);
            fail();
        } catch (SecurityException e) {
            assertEquals("illegal zip entry: ../escape.txt", e.getMessage());
        }
        assertFalse(new File(files.getParentFile(), "escape.txt").exists());

        try {
            // An AssetManager with no asset paths has no bundle to open, which surfaces as
            // FileNotFoundException.
            AssetExtractor.extractSync(withAssets(new AssetManager()), null);
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Lets extractSync read assets from the given manager while everything else comes from the
     * application.
     */
    private static ContextWrapper withAssets(AssetManager assets) {
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /** Runs the main looper until the unpack starts the next activity or fails. */
    private static Intent awaitEnd(Activity extract) throws InterruptedException {
        // Polls for about five seconds, 500 rounds of 10 ms, and stops early with null once the
        // status shows a failure.
        for (int i = 0; i < 500 && !status(extract).startsWith("Extraction failed"); i++) {
            Thread.sleep(10);
            // Runs everything posted to the main looper so far, including work posted from other
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(extract).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    private static ViewGroup screen(Activity extract) {
        // The first child of the content frame is the activity's own root layout.
        return (ViewGroup) ((ViewGroup) extract.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String status(Activity extract) {
        return ((TextView) screen(extract).getChildAt(1)).getText().toString();
    }
}
