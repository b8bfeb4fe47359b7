// Stand-in for Play Asset Delivery's state update listener (see c_2).
package com.google.android.play.core.assetpacks;

public interface e_2 {
    void a(AssetPackState state);
}
