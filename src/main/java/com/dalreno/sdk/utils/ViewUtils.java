/*
 * Resolves resources by type and name at run time within the running app's package, to find views
 * and colors without compiled R constants.
 */
package com.dalreno.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ViewUtils {

	public static int getIdByName(Context context, String type, String name) {
		// getIdentifier returns 0 when no resource of that type and name exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static View find(Activity activity, String type, String name) {
		return activity.findViewById(getIdByName(activity, type, name));
	}

	public static View find(View view, String type, String name) {
		return view.findViewById(getIdByName(view.getContext(), type, name));
	}

	public static int getColor(Context context, String name) {
		// An unknown color name resolves to ID 0, which makes getColor throw
		// Resources.NotFoundException.
		return context.getResources().getColor(getIdByName(context, "color", name));
	}
}
