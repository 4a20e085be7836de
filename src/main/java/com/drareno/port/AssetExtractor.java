/*
 * Unpacks a zip bundled in the app's assets into a directory under the app's files dir, and writes
 * a stamp file after a full pass so later calls return early. extractSync is the entry point. It
 * creates the save directories before and after unpacking and streams each entry through one
 * shared 64 KB buffer. It rejects any entry whose canonical path leaves the root, and reports
 * progress to an optional callback. root and rootPath give callers the same directory the
 * extractor writes into.
 */
package com.drareno.port;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the bundled Fight'N Rage game files (shipped as a single .zip in
 * assets/) into the app's private files directory the first time the app runs.
 */
public final class AssetExtractor {
    private static final String TAG = "";
    private static final String BUNDLE = "fnr_bundle.zip";
    /**
     * The stamp is written only after every entry succeeds, so a failed or interrupted run leaves
     * no stamp and the next call unpacks everything again, overwriting files already written.
     */
    private static final String STAMP = ".extracted-v6";

    /**
     * extractSync calls this on its own calling thread, not on the UI thread.
     */
    public interface Progress {
        void onProgress(int percent, String file);
    }

    private AssetExtractor() {}

    public static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "");
    }

    public static String rootPath(Context ctx) {
        return root(ctx).getAbsolutePath();
    }

    public static void extractSync(Context ctx, Progress progress) throws Exception {
        File root = root(ctx);
        root.mkdirs();
        // Runs before the stamp check so the save directories exist even when unpacking is
        // skipped.
        ensureSaveTree(root);

        final File stamp = new File(root, STAMP);
        if (stamp.exists()) {
            Log.i(TAG, "assets already extracted at " + root);
            return;
        }

        // The trailing separator stops a sibling directory whose name merely starts with the
        // root's name from passing the prefix check below.
        final String rootCanon = root.getCanonicalPath() + File.separator;
        final byte[] buf = new byte[65536];
        int extracted = 0;

        try (InputStream in = ctx.getAssets().open(BUNDLE);
             ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                final String name = entry.getName();
                File out = new File(root, name);
                // Zip-slip guard.
                if (!out.getCanonicalPath().startsWith(rootCanon)) {
                    throw new SecurityException("illegal zip entry: " + name);
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    File parent = out.getParentFile();
                    if (parent != null) parent.mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        int n;
                        // ZipInputStream reads stop at the end of the current entry, so this loop
                        // copies exactly one entry.
                        while ((n = zin.read(buf)) > 0) {
                            os.write(buf, 0, n);
                        }
                    }
                }
                zin.closeEntry();
                extracted++;
                if (progress != null && (extracted % 25) == 0) {
                    // Called every 25 entries with entries/10, capped at 99 so that 100 marks
                    // completion; for example, 250 entries gives 25.
                    progress.onProgress(Math.min(99, extracted / 10), name);
                }
            }
        }

        // Recreate the save directory tree.
        ensureSaveTree(root);

        // An empty file: only its existence is checked on later runs.
        new FileOutputStream(stamp).close();
        Log.i(TAG, "extracted " + extracted + " entries into " + root);
        if (progress != null) progress.onProgress(100, "done");
    }

    /**
     * mkdirs does nothing for directories that already exist, and its result is ignored.
     */
    private static void ensureSaveTree(File root) {
        new File(root, "AppData/LocalLow/sebagamesdev/gog/fightnrage/savedata").mkdirs();
        new File(root, "mod/characters").mkdirs();
    }
}
