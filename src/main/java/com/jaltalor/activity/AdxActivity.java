/*
 * Hosts the Unity game and lays a splash overlay, ad flows, dialogs and a floating button over the
 * player view, branching on App.PACK_TYPE (2, 1, or anything else). onCreate inflates the overlay
 * and, depending on pack type, schedules a cold-start ad or a delayed hide of the splash image.
 * The ad listener, onAdFinished and the skip timer then move the overlay from splash image to skip
 * button to floating button. Lifecycle callbacks re-attach the overlay after a stop, start or stop
 * the music, and close any open dialogs. The game reaches sendMsg and isRewardVideoReady through
 * JniBridge to trigger ads by key.
 */
package com.jaltalor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.res.R;
import com.petterp.floatingx.assist.FxGravity;
import com.jaltalor.ad.AdListener;
import com.jaltalor.ad.AdManager2;
import com.jaltalor.common.LogUtils;
import com.jaltalor.common.MainHandler;
import com.jaltalor.game.App;
import com.jaltalor.game.JniBridge;
import com.jaltalor.game.UnityPlayerActivity;

import java.io.IOException;

public class AdxActivity extends UnityPlayerActivity implements JniBridge {

    protected ImageView skipButton;
    protected ImageView floatButton;
    protected ImageView splashImage;
    protected ImageView adIcon;
    protected View rootView;
    protected View overlayView;
    protected MediaPlayer bgmPlayer;
    private Dialog tipDialog;
    private Dialog privacyDialog;
    private Dialog confirmDialog;
    private Dialog exitDialog;
    private RelativeLayout rewardLayout;

    /**
     * Delay between startSkipTimer showing the skip button and showFloatButton swapping it for the
     * floating button.
     */
    protected long closeDelayMs = 10000;
    /**
     * Delay before the first splash step in initSplashAd. onAdFinished sets it to 0, and onResume
     * reads 0 as "splash is over, keep the image hidden".
     */
    protected long countdownMs = 2000;
    protected MainHandler mainHandler;
    protected boolean paused = false;

    /**
     * Only when true do onResume and onPause start and stop the background music.
     */
    protected boolean bgmEnabled = false;
    /**
     * Set by onStop and consumed once by the next onResume.
     */
    private boolean reattachNeeded = false;
    /**
     * Ensures the cold-start call in onAdFinished happens at most once, even though error, close
     * and click can each reach it.
     */
    private boolean adShown = false;
    private boolean dismissedFlag = false;

    /**
     * Error, close and click all end the splash through onAdFinished; load and show events do
     * nothing.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {

        }

        @Override
        public void onAdError(int code, String msg) {
            onAdFinished();
        }

        @Override
        public void onAdShown() {

        }

        @Override
        public void onAdClosed() {
            onAdFinished();
        }

        @Override
        public void onAdClicked() {
            onAdFinished();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Delayed steps are posted to the main looper so they can touch views.
        mainHandler = new MainHandler(Looper.getMainLooper());
        initSplashAd();
    }

    private void initSplashAd() {
        // Inflated with no parent; addViewToPlayer attaches it below, after the child views have
        // been looked up.
        rootView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.a_activity_splash, null);
        // Pack type 2 hands the overlay root to the ad manager through init; the other types only
        // give it the activity.
        if (App.PACK_TYPE == 2) {
            AdManager2.getInstance().init(this, rootView);
        } else {
            AdManager2.getInstance().setActivity(this);
        }

        overlayView = rootView.findViewById(R.id.group);
        splashImage = rootView.findViewById(R.id.splash);
        skipButton = rootView.findViewById(R.id.icon);
        adIcon = rootView.findViewById(R.id.iv_ad);
        rewardLayout = rootView.findViewById(R.id.reward_layout);
        skipButton.setOnClickListener(this::onSkipClicked);
        mUnityPlayer.addViewToPlayer(rootView, false);
        com.petterp.floatingx.assist.a.a_2 fx = com.petterp.floatingx.assist.a.a_2.f().a(getApplicationContext()).a("FLOAT_SERVICE").a(false).a(FxGravity.LEFT_OR_TOP).b(120, 0, 0, 0).a(R.layout.a_float_layout).e().a(30, 0, 30, 0).b();
        // With countdownMs at 2000, pack type 2 requests the "KP" ad after 2000 ms, and pack type
        // 1 hides the splash and starts the skip timer after 4000 ms. Any other type finishes at
        // once and never registers the float config.
        if (App.PACK_TYPE == 2) {
            splashImage.setVisibility(View.VISIBLE);
            mainHandler.runDelayed(this::showColdStartAd, countdownMs);
            com.petterp.floatingx.a_2.a(fx);
        } else if (App.PACK_TYPE == 1) {
            splashImage.setVisibility(View.VISIBLE);
            mainHandler.runDelayed(this::hideSplashAd, countdownMs + 2000);
            com.petterp.floatingx.a_2.a(fx);
        } else {
            onAdFinished();
            hideFloatButton();
        }
    }

    /**
     * The skip button does not skip anything; it opens the tip dialog.
     */
    private void onSkipClicked(View view) {
        showTipDialog();
    }

    private void showColdStartAd() {
        AdManager2.getInstance().showAd("KP", 1, adListener);
        LogUtils.info("显示冷启动【开屏广告】");
    }

    private void hideSplashAd() {
        splashImage.setVisibility(View.GONE);
        startSkipTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The float view is looked up by its key on every resume and its click listener is set
        // again; a null root leaves floatButton as it was.
        if (App.PACK_TYPE == 1 || App.PACK_TYPE == 2) {
            View root = com.petterp.floatingx.a_2.a("FLOAT_SERVICE").f();
            if (root != null) {
                floatButton = root.findViewById(R.id.float_img);
                floatButton.setOnClickListener(this::onFloatClicked);
            }
        }

        // After a stop, the overlay is removed and added to the player again once; clearing the
        // flag makes later resumes skip this.
        if (reattachNeeded) {
            mUnityPlayer.removeViewFromPlayer(rootView);
            mUnityPlayer.addViewToPlayer(rootView, false);
            reattachNeeded = false;
        }

        // countdownMs of 0 means onAdFinished already ran, so a splash image that is visible again
        // is hidden.
        if (splashImage != null && countdownMs == 0
                && splashImage.getVisibility() == View.VISIBLE) {
            splashImage.setVisibility(View.GONE);
        }

        if (bgmEnabled) {
            playBgm();
        }
        paused = false;
    }

    private void onFloatClicked(View view) {
        showPrivacyDialog();
    }

    @Override
    protected void onPause() {
        LogUtils.debug("onPause");
        super.onPause();
        if (bgmEnabled) {
            stopBgm();
        }
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.debug("onStop");
        // Read by the next onResume to re-attach the overlay.
        reattachNeeded = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each null check covers a dialog that was never built; only dialogs still showing are
        // dismissed.
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed here; its key-up and all other keys go to the
        // superclass. Pack type 2 exits through the ad manager, type 1 through App, and any other
        // type kills its own process.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            LogUtils.debug("调用退出接口---->");
            if (App.PACK_TYPE == 2) {
                AdManager2.getInstance().exitGame();
            } else if (App.PACK_TYPE == 1) {
                App.getInstance().handleExit(this);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void showPrivacyDialog() {
        // While the dialog is showing, a second tap is ignored; otherwise a new dialog replaces
        // the stored one.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            return;
        }
        privacyDialog = new Dialog(this, R.style.a_theme_dialog);
        privacyDialog.setCancelable(false);
        privacyDialog.setContentView(R.layout.a_dialog_privacy);
        TextView tips = privacyDialog.findViewById(R.id.msg);
        Button confirm = privacyDialog.findViewById(R.id.btn_confirm);
        String text = getResources().getString(R.string.a_privacy);
        // Both phrases must appear in the a_privacy text, because indexOf returns -1 otherwise and
        // setSpan rejects a negative start. For a text such as 请阅读用户协议和隐私政策, start1 is 3 and the
        // first span covers [3, 7); start2 is 8 and the second covers [8, 12).
        int start1 = text.indexOf("用户协议");
        int start2 = text.indexOf("隐私政策");
        SpannableString builder = new SpannableString(getResources().getString(R.string.a_privacy));
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.a_link));
        // Each phrase gets a colour span and a clickable span over the same range; the colour
        // comes only from the ForegroundColorSpan because UrlClickableSpan leaves the paint
        // untouched.
        builder.setSpan(blueSpan, start1, start1 + "用户协议".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UrlClickableSpan(getResources().getString(R.string.a_url_user)), start1, start1 + "用户协议".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.a_link)), start2, start2 + "隐私政策".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.setSpan(new UrlClickableSpan(getResources().getString(R.string.a_url_privacy)), start2, start2 + "隐私政策".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        tips.setText(builder);
        // Without LinkMovementMethod the TextView would not pass taps to the clickable spans.
        tips.setMovementMethod(LinkMovementMethod.getInstance());
        confirm.setOnClickListener(this::onPrivacyConfirmed);
        privacyDialog.show();
        // Focus goes to the confirm button so key input reaches it first.
        confirm.requestFocus();
    }

    private void onPrivacyConfirmed(View view) {
        privacyDialog.dismiss();
    }

    private void showTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        tipDialog = new Dialog(this, R.style.a_theme_dialog);
        tipDialog.setCancelable(false);
        tipDialog.setContentView(R.layout.a_dialog_tip);
        TextView tip = tipDialog.findViewById(R.id.tips);
        tip.setText(getResources().getString(R.string.a_dialog_tips));
        Button confirm = tipDialog.findViewById(R.id.btn_confirm);
        confirm.setOnClickListener(this::onTipConfirmed);
        tipDialog.show();
        confirm.requestFocus();
        // Unity is resumed 1000 ms after the dialog opens, whether or not the user has confirmed
        // it.
        mainHandler.runDelayed(this::resumeUnity, 1000);
    }

    private void onTipConfirmed(View view) {
        tipDialog.dismiss();
    }

    private void resumeUnity() {
        mUnityPlayer.resume();
    }

    protected void onAdFinished() {
        // Can run more than once, for example on both a click and a close. Each run hides the
        // splash and posts another delayed showFloatButton, but the cold-start call is guarded by
        // adShown.
        countdownMs = 0;
        splashImage.setVisibility(View.GONE);
        startSkipTimer();
        if (!adShown) {
            adShown = true;
            AdManager2.getInstance().showColdStartAd();
        }
    }

    /**
     * Each call posts a new delayed task, and nothing here cancels earlier ones.
     */
    private void startSkipTimer() {
        skipButton.setVisibility(View.VISIBLE);
        mainHandler.runDelayed(this::showFloatButton, closeDelayMs);
    }

    protected void hideFloatButton() {
        if (floatButton != null) {
            floatButton.setVisibility(View.GONE);
        }
    }

    protected void showFloatButton() {
        // The null checks cover a float button that was never found, which happens when onResume
        // found no float root.
        if (skipButton != null) {
            skipButton.setVisibility(View.GONE);
        }
        if (floatButton != null) {
            floatButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any earlier player is stopped, released and replaced, not reused.
     */
    protected void playBgm() {
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
        bgmPlayer = new MediaPlayer();
        AssetManager am = getAssets();
        // Try-with-resources closes the asset descriptor once setDataSource has taken its
        // descriptor, offset and length.
        try (AssetFileDescriptor file = am.openFd("bgm.mp3")) {
            bgmPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Playback starts only when the asynchronous prepare completes. The callback reads the
        // field, which stopBgm may have cleared in the meantime.
        bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (bgmPlayer != null)
                    bgmPlayer.start();
            }
        });
        bgmPlayer.setLooping(true);
        bgmPlayer.prepareAsync();
    }

    protected void stopBgm() {
        // Releasing and nulling the field lets playBgm and the prepared callback see that no
        // player is active.
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }

    /**
     * Shows the layer and the first native ad; the claim and close listeners are set again on each
     * call.
     */
    protected void showRewardLayer() {
        if (rewardLayout != null) {
            rewardLayout.setVisibility(View.VISIBLE);
            AdManager2.getInstance().showNative1();
            rewardLayout.findViewById(R.id.reward_claim).setOnClickListener(this::onRewardClaimed);
            rewardLayout.findViewById(R.id.reward_close).setOnClickListener(this::onRewardDismissed);
        }
    }

    private void onRewardClaimed(View view) {
        // Claiming reports event 101, hides the "YS1" ad, shows an interstitial and opens
        // OnlineRewardActivity.
        App.getInstance().reportEvent(101);
        hideRewardLayer();
        AdManager2.getInstance().hideAd("YS1");
        AdManager2.getInstance().showInterstitial();
        startActivity(new Intent(this, OnlineRewardActivity.class));
    }

    private void onRewardDismissed(View view) {
        // Dismissing reports event 100 and still shows a reward video ad after hiding the layer.
        App.getInstance().reportEvent(100);
        AdManager2.getInstance().hideAd("YS1");
        hideRewardLayer();
        AdManager2.getInstance().showRewardVideoAd();
    }

    protected void hideRewardLayer() {
        if (rewardLayout != null) {
            rewardLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int isRewardVideoReady() {
        // Converts the ad manager's boolean to 1 or 0 for the native side.
        return AdManager2.getInstance().isRewardVideoReady() ? 1 : 0;
    }

    /**
     * The game names an ad type key; the ads are shown on the UI thread.
     */
    @Override
    public int sendMsg(String msg) {
        // The return value is 0 at once, before the posted block runs. Keys other than "YS1", "JL"
        // and "QP" are stored as the next ad and shown right away.
        runOnUiThread(() -> {
            if ("YS1".equals(msg)) {
                showRewardLayer();
            } else if ("JL".equals(msg)) {
                AdManager2.getInstance().showRewardVideoAd();
            } else if ("QP".equals(msg)) {
                AdManager2.getInstance().showFullScreen(false);
            } else {
                AdManager2.getInstance().setNextAd(msg);
                AdManager2.getInstance().showNextAd();
            }
        });
        return 0;
    }

    /**
     * Holds the link text's URL; a tap opens WebActivity with the URL in the "url" extra.
     */
    class UrlClickableSpan extends ClickableSpan {

        String url;

        public UrlClickableSpan(String url) {
            this.url = url;
        }

        /**
         * Left empty so the span adds no link colour or underline of its own.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(AdxActivity.this, WebActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }

    }
}
