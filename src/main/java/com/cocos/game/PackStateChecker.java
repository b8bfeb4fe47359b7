package com.cocos.game;

import android.util.Log;

import c.b.a.c.h.i;

import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.f_2;

class PackStateChecker implements Runnable {
    final PackRequestListener listener;
    final i task;
    PackStateChecker(PackRequestListener l,i t) {
        listener = l;
        task = t;
    }
    @Override
    public void run() {
        try
        {
            AssetPackState packState = (AssetPackState) ((f_2) task.j()).e().get(listener.packName);
            if (packState != null) {
                int status = packState.i();
                Log.d("PlayAssetDeliveryMgr", "getPackStates status:" + status);
                switch(status) {
                    case 4: { // completed
                        listener.manager.LoadAssetPackDone();
                    }break;
                    case 8: { // not installed
                        listener.manager.RequestAssetPack(listener.packName);
                    }break;
                }
            }else{
                Log.d("PlayAssetDeliveryMgr", "getPackStates status is null");
                listener.manager.RequestAssetPack(listener.packName);
            }
        }catch(Exception e) {
            Log.d("MainActivity",String.valueOf(e.getMessage()));
            listener.manager.LoadAssetPackFail(String.valueOf(e.getMessage()));
        }
    }
}
