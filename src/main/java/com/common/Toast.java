/*
 * Shows a message as a platform toast for the short duration, from the given context.
 */
package com.common;

import android.content.Context;

/**
 * Shows a short android.widget.Toast message.
 */
public class Toast {

    public static void show(Context context, CharSequence message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }
}
