/*
 * Checks, under Robolectric, that Util fills model objects from JSON and reads list answers. The
 * first test covers nested objects, integer flags read as booleans, and null and unknown keys. The
 * second covers bare arrays, a single object and a paged answer with its next URL.
 */
package co.brivovik.jamo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.brivovik.jamo.model.Action;
import co.brivovik.jamo.model.Workout;
import co.brivovik.jamo.model.WorkoutComment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void savesNestedObjectsByKeyAndBooleansFromIntegers() throws Exception {
		Action action = new Action();
		// The key "unknown" matches no field, and saveObject must skip it without throwing, or the
		// test fails.
		Util.saveObject(new JSONObject("{\"id\": 7, \"waitforturn\": 1, \"opponent_user\": {\"username\": \"bo\"},"
				+ " \"workout\": {\"name\": \"Salsa\", \"popular\": 0}, \"token\": null, \"unknown\": 3}"), action);
		assertEquals(7, action.id);
		assertTrue(action.waitforturn);
		assertEquals("bo", action.opponent_user.username);
		assertEquals("Salsa", action.workout.name);
		assertFalse(action.workout.popular);
		assertNull(action.token);
	}

	@Test
	public void parsesArraysSingleObjectsAndPagesWithNext() {
		List<Workout> list = Util.parseResult("[{\"id\": 1}, {\"id\": 2}]", "Workout");
		assertEquals(2, list.get(1).id);
		// A lone object, not wrapped in an array, still comes back as a one-item list.
		assertEquals(1, Util.parseResult("{\"id\": 3}", "Workout").size());

		String page = "{\"results\": [{\"text\": \"hi\", \"user\": {\"id\": 4}}], \"next\": \"https://app.example/n/\"}";
		List<WorkoutComment> comments = Util.parseResult(page, "WorkoutComment");
		assertEquals(4, comments.get(0).user.id);
		assertEquals("https://app.example/n/", Util.parseResultNext(page, "WorkoutComment"));
		// The next URL is null when next is null, and also when results is empty even though a
		// next URL is given, as the following line shows.
		assertNull(Util.parseResultNext("{\"results\": [{\"text\": \"hi\"}], \"next\": null}", "WorkoutComment"));
		assertNull(Util.parseResultNext("{\"results\": [], \"next\": \"https://app.example/n/\"}", "WorkoutComment"));
	}
}
