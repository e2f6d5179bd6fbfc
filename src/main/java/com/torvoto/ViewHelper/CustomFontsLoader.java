package com.torvoto.ViewHelper;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's fonts from the assets once and hands out the same Typeface afterwards.
 * Index 0 is Roboto Regular (fonts/Roboto-Regular.ttf).
 */
public class CustomFontsLoader {

    private static final String[] FONT_PATHS = {"fonts/Roboto-Regular.ttf"};

    private static final Typeface[] fonts = new Typeface[FONT_PATHS.length];

    public static Typeface getTypeface(Context context, int fontIdentifier) {
        // Locking the array stops two threads from each creating the same Typeface.
        synchronized (fonts) {
            // fontIdentifier must be a valid index into FONT_PATHS, here only 0.
            if (fonts[fontIdentifier] == null) {
                fonts[fontIdentifier] = Typeface.createFromAsset(context.getAssets(), FONT_PATHS[fontIdentifier]);
            }
            return fonts[fontIdentifier];
        }
    }
}
