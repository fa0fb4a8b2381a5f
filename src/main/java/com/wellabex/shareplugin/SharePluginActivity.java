/*
 * Relays Android share results back to Unity: the request code picks the Unity object and method
 * to call, and the result code picks the message string.
 */
package com.wellabex.shareplugin;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class SharePluginActivity extends UnityPlayerNativeActivity {
	
	private static final String PLUGIN_TAG = "SHAREPLUGIN";
	/**
	 * These codes are matched in onActivityResult; any other request code is only logged.
	 */
	private static final int REQUEST_IMAGE_SHARE = 1;
	private static final int REQUEST_TEXT_SHARE = 2;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(PLUGIN_TAG, "onActivityResult. requestCode: " + requestCode + ", resultCode " + resultCode + " (RESULT_OK="+ RESULT_OK+")");
		
		if(requestCode == REQUEST_IMAGE_SHARE){
			// Any result other than RESULT_OK, including a cancelled share, is reported as no
			// result; both strings still end in ",true".
			if(resultCode == RESULT_OK){
				Log.d(PLUGIN_TAG, "Sending ok message to Unity  GameEngine.ShareImage(androidshare,true)");
				UnityPlayer.UnitySendMessage("SelfieManager", "OnSharedImage", "androidshare_result_ok,true");
			}else{
				Log.d(PLUGIN_TAG, "Sending error message to Unity  GameEngine.ShareImage(androidshare,true)");
				UnityPlayer.UnitySendMessage("SelfieManager", "OnSharedImage",  "androidshare_no_result,true");
			}
		}
		else if (requestCode == REQUEST_TEXT_SHARE) {
			// Same split as the image branch, but sent to ShareManager.OnSharedText.
			if(resultCode == RESULT_OK){
				Log.d(PLUGIN_TAG, "Sending ok message to Unity  GameEngine.ShareImage(androidshare,true)");
				UnityPlayer.UnitySendMessage("ShareManager", "OnSharedText", "androidshare_result_ok,true");
			}else{
				Log.d(PLUGIN_TAG, "Sending error message to Unity  GameEngine.ShareImage(androidshare,true)");
				UnityPlayer.UnitySendMessage("ShareManager", "OnSharedText",  "androidshare_no_result,true");
			}
		}
	}
}
