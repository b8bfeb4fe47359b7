// Stand-in for Play Asset Delivery's pack states (see c_2): pack name to its state.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class f_2 {
    private final Map<String, AssetPackState> states;

    f_2(Map<String, AssetPackState> states) {
        this.states = states;
    }

    public Map<String, AssetPackState> e() {
        return states;
    }
}
