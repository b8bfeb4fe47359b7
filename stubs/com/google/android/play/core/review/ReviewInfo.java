// Stand-in for Play's in-app review info (the store's review service is not rebuilt here): one per request.
package com.google.android.play.core.review;

public class ReviewInfo {
    private static int count;
    private final int id;

    ReviewInfo() {
        synchronized (ReviewInfo.class) {
            id = ++count;
        }
    }

    @Override
    public String toString() {
        return "ReviewInfo#" + id;
    }
}
