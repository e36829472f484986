package torvito.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * App resources for code that has no Context at hand. init() must run first (App.onCreate).
 */
public class ResourcesUtil {

	private static Context context;

	public static void init(Context context) {
		ResourcesUtil.context = context.getApplicationContext();
	}

	public static String getString(int id) {
		return context.getString(id);
	}

	public static CharSequence getText(int id) {
		return context.getText(id);
	}

	public static int getColor(int id) {
		return ContextCompat.getColor(context, id);
	}
}
