package com.afollestad.materialdialogs.c;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

public class c {

	private static final SimpleArrayMap<String, Typeface> a = new SimpleArrayMap<>();

	/**
	 * Typefaces load from assets under "fonts/<name>" and are cached per name; the lock guards the
	 * shared cache. A failed load returns null and is not cached, so it is retried on the next
	 * call.
	 */
	public static Typeface a(Context context, String font) {
		synchronized (a) {
			if (!a.containsKey(font)) {
				Typeface t;
				try {
					t = Typeface.createFromAsset(context.getAssets(), String
							.format("fonts/%s", font));
				} catch (RuntimeException e) {
					return null;
				}
				a.put(font, t);
			}
			return a.get(font);
		}
	}
}
