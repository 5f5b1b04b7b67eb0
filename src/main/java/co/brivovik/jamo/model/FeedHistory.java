/*
 * Plain feed entry record, filled from JSON by Util.saveObject.
 */
package co.brivovik.jamo.model;

public class FeedHistory {
	public String date_added;
	public int type;
	public User user;
	public Workout workout;
}
