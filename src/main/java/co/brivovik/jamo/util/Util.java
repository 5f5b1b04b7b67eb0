/*
 * Maps JSON onto model objects by reflection. saveObject copies each key of a JSON object into the
 * public field of the same name, building nested model objects for nested JSON. parseResult turns
 * a response body, whether a bare array, a paged object or a single object, into a list of model
 * instances chosen by simple class name. parseResultNext reads the paging link. Errors are caught
 * per key or per element, so bad input gives partly filled objects or shorter lists rather than an
 * exception.
 */
package co.brivovik.jamo.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	
	public static void saveObject(JSONObject object, Object record) {
   	 Iterator<?> keys = object.keys();
   	 while( keys.hasNext() ){
   		 try {
	            String key = (String)keys.next();
	            // A key with no matching public field throws here and is caught below, so that key
	            // is skipped; JSON null values are also skipped, leaving the field at its default.
	            Field field = record.getClass().getField(key);
	            
	            if (!object.isNull(key)) {
		            Object value = object.get(key);
		            
		            if (value instanceof JSONObject) {
		            	//special case
		            	
		            	//class name comes from the key
		            	String[] bits = key.split("_");
		            	String lastOne = bits[bits.length-1];
		            	String classname = Character.toString(lastOne.charAt(0)).toUpperCase()+lastOne.substring(1);
		            	Class<?> clazz = Class.forName("co.brivovik.jamo.model."+classname);
		            	Object subobj = clazz.newInstance();
		            	saveObject((JSONObject)value, subobj);
		            	field.set(record, subobj);
		            } else {
		            	// Boolean fields expect integers, so 1 gives true and 0 gives false; any
		            	// other value fails the cast and the key is skipped like other errors.
		            	if (field.getType().equals(boolean.class)) {
		            		if ((Integer)value > 0 ) {
				            	field.set(record, true);		            			
		            		} else {
				            	field.set(record, false);		            			
		            		}
		            	} else
		            		field.set(record, value);
		            }
	            }
   		 } catch (Exception e) {
   		 }
	 }
   }

    public static ArrayList parseResult(String response, String className) {

    	ArrayList results = new ArrayList();    	
        JSONArray jsonArray = null;
        JSONObject topJsonObj = null;
        
        // The shape is chosen by the first character only, so a body starting with whitespace goes
        // down the array path.
        if (response.startsWith("{")) {
            try {
            	topJsonObj = new JSONObject(response);
            } catch (Exception e) {
            	return results;
            }

            // A paged object supplies its results array; any other object is wrapped as a
            // one-element array so it yields one record.
            if (topJsonObj.has("results")) {
        	    jsonArray = topJsonObj.optJSONArray("results");
        	    if (jsonArray.length() > 0) {
            	    topJsonObj.optString("next");
        	    }
            } else {
            	jsonArray = new JSONArray();
            	jsonArray.put(topJsonObj);
            }
        } else {
	        try {
	        	jsonArray = new JSONArray(response);
	        } catch (Exception e) {
	        	return results;
	        }
        }
        
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
	        try {
	        	JSONObject objectInArray = jsonArray.getJSONObject(i);
	        	
	        	// className is a simple name resolved inside the model package; an unknown name
	        	// makes every element fail, giving an empty list.
	        	Class<?> clazz = Class.forName("co.brivovik.jamo.model."+className);
	        	Object object = clazz.newInstance();
	        	saveObject(objectInArray,object);
	        	results.add(object);
	        } catch (Exception e) {
	        }    
        }
        
        return results;
    }

    /**
     * Returns the next value only when the body is an object with a non-empty results array and
     * next is a String; arrays, parse failures, empty results or a non-string next give null.
     */
    public static String parseResultNext(String response, String className) {

        JSONObject topJsonObj = null;
        String next = null;
        
        if (response.startsWith("{")) {
            try {
            	topJsonObj = new JSONObject(response);
            } catch (Exception e) {
            	return next;
            }

    	    JSONArray jsonArray = topJsonObj.optJSONArray("results");
    	    if (jsonArray.length() > 0) {
    	    	try { 
    	    		next = (String)topJsonObj.get("next");
    	    	} catch (Exception e) {
    	    		
    	    	}
    	    }
        }
        
        return next;
    }
}
