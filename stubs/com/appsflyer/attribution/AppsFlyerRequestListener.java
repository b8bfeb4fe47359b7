// Stand-in for the AppsFlyer SDK's request listener (the attribution service is not reached from here).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int code, String description);
}
