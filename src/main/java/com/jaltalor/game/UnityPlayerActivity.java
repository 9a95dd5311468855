/*
 * Creates the Unity player view as the whole content, gives it focus and asks for permissions with
 * request code 1. After that, the player's pause and resume follow the activity's own.
 */
package com.jaltalor.game;

import android.app.Activity;
import android.os.Bundle;

import com.jaltalor.common.PermissionUtils;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player as the content and hands pause and resume to it.
 */
public class UnityPlayerActivity extends Activity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        PermissionUtils.requestPermissions(this, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called after super.onPause, so the player pauses each time the activity does.
        mUnityPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }
}
