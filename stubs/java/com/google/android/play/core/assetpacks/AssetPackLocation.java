/* Stand-in for Play asset delivery (not served by any registry here): where an installed pack's files are. */
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {

    private final String assetsPath;

    public AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
