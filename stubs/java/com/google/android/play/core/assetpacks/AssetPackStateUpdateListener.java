/* Stand-in for Play asset delivery (not served by any registry here): told of each state a pack goes through. */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    /**
     * Takes Object here; Play's listener is typed to AssetPackState.
     */
    void onStateUpdate(Object state);
}
