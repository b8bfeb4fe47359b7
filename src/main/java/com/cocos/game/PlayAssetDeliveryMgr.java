/*
 * Loads Play Asset Delivery packs for the game and reports results to the script side by running
 * "ODRMgr.onODRAck" through the Java bridge. InitAssetManager must run before any pack call, since
 * it creates the AssetPackManager and registers the state listener. LoadAssetPack reads the
 * expected size from PADList.json, resets progress and queries the pack's state; PackStateChecker
 * then completes it or fetches it. State updates are moved onto the game thread: downloading maps
 * bytes into progress 0 to 0.5, transferring lets GetProgress step the rest, and completion sets
 * 1.0 and acknowledges success.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayAssetDeliveryMgr {

    private String PAD_LIST_FILENAME = "PADList.json";

    private static final String TAG = "PlayAssetDeliveryMgr";

	private static PlayAssetDeliveryMgr s_instance;

	public static PlayAssetDeliveryMgr GetInstance() {
		if (s_instance == null) {
			synchronized (UUIDManager.class) {
				if (s_instance == null) {
					s_instance = new PlayAssetDeliveryMgr();
				}
			}
		}
		return s_instance;
	}

	public static void DestoryInstance() {
		if(s_instance != null) {
			s_instance.Destroy();
			synchronized (PlayAssetDeliveryMgr.class) {
				s_instance = null;
			}
		}
	}

    private AssetPackManager m_assetPackMgr = null;
    private float m_currentProgress = 0;
    /**
     * When false, LoadAssetPack reports success at once and GetAssetPackPath returns an empty
     * string.
     */
    private boolean m_enable = true;
	/**
	 * Nothing resets this flag, so the cellular-data dialog is offered at most once per instance.
	 */
	private boolean m_waitForWifiConfirmationShown = false;
    /**
     * Latest state while downloading or transferring; set to null on completion, failure or
     * cancel.
     */
    private AssetPackState assetPackState = null;
    private JsonObject m_padListJson = null;
    private int m_totalSize = 0;

	private PlayAssetDeliveryMgr() {}

	protected void Destroy() {
		if(m_assetPackMgr != null) {
			m_assetPackMgr.unregisterListener(assetPackStateUpdateListener);
		}
	}

	public String GetAssetPackPath(String name) {
		if(!m_enable) return "";
		AssetPackLocation assetPackInfo = m_assetPackMgr.getPackLocation(name);
		// getPackLocation returns null while the pack is not installed.
		if(assetPackInfo == null) return null;
		return assetPackInfo.assetsPath();
	}

    public int GetCompletedSize() {
        GetProgress();
        // Completed size is progress times total size, e.g. 0.25 × 200000 = 50000.
        return (int)(GetProgress() * GetTotalSize());
    }

	public float GetProgress() {
        // While transferring, advance the second half of the progress step by step.
        if(GetInstance().assetPackState != null && GetInstance().assetPackState.status() == AssetPackStatus.TRANSFERRING) {
            // Only values from 0.5 to 1.0 are stepped; progress still below half is left as the
            // download set it.
            if(m_currentProgress >= 0.5f && m_currentProgress <= 1.0f) {
                m_currentProgress += 0.05f;
            }
        }
        return m_currentProgress;
	}

    public int GetTotalSize() {
        return m_totalSize;
    }

	public void InitAssetManager(Context context) {
		if(m_assetPackMgr == null) {
			m_assetPackMgr = AssetPackManagerFactory.getInstance(context);
			m_assetPackMgr.registerListener(assetPackStateUpdateListener);
		}
	}

    public void LoadAssetPack(String packName) {

		if(!m_enable) {
			LoadAssetPackDone();
			return;
		}

        if(m_padListJson == null) {
            LoadPadListJson();
        }

        // The total is reset on each load; a pack missing from the JSON, or a missing JSON file,
        // leaves it 0.
        m_totalSize = 0;
        if(m_padListJson != null) {
            JsonElement padJson = m_padListJson.get(packName);
            if(padJson != null) {
                m_totalSize += padJson.getAsInt();
            }
        }

        Log.i(TAG, "LoadAssetPack - " + packName);
        Log.i(TAG, "LoadAssetPack m_totalSize = " + m_totalSize);

        // Progress restarts at 0 before the state query, so the script never sees the previous
        // pack's value.
        m_currentProgress = 0;

        List<String> packNames = Collections.singletonList(packName);
        m_assetPackMgr.getPackStates(packNames).addOnCompleteListener(new PackRequestListener(this,packName));
    }

	final void LoadAssetPackDone() {
		m_currentProgress = 1.0f;
		CocosJavascriptJavaBridge.evalString("ODRMgr.onODRAck(`success`)");
	}

	final void LoadAssetPackFail(String error) {
		// The text goes into a JS template literal; the cellular dialog's refusal, for example,
		// sends "Cancel".
		CocosJavascriptJavaBridge.evalString("ODRMgr.onODRAck(`"+error+"`)");
	}

    private void LoadPadListJson() {
        try {
            StringBuilder builder = new StringBuilder();
            // Reads through AppActivity.s_instanceApp, which must be set before the first
            // LoadAssetPack.
            AssetManager mgr = AppActivity.s_instanceApp.getAssets();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(mgr.open(PAD_LIST_FILENAME)))) {
                String line;
                while((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            String jsonStr = builder.toString();
            Log.d(TAG,"[JAVA] LoadPadListJson:" + jsonStr);
            // Lines are joined without newlines, which JSON parsing does not need; the result maps
            // pack names to sizes.
            m_padListJson = new Gson().fromJson(jsonStr,JsonObject.class);
        }catch(FileNotFoundException exception) {
            exception.printStackTrace();
        }catch(IOException exception) {
            exception.printStackTrace();
        }
    }

    final void RequestAssetPack(String name) {
        List<String> packNames = new ArrayList<>();
        packNames.add(name);
		// fetch starts the download; progress and the result arrive through
		// assetPackStateUpdateListener.
		m_assetPackMgr.fetch(packNames);
    }

  	private void ShowWifiDialog() {
		if(!m_waitForWifiConfirmationShown) {
     		// The dialog's result is moved onto the game thread; acceptance only logs, since the
     		// download continues through later state updates, while refusal reports "Cancel".
     		m_assetPackMgr.showCellularDataConfirmation(AppActivity.s_instance).addOnSuccessListener(new OnSuccessListener<Integer>(){
				@Override
				public void onSuccess(final Integer resultCode){
					CocosHelper.runOnGameThread(new Runnable() {
						@Override
						public void run() {
							if(resultCode == Activity.RESULT_OK) {
								Log.d(TAG, "Confirmation dialog has been accepted.");
							}else if(resultCode == Activity.RESULT_CANCELED) {
								Log.d(TAG, "Confirmation dialog has been denied by the user.");
								LoadAssetPackFail("Cancel");
							}
						}
					});
				}
      		});
			// Set when the dialog is requested, not when it is answered, so repeated
			// WAITING_FOR_WIFI updates do not reopen it.
			m_waitForWifiConfirmationShown = true;
		}
  	}

    public void Cancel(String name) {
    	if (m_assetPackMgr != null) {
			List<String> packNames = new ArrayList<>();
			packNames.add(name);
      		m_assetPackMgr.cancel(packNames);
      		// Only the size is reset here; the progress value is left as it was.
      		m_totalSize = 0;
    	}
  	}

	public void Remove(String name) {
		if (m_assetPackMgr != null) {
			m_assetPackMgr.removePack(name);
			m_totalSize = 0;
		}
	}

	public void SetEnable(boolean enabled) {
		m_enable = enabled;
    }

    /**
     * Each update is moved onto the game thread so these fields and the script calls change on one
     * thread.
     */
    AssetPackStateUpdateListener assetPackStateUpdateListener = new AssetPackStateUpdateListener() {
        @Override
        public void onStateUpdate(final AssetPackState state) {
			CocosHelper.runOnGameThread(new Runnable() {
				@Override
				public void run(){
					Log.i(TAG,"onStateUpdate - " + state.status());

					switch(state.status()) {
						// UNKNOWN is treated as a failure and passes the pack's error code to the
						// script.
						case AssetPackStatus.UNKNOWN:
							LoadAssetPackFail(String.valueOf(state.errorCode()));
							break;
						case AssetPackStatus.PENDING:
                            Log.i(TAG, "Pending");
                            break;
						case AssetPackStatus.DOWNLOADING: {
							GetInstance().assetPackState = state;
							long totalBytes = GetInstance().assetPackState.totalBytesToDownload();
							long downloadedBytes = GetInstance().assetPackState.bytesDownloaded();

							// The download fills the first half of progress: 30 of 120 bytes
							// downloaded gives 0.5 × 0.25 = 0.125.
							m_currentProgress = 0.5f * ((float) downloadedBytes / totalBytes);

						}break;
						case AssetPackStatus.TRANSFERRING:
							GetInstance().assetPackState = state;
							break;
						case AssetPackStatus.COMPLETED:
							GetInstance().assetPackState = null;
							LoadAssetPackDone();
							break;
						case AssetPackStatus.FAILED:
							Log.e(TAG,String.valueOf(state.errorCode()));
							LoadAssetPackFail(String.valueOf(state.errorCode()));
							GetInstance().assetPackState = null;
							break;
						// A cancel clears the state but sends nothing to the script.
						case AssetPackStatus.CANCELED:
							GetInstance().assetPackState = null;
							break;
						case AssetPackStatus.WAITING_FOR_WIFI:
							ShowWifiDialog();
							break;
					}
				}
			});
        }
    };

}
