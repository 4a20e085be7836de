package com.d8555118.k5550571;

import android.content.Context;
import android.widget.Toast;

/** Shows short tips to the player as toasts. */
public final class ToastTips {
    private ToastTips() {}

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
