/* Stand-in for the FloatingX library (not served by any registry here): where a float window sits. */
package com.petterp.floatingx.assist;

import android.view.Gravity;

public enum FxGravity {
    LEFT_OR_TOP(Gravity.LEFT | Gravity.TOP);

    public final int gravity;

    FxGravity(int gravity) {
        this.gravity = gravity;
    }
}
