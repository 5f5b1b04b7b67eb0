/*
 * Plain leaderboard entry record, filled from JSON by Util.saveObject.
 */
package co.brivovik.jamo.model;

public class WorkoutLeader {
	public String username;
	public int score;
	public String facebookId;
	public String pictureFile;
}
