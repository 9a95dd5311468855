/*
 * Declares two int-returning calls: one sends a string message, one reports readiness.
 */
package com.jaltalor.game;

public interface JniBridge {

    int sendMsg(String msg);

    /***
     * 指示激励视频广告是否可播放
     */
    int isRewardVideoReady();
}
