// Stand-in for Play Asset Delivery's pack state (see AssetPackManager): one snapshot of a pack's delivery.
package com.google.android.play.core.assetpacks;

/**
 * Holds one snapshot of a pack's delivery, with name() package-private here, while Play's
 * AssetPackState makes it public.
 */
public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long totalBytes;
    private final long bytesDownloaded;

    AssetPackState(String name, int status, int errorCode, long totalBytes, long bytesDownloaded) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.totalBytes = totalBytes;
        this.bytesDownloaded = bytesDownloaded;
    }

    String name() { return name; }

    public int status() { return status; }

    public int errorCode() { return errorCode; }

    public long totalBytesToDownload() { return totalBytes; }

    public long bytesDownloaded() { return bytesDownloaded; }

    @Override
    public String toString() {
        return name + " status " + status + " error " + errorCode + " " + bytesDownloaded + "/" + totalBytes;
    }
}
