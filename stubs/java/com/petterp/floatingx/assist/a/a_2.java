/*
 * Stand-in for the FloatingX library (not served by any registry here): the float window's
 * configuration and its builder, one object. f() starts it; b() ends it. Kept: the context, the
 * tag, the gravity, the layout and the offsets (b(top, left, bottom, right) from the border,
 * a(left, top, right, bottom) from the edge, added up).
 */
package com.petterp.floatingx.assist.a;

import android.content.Context;

import com.petterp.floatingx.assist.FxGravity;

public class a_2 {

    public Context context;
    public String tag;
    public FxGravity gravity = FxGravity.LEFT_OR_TOP;
    public int layoutId;
    public int left;
    public int top;
    public int right;
    public int bottom;

    public static a_2 f() {
        return new a_2();
    }

    public a_2 a(Context context) {
        this.context = context;
        return this;
    }

    public a_2 a(String tag) {
        this.tag = tag;
        return this;
    }

    /** A switch of the library's (its log) that the stand-in has no use for. */
    public a_2 a(boolean enable) {
        return this;
    }

    public a_2 a(FxGravity gravity) {
        this.gravity = gravity;
        return this;
    }

    public a_2 b(int top, int left, int bottom, int right) {
        this.top += top;
        this.left += left;
        this.bottom += bottom;
        this.right += right;
        return this;
    }

    public a_2 a(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    /** Edge snapping of the library's; the stand-in does not drag. */
    public a_2 e() {
        return this;
    }

    public a_2 a(int left, int top, int right, int bottom) {
        return b(top, left, bottom, right);
    }

    public a_2 b() {
        return this;
    }
}
