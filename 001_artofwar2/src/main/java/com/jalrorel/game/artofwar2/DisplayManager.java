/*
 * Keeps one lazily created shared instance that switches the app-wide current Displayable held in
 * AppCtrl, calling onHide on the old one before onShow on the new one. The constructor fetches the
 * vibrator service once into a static field, so AppCtrl.context must be set before the first
 * getInstance.
 */
package com.jalrorel.game.artofwar2;

import android.content.Context;
import android.os.Vibrator;

public final class DisplayManager {
	private static DisplayManager instance;
	
	private static Vibrator vibrator = null;

	public DisplayManager() {
    	if (vibrator == null)
    		vibrator = (Vibrator) AppCtrl.context.getSystemService(Context.VIBRATOR_SERVICE);
    }
	
	public static DisplayManager getInstance() {
		if (instance == null)  {
			instance = new DisplayManager();
		}
		return instance;
	}

	public static Displayable getCurrentDisplayable() {
		return AppCtrl.currentDisplayable;
	}
	
	public final void setDisplayable(final Displayable d) {
		synchronized (this) {
	        if (AppCtrl.currentDisplayable != null) {
	        	AppCtrl.currentDisplayable.onHide();
	        }
	        
			AppCtrl.currentDisplayable = d;
			
			// A Displayable that is also a DeviceInfo becomes the current canvas; otherwise the
			// previous canvas stays in place.
			if ((d != null) && (d instanceof DeviceInfo)) {
				AppCtrl.currentCanvas = (DeviceInfo)d;
			}

			if (AppCtrl.currentDisplayable != null) {
	        	AppCtrl.currentDisplayable.onShow();
	        }
		}
	}
}
