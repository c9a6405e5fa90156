/*
 * Describes one question inside a puzzle: texts for the question, answer, hints, feedback and the
 * stories before and after, with ids that link it to its puzzle, guide and spot. Every image field
 * is derived from guideId, puzzleId and id under Constant.IMAGE_FOLDER_PATH. The story image
 * fields are folders that are completed with a file name when read. Two fields change after
 * construction: ansCount grows through setAnsCount, and hintAdSwitch flips on each read.
 */
package com.lorrelin.object;

import com.lorrelin.utility.Constant;

public class PuzzleItem {
    private int id;
    private int puzzleId;
    private int guideId;
    /**
     * Puzzle.getItemBySpot looks items up by this key, not by spotId.
     */
    private int spotKeyId;
	private int spotId;
	private String solvingContent;
	/**
	 * ansCount starts at the constructor value and only ever grows, by one per setAnsCount call.
	 */
	private int    ansCount;
	private String hintMsg;
	private String hintImg;
	private String hintTitle;
	private String title;
	private String question;
	private String answer;
	private String answerHintMsg;
	private String answerHintImg;
	private String answerHintTitle;
	private String answerCorrectMsg;
	private String answerCorrectImg;
	private String answerCorrectTitle;
	private String answerWrongMsg;
	private String answerWrongImg;
	private String answerWrongTitle;
	private String type;
	private int isHtml;
	private String questionHtml;
	private int difficulty;
	private String storyBeforeTitle;
	private String storyBeforeContent;
	private String storyBeforeImage;
	private String storyAfterTitle;
	private String storyAfterContent;
	private String storyAfterImage;
	/**
	 * No constructor argument sets this field, so it starts at 0. getHintAdSwitch then alternates
	 * it between 0 and 1.
	 */
	private int hintAdSwitch;
	
    /**
     * The image arguments (hintImg, answerHintImg, answerCorrectImg, answerWrongImg,
     * storyBeforeImage, storyAfterImage) are not stored; each field gets a path derived from the
     * ids.
     */
    public PuzzleItem(int id, int puzzleId, int guideId, int spotKeyId,
    		          int spotId, String hintMsg,
		    		  String hintImg, String hintTitle, String title,
		    		  String question, String answer, String answerHintMsg,
		    		  String answerHintImg, String answerHintTitle,
		    		  String answerCorrectMsg, String answerCorrectImg,
		    		  String answerCorrectTitle, String answerWrongMsg,
		    		  String answerWrongImg, String answerWrongTitle,
		    		  String type, String solvingContent,int ansCount,
		    		  int isHtml, String questionHtml, int difficulty,
		    		  String storyBeforeTitle, String storyBeforeContent, 
		    		  String storyBeforeImage, String storyAfterTitle, 
		    		  String storyAfterContent, String storyAfterImage){
    	this.id                  = id;
    	this.puzzleId            = puzzleId;
    	this.guideId             = guideId;
    	this.spotKeyId           = spotKeyId;
    	this.spotId              = spotId;
    	this.hintMsg             = hintMsg;
    	this.hintImg             = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/puzzle/" + puzzleId + "/" + id +"/hint_image.png";
    	this.hintTitle           = hintTitle;
    	this.title               = title;
    	this.question            = question;
    	this.answer              = answer;
    	this.answerHintMsg       = answerHintMsg;
    	this.answerHintImg       = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/puzzle/" + puzzleId + "/" + id +"/answer_hint_image.png";
    	this.answerHintTitle     = answerHintTitle;
    	this.answerCorrectMsg    = answerCorrectMsg;
    	this.answerCorrectImg    = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/puzzle/" + puzzleId + "/" + id +"/answer_correct_image.png";
    	this.answerCorrectTitle  = answerCorrectTitle;
    	this.answerWrongMsg      = answerWrongMsg;
    	this.answerWrongImg      = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/puzzle/" + puzzleId + "/" + id +"/answer_wrong_image.png";
    	this.answerWrongTitle    = answerWrongTitle;
    	this.type                = type;        
    	this.solvingContent      = solvingContent;
    	this.ansCount            = ansCount;
    	this.isHtml = isHtml;
    	this.questionHtml = questionHtml;
    	this.difficulty = difficulty;
    	this.storyBeforeTitle = storyBeforeTitle;
    	this.storyBeforeContent = storyBeforeContent;
    	// These story fields are directory paths ending in a slash. The getters append the file
    	// name and ".png" to them.
    	this.storyBeforeImage = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/puzzle/" + puzzleId + "/" + id +"/story_before_image/";
    	this.storyAfterTitle = storyAfterTitle;
    	this.storyAfterContent = storyAfterContent;
    	this.storyAfterImage = "file://" + Constant.IMAGE_FOLDER_PATH + guideId + "/puzzle/" + puzzleId + "/" + id +"/story_after_image/";
    	
    }
    public int getSpotId(){return spotId;}
    public String getSolvingContent(){return solvingContent;}
    public int getPuzzleId(){ return puzzleId;}
    public int getId(){return id;}
    public int getGuideId(){return guideId;}
    public int getSpotKeyId(){return spotKeyId;}
    public String getHintMsg(){return hintMsg;}
    public String getHintImg(){return hintImg;}
    public String getHintTitle(){return hintTitle;}
    public String getTitle(){return title;}
    public String getQuestion(){return question;}
    public String getAnswer(){return answer;}
    public String getAnswerCorrectImg(){return answerCorrectImg;}
    public String getAnswerCorrectMsg(){return answerCorrectMsg;}
    public String getAnswerCorrectTitle(){return answerCorrectTitle;}
    public String getAnswerHintImg(){return answerHintImg;}
    public String getAnswerHintMsg(){return answerHintMsg;}
    public String getAnswerHintTitle(){return answerHintTitle;}
    public String getAnswerWrongImg(){return answerWrongImg;}
    public String getAnswerWrongMsg(){return answerWrongMsg;}
    public String getAnswerWrongTitle(){return answerWrongTitle;}
    public String getType(){return type;}
    public int getAnsCount(){ return ansCount; }
    /**
     * Takes no argument and adds one per call, so a count of 2 becomes 3.
     */
    public void setAnsCount(){ 
    	ansCount += 1;
    }
    public int getIsHtml(){ return isHtml; }
	public String getQuestionHtml() { return questionHtml; }
	public int getDifficulty(){ return difficulty; }
	public String getStoryBeforeTitle() { return storyBeforeTitle; }
	public String getStoryBeforeContent() { return storyBeforeContent; }
	/**
	 * A fileName of "1" yields ".../story_before_image/1.png"; getStoryAfterImage builds its path
	 * the same way.
	 */
	public String getStoryBeforeImage(String fileName) { return storyBeforeImage + fileName + ".png"; }
	public String getStoryAfterTitle() { return storyAfterTitle; }
	public String getStoryAfterContent() { return storyAfterContent; }
	public String getStoryAfterImage(String fileName) { return storyAfterImage + fileName + ".png"; }
	// toggles the switch and reports whether it is now on
	public boolean getHintAdSwitch(){
		// The first call moves 0 to 1 and returns true, the next moves 1 to 0 and returns false.
		// Each read therefore changes the answer, so a caller should call it once per decision.
		if(hintAdSwitch == 0){
			hintAdSwitch += 1;
		}else{
			hintAdSwitch -= 1;
		}
		return hintAdSwitch == 1;
	}
}
