/*
 * Passes each new Firebase messaging token to the running AppActivity; when no instance exists,
 * the token goes nowhere beyond the superclass.
 */
package com.cocos.game;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Firebase 推播服務：新的 token 交給遊戲
 */
public class GameMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (AppActivity.s_instanceApp != null) {
            AppActivity.s_instanceApp.onNewToken(token);
        }
    }
}
