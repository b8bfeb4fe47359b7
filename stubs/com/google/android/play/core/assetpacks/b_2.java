// Stand-in for Play Asset Delivery's pack location (see c_2): the folder a pack was delivered into.
package com.google.android.play.core.assetpacks;

public class b_2 {
    private final String path;

    b_2(String path) {
        this.path = path;
    }

    public String b() {
        return path;
    }
}
