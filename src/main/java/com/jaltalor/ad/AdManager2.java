/*
 * Central ad scheduler: a lazily created singleton that holds two maps once init has been given
 * the root view. The first maps each ad type string to a per-scene table of main and backup
 * position ids; the second maps each position id to a BaseAd bound to its layout container. The
 * public show methods cover banners, the interstitial, natives, full screen, and the start and
 * exit hooks; they check server switches on AdManager.adResp, hide competing ads, then call
 * showAd. showAd rotates the main list by a per-type show counter, appends backups and hands a
 * comma-joined id list to loadAndShowAd, which steps through it on failure. CP, YS1 and YS2 share
 * one counter and one pool of position ids, and try an already loaded ad first while preloadAdMore
 * requests the rest. init must run before any show or hide call, since every lookup reads the maps
 * and containers it fills.
 */
package com.jaltalor.ad;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import app.res.R;

import com.jaltalor.common.LogUtils;
import com.jaltalor.common.MainHandler;
import com.jaltalor.game.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AdManager2 {
    /**
     * Double-checked locking on the volatile instance field; the static main-looper handler used
     * by the delayed show paths is created inside the same lock, just before the instance is
     * assigned.
     */
    public static AdManager2 getInstance() {
        if(instance == null) {
            synchronized (AdManager2.class) {
                if (instance == null) {
                    mainHandler = new MainHandler(Looper.getMainLooper());
                    instance = new AdManager2();
                }
            }
        }
        return instance;
    }

    private static volatile AdManager2 instance;
    /**
     * Runs the delayed work of showMore, showColdStartAd and showHotStartAd on the main looper.
     */
    private static MainHandler mainHandler;
    private Activity activity;
    /**
     * Type string to its scene table below; it is filled only by init, so showAd and preloadAd
     * return false for every type until init has run.
     */
    private Map<String, String[][][]> adIdsByType = new HashMap<>();
    /**
     * Position id to its ad object, one object per id and reused across shows, so ready state and
     * current id carry over from one call to the next.
     */
    private Map<String, BaseAd> adsById = new HashMap<>();
    private FrameLayout hfxbContainer;
    private FrameLayout xftbContainer;
    private View rootView;
    private FrameLayout largeBannerContainer;
    private FrameLayout cpContainer;
    private FrameLayout native1Container;
    /**
     * Only a default; showMore overwrites it with c09 + 1 before using it.
     */
    private int cpInterval = 3;

    // 每种广告类型：[场景][0]=主力广告位, [场景][1]=替补广告位
    private String[][][] kpIds = {{new String[0], new String[0]},
            {{"YOUR_KP_POS_ID_1", "YOUR_KP_POS_ID_2", "YOUR_KP_POS_ID_3"}, new String[0]}};
    private String[][][] xftbIds = {{new String[0], new String[0]},
            {{"YOUR_XFTB_POS_ID_1", "YOUR_XFTB_POS_ID_2"}, new String[0]}};
    /**
     * Scene 1 of the reward table lists the full screen ids as backups, and qpIds mirrors this
     * with the reward ids as its backups, so each type can fall back on the other's positions.
     */
    private String[][][] jlIds = {{{"YOUR_JL_POS_ID_1", "YOUR_JL_POS_ID_2"}, new String[0]},
            {{"YOUR_JL_POS_ID_1", "YOUR_JL_POS_ID_2"},
            {"YOUR_QP_POS_ID_1", "YOUR_QP_POS_ID_2"}}};
    private String[][][] qpIds = {{{"YOUR_QP_POS_ID_1", "YOUR_QP_POS_ID_2"}, new String[0]},
            {{"YOUR_QP_POS_ID_1", "YOUR_QP_POS_ID_2"},
            {"YOUR_JL_POS_ID_1", "YOUR_JL_POS_ID_2"}}};
    /**
     * HFYS here and HFDB below are empty in every scene and init creates no ad for them, so showAd
     * for these types joins an empty list, still advances the counter, and loadAndShowAd returns
     * false.
     */
    private String[][][] hfysIds = {{new String[0], new String[0]}, {new String[0], new String[0]}};
    private String[][][] hfxbIds = {{new String[0], new String[0]},
            {{"YOUR_HFXB_POS_ID_1", "YOUR_HFXB_POS_ID_2"}, new String[0]}};
    private String[][][] hfdbIds = {{new String[0], new String[0]}, {new String[0], new String[0]}};
    private String[][][] cpIds = {{new String[0], new String[0]},
            {{"YOUR_CP_POS_ID_1", "YOUR_CP_POS_ID_2",
            "YOUR_CP_POS_ID_3", "YOUR_CP_POS_ID_4"},
            {"YOUR_CP_POS_ID_5"}}};
    /**
     * Has three scene rows where the other tables have two; scene 1 reuses the four CP template
     * ids, and init registers this same array under YS2 as well.
     */
    private String[][][] ys1Ids = {{new String[0], new String[0]},
            {{"YOUR_CP_POS_ID_1", "YOUR_CP_POS_ID_2",
            "YOUR_CP_POS_ID_3", "YOUR_CP_POS_ID_4"}, new String[0]},
            {new String[0], new String[0]}};

    /**
     * Replaces the shared BaseAd.uiHandler on each call, as init does, and stores the activity
     * that exitGame later passes to App.onExitGame.
     */
    public void setActivity(Activity activity) {
        BaseAd.uiHandler = new MainHandler(Looper.getMainLooper());
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    private FrameLayout native2Container;
    /**
     * 广告容器--开屏
     */
    private FrameLayout kpContainer;

    /**
     * 广告容器--插屏
     */
    private FrameLayout interstitialContainer;

    private FrameLayout currentContainer;
    /**
     * Counts interstitial shows since showMore last reset it; showInterstitial increments it and
     * showMore tests it against cpInterval.
     */
    private int cpIndex;
    /**
     * The root view must contain all eight container ids, since every ad object created below is
     * bound to the containers found here. The two clears make a repeated call rebuild both maps
     * rather than keep ad objects tied to an older view.
     */
    public void init(Activity activity, View rootView) {
        BaseAd.uiHandler = new MainHandler(Looper.getMainLooper());
        this.activity = activity;
        this.rootView = rootView;
        hfxbContainer = rootView.findViewById(R.id.b_hfxb);
        xftbContainer = rootView.findViewById(R.id.b_xftb);
        largeBannerContainer = rootView.findViewById(R.id.b_large_banner);
        cpContainer = rootView.findViewById(R.id.b_cp);
        native1Container = rootView.findViewById(R.id.b_native_1);
        native2Container = rootView.findViewById(R.id.b_native_2);
        kpContainer = rootView.findViewById(R.id.b_kp);
        interstitialContainer = rootView.findViewById(R.id.b_inters);
        adIdsByType.clear();
        adsById.clear();
        adIdsByType.put("KP", kpIds);
        adIdsByType.put("XFTB", xftbIds);
        adIdsByType.put("HFXB", hfxbIds);
        adIdsByType.put("HFDB", hfdbIds);
        adIdsByType.put("HFYS", hfysIds);
        adIdsByType.put("JL", jlIds);
        adIdsByType.put("YS1", ys1Ids);
        // YS2 shares the ys1Ids arrays, so YS1 and YS2 resolve to the same positions and differ
        // only in the container map chosen by showNative1 or showNative2.
        adIdsByType.put("YS2", ys1Ids);
        adIdsByType.put("CP", cpIds);
        adIdsByType.put("QP", qpIds);

        // 广告数据
        String kpId = "YOUR_KP_POS_ID_1";
        // The long argument differs by ad kind: 1800000 for splash, 300000 for banners, 600000 for
        // the float icon, reward, template and full screen ads; it is handed to the ad object
        // unchanged.
        BaseAd ad = new SplashAd("KP", kpId, 1800000L, kpContainer);
        adsById.put(kpId, ad);

        kpId = "YOUR_KP_POS_ID_2";
        ad = new SplashAd("KP", kpId, 1800000L, kpContainer);
        adsById.put(kpId, ad);

        kpId = "YOUR_KP_POS_ID_3";
        ad = new SplashAd("KP", kpId, 1800000L, kpContainer);
        adsById.put(kpId, ad);

        String xftbId = "YOUR_XFTB_POS_ID_1";
        ad = new FloatIconAd("XFTB", xftbId, 600000L);
        adsById.put(xftbId, ad);

        xftbId = "YOUR_XFTB_POS_ID_2";
        ad = new FloatIconAd("XFTB", xftbId, 600000L);
        adsById.put(xftbId, ad);

        String hfxbId = "YOUR_HFXB_POS_ID_1";
        ad = new BannerAd("HFXB", hfxbId, 300000L, hfxbContainer);
        adsById.put(hfxbId, ad);

        hfxbId = "YOUR_HFXB_POS_ID_2";
        ad = new BannerAd("HFXB", hfxbId, 300000L, hfxbContainer);
        adsById.put(hfxbId, ad);

        String jlId = "YOUR_JL_POS_ID_1";
        ad = new RewardVideoAd("JL", jlId, 600000L);
        adsById.put(jlId, ad);

        jlId = "YOUR_JL_POS_ID_2";
        ad = new RewardVideoAd("JL", jlId, 600000L);
        adsById.put(jlId, ad);

        String cpId = "YOUR_CP_POS_ID_1";
        ad = new NativeTemplateAd("CP", cpId, 600000L, cpContainer, interstitialContainer); // 替换为自己approve的广告位id
        adsById.put(cpId, ad);

        cpId = "YOUR_CP_POS_ID_2";
        ad = new NativeTemplateAd("CP", cpId, 600000L, cpContainer, interstitialContainer); // 替换为自己approve的广告位id
        adsById.put(cpId, ad);

        cpId = "YOUR_CP_POS_ID_3";
        ad = new NativeTemplateAd("CP", cpId, 600000L, cpContainer, interstitialContainer); // 替换为自己approve的广告位id
        adsById.put(cpId, ad);

        cpId = "YOUR_CP_POS_ID_4";
        ad = new NativeTemplateAd("CP", cpId, 600000L, cpContainer, interstitialContainer); // 替换为自己approve的广告位id
        adsById.put(cpId, ad);
        // Seeds the shared CP counter with a clock-derived value from 0 to 99, so the rotation in
        // getAdIds starts at a varying main id after each init; a seed of 37 with four main ids
        // gives offset 37 % 4 = 1, starting at the second id.
        AdManager.setCount("CPYS_SHOW", (int) (System.currentTimeMillis() % 100L));

        // These per-position maps are swapped into currentContainerMap by showInterstitial,
        // showNative1 and showNative2; only the four template ids are keyed, so getContainer
        // returns null for the fifth CP id or any other position.
        cpMap.put("YOUR_CP_POS_ID_1", cpContainer);
        cpMap.put("YOUR_CP_POS_ID_2", cpContainer);
        cpMap.put("YOUR_CP_POS_ID_3", cpContainer);
        cpMap.put("YOUR_CP_POS_ID_4", cpContainer);

        nativeMap1.put("YOUR_CP_POS_ID_1", native1Container);
        nativeMap1.put("YOUR_CP_POS_ID_2", native1Container);
        nativeMap1.put("YOUR_CP_POS_ID_3", native1Container);
        nativeMap1.put("YOUR_CP_POS_ID_4", native1Container);

        nativeMap2.put("YOUR_CP_POS_ID_1", native2Container);
        nativeMap2.put("YOUR_CP_POS_ID_2", native2Container);
        nativeMap2.put("YOUR_CP_POS_ID_3", native2Container);
        nativeMap2.put("YOUR_CP_POS_ID_4", native2Container);

        String qpId = "YOUR_QP_POS_ID_1";
        ad = new InterstitialAd("QP", qpId, 600000L, true);
        adsById.put(qpId, ad);

        qpId = "YOUR_QP_POS_ID_2";
        ad = new InterstitialAd("QP", qpId, 600000L, true);
        adsById.put(qpId, ad);

        cpId = "YOUR_CP_POS_ID_5";
        // The fifth CP id is a full screen ad created with false as its last argument, unlike the
        // two QP ads, and it appears only as the scene 1 backup of CP.
        ad = new InterstitialAd("CP", cpId, 600000L, false);
        adsById.put(cpId, ad);
    }

    /**
     * 所有广告都隐藏显示
     */
    public void hideAllAd() {
        LogUtils.debug("hideAllAd");
        // Only ads whose isExpired returns true have their current id cleared; ads that report not
        // expired are left as they are.
        for (String posId : adsById.keySet()) {
            BaseAd ad = adsById.get(posId);
            if (ad != null && ad.isExpired()) {
                LogUtils.debug("hideAllAd " + ad.defaultId);
                ad.clearCurrentId();
            }
        }
    }
    public void hideAd(String targetPosId) {
        LogUtils.debug(String.format(Locale.getDefault(), "hideAd %s", targetPosId));
        if (TextUtils.isEmpty(targetPosId)) return;
        for (String posId : adsById.keySet()) {
            BaseAd ad = adsById.get(posId);
            // cp类型的有特殊性，完成id一样
            boolean sameCpSlot = isCpType(targetPosId) && isCpType(ad.getId());
            if (ad != null && ad.getId() != null && (ad.getId().equals(targetPosId) || sameCpSlot)) {
                LogUtils.debug("posId:" + posId + ", adPosName:" + ad.getId());
                if (ad.isExpired()) {
                    ad.clearCurrentId();
                }
            }
        }
    }
    public void hideAdByIndex(String targetPosId, int index) {
        LogUtils.debug(String.format(Locale.getDefault(), "hideAd %s --> %d", targetPosId, index));
        if (TextUtils.isEmpty(targetPosId)) return;
        for (String posId : adsById.keySet()) {
            BaseAd ad = adsById.get(posId);
            // Matches the target with the index appended as text, for example "CP" and 2 give
            // "CP2"; as in hideAd, only expired ads are cleared.
            if (ad.getId().equals(targetPosId+index) && ad.isExpired()) {
                ad.clearCurrentId();
            }
        }
    }
    public boolean showAdByType(String adType) {
        LogUtils.debug(String.format(Locale.getDefault(), "showAd %s", adType));
        // Scene 1 is the one every show path in this class uses; scene 0 is read only by preloadAd
        // and isRewardVideoReady.
        return showAd(adType, 1, null);
    }
    private boolean isCpType(String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        return type.equals("CP") || type.equals("YS1") || type.equals("YS2");
    }
    /**
     * Returns false for an unknown type, an empty table or an out-of-range scene without touching
     * the counter; otherwise it increments the counter and returns whether a load was started, not
     * whether an ad was shown.
     */
    public boolean showAd(String adType, int adScene, AdListener outerAdListener) {
        String counterType = adType;
        // CP, YS1 and YS2 count under the single key CPYS_SHOW, so showing any of them advances
        // the rotation for all three.
        if (isCpType(counterType)) {
            counterType = "CPYS";
        }
        LogUtils.debug(String.format(Locale.getDefault(), "showAd %s --> %d", adType, adScene));
        int adCount = AdManager.getCount(counterType + "_SHOW");
        if (!adIdsByType.containsKey(adType)) {
            LogUtils.debug(String.format(Locale.getDefault(), "showAd 没有这个类型:%s", adType));
            return false;
        }
        String[][][] adIds = adIdsByType.get(adType);
        if (adIds == null || adIds.length == 0) {
            LogUtils.debug("showAd adIds is empty");
            return false;
        }
        if (adScene >= adIds.length) {
            LogUtils.debug(String.format(Locale.getDefault(), "showAd adIds len:%d <= index:%d",
                    adIds.length, adScene));
            return false;
        }
        String[] tmpAdIds = adIds[adScene][0];
        List<String> mainIds = new ArrayList<>(); // 主力
        // Rotates the main ids by the counter read before this show; for CP scene 1 with a counter
        // of 6 the offset is 6 % 4 = 2, giving ids 3, 4, 1, 2, then backup 5.
        tmpAdIds = getAdIds(tmpAdIds, adCount);
        Collections.addAll(mainIds, tmpAdIds);
        LogUtils.debug("showAd zhuli list len:" + mainIds.size());
        String[] backupIds;
        if (adIds[adScene].length > 1 &&  adIds[adScene][1].length > 0) {
            // 添加替补广告位
            backupIds = adIds[adScene][1];
            if (backupIds.length > 0) {
                for (String id : backupIds) {
                    mainIds.add(id);
                }
                LogUtils.debug("showAd zhuli+tibu len:" + mainIds.size());
                // Each backup ad is cleared when expired and then given the default id of the
                // first rotated main ad as its current id; if that first main id has no ad object,
                // defaultId stays empty and the backups keep their own current id.
                String defaultId = "";
                if (tmpAdIds.length > 0 && adsById.containsKey(tmpAdIds[0])) {
                    defaultId = adsById.get(tmpAdIds[0]).defaultId;
                }
                for (String posId : backupIds) {
                    if (adsById.containsKey(posId)) {
                        BaseAd ad = adsById.get(posId);
                        if (ad != null && ad.isExpired()) {
                            ad.clearCurrentId();
                        }
                        if (ad != null && defaultId != null && defaultId.length() > 0) {
                            ad.currentId = defaultId;
                        }
                    }
                }
            }
        }
        // Incremented only after the list is built, so the next show starts one step further on;
        // with two main ids the starting id alternates on every show.
        AdManager.addCount(counterType + "_SHOW");
        LogUtils.debug("showAd tag:" + counterType);
        String readyPosId = "";
        // The loop does not stop at the first ready ad, so the last ready ad in list order wins,
        // and its adName is used as the position to show.
        if (isCpType(adType)) {
            for (String id : mainIds) {
                if (adsById.containsKey(id)) {
                    BaseAd ad = adsById.get(id);
                    if (ad != null && ad.isReady()) {
                        LogUtils.debug("showAd hasPreload:" + ad.adName);
                        readyPosId = ad.adName;
                    }
                }
            }
            List<String> otherAdIds = new ArrayList<>(mainIds);
            if (TextUtils.isEmpty(readyPosId)) {
                otherAdIds.remove(mainIds.get(0));
            } else {
                otherAdIds.remove(readyPosId);
            }
            // Runs before the ready ad is shown, so the remaining ids are requested even when the
            // method returns early below.
            preloadAdMore(0, joinIds(",", otherAdIds));
            if (adsById.containsKey(readyPosId)) {
                BaseAd ad = adsById.get(readyPosId);
                if (ad != null && ad.isReady()) {
                    LogUtils.debug("showAd use preload ad:" + readyPosId);
                    ad.load(outerAdListener);
                    return true;
                }
            }
        }
        String adIdStr = joinIds(",", mainIds);
        // The last argument picks the failure mode: non-CP types step through the list on error,
        // while CP types, whose others are already preloading, hand the listener to whichever
        // listed ad is ready when this one fails.
        return loadAndShowAd(0, adIdStr, outerAdListener, !isCpType(adType));
    }
    /**
     * Joins with the separator, defaulting to ",". loadAndShowAd and preloadAdMore split on ",",
     * so ids must not contain commas.
     */
    private String joinIds(String separator, List<String> mainIds) {
        // An empty or null list gives an empty string, which loadAndShowAd and preloadAdMore both
        // treat as nothing to load.
        if (mainIds == null || mainIds.size() == 0) {
            return "";
        }
        if (TextUtils.isEmpty(separator)) {
            separator = ",";
        }
        int count = mainIds.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(mainIds.get(i));
            if (i < count-1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    /**
     * Checks only the scene 0 reward ids; it returns true if any of them is ready, and calls
     * update on each one that is not, so polling this also keeps requesting the missing ads.
     */
    public boolean isRewardVideoReady() {
        LogUtils.debug("isRewardVideoReady");
        boolean ready = false;
        for (String posId : jlIds[0][0]) {
            if (adsById.containsKey(posId)) {
                BaseAd ad = adsById.get(posId);
                if (ad != null) {
                    if (ad.isReady()) {
                        ready = true;
                    } else {
                        ad.update();
                    }
                }
            }
        }
        return ready;
    }

    public void showRewardVideoAd() {
        LogUtils.debug("showRewardVideoAd");
        showAdByType("JL");
    }

    /**
     * Reads scene 0 only, where index 0 picks the main list and 1 the backup list; for types whose
     * scene 0 lists are empty it returns true having done nothing. Ready ads are left alone and
     * the rest have update called.
     */
    public boolean preloadAd(String adType, int index) {
        LogUtils.debug(String.format(Locale.getDefault(), "preloadAd %s --> %d", adType, index));
        AdManager.getCount(adType + "_SHOW");
        if (!adIdsByType.containsKey(adType)) {
            LogUtils.debug(String.format(Locale.getDefault(), "showAd 没有这个类型广告:%s ", adType));
            return false;
        }
        String[][][] adIds = adIdsByType.get(adType);
        if (adIds == null || adIds.length == 0) {
            LogUtils.debug("preloadAd adIds is empty");
            return false;
        }
        String[][] preloadIds = adIds[0];
        if (preloadIds.length == 0) {
            LogUtils.debug("preloadAd preloadIds is empty");
            return false;
        }
        if (index >= preloadIds.length) {
            LogUtils.debug(String.format(Locale.getDefault(), "preloadAd preloadIds len:%d <= index:%d",
                    preloadIds.length, index));
            return false;
        }
        String[] curIds = preloadIds[index];
        for (String posId : curIds) {
            if (adsById.containsKey(posId)) {
                BaseAd ad = adsById.get(posId);
                if (ad != null && !ad.isReady()) {
                    ad.update();
                }
            }
        }
        return true;
    }

    /**
     * Loads the id at index from the comma list and returns true once a load has started; results
     * arrive through the wrapping listener, which forwards each event to the caller's listener
     * when one was given.
     */
    private boolean loadAndShowAd(final int index, String posIds, final AdListener listener, boolean isError) {
        LogUtils.debug("loadAndShowAd:" + index + "," + posIds);
        if (posIds == null || posIds.length() == 0) {
            LogUtils.debug("loadAndShowAd posIds==null||posIds.length()==0");
            return false;
        }
        final List<String> ids = Arrays.asList(posIds.split(","));
        if (index >= ids.size()) return false;
        String posId = ids.get(index);
        if (posId == null) {
            LogUtils.debug("loadAndShowAd posId is null");
            return false;
        }
        BaseAd ad = adsById.get(posId);
        if (ad == null) {
            LogUtils.debug("loadAndShowAd ad is null");
            return false;
        }
        ad.load(new AdListener() {
            @Override
            public void onAdLoaded() {
                LogUtils.debug("onReqSucceed:" + ad.getId() + "," + ad.adName);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
            @Override
            public void onAdError(int errorCode, String errorMsg) {
                LogUtils.debug("onReqFailed:" + ad.getId() + "," + ad.adName + "," + errorCode + "," + errorMsg);
                // In step mode each failure retries with the next id after 100 ms on the UI
                // handler; only the last failure stores its time, reports state 2 and passes
                // onAdError on. With "A,B,C", B loads 100 ms after A fails and C 100 ms after B
                // fails.
                if (isError) {
                    if (index + 1 < ids.size()) {
                        BaseAd.uiHandler.runDelayed(() -> {
                            loadAndShowAd(index + 1, posIds, listener, isError);
                        }, 100);
                    } else {
                        BaseAd.timestampMap.put(ad.getId(), System.currentTimeMillis());
                        AdManager.reportPosStateIgnoreExtra(ad.getId(), 2, errorCode + ":" + errorMsg);
                        if (listener != null) {
                            listener.onAdError(errorCode, errorMsg);
                        }
                    }
                } else {
                    // In the other mode the caller's listener goes to the first listed ad that
                    // reports ready; if none is ready the error is not forwarded to the caller.
                    for (String id : ids) {
                        if (adsById.containsKey(id)) {
                            BaseAd candidate = adsById.get(id);
                            if (candidate != null && candidate.isReady()) {
                                candidate.load(listener);
                                break;
                            }
                        }
                    }
                }
            }
            @Override
            public void onAdShown() {
                LogUtils.debug("onShowSucceed:" + ad.getId() + "," + ad.adName + "," + ad.slotType);
                // Shown events report state 1 with the slot type, closes report 4 and clicks
                // report 3, each keyed by the ad's id.
                if (!"XFTB".equals(ad.getId())) {
                    AdManager.reportPosState(ad.getId(), 1, "", ad.slotType);
                }
                if (listener != null) {
                    listener.onAdShown();
                }
            }
            @Override
            public void onAdClosed() {
                LogUtils.debug("onClosed:" + ad.getId() + "," + ad.adName);
                AdManager.reportPosStateSimple(ad.getId(), 4);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
            @Override
            public void onAdClicked() {
                LogUtils.debug("onClicked:" + ad.getId() + "," + ad.adName);
                AdManager.reportPosStateSimple(ad.getId(), 3);
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        });
        return true;
    }


    /**
     * Steps through the list like loadAndShowAd, but loads with false as the first argument and
     * reacts only to errors. A ready ad returns false and ends the chain, so ids after it are not
     * preloaded in that call.
     */
    private boolean preloadAdMore(final int index, String posIds) {
        LogUtils.debug("preloadAdMore:" + index + "," + posIds);
        if (posIds == null || posIds.length() == 0) {
            LogUtils.debug("loadAndShowAd posIds==null||posIds.length()==0");
            return false;
        }
        final List<String> ids = Arrays.asList(posIds.split(","));
        if (index >= ids.size()) return false;
        String posId = ids.get(index);
        if (posId == null) {
            LogUtils.debug("preloadAdMore posId is null");
            return false;
        }
        BaseAd ad = adsById.get(posId);
        if (ad == null) {
            LogUtils.debug("preloadAdMore ad is null");
            return false;
        }
        if (ad.isReady()) {
            LogUtils.debug("preloadAdMore ad is ready");
            return false;
        }
        ad.load(false, new AdListener() {
            @Override
            public void onAdLoaded() {
            }
            @Override
            public void onAdError(int errorCode, String errorMsg) {
                LogUtils.debug("preloadAdMore onReqFailed:" + ad.getId() + "," + ad.adName + "," + errorCode + "," + errorMsg);
                // Each failure moves on to the next id after 100 ms; the last failure stores its
                // time in BaseAd.timestampMap, as loadAndShowAd does.
                if (index + 1 < ids.size()) {
                    BaseAd.uiHandler.runDelayed(() -> {
                        preloadAdMore(index + 1, posIds);
                    }, 100);
                } else {
                    BaseAd.timestampMap.put(ad.getId(), System.currentTimeMillis());
                }
            }
            @Override
            public void onAdShown() {
            }
            @Override
            public void onAdClosed() {
            }
            @Override
            public void onAdClicked() {
            }
        });
        return true;
    }


    /**
     * Rotates left by index modulo length into a new array; a negative index or an empty array is
     * returned as is. Four ids A, B, C, D with index 5 give offset 1, so the result is B, C, D, A.
     */
    private String[] getAdIds(String[] tmpAdIds, int index) {
        LogUtils.debug("getAdIds index:" + index);
        LogUtils.debug("getAdIds:" + String.join("--", tmpAdIds));
        if (index < 0 || tmpAdIds == null || tmpAdIds.length == 0) {
            return tmpAdIds;
        }
        int len = tmpAdIds.length;
        String[] sortedAdArr = new String[len];
        for (int beforeI = 0, afterI = 0; beforeI < len; beforeI++) {
            afterI = (beforeI + index) % len;
            sortedAdArr[beforeI] = tmpAdIds[afterI];
        }
        LogUtils.debug("getAdIds:" + String.join("==", sortedAdArr));
        return sortedAdArr;
    }

    /**
     * Read and cleared by showNextAd; showMore also clears it when it shows the interstitial
     * instead.
     */
    public void setNextAd(String to) {
        nextAd = to;
    }
    /**
     * Replaced by reference, not copied, by showInterstitial and both native shows; whichever ran
     * last decides what getContainer returns.
     */
    private Map<String, FrameLayout> currentContainerMap = new HashMap<>();
    private Map<String, FrameLayout> cpMap = new HashMap<>();
    private Map<String, FrameLayout> nativeMap1 = new HashMap<>();
    private Map<String, FrameLayout> nativeMap2 = new HashMap<>();
    public FrameLayout getContainer(String posId) {
        return currentContainerMap.get(posId);
    }

    /**
     * The interstitial container after showInterstitial, null after either native show.
     */
    public FrameLayout getCurrentContainer() {
        return currentContainer;
    }

    public void showNativeBanner() {
        // Skipped only when the config is valid and c05 is 0, so an invalid config lets the banner
        // through; showLargeBanner uses the same switch, while showSmallBanner checks none.
        if (AdManager.isValid() && AdManager.adResp.data.c05 == 0) {  // 开关
            LogUtils.info("后台：【横幅原生】广告关闭");
            return;
        }
        LogUtils.info("显示【横幅原生】广告");
        hideAd("HFXB");
        hideAd("HFDB");
        hideAd("HFYS");
        showAdByType("HFYS");
    }

    public void showSmallBanner() {
        LogUtils.info("显示【横幅小banner】广告");
        hideAd("HFYS");
        hideAd("HFDB");
        showAdByType("HFXB");
    }

    public void showLargeBanner() {
        if (AdManager.isValid() && AdManager.adResp.data.c05 == 0) {  // 开关
            LogUtils.info("后台：【横幅大banner】广告关闭");
            return;
        }
        LogUtils.info("显示【横幅大banner】广告");
        hideAd("HFYS");
        hideAd("HFXB");
        showAdByType("HFDB");
    }
    public void showInterstitial() {
        // The container map and container are switched before the c03 check, so they change even
        // when the interstitial is turned off.
        currentContainerMap = cpMap;
        currentContainer = interstitialContainer;
        if (AdManager.isValid() && AdManager.adResp.data.c03 == 0) {  // 开关
            LogUtils.info("后台：【插屏】广告关闭");
            return;
        }
        LogUtils.info("显示【插屏】广告");
        // Both calls match every CP-type ad through the shared CP rule in hideAd.
        hideAd("YS1");
        hideAd("CP");
        showAdByType("CP");
        // Counted only when the switch allows the show, whether or not an ad was loaded; showMore
        // reads this count.
        cpIndex++;
    }

    public void showNative1() {
        currentContainerMap = nativeMap1;
        currentContainer = null;
        // c04 gates both native shows.
        if (AdManager.isValid() && AdManager.adResp.data.c04 == 0) {  // 开关
            LogUtils.info("后台：【原生1】广告关闭");
            return;
        }
        LogUtils.info("显示【原生1】广告");
        hideAd("CP");
        hideAd("HFYS");
        hideAd("HFDB");
        showAdByType("YS1");
    }

    /**
     * 和NATIVE_1 几乎一致，只有广告点位不同
     */
    public void showNative2() {
        currentContainerMap = nativeMap2;
        currentContainer = null;
        if (AdManager.isValid() && AdManager.adResp.data.c04 == 0) {  // 开关
            LogUtils.info("后台：【原生2】广告关闭");
            return;
        }
        LogUtils.info("显示【原生2】广告");
        hideAd("CP");
        hideAd("HFYS");
        hideAd("HFDB");
        showAdByType("YS2");
    }

    /**
     * @param isOnlyReq true:只请求不展示，false:展示
     * @return 是否通过了广告间隔判断,false:一般是因为广告间隔还未到
     */
    public boolean showFullScreen(boolean isOnlyReq) {
        // A real show increments QP_REQ before the check; a request-only call tests the count one
        // ahead, the value the next real show would see, and counts it only when the check rejects
        // it.
        if (!isOnlyReq) {
            AdManager.addCount("QP_REQ");
        }
        // With an invalid config the check is skipped and the call goes ahead.
        if (AdManager.isValid()) {
            int n = AdManager.getCount("QP_REQ");
            if (isOnlyReq) {
                n++;
            }
            if (1 * n > 0 && n % 1 == 0) {
                LogUtils.debug("num=" + n + ",vx=1" + " 显示广告");
            } else {
                LogUtils.info("后台：【全屏】 广告间隔不显示，间隔" + n + "%1=" + n % 1);
                if (isOnlyReq) {
                    AdManager.addCount("QP_REQ");
                }
                return false;
            }
        }
        if (isOnlyReq) {
            return true;
        }
        LogUtils.info("显示【全屏】广告");
        showAdByType("QP");
        return true;
    }

    /**
     * 插屏计数达到间隔时延迟显示插屏，否则显示下一个广告
     */
    public void showMore() {
        LogUtils.debug("showMore");

        // With c09 = 2, cpInterval is 3 and the interstitial is chosen when cpIndex reaches a
        // multiple of 3; c09 = 0 makes n zero, so showNextAd always runs.
        cpInterval = AdManager.adResp.data.c09 + 1; // 后台配置的更多中间显示插屏
        int n = AdManager.adResp.data.c09 * this.cpIndex;
        if (n > 0 && cpIndex % cpInterval == 0) {
            LogUtils.debug("showMore cpAdCount");
            // Resetting cpIndex and clearing nextAd drops the queued ad in favour of the
            // interstitial shown 500 ms later through showCpAd, which does not add to cpIndex.
            cpIndex = 0;
            nextAd = "";
            mainHandler.runDelayed(() -> {
                showCpAd();
            }, 500);
        } else {
            LogUtils.debug("showMore showNextAd");
            showNextAd();
        }
    }

    private void showCpAd() {
        this.showAdByType("CP");
    }

    private String nextAd;
    /**
     * The substring tests run in the listed order and the first match wins; nextAd is cleared
     * afterwards even if nothing matched, so each queued value is used at most once.
     */
    public void showNextAd() {
        LogUtils.debug("showNextAd nextAd=" + nextAd);
        if (!TextUtils.isEmpty(nextAd)) {
            if (nextAd.contains("HFYS")) {
                showNativeBanner();
            } else if (nextAd.contains("HFXB")) {
                showSmallBanner();
            } else if (nextAd.contains("HFDB")) {
                showLargeBanner();
            } else if (nextAd.contains("CP")) {
                showInterstitial();
            } else if (nextAd.contains("YS1")) {
                showNative1();
            } else if (nextAd.contains("YS2")) {
                showNative2();
            }
            nextAd = "";
        }
    }
    /**
     * 显示冷启动广告
     */
    public boolean showColdStartAd() {
        LogUtils.info("显示冷启动广告");
        // Interstitial now, then the float icon and small banner 10 s later.
        showInterstitial();
        mainHandler.runDelayed(() -> {
            showDelayedAds();
        }, 10 * 1000);
        return true;
    }
    /**
     * 冷启动后延迟显示的广告
     */
    private void showDelayedAds() {                           // 10秒后显示
        showAdByType("XFTB");
        showAdByType("HFXB");
    }

    /**
     * 显示热启动广告
     */
    public boolean showHotStartAd() {
        LogUtils.info("显示热启动广告");
        // Clears expired ads first, then shows splash, small banner and float icon after 1 s; it
        // returns true without waiting for any result.
        hideAllAd();
        mainHandler.runDelayed(() -> {
            showHotAds();
        }, 1*1000);
        return true;
    }

    private void showHotAds() {
        showAdByType("KP");
        showAdByType("HFXB");
        showAdByType("XFTB");
    }

    /**
     * The counter is incremented before it is read, so the first call sees 1; with c12 nonzero,
     * odd calls show an interstitial and return true and even calls return false. App.onExitGame
     * runs with the stored activity on every branch.
     */
    public boolean exitGame() {
        AdManager.addCount("exitGame");
        final int num = AdManager.getCount("exitGame");
        if (AdManager.adResp.data.c12 != 0) {
            if (num % 2 == 1) {
                showInterstitial();
                App.getInstance().onExitGame(activity);
                return true;
            } else {
                App.getInstance().onExitGame(activity);
                return false;
            }
        } else {
            App.getInstance().onExitGame(activity);
            return false;
        }
    }
}
