/* Stand-in for Play asset delivery (not served by any registry here): the manager over the app's files. storeDir, set by a
 * test or a run, is the folder standing for the Play Store. */
package com.google.android.play.core.assetpacks;

import android.content.Context;

import java.io.File;

public class AssetPackManagerFactory {

    public static File storeDir;

    public static AssetPackManager getInstance(Context context) {
        File store = storeDir != null ? storeDir : new File(context.getFilesDir(), "play_store");
        return new AssetPackManager(store, new File(context.getFilesDir(), "assetpacks"));
    }
}
