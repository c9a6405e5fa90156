/*
 * Holds one puzzle of a guide: display texts, team state and flags from the constructor, plus
 * items and word packs attached later through setters. Several media locations are not taken from
 * arguments. They are built from guideId and id under Constant.IMAGE_FOLDER_PATH, so the files
 * must follow that folder layout. getItemBySpot scans the attached items to find the one linked to
 * a spot.
 */
package com.lorrelin.object;

import com.lorrelin.utility.Constant;

import java.util.ArrayList;
import java.util.Iterator;

public class Puzzle {
    private int id;
    private int guideId;
    private String title;
    private String description;
    private String beginTitle;
    private String beginMsg;
    private String beginImg;
    private String endTitle;
    private String endMsg;
    private String endImg;
    private String resultMsg;
    private String resultImg;
	private int puzzleNew;
	private int puzzleFinish;
	private String teamName;
	private String teamScore;
	private String teamTime;
	private int teamReset;
	private int type;
	private String beginningVoice;
	private String endingVoice;
	private int resultARImageCheck;
	private String resultARImagePath;
	/**
	 * Both lists stay null until their setters run. The getters hand back the stored list itself,
	 * so changes made by callers affect this puzzle.
	 */
	private ArrayList<PuzzleItem> items;
	private ArrayList<PuzzleWordPack> wordPacks;
	private boolean ignoreLocation;
    /**
     * The resultImg argument is not stored. resultImg is always the derived ending_background.jpg
     * path.
     */
    public Puzzle(int id,int guideId,
    		      String title,
    		      String description,
    		      String beginTitle,
    		      String beginMsg,
    		      String beginImg,
    		      String endTitle,
    		      String endMsg,
    		      String endImg,
    		      String resultMsg,
    		      String resultImg,
				  int puzzleNew,
				  int puzzleFinish,
				  String teamName,
				  String teamScore,
				  String teamTime,
				  int teamReset,
				  int type,
				  String beginningVoice,
				  String endingVoice,
				  int resultARImageCheck,
				  boolean ignoreLocation){
    	this.id          = id;
    	this.guideId     = guideId;
    	this.title       = title;
    	this.description = description;
    	this.beginTitle  = beginTitle;
    	this.beginMsg    = beginMsg;
    	this.beginImg    = beginImg;
    	this.endTitle    = endTitle;
    	this.endMsg      = endMsg;
    	this.endImg      = endImg;
    	this.resultMsg	 = resultMsg;
		this.resultImg   = "file://"+Constant.IMAGE_FOLDER_PATH+guideId+"/puzzle/"+id+"/ending_background.jpg";
		this.puzzleNew = puzzleNew;
		this.puzzleFinish = puzzleFinish;
		this.teamName = teamName;
		this.teamScore = teamScore;
		this.teamTime = teamTime;
		this.teamReset = teamReset;
		this.type = type;
		// The argument acts only as a presence flag. Any non-empty value is replaced by the fixed
		// local mp3 path, while null or empty leaves the field null. endingVoice below follows the
		// same rule.
		if(beginningVoice != null && beginningVoice.length() > 0)
			this.beginningVoice = "file://"+Constant.IMAGE_FOLDER_PATH+guideId+"/puzzle/"+id+"/beginning_voice.mp3";
		if(endingVoice != null && endingVoice.length() > 0)
			this.endingVoice = "file://"+Constant.IMAGE_FOLDER_PATH+guideId+"/puzzle/"+id+"/ending_voice.mp3";
		this.resultARImageCheck = resultARImageCheck;
		if(this.resultARImageCheck == 1)
			this.resultARImagePath = Constant.IMAGE_FOLDER_PATH+guideId+"/puzzle/"+id+"/result_ar_image/";
    	this.ignoreLocation = ignoreLocation;
    }
	public int getType() { return type; }
	public int getTeamReset() { return teamReset; }
	public String getTeamName() { return teamName; }
	public String getTeamScore() { return teamScore; }
	public String getTeamTime() { return teamTime; }
	public int getPuzzleFinish() { return puzzleFinish; }
    public int getPuzzleNew() { return puzzleNew; }
    public int getGuideId(){ return guideId; }
    public int getId(){ return id; }
    public String getBeginTitle(){ return beginTitle; }
    public String getBeginImg(){ return beginImg; }
    public String getBeginMsg(){ return beginMsg; }
    public String getDescription(){ return description; }
    public String getEndTitle(){ return endTitle; }
    public String getEndImg(){ return endImg; }
    public String getEndMsg(){ return endMsg; }
    public String getResultImg(){ return resultImg; }
    public String getResultMsg(){ return resultMsg; }
    public String getTitle(){ return title; }
    public void setItems(ArrayList<PuzzleItem> items){
    	this.items = items;
    }
    public void setWordPacks(ArrayList<PuzzleWordPack> wordPacks){
    	this.wordPacks = wordPacks;
    }
    public ArrayList<PuzzleWordPack> getWordPacks(){
    	return wordPacks;
    }
    public ArrayList<PuzzleItem> getItems(){
    	return items;
    }
    /**
     * Matching uses spotKeyId, not spotId. The first match in list order wins and null entries are
     * skipped. The result is null when items were never set or nothing matches.
     */
    public PuzzleItem getItemBySpot(int spotId){
    	if(items != null){
    		Iterator<PuzzleItem> item = items.iterator();
    		while(item.hasNext()){
    			PuzzleItem puzzleItem = item.next();
    			if(puzzleItem != null && puzzleItem.getSpotKeyId() == spotId){
    				return puzzleItem;
    			}
    		}
    	}
    	return null;
    }
	public String getBeginningVoice() {
		return beginningVoice;
	}
	public String getEndingVoice() {
		return endingVoice;
	}
	public int getResultARImageCheck() {
		return resultARImageCheck;
	}
	public String getResultARImagePath() {
		return resultARImagePath;
	}
	public boolean isIgnoreLocation() {
		return ignoreLocation;
	}
}
