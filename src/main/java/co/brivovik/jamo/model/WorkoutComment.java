/*
 * Plain comment record, filled from JSON by Util.saveObject.
 */
package co.brivovik.jamo.model;

public class WorkoutComment {
	public User user;
	public String text;
	public String date_added;
}
