package com.jaltalor.common;

import com.alibaba.fastjson.e_2;

public class Resp {
    public int code;
    public String msg;
    public e_2 data;

}
