// Stand-in for the support library's media route button (not served): a click selects the first
// route that the media router stand-in holds.
package android.support.v7.app;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
	public MediaRouteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		MediaRouter router = MediaRouter.getInstance(getContext());
		if (!router.getRoutes().isEmpty()) {
			router.selectRoute(router.getRoutes().get(0));
		}
		return true;
	}
}
