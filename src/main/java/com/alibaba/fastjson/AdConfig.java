package com.alibaba.fastjson;

/**
 * The backend's ad switches (0 turns a placement off).
 */
public class AdConfig {
    /** 插屏 */
    public int c03;
    /** 原生 */
    public int c04;
    /** 横幅 */
    public int c05;
    /** 更多: an interstitial once the interstitial count reaches a multiple of c09 + 1 */
    public int c09;
    /** 退出时插屏 */
    public int c12;
}
