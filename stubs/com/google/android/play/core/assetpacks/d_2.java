// Stand-in for Play Asset Delivery's manager factory (see c_2).
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class d_2 {
    public static c_2 a(Context context) {
        return new c_2(context.getApplicationContext());
    }
}
