// Stand-in for the Cocos engine's Java-to-script bridge (the engine is not rebuilt here): shows, in the log
// under its own tag, each script line that the game is told.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
