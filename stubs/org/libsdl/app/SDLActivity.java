// Stand-in for SDL2's Java activity (no registry serves it): only what MainActivity
// calls or overrides. Its start loads the engine's main shared object and shows a
// plain view where the game's surface would be.
package org.libsdl.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class SDLActivity extends Activity {

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] libraries = getLibraries();
        System.loadLibrary(libraries[libraries.length - 1]);
        View surface = new View(this);
        surface.setBackgroundColor(Color.BLACK);
        setContentView(surface);
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
