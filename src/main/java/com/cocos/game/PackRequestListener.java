package com.cocos.game;

import c.b.a.c.h.d_2;
import c.b.a.c.h.i;

import com.cocos.lib.CocosHelper;
import com.google.android.play.core.assetpacks.f_2;

class PackRequestListener implements d_2<f_2> {
	final PlayAssetDeliveryMgr manager;
    final String packName;
    PackRequestListener(PlayAssetDeliveryMgr mgr,String name)
    {
        manager = mgr;
        packName = name;
    }

    @Override
	public void a(i<f_2> task) {
		CocosHelper.runOnGameThread(new PackStateChecker(this, task));
	}
}
