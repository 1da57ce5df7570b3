/*
 * Contract a display surface offers to the image processor: lifecycle, setup, frame delivery,
 * readiness and numeric commands.
 */
package com.landato.trinus.video;

import android.graphics.Bitmap;

import com.landato.trinus.ConfigParams;
import com.landato.trinus.Manager;

public interface StreamedSurfaceInt
{
	void begin();
	void end();
	void setup(Manager mng,ConfigParams videoParams);	
	void update(Bitmap b, boolean allSize, boolean resized);
	boolean isReady();
	int getFrames();
	void processCmd(int cmd, int param);

}
