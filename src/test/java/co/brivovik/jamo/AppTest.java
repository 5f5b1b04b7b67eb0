/*
 * Base class for the Robolectric tests. It starts the stub servers before each test, and after
 * each test it shuts down PubNub and stops the Volley queue. waitFor idles the main looper until a
 * condition holds, so answers from the network threads can be delivered. signIn and workout build
 * a User and a Workout from the stub backend's own JSON, the same way the app would receive them.
 */
package co.brivovik.jamo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.brivovik.jamo.model.User;
import co.brivovik.jamo.model.Workout;
import co.brivovik.jamo.util.Util;

import com.pubnub.api.Pubnub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Backend;
import stubs.StubServers;

/**
 * The test harness: starts the stand-in servers once for all tests, waits for Volley's and
 * PubNub's answers by idling the main looper, and signs in seeded users.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startStandIns() throws Exception {
		// This runs before every test, not once per class.
		StubServers.start();
	}

	@After
	public void stopClients() {
		Pubnub pubnub = MyApplication.myApplication.getPubnub();
		if (pubnub != null) pubnub.shutdown();
		MyApplication.myApplication.getRequestQueue().stop();
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		// Twenty seconds is the limit, and the condition is checked after each idle.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling runs the callbacks that the network threads have posted to the main looper,
			// and the short sleep lets those threads make progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected static Backend backend() {
		return StubServers.backend;
	}

	/** Signs in a seeded user as a sign-in leaves it: the server's user with its password. */
	protected static User signIn(String email) throws Exception {
		Backend.User seeded = backend().userByEmail(email);
		User user = new User();
		// The user is seen through its own eyes, so the JSON carries what its owner would see.
		Util.saveObject(backend().userJson(seeded, seeded), user);
		// The JSON carries no password, so it is copied from the seed, the same way a sign-in
		// keeps the entered password.
		user.password = seeded.password;
		MyApplication.myApplication.mMyself = user;
		MyApplication.myApplication.saveUser(user);
		return user;
	}

	/** A workout as the app's list gets it, seen by the signed-in user. */
	protected static Workout workout(int id) throws Exception {
		User me = MyApplication.myApplication.mMyself;
		Workout workout = new Workout();
		// Workout ids start at 1 and the backend list starts at 0. With nobody signed in, the JSON
		// is built for a null viewer.
		Util.saveObject(backend().workoutJson(backend().workouts.get(id - 1), me == null ? null : backend().user(me.id)),
				workout);
		return workout;
	}
}
