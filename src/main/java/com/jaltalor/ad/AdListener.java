/*
 * Callbacks an ad reports to its caller: loaded, error with a code and message, shown, closed and
 * clicked.
 */
package com.jaltalor.ad;

public interface AdListener {

    void onAdLoaded();

    void onAdError(int code, String msg);

    void onAdShown();

    void onAdClosed();

    void onAdClicked();
}
