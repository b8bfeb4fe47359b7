// Stand-in for Play Asset Delivery's pack location (see AssetPackManager): the folder a pack was delivered into.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final String path;

    AssetPackLocation(String path) {
        this.path = path;
    }

    public String assetsPath() {
        return path;
    }
}
