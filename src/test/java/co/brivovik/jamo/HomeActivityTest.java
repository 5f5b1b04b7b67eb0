package co.brivovik.jamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import co.brivovik.jamo.login.StartActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeActivityTest extends AppTest {

	/** The launcher in the manifest, started with no saved user. Also the README's start run. */
	@Test
	public void launcherWithNoUserShowsListAndStartScreen() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(HomeActivity.class.getName(), launchers.get(0).activityInfo.name);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());

		ListView list = (ListView) home.findViewById(R.id.homeList);
		waitFor("the workouts", () -> list.getAdapter().getCount() == 3);
		System.out.println("First screen: " + home.getTitle() + ", " + list.getAdapter().getCount() + " workouts, then "
				+ started.getComponent().getShortClassName());
	}
}
