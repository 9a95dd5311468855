/* Stand-in for the Unity engine (not rebuilt here): what it asks of the asset pack wrapper. */
package com.unity3d.player;

import android.app.Activity;

public interface IAssetPackManagerWrapper {
    Object registerStatusListener(IAssetPackManagerDownloadStatusCallback callback);

    String getPackPath(String packName);

    void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback);

    void unregisterListener(Object listener);

    void cancelPacks(String[] packNames);

    void requestDownloadStatus(String[] packNames, IAssetPackManagerDownloadStatusCallback callback);

    void queryPackStatuses(String[] packNames, IAssetPackManagerStatusQueryCallback callback);

    void removePack(String packName);
}
