/* Stand-in for the Unity engine (not rebuilt here): what it asks of the asset pack wrapper. */
package com.unity3d.player;

public interface IAssetPackManagerMobileDataConfirmationCallback {
    void onMobileDataConfirmationResult(boolean confirmed);
}
