/* Stand-in for the vivo ad SDK (not served by any registry here): the view of a native template ad. */
package com.vivo.mobilead.unified.nativeexpress;

import android.content.Context;
import android.widget.FrameLayout;

public class VivoNativeExpressView extends FrameLayout {

    public VivoNativeExpressView(Context context) {
        super(context);
    }
}
