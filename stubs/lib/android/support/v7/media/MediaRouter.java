// Stand-in for the support library's media router (not served), for cast devices. No route
// exists until a test or run adds one with addRoute; selectRoute tells the callbacks.
package android.support.v7.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MediaRouter {
	private static MediaRouter instance;
	private Context context;
	private final List<Callback> callbacks = new ArrayList<Callback>();
	private final List<RouteInfo> routes = new ArrayList<RouteInfo>();

	public static MediaRouter getInstance(Context context) {
		// One router for each application, so that a new start of the app finds no route.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new MediaRouter();
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public void addCallback(Callback callback) {
		callbacks.add(callback);
	}

	/**
	 * Empty until addRoute is called, unlike the support library, whose list always holds the
	 * default route.
	 */
	public List<RouteInfo> getRoutes() {
		return routes;
	}

	public void addRoute(RouteInfo route) {
		routes.add(route);
		for (Callback callback : new ArrayList<Callback>(callbacks)) {
			callback.onRouteAdded(this, route);
		}
	}

	public void selectRoute(RouteInfo route) {
		for (Callback callback : new ArrayList<Callback>(callbacks)) {
			callback.onRouteSelected(this, route);
		}
	}

	public static class RouteInfo {
		private final String name;

		public RouteInfo(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static abstract class Callback {
		public void onRouteAdded(MediaRouter router, RouteInfo route) {
		}

		public void onRouteSelected(MediaRouter router, RouteInfo route) {
		}
	}
}
