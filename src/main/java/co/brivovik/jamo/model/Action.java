/*
 * Plain data record for one action, filled field by field from JSON by Util.saveObject, with
 * nested user and workout objects.
 */
package co.brivovik.jamo.model;

public class Action {
	public int id;
	public String token;
	public String date_added;
	public int score;
	public int calories;
	public int length;
	public boolean waitforturn;
	public User user;
	public Workout workout;
	
	public User opponent_user;
	public int opponentscore;
	public String facebookid;
	public int facebookFriend;
}
