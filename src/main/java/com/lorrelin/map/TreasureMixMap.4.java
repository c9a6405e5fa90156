package com.lorrelin.map;
import android.hardware.SensorEventListener;
import android.os.Handler;
import com.lorrelin.asynctask.DBUpdateStageVisitCountAsynctask;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.object.ConversationDialog;
import com.lorrelin.object.CornerMapObject;
import com.lorrelin.object.EventView;
import com.lorrelin.object.ExhibitorsView;
import com.lorrelin.object.MapMarkerObject;
import com.lorrelin.object.MapObject;
import com.lorrelin.object.SearchView;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.parent.BeaconActivity;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.utility.StaticVarRestore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map screen that moves the player between maps and markers using beacon sightings and GPS corner
 * positions. Several flags here are also written from Timer and handler callbacks.
 */
public class TreasureMixMap extends BeaconActivity implements SensorEventListener {
	
	Handler handler;
	
	boolean mapSwitch;
	boolean mapSwitchStart;
	boolean disableInitialCenter;
	/**
	 * Spot key of the last stage handled, or -1 for none. It is static, so it outlives this
	 * activity instance. A beacon for the same spot key is ignored.
	 */
	static int lastStage = -1;
	
	// timer
	Timer timer;
	/**
	 * Seconds since the last accepted beacon, counted in 0.1 steps by initialDetectTimer. It stops
	 * growing just past 11.
	 */
	float timeCounter;
	boolean timerEnd;
	
	/**
	 * Time of the last accepted beacon, as a 14-digit yyyyMMddHHmmss string.
	 */
	String date;
	
	// dialog 
	ConversationDialog talkDialog;
	EventView eventView;
	/**
	 * While false, background notices are held back. Each notice clears it, and a Timer sets it
	 * again 3 seconds later.
	 */
	boolean bgNotice;
	
	SearchView mSearchView;
	ExhibitorsView mExhibitorsView;
	boolean adViewOn;
	
	/**
	 * Up to 20 recently matched markers, oldest first. They are checked before every map is
	 * scanned.
	 */
	Queue<MapMarkerObject> mapMarkerCacheList;
	
	/**
	 * Index into the map array of the map the GPS position was last confirmed on. -1 means none
	 * yet.
	 */
	int cornerMapCurrentId;
	int newCornerIndex;
	/**
	 * Debounce state for doAutoMapSwitchByLocation: the other map seen last and how many times in
	 * a row.
	 */
	int newCornerCounter;
	
	/**
	 * Switches to the first other map that holds markerId. With a dialog open it only offers a
	 * background notice, and returns true if one was offered. When currentMarker is true, a
	 * matching map ends the search without a switch and false is returned.
	 */
	public boolean doAutoMapSwitchByMarker(int markerId, boolean currentMarker, final ImmersiveActivity.PositioningAfterSwitch onSwitch) {
		boolean result = false;
		
		if (talkDialog == null || !talkDialog.getDialogShowStatus()) {
			for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
				if (m.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId()) {
					if (m.containsMarkerWithNoBeacon(markerId)
							&& StaticVarRestore.gamePlayO.getCurrentMapIndex() != StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
						if (!currentMarker) {
							StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(m));
							
							cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							
							result = true;
						}
						break;
					}
				}
			}
					
			if (result) {
				mapSwitch = true;
				
				// mapSwitchStart lets only the first queued runnable start the switch while the
				// flag stays set.
				handler.post(new Runnable() {
					public void run() {
						if (!mapSwitchStart) {
							mapSwitchStart = true;
							executeMapSwitch(onSwitch);
						}
					}
				});
			}
		} else {
			if (bgNotice) {
				int targetMapId = -1;
				
				for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
					if (m.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId()) {
						if (m.containsMarkerWithNoBeacon(markerId)
								&& StaticVarRestore.gamePlayO.getCurrentMapIndex() != StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
							if (!currentMarker) {
								targetMapId = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
								result = true;
							}
							break;
						}
					}
				}
				
				// Only read when result is true, and then it is a valid map index.
				final int mapId = targetMapId;
				StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(markerId);
				
				if (result) {
					talkDialog.setBackgroundNotice(mStage, new SystemDialog.SystemDialogMethod() {

						@Override
						public void systemDialogOnClick() {

							StaticVarRestore.gamePlayO.setCurrentMapIndex(mapId);
							
							cornerMapCurrentId = mapId;
							
							mapSwitch = true;
							disableInitialCenter = true;
							
							// The switch starts 1 second after the tap, with disableInitialCenter
							// already set.
							handler.postDelayed(new Runnable() {
								public void run() {
									if (!mapSwitchStart) {
										mapSwitchStart = true;
										executeMapSwitch(onSwitch);
									}
								}
							}, 1 * 1000);
						}
					});
					
					bgNotice = false;
					
					// Re-armed after 3 seconds, so notices come at most once every 3 seconds.
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						public void run() {
							bgNotice = true;
						}
					}, 3 * 1000);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Moves to the map at cornerMapCurrentId if it is not already shown. Returns false when that
	 * index is -1 or matches no map. No positioning callback is passed.
	 */
	public boolean doManualMapSwitchByLocation() {
		boolean result = false;
		
		for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
			if (StaticVarRestore.gamePlayO.getMapArray().indexOf(m) == cornerMapCurrentId) {
				if (m.getMapId() != StaticVarRestore.gamePlayO.getMap().getMapId()) {
					StaticVarRestore.gamePlayO.setCurrentMapIndex(StaticVarRestore.gamePlayO.getMapArray().indexOf(m));
					result = true;
				}
				
				break;
			}
		}
		
		if (result) {
			mapSwitch = true;
			
			handler.post(new Runnable() {
				public void run() {
					if (!mapSwitchStart) {
						mapSwitchStart = true;
						executeMapSwitch(null);
					}
				}
			});
		}
		
		return result;
	}
	
	/**
	 * Finds the corner-mapped map that contains the GPS point and switches to it only after
	 * repeated sightings. Maps without corners are skipped.
	 */
	public boolean doAutoMapSwitchByLocation(double gpsLong, double gpsLat, final ImmersiveActivity.PositioningAfterSwitch onSwitch) {
		int targetMapIndex = -1;
		boolean notice = false;
		boolean doMapSwitch = false;
		boolean onCurrentMap = false;
		
		for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
			if (m.getCornerMapObject() == null)
				continue;
			
			CornerMapObject cornerMapObject = m.getCornerMapObject();
			
			// check to which map should switch
			double[] mapPosition = CornerPositioningUtils.getMapPosition(gpsLong, gpsLat, 
					cornerMapObject.getTopLeftLong(), cornerMapObject.getTopLeftLat(),
					cornerMapObject.getTopRightLong(), cornerMapObject.getTopRightLat(),
					cornerMapObject.getBottomLeftLong(), cornerMapObject.getBottomLeftLat());
				
			double xPercentage = mapPosition[0];
			double yPercentage = mapPosition[1];
				
			// Inside means both fractions lie in 0..1 inclusive, so a point exactly on an edge
			// (1.0) still counts.
			if (xPercentage >= 0 && xPercentage <= 1) {
				if (yPercentage >= 0 && yPercentage <= 1) {
					// With no confirmed map yet, only the map already shown is adopted. No switch
					// is made from here.
					if (cornerMapCurrentId == -1) {
						if (StaticVarRestore.gamePlayO.getCurrentMapIndex() == StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
							cornerMapCurrentId = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							onCurrentMap = true;
							break;
						}
					} else {
						if (cornerMapCurrentId != StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
							if (newCornerIndex == StaticVarRestore.gamePlayO.getMapArray().indexOf(m)) {
								// Example: if the previous sighting was of another map, this map's
								// sightings over successive calls give 0, 1, 2, 3. The switch
								// fires on the fourth.
								newCornerCounter += 1;
							} else {
								newCornerCounter = 0;
							}
							
							newCornerIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							
							// a different map has to be detected repeatedly before switching to it
							if (newCornerCounter >= 3) {
								newCornerCounter = 0;
								
								// The first map to reach the threshold in this call wins.
								if (!notice) {
									targetMapIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
									notice = true;
								}
							}
						} else {
							targetMapIndex = StaticVarRestore.gamePlayO.getMapArray().indexOf(m);
							
							// Back on the current map, so the debounce starts over.
							newCornerIndex = -1;
							newCornerCounter = 0;
							
							onCurrentMap = true;
							break;
						}
					}
				}
			}
		}
		
		// the user is still inside the current map, so no switch happens
		if (!onCurrentMap)
			doMapSwitch = notice;
		
		if (doMapSwitch) {
			mapSwitch = true;
			// cornerMapCurrentId is set to the same target as the map index, so
			// doManualMapSwitchByLocation agrees with it.
			cornerMapCurrentId = targetMapIndex;
			StaticVarRestore.gamePlayO.setCurrentMapIndex(cornerMapCurrentId);
			
			handler.post(new Runnable() {
				public void run() {
					if (!mapSwitchStart) {
						mapSwitchStart = true;
						executeMapSwitch(onSwitch);
					}
				}
			});
		}
		
		return doMapSwitch;
	}
	
	/**
	 * Starts a fresh counter on a new Timer, ticking every 100 ms. The task cancels itself once
	 * the activity is finishing.
	 */
	public void initialDetectTimer() {
		timeCounter = 0;
		timerEnd = false;
		
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				if (!isFinishing()) {
					if (timeCounter <= 11) {
						timeCounter += 0.1;
					}
				} else {
					this.cancel();
				}
			}
		}, 0, 100);
	}
	
	/**
	 * Handles one beacon sighting. Does nothing and returns false while an ad, event, search or
	 * exhibitors view is showing, or when no map is loaded. UUID must be non-null and upper case,
	 * because stored UUIDs are upper-cased before the compare. Returns true when a known beacon
	 * passes the signal check.
	 */
	public boolean setBeaconDetectAction(String UUID, int major, int minor, int rssi, final int battery) {
		signalAdjust = getSignalAdjust();
		
		if (mapMarkerCacheList == null)
			mapMarkerCacheList = new LinkedList<MapMarkerObject>();
		
		boolean result = false;
		
		boolean searchViewOn = false;
		if (mSearchView != null)
			searchViewOn = mSearchView.isSearchViewShowing() ? true : false;
		
		boolean exhibitorsViewOn = false;
		if (mExhibitorsView != null)
			exhibitorsViewOn = mExhibitorsView.isExhibitorsViewShowing() ? true : false;
		
		boolean eventOn = false;
		if (eventView != null)
			eventOn = eventView.isEventViewShowing() ? true : false;
			
		if (!adViewOn && !eventOn && !searchViewOn && !exhibitorsViewOn) {
			if (StaticVarRestore.gamePlayO != null && StaticVarRestore.gamePlayO.getMap() != null) {
				boolean isCacheDetect = false;
				
				MapMarkerObject mapMarker = null;
				
				if (mapMarkerCacheList.size() > 0) {
					for (final MapMarkerObject mapMarkerObj : mapMarkerCacheList) {
						if (mapMarkerObj.getIbeaconObj() != null) {
							if (UUID.equals(mapMarkerObj.getIbeaconObj().getUUID().toUpperCase())) {
								if (mapMarkerObj.getIbeaconObj().getMajor() == major) {
									if (mapMarkerObj.getIbeaconObj().getMinor() == minor) {
										// Signal check, with rssi as negative dBm. With a stored
										// value of 75 and signalAdjust 5, -70 passes (70 < 80) and
										// -85 fails.
										if (-1 * rssi < mapMarkerObj.getIbeaconObj().getRssi() + signalAdjust) {
											Date d = new Date();
											SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
											date = sdf.format(d);
											
											timeCounter = 0;
											
											// mapSwitch is tested again after the call, so if it
											// becomes set during the call, marker handling is
											// skipped too.
											if (!mapSwitch && !doAutoMapSwitchByMarker(mapMarkerObj.getIbeaconObj().getMajor(), mapMarkerObj.getIbeaconObj().getMinor(), mapMarkerObj.getMarkerId(), battery) && !mapSwitch) {
												final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(mapMarkerObj.getMarkerId());
												
												if (mStage != null) {
													// Same spot key as last handled, so nothing more
													// happens for this stage.
													if (lastStage != mStage.getSpotKeyId()) {
														if (talkDialog == null)
															initialPopViews();
														
														if (talkDialog != null) {
															if (talkDialog.getDialogShowStatus()) {
																if (bgNotice) {
																	// With a dialog open, the move waits until the
																	// notice is tapped. The tap clears lastStage so the
																	// stage triggers again.
																	talkDialog.setBackgroundNotice(mStage, new SystemDialog.SystemDialogMethod() {
																		
																		@Override
																		public void systemDialogOnClick() {
																			lastStage = -1;
																			triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																			StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																			
																			// setUserMarker runs later on the handler's thread,
																			// after this callback returns.
																			handler.post(new Runnable() {
																				public void run() {
																					setUserMarker(mapMarkerObj.getMarkerId());
																				}
																			});
																			
																			saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																			updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																			centerToUserLocation();
																			
																			if (mStage != null) {
																				new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																					@Override
																					public void afterDBUpdateStageVisitCount(String result) {
																					}
																				}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																			}
																		}
																	});
																	
																	bgNotice = false;
																	
																	Timer t = new Timer();
																	t.schedule(new TimerTask() {
																		public void run() {
																			bgNotice = true;
																		}
																	}, 3 * 1000);
																}
															} else {
																// With no dialog open, any pending notice is dropped
																// first.
																talkDialog.setBackgroundNotice(null, null);
																
																if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId())
																	lastStage = -1;
																
																triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																
																// The record, recentring and visit count happen only
																// when the marker changes.
																if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
																	StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																	
																	handler.post(new Runnable() {
																		public void run() {
																			setUserMarker(mapMarkerObj.getMarkerId());
																		}
																	});
																	
																	saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																	updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																	centerToUserLocation();
																	
																	if (mStage != null) {
																		new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																			@Override
																			public void afterDBUpdateStageVisitCount(String result) {
																			}
																		}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																	}
																}
															}
														}
													}
												} else if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
													// Marker without a stage: only the user marker is
													// moved.
													StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
													
													handler.post(new Runnable() {
														public void run() {
															setUserMarker(mapMarkerObj.getMarkerId());
														}
													});
													
													saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
													updateSelectedMarker(false, mapMarkerObj.getMarkerId());
													centerToUserLocation();
												}
												
												// Handled, so stop scanning the cache.
												result = true;
												isCacheDetect = true;
												break;
											}
											
											// Reached when a switch is flagged or the call
											// returned true. The sighting still counts, but the
											// loop goes on.
											result = true;
										}
										
										// A cached beacon with a weak signal still counts as
										// found, so the full scan below is skipped.
										isCacheDetect = true;
									}
								}
							}
						}
					}
				}
				
				// Not in the cache, so every marker of every map is scanned.
				if (!isCacheDetect) {
					for (MapObject m : StaticVarRestore.gamePlayO.getMapArray()) {
						for (final MapMarkerObject mapMarkerObj : m.getMapMarkerList()) {
							if (mapMarkerObj.getIbeaconObj() != null) {
								if (UUID.equals(mapMarkerObj.getIbeaconObj().getUUID().toUpperCase())) {
									if (mapMarkerObj.getIbeaconObj().getMajor() == major) {
										if (mapMarkerObj.getIbeaconObj().getMinor() == minor) {
											if (-1 * rssi < mapMarkerObj.getIbeaconObj().getRssi() + signalAdjust) {
												Date d = new Date();
												SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
												date = sdf.format(d);
												
												timeCounter = 0;
												
												if (!mapSwitch && !doAutoMapSwitchByMarker(mapMarkerObj.getIbeaconObj().getMajor(), mapMarkerObj.getIbeaconObj().getMinor(), mapMarkerObj.getMarkerId(), battery) && !mapSwitch) {
													final StagePlayObject mStage = StaticVarRestore.gamePlayO.getStageByMarkerId(mapMarkerObj.getMarkerId());
													
													if (mStage != null) {
														if (lastStage != mStage.getSpotKeyId()) {
															if (talkDialog == null)
																initialPopViews();
															
															if (talkDialog != null) {
																if (talkDialog.getDialogShowStatus()) {
																	if (bgNotice) {
																		talkDialog.setBackgroundNotice(mStage, new SystemDialog.SystemDialogMethod() {
																			
																			@Override
																			public void systemDialogOnClick() {
																				lastStage = -1;
																				triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																				StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																				
																				handler.post(new Runnable() {
																					public void run() {
																						setUserMarker(mapMarkerObj.getMarkerId());
																					}
																				});
																				
																				saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																				updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																				centerToUserLocation();
																				
																				if (mStage != null) {
																					new DBUpdateStageVisitCountAsynctask(TreasureMixMap.this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																						@Override
																						public void afterDBUpdateStageVisitCount(String result) {
																						}
																					}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																				}
																			}
																		});
																		
																		bgNotice = false;
																		
																		Timer t = new Timer();
																		t.schedule(new TimerTask() {
																			public void run() {
																				bgNotice = true;
																			}
																		}, 3 * 1000);
																	}
																} else {
																	talkDialog.setBackgroundNotice(null, null);
																	
																	if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId())
																		lastStage = -1;
																	
																	triggerBeaconEventWithoutSequence(mapMarkerObj.getMarkerId());
																	
																	if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
																		StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
																		
																		handler.post(new Runnable() {
																			public void run() {
																				setUserMarker(mapMarkerObj.getMarkerId());
																			}
																		});
																		
																		saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
																		updateSelectedMarker(false, mapMarkerObj.getMarkerId());
																		centerToUserLocation();
																		
																		if (mStage != null) {
																			new DBUpdateStageVisitCountAsynctask(this, new DBUpdateStageVisitCountAsynctask.DBUpdateStageVisitCountMethod() {
																				@Override
																				public void afterDBUpdateStageVisitCount(String result) {
																				}
																			}, StaticVarRestore.gamePlayO.getGameId(), mStage.getStageId());
																		}
																	}
																}
															}
														}
													} else if (StaticVarRestore.gamePlayO.getCurrentUserMarkerId() != mapMarkerObj.getMarkerId()) {
														StaticVarRestore.gamePlayO.setCurrentUserMarkerId(mapMarkerObj.getMarkerId());
														
														handler.post(new Runnable() {
															public void run() {
																setUserMarker(mapMarkerObj.getMarkerId());
															}
														});
														
														saveMarkerRecord(mapMarkerObj.getMarkerId(), battery, "beacon");
														updateSelectedMarker(false, mapMarkerObj.getMarkerId());
														centerToUserLocation();
													}
													
													result = true;
													mapMarker = mapMarkerObj;
													// This break leaves only this map's marker list.
													// Later maps are still scanned, and a later match
													// replaces mapMarker.
													break;
												}
												
												result = true;
											}
											
											// Matched by id even with a weak signal, so it is
											// cached anyway.
											mapMarker = mapMarkerObj;
										}
									}
								}
							}
						}
					}
					
					// keep the last 20 detected markers for faster lookup
					if (mapMarker != null) {
						mapMarkerCacheList.add(mapMarker);
						
						// Dropping the oldest entry keeps the cache at 20 at most.
						if (mapMarkerCacheList.size() > 20)
							mapMarkerCacheList.poll();
					}
				}
			}
		}
		
		return result;
	}
}
