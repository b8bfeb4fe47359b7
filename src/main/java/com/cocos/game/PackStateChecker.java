/*
 * Runs on the game thread after a pack-state query and chooses the next step for one pack.
 * COMPLETED finishes the load and NOT_INSTALLED, or a missing entry, starts a fetch. Any exception
 * reports failure to the script side; this includes a failed task, because getResult throws for
 * one. Other statuses do nothing here, and the manager's state listener follows them.
 */
package com.cocos.game;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

class PackStateChecker implements Runnable {
    final PackRequestListener listener;
    final Task<AssetPackStates> task;
    PackStateChecker(PackRequestListener l,Task<AssetPackStates> t) {
        listener = l;
        task = t;
    }
    @Override
    public void run() {
        try
        {
            // getResult throws if the task failed, so that path ends in the catch below.
            AssetPackState packState = task.getResult().packStates().get(listener.packName);
            if (packState != null) {
                int status = packState.status();
                Log.d("PlayAssetDeliveryMgr", "getPackStates status:" + status);
                switch(status) {
                    case AssetPackStatus.COMPLETED: {
                        listener.manager.LoadAssetPackDone();
                    }break;
                    case AssetPackStatus.NOT_INSTALLED: {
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
