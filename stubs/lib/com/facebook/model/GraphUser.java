// Stand-in for Facebook's SDK (a sign-in service): a Facebook account.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A class built from three values, unlike the SDK's GraphUser interface.
 */
public class GraphUser {
	private final String id;
	private final String name;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	public GraphUser(String id, String name, String email) {
		this.id = id;
		this.name = name;
		properties.put("email", email);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Object getProperty(String propertyName) {
		return properties.get(propertyName);
	}
}
