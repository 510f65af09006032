// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), which needs Google
// Play services and the ad servers: here the banner is a plain grey box labelled as an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * Only sets a label; the real view requests an ad.
	 */
	public void loadAd(AdRequest adRequest) {
		setText("Ad banner");
	}
}
