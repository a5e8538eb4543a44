// Stand-in for Google Play services' analytics HitBuilders. Real hits are dispatched by the Play
// services app on a device, which no registry serves. Here a builder only makes the map of a hit:
// "&t" is its hit type.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}
}
