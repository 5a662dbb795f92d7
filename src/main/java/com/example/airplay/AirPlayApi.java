/*
 * Plugin that starts CastScreenActivity to play a URL once the PHONE permission is granted, then
 * reports the playback position when that screen returns. play() passes urlString and seekTime as
 * extras and launches with request code 0; the ActivityEvent built in the constructor checks for
 * that code in onActivityResult and forwards currentPosition through onResult.
 */
package com.example.airplay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;

public class AirPlayApi extends PluginBase {
	public AirPlayApi() {
		new ActivityEvent() {
			public void onCreate() {
				super.onCreate();
			}
			public void onResume() {
				super.onResume();
			}
			public void onPause() {
				super.onPause();
			}
			public void onDestroy() {
				super.onDestroy();
			}
			
			public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
				super.onActivityResult(requestCode,resultCode,data);
				Log.e("TAG", "onActivityResult--------------------------------");
				// Request code 0 is the one play() uses to launch CastScreenActivity; only result
				// code 2 carries currentPosition and sends the "airplayClose" result.
				if (requestCode == 0) {
		        	if (resultCode == 2) {
		        		Bundle bundle = data.getExtras();
		        		int current = bundle.getInt("currentPosition");
		        		onResult("airplayClose", current);
		        	}
		        }
			};
		};
	}
	
	@Override
	public String name() {
		return "fm.airplay";
	}
	
	private void play(final PluginRequest request) {
		requestPermissions(Permission.PHONE, 22, new Permission.PermissionReceiver() {
			@Override
			protected void onRequestPermissionsResult(boolean allowed) {
				if (allowed) {
					// Missing request values default to an empty URL and a seek time of 0.
					String urlString = request.getString("urlString", "");
					int seekTime = request.getInt("seekTime", 0);
					Intent intent = new Intent(context, CastScreenActivity.class);
					intent.putExtra("seekTime", seekTime);
					intent.putExtra("urlString", urlString);
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(context, "权限被拒绝", Toast.LENGTH_SHORT).show();
					Log.e("TAG", "----------------权限被拒绝");
				}
			}
		});
	}
}
