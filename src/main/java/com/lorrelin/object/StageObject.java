/*
 * Holds the editable definition of one stage: its id, name, intro, stage image, scene-recognition
 * images, GPS position, device orientation, and the content, item and voice options. A new
 * instance starts with -1, "null_string" and Constant.NULL_URI as not-set markers. The setters,
 * changeStageLocation and changeStageOrientation replace those markers, and checkStageIsComplete
 * tests whether every required one has been replaced. The copy constructor duplicates a stage
 * through its getters but starts it as not complete. The static helper looks a stage id up in the
 * stage list of StaticVarRestore.gameO.
 */
package com.lorrelin.object;

import android.net.Uri;

import com.lorrelin.utility.Constant;
import com.lorrelin.utility.StaticVarRestore;

public class StageObject {

    private int stageId;
    private String stageName;
    private String stageIntro;
    private Uri stageImgUri;
    private Uri recognitionSceneUri;

    private String recResultText;
    private Uri recResultUri;

    private double gpsLong;//經度
    private double gpsLat;//緯度
    private double orientationX;
    private double orientationY;
    private double orientationZ;

    private boolean isComplete;//目前這關是否完成
    private boolean stageContentCheck;//check box─是否要使用動畫
    private boolean stageRecognitionCheck;//check box─是否要開啟場景辨認
    private String stageContentText;
    private Uri stageContentOneImageUri;
    private int stageContentType;//動畫種類

    private int stageItem;
    
    //voice
    private boolean stageVoiceCheck;//check box─是否要開啟語音辨認
    private String stageVoiceUri;

    public StageObject(){
        initialStageObject();
    }
    /**
     * Builds the copy through the source's getters, so the Uri and String fields refer to the same
     * objects as the source. isComplete is not copied and is always false in the copy, so a copied
     * stage must be marked complete again through setIsComplete.
     */
    public StageObject(StageObject so){
    	stageId=so.getStageId();
        stageName=so.getStageName();
        stageIntro=so.getStageIntro();
        stageImgUri=so.getStageImageUri();
        recognitionSceneUri=so.getRecognitionSceneUri();
        recResultText=so.getResultText();
        recResultUri=so.getRecognitionResultUri();
        stageContentCheck=so.getStageContentCheck();
        stageRecognitionCheck=so.getStageRecognitionCheck();
        stageContentText=so.getStageContentText();
        stageContentOneImageUri=so.getStageContentOneImageUri();
        stageContentType=so.getStageContentType();
        stageItem=so.getStageItem();
        stageVoiceCheck=so.getStageVoiceCheck();
        stageVoiceUri=so.getStageVoiceUri();
        gpsLong=so.getStageLong();
        gpsLat=so.getStageLat();
        orientationX=so.getStageOriX();
        orientationY=so.getStageOriY();
        orientationZ=so.getStageOriZ();
        isComplete=false;
    }
    public void setIsComplete(boolean flag){
    	isComplete=flag;
    }
    public boolean getIsComplete(){
    	return isComplete;
    }
    /**
     * Returns true only when the id, stage image, recognition scene, longitude, latitude and all
     * three orientation values differ from their -1 or Constant.NULL_URI markers, and when name
     * and intro differ from "null_string". If scene recognition is switched on, recResultUri must
     * also be set. Content text, content type, item and voice settings are not checked. Example:
     * with everything set, stageRecognitionCheck true and recResultUri still NULL_URI, the result
     * is false. The method only reads fields and never changes isComplete.
     */
    public boolean checkStageIsComplete(){
        //檢查所有非選項東西是否為空
        if(   this.stageId!=-1 && !this.stageImgUri.equals(Constant.NULL_URI) && !this.recognitionSceneUri.equals(Constant.NULL_URI) && this.gpsLong != -1 && this.gpsLat != -1
              && this.orientationX != -1 && this.orientationY != -1 && this.orientationZ != -1
              && !this.stageName.equals("null_string") && !this.stageIntro.equals("null_string")  ){

            if(this.stageRecognitionCheck){
                // use scene recognition
                if(!this.recResultUri.equals(Constant.NULL_URI))
                    return true;
                else
                    return false;
            }
            else
                return true;
        }
        else
            return false;
    }

    /**
     * The boxed arguments are unboxed into the double fields, so a null argument throws
     * NullPointerException. changeStageOrientation below behaves the same way.
     */
    public void changeStageLocation(Double longi,Double lati){
        gpsLong=longi;
        gpsLat=lati;
    }
    public void changeStageOrientation(Double oriX,Double oriY,Double oriZ){
        orientationX=oriX;
        orientationY=oriY;
        orientationZ=oriZ;
    }
    public void setStageId(int id){
        this.stageId=id;
    }
    public void setStageName(String name){
        this.stageName=name;
    }
    public void setStageIntro(String intro){
        this.stageIntro=intro;
    }
    public void setStageImageUri(Uri stageimage){
        this.stageImgUri=stageimage;
    }
    public void setRecognitionSceneUri(Uri sceneUri){
        this.recognitionSceneUri=sceneUri;
    }
    public void setRecognitionResultUri(Uri recognition){
        this.recResultUri=recognition;
    }
    public void setStageContentText(String contentText){
        this.stageContentText=contentText;
    }
    public void setStageContentOneImageUri(Uri contentOneImg){
        this.stageContentOneImageUri=contentOneImg;
    }
    public void setStageContentType(int typeNum){
        this.stageContentType=typeNum;
    }
    public void setStageItem(int item){
        this.stageItem=item;
    }
    public void setStageContentCheck(boolean check){
        this.stageContentCheck=check;
    }
    public void setStageRecognitionCheck(boolean check){
        this.stageRecognitionCheck=check;
    }

    public void setRecResultText(String resultText){
        this.recResultText=resultText;
    }

    public int getStageId(){
        return this.stageId;
    }
    public double getStageLong(){
        return this.gpsLong;
    }
    public double getStageLat(){
        return this.gpsLat;
    }
    public double getStageOriX(){
        return this.orientationX;
    }
    public double getStageOriY(){
        return this.orientationY;
    }
    public double getStageOriZ(){
        return this.orientationZ;
    }
    public String getStageName(){
        return this.stageName;
    }
    public String getStageIntro(){
        return this.stageIntro;
    }
    public Uri getStageImageUri(){
        return this.stageImgUri;
    }
    public Uri getRecognitionSceneUri(){
        return this.recognitionSceneUri;
    }
    public Uri getRecognitionResultUri(){
        return this.recResultUri;
    }
    public String getStageContentText(){
        return this.stageContentText;
    }
    public Uri getStageContentOneImageUri(){
        return this.stageContentOneImageUri;
    }
    public int getStageContentType(){
        return this.stageContentType;
    }
    public int getStageItem(){
        return this.stageItem;
    }
    public boolean getStageContentCheck(){
        return this.stageContentCheck;
    }
    public boolean getStageRecognitionCheck(){
        return this.stageRecognitionCheck;
    }
    public String getResultText(){
        return this.recResultText;
    }

    /**
     * Sets the not-set markers that checkStageIsComplete compares against: -1 for the id,
     * coordinates, orientation, content type and item, "null_string" for the texts and the voice
     * path, Constant.NULL_URI for the images, and false for the three check boxes. isComplete is
     * not assigned here and keeps Java's default false.
     */
    private void initialStageObject(){
        stageId=-1;
        stageName="null_string";
        stageIntro="null_string";

        stageImgUri=Constant.NULL_URI;

        recResultText="null_string";
        recognitionSceneUri=Constant.NULL_URI;
        recResultUri=Constant.NULL_URI;

        stageContentText="null_string";
        stageContentOneImageUri=Constant.NULL_URI;
        gpsLong=-1;
        gpsLat=-1;
        orientationX=-1;
        orientationY=-1;
        orientationZ=-1;

        stageContentType=-1;
        stageItem=-1;

        stageContentCheck=false;
        stageRecognitionCheck=false;

        stageVoiceCheck=false;
        stageVoiceUri="null_string";
    }
    /**
     * Scans the stage list of StaticVarRestore.gameO from the start and returns the index of the
     * first stage whose id equals stageId, or -1 if none matches. Example: ids [4, 7, 9] with
     * stageId 7 give 1, and stageId 5 gives -1. gameO must already hold its list, because the list
     * is read on every iteration.
     */
    public static int transferStageIdToStageListPosition(int stageId){
        for(int i=0; i<StaticVarRestore.gameO.getStageList().size(); i++){
            if(stageId==StaticVarRestore.gameO.getStageList().get(i).getStageId()){

                return i;
            }
        }
        return -1;
    }
    public void setStageVoiceCheck(boolean check){
        this.stageVoiceCheck=check;
    }

    public boolean getStageVoiceCheck(){
        return this.stageVoiceCheck;
    }
    public void setStageVoiceUri(String voiceUri){
        this.stageVoiceUri=voiceUri;
    }

    public String getStageVoiceUri(){
        return this.stageVoiceUri;
    }
}
