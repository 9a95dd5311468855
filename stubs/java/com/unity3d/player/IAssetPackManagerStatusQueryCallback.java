/* Stand-in for the Unity engine (not rebuilt here): what it asks of the asset pack wrapper. */
package com.unity3d.player;

public interface IAssetPackManagerStatusQueryCallback {
    void onStatusResult(long totalBytes, String[] packNames, int[] statuses, int[] errorCodes);
}
