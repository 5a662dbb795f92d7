package com.amap.api.b;

import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.maps.offlinemap.OfflineMapActivity;

public abstract class b_2 {

	protected OfflineMapActivity a = null;
	
	public abstract void a(View view);
	
	/**
	 * set Activity
	 * @param activity
	 */
	public final void a(OfflineMapActivity activity)
	{
		a = activity;
	}
	
	public abstract void a();	
	
	/**
	 * Show New screen
	 */
	public final void e()
	{
		// Requires the activity to be set first.
		a.showScr();
	}
	
	public abstract RelativeLayout b();
	
	/**
	 * Converts dp to pixels; without an activity the value is returned unscaled.
	 */
	public final int a(float dip)
	{  	
		if(a != null){
			// Android's baseline density is 160 dpi, so at 480 dpi the scale is 3 and 10 dp gives
			// 30 px; adding 0.5 rounds to nearest.
			final float scale = a.getResources().getDisplayMetrics().densityDpi/160.0f; 
			return (int)(dip * scale + 0.5f);    
		}else{
			return (int)dip;
		}
	 }
	
	public boolean d(){
		return true;
	}
	
	public abstract void c();
}
