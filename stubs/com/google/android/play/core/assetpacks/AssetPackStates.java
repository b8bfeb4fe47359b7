// Stand-in for Play Asset Delivery's pack states (see AssetPackManager): pack name to its state.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public class AssetPackStates {
    private final Map<String, AssetPackState> states;

    AssetPackStates(Map<String, AssetPackState> states) {
        this.states = states;
    }

    public Map<String, AssetPackState> packStates() {
        return states;
    }
}
