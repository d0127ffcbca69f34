package org.fmod;

import android.content.Context;

/**
 * Stand-in for the FMOD engine's Java side (org.fmod.FMOD). The native stand-in plays without a
 * sound device and needs nothing from Android, so opening and closing have nothing to do.
 */
public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
