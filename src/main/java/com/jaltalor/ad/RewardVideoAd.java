/*
 * Drives one reward video for a position through BaseAd's shared state. load plays a ready video
 * through the SDK in AdManager2's activity, or requests one with autoShow so that onReady plays
 * it, while update only preloads. Each SDK callback reports its state and passes it on to the
 * request's listener or the stored one.
 */
package com.jaltalor.ad;

import com.jaltalor.common.LogUtils;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

/**
 * Reward video. A ready video is shown full screen by the SDK; otherwise one is requested and
 * shown once ready.
 */
public class RewardVideoAd extends BaseAd {

    private UnifiedVivoRewardVideoAd rewardVideoAd;
    private AdParams adParams;

    public RewardVideoAd(String id, String adName, long ms) {
        this.defaultId = id;
        this.adName = adName;
        this.loadTime = ms;
        adParams = new AdParams.Builder(adName).build();
    }

    @Override
    public void load(final AdListener alistener) {
        // Does nothing within resetTime of this type's last close. A click here starts no
        // cool-down, because onAdClick does not call end.
        if (coolingDown()) {
            LogUtils.log("【激励视频】在冷却中");
            return;
        }
        this.listener = alistener;
        LogUtils.print("RewardVideoAd show:" + defaultId + "," + adName);
        // The SDK object must exist and the load must still be fresh. An expired video leads to a
        // new request instead.
        if (rewardVideoAd != null && isReady()) {
            rewardVideoAd.showAd(AdManager2.getInstance().getActivity());
            this.showing = true;
        } else {
            showAd(true, alistener);
        }
    }

    @Override
    public void update() {
        preload("RewardVideoAd");
    }

    @Override
    protected void showAd(boolean autoShow, final AdListener alistener) {
        LogUtils.print("RewardVideoAd load:" + defaultId + "," + adName);
        if (!passGate("RewardVideoAd")) {
            return;
        }
        rewardVideoAd = new UnifiedVivoRewardVideoAd(AdManager2.getInstance().getActivity(), adParams, new UnifiedVivoRewardVideoAdListener() {
            @Override
            public void onAdReady() {
                LogUtils.print("RewardVideoAd onAdReady");
                onReady(autoShow, alistener);
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtils.print("RewardVideoAd onAdFailed " + vivoAdError);
                onFailed(vivoAdError, alistener);
            }

            @Override
            public void onAdClick() {
                LogUtils.print("RewardVideoAd onAdClick");
                // A click only reports state 4 and does not call end, so the video stays loaded
                // and no cool-down starts.
                AdManager.reportAdStateSimple(adName, 4);
                AdListener l = target(alistener);
                if (l != null) {
                    l.onAdClicked();
                }
            }

            @Override
            public void onAdShow() {
                LogUtils.print("RewardVideoAd onAdShow");
                onShown(alistener);
            }

            @Override
            public void onAdClose() {
                LogUtils.print("RewardVideoAd onAdClose");
                // A close starts the cool-down and clears loaded, so the next load requests a
                // fresh video.
                end(5);
                AdListener l = target(alistener);
                if (l != null) {
                    l.onAdClosed();
                }
            }
        });
        // Marks the request as in flight for passGate until a ready or failed callback changes it.
        failCount = 1;
        rewardVideoAd.loadAd();
    }

    @Override
    public void clearCurrentId() {
        super.clearCurrentId();
        failCount = 0;
        showing = false;
    }
}
