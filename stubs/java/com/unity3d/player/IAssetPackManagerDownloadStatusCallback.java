/* Stand-in for the Unity engine (not rebuilt here): what it asks of the asset pack wrapper. */
package com.unity3d.player;

public interface IAssetPackManagerDownloadStatusCallback {
    void onStatusUpdate(String packName, int status, long totalBytes, long bytesDownloaded, int transferProgress, int errorCode);
}
