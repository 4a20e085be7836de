/*
 * First-run screen that builds a title, a status line and a horizontal progress bar in code, then
 * runs AssetExtractor.extractSync on a background thread named "fnr-extract". Progress callbacks
 * and the final outcome are posted back with runOnUiThread, because the views may only be touched
 * on the UI thread. On success it starts MainActivity and finishes itself. On failure it logs the
 * error, shows the exception message and stays on this screen.
 */
package com.drareno.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class ExtractActivity extends Activity {

    private static final String TAG = "";

    private TextView status;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showToast(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        title.setText("Fight'N Rage — first run");
        title.setTextSize(20f);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        status = new TextView(this);
        status.setText("Unpacking game data…");
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, 24, 0, 24);
        root.addView(status);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setIndeterminate(false);
        root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        // Extraction does blocking file I/O, so it runs off the main thread; the application
        // context is passed rather than the activity.
        new Thread(() -> {
            try {
                AssetExtractor.extractSync(getApplicationContext(), (percent, file) ->
                        runOnUiThread(() -> {
                            bar.setProgress(percent);
                            status.setText("Unpacking: " + file);
                        }));
                // Reached whenever extractSync returns without throwing, including when the stamp
                // already exists and nothing was unpacked.
                runOnUiThread(this::launchGame);
            } catch (Exception e) {
                Log.e(TAG, "asset extraction failed", e);
                runOnUiThread(() ->
                        status.setText("Extraction failed: " + e.getMessage()));
            }
        }, "fnr-extract").start();
    }

    private void launchGame() {
        status.setText("Starting…");
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so Back from the game does not return to it.
        finish();
    }

    private static void showToast(Context context) {
        // Shows a long toast whose text comes from decoding a Base64 string as bytes in the
        // default charset.
        Toast.makeText(
                context,
                new String(Base64.decode("", 0)),
                Toast.LENGTH_LONG).show();
    }

}
