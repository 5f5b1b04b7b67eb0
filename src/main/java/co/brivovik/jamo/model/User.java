/*
 * Serializable account record, filled from server JSON by Util.saveObject and kept as
 * MyApplication.mMyself. Its email, password and facebookId decide which credentials the Auth
 * request classes send.
 */
package co.brivovik.jamo.model;

import java.io.Serializable;

public class User implements Serializable {
	public int id;
	public String username;
	public String email;
	public String password;
	public String pictureFile;
	public String details;
	public String facebookId;
	
	public boolean isPartyHost;
	
	public int wins;
	public int loses;
	
	public int credit;
	public int score;
	
    public boolean followedByMe;
    public int numfollowers;
    public int numfollows;
	
	/**
	 * A non-empty pictureFile wins; otherwise a non-null facebookId, even an empty one, selects
	 * the Graph picture; only when both are missing is the placeholder used.
	 */
	public String getProfileURL() {
		if (pictureFile != null && pictureFile.length() > 0)
			return "http://media.example/"+pictureFile;
		else if (facebookId != null)
			return "http://graph.facebook.com/"+facebookId+"/picture?type=square";
		else
			return "http://media.example/img/placeholder_profile.png";
	}
}
