/*
 * Receives the result of a pack-state query for one asset pack and runs a PackStateChecker for it
 * on the game thread, passing along the manager and pack name.
 */
package com.cocos.game;

import com.cocos.lib.CocosHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackStates;

class PackRequestListener implements OnCompleteListener<AssetPackStates> {
	final PlayAssetDeliveryMgr manager;
    final String packName;
    PackRequestListener(PlayAssetDeliveryMgr mgr,String name)
    {
        manager = mgr;
        packName = name;
    }

    @Override
	public void onComplete(Task<AssetPackStates> task) {
		CocosHelper.runOnGameThread(new PackStateChecker(this, task));
	}
}
