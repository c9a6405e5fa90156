package com.lorrelin.object;

import android.net.Uri;
import android.util.Log;

import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

import java.util.ArrayList;

public class GameObject {    
        
    // Game basic information
    private String gameName;
    private Uri gameImgUri;
    private int publicity;
    private int gameType;
    private String gameIntro;
    private boolean stageSquence;
    private int gameLanguage;

    
    // Game stage information
    private ArrayList<StageObject> stageObjectList;
    private int stageCurrentStep;
    
    public GameObject(){
    	initialGameObject();
    }
   
    // Initial game's parameter
    private void initialGameObject() {
    	// The name and intro start as the text "null_string", not null, so getters return that
    	// text until they are set.
    	gameName = "null_string";
    	publicity = 0;
    	gameIntro = "null_string";   	
    	gameImgUri = Constant.NULL_URI;
    	gameType = 0;
    	
    	// Starts at -1 before any step is set.
    	stageCurrentStep = -1;
    	stageObjectList = new ArrayList<StageObject>();
    	stageSquence = false;
    	gameLanguage = 0;
    }
    
    // Set up game's step status
    public void setGameStep(int newStep){
    	stageCurrentStep = newStep;
    }
    
    // Set up game's name
    public void setGameName(String newName){
    	gameName = newName;
    }
    
    // Set up game's icon
    public void setGameImgUri(Uri newImgUri){
    	gameImgUri = newImgUri;
    }
    
    // Set up game's publicity
    public void setPublicity(int newClass){
    	publicity = newClass;
    }
    
    // Set up game's type
    public void setGameType(int newType){
    	gameType = newType;
    }
    
    // Set up game's introduction
    public void setGameIntro(String newIntro){
    	gameIntro = newIntro;
    }
    
    // Set up whether game's stages are played in sequence
    public void setGameStageSquence(boolean isSquence){
    	stageSquence = isSquence;
    }    
    public void setGameLanguage(int language){
    	gameLanguage = language;
    }
    
    /**
     * Stages are appended in call order with no duplicate check.
     */
    public void addCompletedStage(StageObject stage){
    	stageObjectList.add(stage);
    }
    
    /**
     * stageOrder is a list index. The size check only skips an empty list; an index outside
     * 0..size-1 still throws IndexOutOfBoundsException.
     */
    public void modifyIndividualStage(int stageOrder, StageObject stage){
    	if(stageObjectList.size() > 0){
    		stageObjectList.set(stageOrder, stage);
    	}
    }
    
    // Get game's step status
    public int getGameStep(){
    	return stageCurrentStep;
    }
    
    // Get game's name
    public String getGameName(){
    	return gameName;
    }
   
    // Get game's icon
    public Uri getGameImgUri(){
    	return gameImgUri;
    }
    
    // Get game's open status
    public int getPublicity(){
    	return publicity;
    }
    
    // Get game's type
    public int getGameType(){
    	return gameType;
    }
    
    // Get game's introduction
    public String getGameIntro(){
    	return gameIntro;
    }
    
    // Get game's status, is open to stage sequence
    public boolean getGameStageSquence(){
    	return stageSquence;
    }
    
    // Get game's language
    public int getGameLanguage(){
    	return gameLanguage;
	}
    
    // Get game's stage list
    public ArrayList<StageObject> getStageList(){
    	// Returns the live list, so changes made by callers alter this game.
    	return stageObjectList;
    }
    
    // Get next unused stage ID (highest stage ID plus one)
    public static int getLastStageId(){
    	// Reads the shared StaticVarRestore.gameO, not any instance. Starting at -1 makes an empty
    	// list return 0; for example, ids 0, 3 and 1 give 4.
    	int lastUsedId = -1;			
		for(int i=0; i<StaticVarRestore.gameO.getStageList().size(); i++){
			if(StaticVarRestore.gameO.getStageList().get(i).getStageId() > lastUsedId){
				lastUsedId = StaticVarRestore.gameO.getStageList().get(i).getStageId();
			}
		}
		
		lastUsedId += 1;
		Log.i("STAGE_ID", Integer.toString(lastUsedId));
		return lastUsedId;
	}
    

}
