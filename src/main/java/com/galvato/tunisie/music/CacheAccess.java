/*
 * A single static check, with no state, of the external storage state reported by Environment.
 */
package com.galvato.tunisie.music;

import android.os.Environment;

public class CacheAccess
{
    /**
     * The cache folder lies on external storage, so it can be used only while that is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
