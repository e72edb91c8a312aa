package com.garrofen.mukninsyaikh;

import android.content.Context;

final class AppName
{
	private AppName()
	{
	}

	/** The string resource of the application's label, or 0 when the label is no resource. */
	static int resolveId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int id)
	{
		// An id of 0 (a label that is no resource) falls back to the label the package manager
		// loads.
		if (id > 0)
		{
			return context.getString(id);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
