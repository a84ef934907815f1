/*
 * Width follows the parent's spec, where the SDK's banner sizes itself to its ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ads SDK's banner view (the SDK is not served by the registry): it takes the
 * banner's place in the layout, with no height, and serves no ads.
 */
public class AdView extends View {
	public AdView(Context context, AttributeSet attributes) {
		super(context, attributes);
	}

	@Override
	protected void onMeasure(int width_measure_spec, int height_measure_spec) {
		setMeasuredDimension(getDefaultSize(0, width_measure_spec), 0);
	}

	public void loadAd(AdRequest request) { }

	public void destroy() { }
}
