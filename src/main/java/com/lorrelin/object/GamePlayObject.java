/*
 * Holds the runtime state of one guide game: its stages, maps, per-stage conversations and
 * instructions, ad, schedule, event and exhibitor lists, and the player's current target, marker
 * and position. The constructor sets indices and marker ids to -1 or 0 and builds both image URIs
 * from ids, and stages and maps are then appended through addStage and addMap before any lookup
 * can find them. Target setters resolve marker ids through the stage list, and setting a user
 * marker clears the GPS fix while setting a GPS fix clears the marker. In puzzle mode
 * updateMultiRoute replaces the stage list with the selected route's order and renumbers the
 * stages.
 */
package com.lorrelin.object;

import android.net.Uri;
import android.util.Log;

import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class GamePlayObject {
	
	private int gameId;
	private String gameName;
	
	private int gameSponsor;
	private String gameIntro;
	private String gameImgUri;

	private int userId;
	private String userImageUri;
	private String userName;
	
	/**
	 * Location code read by the is and contain methods: 1 counts as indoor, 0 as outdoor and 2 as
	 * mixed, while containGps also accepts 3.
	 */
	private int isIndoor; 
	private boolean gameStageSquence;
	private int gameStep;
	private int currentStage;

	private int[] mapIdArray;
	private ArrayList<MapObject> mapArray;
	/**
	 * Index into mapArray; getMap(int) and both setCurrentMapIndex overloads move it, and getMap()
	 * reads through it.
	 */
	private int currentMapIndex;

	private int currentTargetIndex;
	/**
	 * Spot key of the current target, -1 until setCurrentTargetSpot stores one.
	 */
	private int currentTargetSpotKeyId = -1;
	private int currentUserMarkerId;
	private int currentTargetMarkerId;
	/**
	 * Map-space user position, -1 until setCurrentUserMapPosition runs; kept apart from the GPS
	 * pair below.
	 */
	private double longPos = -1;
	private double latPos = -1;
	/**
	 * GPS fix, put back to -1 whenever a user marker id is set.
	 */
	private double gpsLong = -1;
	private double gpsLat = -1;

	private ArrayList<StagePlayObject> stagePlayObjectList;
	
	/**
	 * Keyed by stage; each value is an inner map from conversation position to a list of
	 * ConversationObject, so readers must cast it back.
	 */
	private HashMap<Integer,Object> conversationMap;
	/**
	 * Instructions per stage key, kept in the order they were added.
	 */
	private HashMap<Integer,ArrayList<String>> instructionMap;

	private ArrayList<ScheduleObject> scheduleList;
	private ArrayList<ActivityObject> activityList;
	private ArrayList<AdObject> adList;

	private ArrayList<EventObject> eventList;

	private ArrayList<AdObject> adTimerList;
	private ArrayList<ExhibitorObject> exhibitorList;
	private String mode;
	/**
	 * Spot key set directly by the caller; -1 means none.
	 */
	private int directSpotKeyId = -1;
	private Puzzle puzzle;
	
	private int noAd;
	private int hasGuideCoupon;

	private MultipleRouteObject multipleRoute;
	
	private int guideNew;
	private String exitGuidance;
	
	public int getGuideNew() {
		return guideNew;
	}

	public String getExitGuidance() {
		return exitGuidance;
	}


	public void setMode(String mode){
		this.mode = mode;
	}
	
	public String getMode(){
		return mode;
	}
	
	public ArrayList<AdObject> getAdList(){
		return adList;
	}
	
	public void setAdList(ArrayList<AdObject> adList){
		this.adList = adList;
	}
	
	public ArrayList<AdObject> getAdTimerList(){
		return adTimerList;
	}
	
	public void setAdTimerList(ArrayList<AdObject> adList){
		this.adTimerList = adList;
	}
	
	public void setScheduleList(ArrayList<ScheduleObject> list){
		this.scheduleList = list;
	}
	
	public void setActivityList(ArrayList<ActivityObject> list){
		this.activityList = list;
	}
	

	public ArrayList<ActivityObject> getActivityList(){
		return activityList;
	}
	
	public void setExhibitorList(ArrayList<ExhibitorObject> list) {
		this.exhibitorList = list;
	}
	
	public ArrayList<ExhibitorObject> getExhibitorList() {
		return exhibitorList;	
	}
	
	public int getCurrentTargetIndex(){
		return currentTargetIndex;
	}
	
	public int getCurrentUserMarkerId(){
		return currentUserMarkerId;
	}
	
	/**
	 * targetIndex is a position in the stage list, not a spot key; -1 clears the target marker,
	 * and any other value must be a valid index or the list lookup throws.
	 */
	public void setCurrentTargetIndex(int targetIndex){
		currentTargetIndex = targetIndex;
		
		if ( targetIndex==-1 ){
			currentTargetMarkerId = -1;
		} else {
			currentTargetMarkerId = stagePlayObjectList.get(targetIndex).getMarkerId();
		}
		
	}
		
	/**
	 * Unlike setCurrentTargetIndex, a key with no matching stage is still stored but leaves the
	 * previous target marker id in place.
	 */
	public void setCurrentTargetSpot(int keyId){
		currentTargetSpotKeyId = keyId;
		StagePlayObject stagePlayObj = getStageByKeyId(keyId);
		if ( stagePlayObj!=null ) currentTargetMarkerId = stagePlayObj.getMarkerId();
	}
	
	public int getCurrentTargetSpot(){
		return currentTargetSpotKeyId;
	}
		
		
	public ArrayList<ScheduleObject> getScheduleList(){
		return scheduleList;
	}
	
	public int getCurrentTargetMarkerId(){
		return currentTargetMarkerId;
	}
	
	/**
	 * Switching to marker-based location drops the GPS fix, so getCurrentUserGpsPosition reports
	 * -1, -1 afterwards.
	 */
	public void setCurrentUserMarkerId(int userMarkerId){
		currentUserMarkerId = userMarkerId;
		gpsLong = -1;
		gpsLat = -1;
	}
	
	public void setCurrentUserMapPosition(double userLong,double userLat){
		longPos = userLong;
		latPos = userLat;
	}
	
	public void setCurrentUserGpsPosition(double userLong,double userLat){
		gpsLong = userLong;
		gpsLat = userLat;
		// A GPS fix replaces marker-based location, so the current user marker reads -1 until a
		// marker is set again.
		currentUserMarkerId = -1;
	}
	
	public double[] getCurrentUserMapPosition(){
		// A new array is built on each call, so callers can change it without touching the stored
		// coordinates.
		double[] coord = new double[2];
		coord[0] = longPos;
		coord[1] = latPos;
		return coord;
	}
	
	public double[] getCurrentUserGpsPosition(){
		double[] coord = new double[2];
		coord[0] = gpsLong;
		coord[1] = gpsLat;
		return coord;
	}
	
	public int getCurrentMapIndex(){
		return currentMapIndex;
	}
	
	/**
	 * The map list is created on first add, so getMapArray returns null until then.
	 */
	public void addMap(MapObject map){
		if ( mapArray==null ){
			mapArray = new ArrayList<MapObject>();
		}
		mapArray.add(map);
	}

	public ArrayList<MapObject> getMapArray(){
		return mapArray;
	}
	
	
	public int getIndoor(){
		return isIndoor;
	}
	
	public boolean isIndoor(){
		return isIndoor==1;
	}
	public boolean isOutdoor(){
		return isIndoor==0;
	}
	
	public boolean isMixdoor(){
		return isIndoor==2;
	}
	
	public GamePlayObject(	int id,
							String gName,
							String gIntro,
							String gImgUri,
							boolean gStageSqu,
							int stepAfterFinish,
							int gSponsor,
							int uId,
							String uName,
							String uImgUri,
							int isIndoor,
							int[] gameMapId,
							String exitGuidance,
							int noAd,
							int hasGuideCoupon,
							int guideNew){

		gameId = id;
		gameName = gName;
		gameIntro = gIntro;
		gameImgUri = "file://"+Constant.IMAGE_FOLDER_PATH+gameId+"/guideImage.jpg";		
		gameStageSquence = gStageSqu;	
		this.stagePlayObjectList = new ArrayList<StagePlayObject>();
		gameStep = stepAfterFinish;
		// -1 means no stage has been chosen yet.
		currentStage = -1;	
		this.conversationMap = new HashMap<Integer,Object>();
		this.instructionMap = new HashMap<Integer,ArrayList<String>>();
		gameSponsor = gSponsor;
		
		userId = uId;
		this.userName = uName;
		this.userImageUri = "file://"+Constant.USER_FOLDER_PATH+"user_"+userId+"_image.png";
		
		this.isIndoor = isIndoor;
		this.mapIdArray = gameMapId;
		
		this.exitGuidance = exitGuidance;
		
		this.noAd = noAd;
		this.hasGuideCoupon = hasGuideCoupon;
		this.guideNew = guideNew;
		
		// Start on the first map with no target and no known user or target marker.
		currentMapIndex = 0;
		currentTargetIndex = -1;
		this.currentUserMarkerId = -1;
		this.currentTargetMarkerId = -1;
		
	}
	
	
	public void setGameStep(int gameStep){
		this.gameStep = gameStep;
	}
	
	
	public void setCurrentStage(int stageId){
		this.currentStage = stageId;
	}

	
	public void addStage(StagePlayObject newStage){
		this.stagePlayObjectList.add(newStage);
	}

	
	// conversationMap is a map in map.
	// key = Stage Id
	// value = HashMap<Integer,ArrayList<ConversationObject>>
	// key in inner map = position of the conversation, value = its conversations
	public void addConversation(int stageKeyId,int position,ConversationObject newConversation){
		try{
			// Three cases: stage and position both known, so the conversation is appended to the
			// existing list; stage known but position new, so a one-item list is put under that
			// position; or stage new, so a fresh inner map holding that list is stored.
			if ( conversationMap.get(stageKeyId)!=null ){
				if ( ((HashMap<Integer,ArrayList<ConversationObject>>)conversationMap.get(stageKeyId)).get(position)!=null ){
					ArrayList<ConversationObject> conversationList = ((HashMap<Integer,ArrayList<ConversationObject>>)conversationMap.get(stageKeyId)).get(position);
					conversationList.add(newConversation);
					((HashMap<Integer,ArrayList<ConversationObject>>)conversationMap.get(stageKeyId)).put(position, conversationList);
				} else {
					HashMap<Integer,ArrayList<ConversationObject>> conMap = new HashMap<Integer,ArrayList<ConversationObject>>();
					ArrayList<ConversationObject> conversationList = new ArrayList<ConversationObject>();
					conversationList.add(newConversation);
					((HashMap<Integer,ArrayList<ConversationObject>>)conversationMap.get(stageKeyId)).put(position,conversationList);
				}
			} else {			
				HashMap<Integer,ArrayList<ConversationObject>> conMap = new HashMap<Integer,ArrayList<ConversationObject>>();
				ArrayList<ConversationObject> conversationList = new ArrayList<ConversationObject>();
				conversationList.add(newConversation);
				conMap.put(position, conversationList);
				conversationMap.put(stageKeyId, conMap);
			}

		} catch (Exception e){
			// A failed cast or other error is only logged, so that conversation is not stored.
			Log.e("gamePlayObj",e.toString());
		}
		
	}
	
	
	public void addInstruction(int stageKeyId,String instruction){
		try{
			// Appends to the stage's existing list, or starts a one-item list for a stage seen for
			// the first time.
			if ( instructionMap.get(stageKeyId)!=null ){
				ArrayList<String> newInstruction = new ArrayList<String>();
				newInstruction = instructionMap.get(stageKeyId);
				newInstruction.add(instruction);
				instructionMap.put(stageKeyId, newInstruction);		
			} else {		
				ArrayList<String> newInstruction = new ArrayList<String>();
				newInstruction.add(instruction);
				instructionMap.put(stageKeyId,newInstruction);
			}			
		} catch (Exception e){
			Log.e("gamePlayObj",e.toString());
		}
	}
	
	
	public int getGameId(){
		return this.gameId;
	}
	
	public String getGameName(){
		return this.gameName;
	}
	
	/**
	 * Parses the file URI built in the constructor on each call.
	 */
	public Uri getGameImgUri(){
		return Uri.parse(this.gameImgUri);
	}
	
	
	public String getGameIntro(){
		return this.gameIntro;
	}
	
	public boolean getGameStageSequence(){
		return this.gameStageSquence;
	}
	
	
	public int getGameStep(){
		return this.gameStep;
	}
	
	public int[] getGameMapId(){
		return this.mapIdArray;
	}
	
	public int getCurrentStage(){
		return this.currentStage;
	}
	
	public ArrayList<StagePlayObject> getStageList(){
		return this.stagePlayObjectList;
	}
	
	public void setStageList(ArrayList<StagePlayObject> slist){
		this.stagePlayObjectList = slist;
	}
	
	public ArrayList<ConversationObject> getConversationArray(int stageKeyId,int position){
		ArrayList<ConversationObject> conversationList = null;
		try{
			@SuppressWarnings("unchecked")
			HashMap<Integer,ArrayList<ConversationObject>> map = ((HashMap<Integer,ArrayList<ConversationObject>>) conversationMap.get(stageKeyId));
			if ( map != null ){
				conversationList = map.get(position);
			}
		} catch (Exception e){
			Log.e("GamePlayObject",e.toString());
			return null;
		}
		
		return conversationList;
	}
	
	public ArrayList<String> getInstructionArray(int stageId){
		ArrayList<String> instructionList = null;
		
		try {
			// Null when no instruction was ever added for this stage id.
			instructionList = instructionMap.get(stageId);
		} catch(Exception e){
			Log.e("GamePlayObject",e.toString());
			return null;
		}
	
		return instructionList;
	}
	
	public int getGameSponsor(){
		return this.gameSponsor;
	}
	
	
	public int getUserId(){
		return this.userId;
	}
	
	public String getUserName(){
		return this.userName;
	}
	
	public String getUserImageUri(){
		return this.userImageUri;
	}
	
	
	public boolean containBeacons(){
		// True for codes 1 and 2.
		return isIndoor==1 || isIndoor==2;
	}

	public boolean containGps(){
		// True for codes 0, 2 and 3, so code 2 is the only one that reports both beacons and GPS.
		return isIndoor==0 || isIndoor==2 || isIndoor==3;
	}

	
	public boolean containCornerMap(){
		// False when no map has been added or no map carries a corner map.
		if ( mapArray!=null ){
			for ( MapObject mapObj : mapArray ){
				if ( mapObj.getCornerMapObject() != null ) return true;
			}
		}
		return false;
	}
	
	public MapObject getMap(int index){
		// Picking a map by index also makes it current, so a later getMap() returns the same map.
		currentMapIndex = index;
		return mapArray.get(index);
	}
	
	
	public void setCurrentMapIndex(int index){
		currentMapIndex = index;
	}
	
	// advances to the next map, wrapping around after the last one
	public void setCurrentMapIndex(){
		// With three maps the index goes 0, 1, 2 and then back to 0; an index already past the end
		// is left as it is.
		if ( currentMapIndex<(mapArray.size()-1) ) currentMapIndex++;
		else if ( currentMapIndex==(mapArray.size()-1) ) currentMapIndex=0;
	}
	
	public MapObject getMap(){
		MapObject map = null;
		// Null when no map was added; otherwise currentMapIndex must be within the list.
		if ( mapArray!=null ){
			map = mapArray.get(currentMapIndex);
		}
		return map;
	}
	
	public MapObject getMapById(int mapId){
		MapObject map = null;
		if ( mapArray!=null ){
			// Linear search where the first map with a matching id wins, or null if none matches.
			for ( MapObject mapObj : mapArray ){
				if ( mapId == mapObj.getMapId() ){
					map = mapObj;
					break;
				}
			}
		}
		return map;
	}
	
	public StagePlayObject getStageByMarkerId(int markerId){
		StagePlayObject sObj = null;
		if ( stagePlayObjectList!=null ){
			// Returns the first stage with this marker id, or null when none has it or the list is
			// null.
			for ( StagePlayObject stageObj : stagePlayObjectList ){
				if ( stageObj.getMarkerId() ==  markerId ){
					sObj = stageObj;
					break;
				}
			}
		}
		return sObj;
	}
	
	
	public StagePlayObject getStageByKeyId(int keyId){
		StagePlayObject sObj = null;
		if ( stagePlayObjectList!=null ){
			// Same search keyed on spot key; setCurrentTargetSpot and updateMultiRoute rely on it
			// returning null for unknown keys.
			for ( StagePlayObject stageObj : stagePlayObjectList ){
				if ( stageObj.getSpotKeyId() ==  keyId ){
					sObj = stageObj;
					break;
				}
			}
		}
		return sObj;
	}

	/**
	 * A third location pair, separate from the map and GPS positions; the getter returns this
	 * array itself, so callers share and can change it.
	 */
	double[] userLocation = new double[]{-1,-1};
	
	public double[] getCurrentUserLocation(){
		return userLocation;
	}
	
	public void setUserLocation(double usrLong,double usrLat){
		userLocation[0] = usrLong;
		userLocation[1] = usrLat;
	}
	
	
	public void setPuzzle(Puzzle puzzle){
		this.puzzle = puzzle;
	}
	
	public Puzzle getPuzzle(){
		return puzzle;
	}
	
	
	public void setDirectSpotKeyId(int directSpotKeyId){
		this.directSpotKeyId = directSpotKeyId;
	}
	
	public int getDirectSpotKeyId(){
		return directSpotKeyId;
	}
	
	
	public int getNoAd(){
		return noAd;
	}
	
	public boolean getHasGuideCoupon(){
		// Stored as an int flag, and only 1 counts as true.
		return hasGuideCoupon==1;
	}

	public void setEventList(ArrayList<EventObject> eventList) {
		this.eventList = eventList;
		
	}
	
	public ArrayList<EventObject> getEventList(){
		return eventList;
	}
	
	public EventObject getEventById(String id){
		// A null id or a missing event list gives null; ids are compared with equals, and the
		// first match is returned.
		if ( eventList!=null && id!=null ){
			for ( EventObject eventObj : eventList ){
				if ( eventObj.getId().equals(id) ) return eventObj;
			}
		}
		return null;
	}

	public void setMultipleRoute(MultipleRouteObject multipleRoute){
		this.multipleRoute = multipleRoute;
	}
	
	public MultipleRouteObject getMultipleRoute(){
		return multipleRoute;
	}

	// in puzzle mode, rebuilds the stage list in the order of the selected route
	public void updateMultiRoute() {
		// Acts only when the mode is puzzle, a multiple route exists with status 1, and its
		// selected route id resolves to a route.
		if ( getMode().equals("puzzle") ){
			MultipleRouteObject multiRouteO = getMultipleRoute();
			if ( multiRouteO!=null && multiRouteO.getStatus()==1 ){
				
				MultipleRouteDetailObject routeO = multiRouteO.getRouteById( multiRouteO.getMultipleRouteId() );
				if ( routeO!=null ){
					
					ArrayList<StagePlayObject> newStageList = new ArrayList<StagePlayObject>();
					String routeString = routeO.getRoute();
					
					try {
						// The route string is a JSON array of spot keys, e.g. [5,2,9]; each key is
						// looked up in the stage list of StaticVarRestore.gamePlayO, and keys
						// without a stage are skipped.
						JSONArray routeArray = new JSONArray(routeString);
						for ( int i=0; i<routeArray.length(); i++ ){

							int spotKeyId = routeArray.getInt(i);
							
							StagePlayObject stageO = StaticVarRestore.gamePlayO.getStageByKeyId( spotKeyId );
							if ( stageO!=null ) newStageList.add(stageO);
							
						}
					} catch (JSONException e) {
						// A malformed route stops parsing, but stages collected before the error
						// are kept and still applied.
						e.printStackTrace();
					}
					
					// Stage ids are renumbered 0, 1, 2 in route order, so [5,2,9] makes spot 5
					// stage 0; an empty result leaves the old stage list untouched.
					if ( newStageList.size()>0 ){
						for ( int i=0; i<newStageList.size(); i++ ){
							newStageList.get(i).setStageId( i );
						}
						setStageList(newStageList);
					}
					
				}
			}
		}
	}
	
}
