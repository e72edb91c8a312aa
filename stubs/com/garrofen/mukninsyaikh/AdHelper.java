/*
 * Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
package com.garrofen.mukninsyaikh;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper
{
	private AdHelper()
	{
	}

	static void loadInto(Activity activity, LinearLayout adLayout)
	{
	}

	static void resume()
	{
	}
}
