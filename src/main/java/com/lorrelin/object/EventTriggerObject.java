/*
 * Describes one trigger of an event: its id, the owning event id, a type string whose known values
 * are the TYPE_ constants, and a raw JSON value string. The value is parsed on demand, as either
 * an object or an array.
 */
package com.lorrelin.object;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTriggerObject{

	public static final String CONDITION = "condition";
	
	public static final String TYPE_QRCODE = "trigger_qrcode";
	public static final String TYPE_BEACON = "trigger_beacon";
	public static final String TYPE_GPS = "trigger_gps";
	public static final String TYPE_ANSWER = "trigger_answer";
	
	private String id;
	private String eventId;
	private String type;
	private String value;	
	
	public EventTriggerObject(String id, String eventId, String type, String value){
		this.id = id;
		this.eventId = eventId;
		this.type = type;
		this.value = value; 
	}

	public String getId(){
		return id;
	}
	
	public String getEventId(){
		return eventId;
	}
	
	public String getType(){
		return type;
	}
	
	/**
	 * Parses value again on every call. If the JSON is malformed, or the value is an array, the
	 * exception is printed and null is returned, so callers must check for null.
	 */
	public JSONObject getValueJSONObject(){
		JSONObject object = null;
		try {
			object = new JSONObject(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return object;
	}
	
	/**
	 * Same approach for array-shaped values; a value shaped as an object gives null here.
	 */
	public JSONArray getValueJSONArray(){
		JSONArray array = null;
		try {
			array = new JSONArray(value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return array;
	}
}
