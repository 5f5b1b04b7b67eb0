/*
 * Serializable workout record filled from JSON by Util.saveObject. getVideoURL and getImageURL
 * prefix the stored relative names with fixed hosts and do no checks on those names.
 */
package co.brivovik.jamo.model;

import java.io.Serializable;

public class Workout implements Serializable {
	public int id;
	public String name;
	public String details;
	public String videoURL;
	public String pictureFile;
	public String productid;
	public String sensorFile;
	public User user;
	public int numLikes;
	public int numComments;
	public int numViews;
	public String date_added;
	public int length;
	public boolean favorite;
	public boolean popular;
	public boolean boughtByMe;
	public boolean likedByMe;

	
	public String getVideoURL() {
		return "http://video.example/"+videoURL;
	}
	
	public String getImageURL() {
		return "http://media.example/"+pictureFile;
	}
	
}
