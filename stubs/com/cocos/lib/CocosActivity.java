// Stand-in for the Cocos engine's activity (the engine is not rebuilt here): a plain Activity whose
// content is one view standing for the game's screen.
package com.cocos.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View gameScreen = new View(this);
        gameScreen.setBackgroundColor(Color.rgb(0x1e, 0x3a, 0x8a));
        setContentView(gameScreen);
    }
}
