package com.alibaba.fastjson;

/**
 * The backend's ad switches (0 turns a placement off).
 */
public class e_2 {
    /** 插屏 */
    public int c03;
    /** 原生 */
    public int c04;
    /** 横幅 */
    public int c05;
    /** 更多: an interstitial every c09 times */
    public int c09;
    /** 退出时插屏 */
    public int c12;
}
