/*
 * Holds a response's integer code, message text and an AdConfig payload.
 */
package com.jaltalor.common;

import com.alibaba.fastjson.AdConfig;

public class Resp {
    public int code;
    public String msg;
    public AdConfig data;

}
