package com.cocos.game;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.f_2;

class PackStateChecker implements Runnable {
    final PackRequestListener listener;
    final Task<f_2> task;
    PackStateChecker(PackRequestListener l,Task<f_2> t) {
        listener = l;
        task = t;
    }
    @Override
    public void run() {
        try
        {
            AssetPackState packState = task.getResult().e().get(listener.packName);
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
