/*
 * Holds a width and height and scales them to fit a bounding box while keeping the aspect ratio.
 */
package com.briravex.utilities;

public class Size {
	private int iWidth, iHeight;
	
	Size (int w, int h) {
		this.iWidth = w;
		this.iHeight = h;
	}
	
	public int resize (int max_width, int max_height) {
		// Scales by the smaller ratio so both sides fit, then returns the old width over the new
		// one in integer division: 400x300 into 100x100 gives ratio 0.25, size 100x75 and returns
		// 4, while 250 wide shrunk to 100 returns 2.
		float width_ratio = (float) max_width / iWidth;
		float height_ratio = (float) max_height / iHeight;
		float ratio = Math.min(width_ratio, height_ratio);
		int previous_width = iWidth;
		iWidth = Math.round(iWidth * ratio);
		iHeight = Math.round(iHeight * ratio);
		return Math.round(previous_width / Math.max(iWidth, 1));
	}
	
	public boolean isGreater (int max_width, int max_height) {
		return ((iWidth > max_width) || (iHeight > max_height));
	}
	
	public boolean isLess (int max_width, int max_height) {
		return ((iWidth < max_width) && (iHeight < max_height));
	}
	
	public boolean isEqual (int w, int h) {
		return (iWidth == w && iHeight == h);
	}
	
	public int getWidth() {
		return iWidth;
	}
	
	public int getHeight() {
		return iHeight;
	}
}
