/*
 * Carries what the play screens need about one spot: identity and texts, image and recognition
 * paths, GPS position, detection range and orientation, and the AR, ARCore, video, QR, merchandise
 * and activity settings. The long constructor first applies the same -1, "null_string" and
 * Constant.NULL_URI defaults that StageObject uses, then fills the object from its parameters. The
 * two-argument constructor only sets the key and name. Path getters derive file Uris from the
 * stored base paths by adding extensions or file names, or by swapping in a sibling folder. One
 * content object per game type is held: each setContent method builds a new one, and its getter
 * returns it, or null before it has been set.
 */
package com.lorrelin.object;

import android.content.Context;
import android.net.Uri;

import com.lorrelin.object.gameplayobject.GCAwayDragonObject;
import com.lorrelin.object.gameplayobject.GCImageTextObject;
import com.lorrelin.object.gameplayobject.GCKillRumorObject;
import com.lorrelin.object.gameplayobject.GCPlaceObject;
import com.lorrelin.object.gameplayobject.GCRowingBoatObject;
import com.lorrelin.object.gameplayobject.GCSearchWineObject;
import com.lorrelin.object.gameplayobject.GCVoiceRecognitionObject;
import com.lorrelin.utility.Constant;

public class StagePlayObject//景點物件
{
	
	/**
	 * These counts, the AR and video switches and the marker id are not touched by
	 * initialStagePlayObject. They stay 0 unless the long constructor or setMarkerId sets them.
	 */
	private int spotImageCount;
	private int spotRecognitionResultImageCount;
	private int spotArType;
	private int spotArMoveSwitch;
	private int spotVideoMode;
	private int ARCoreAugmentedCheck;
	private int spotARAdvancedSwitch;

	private int markerId;
	private Uri ARCoreAugmentedPath;
	
	private int gameId;
	/**
	 * stampId and activityId start at -1 and change only through setActivityInfo, which sets both
	 * together.
	 */
	private int stampId=-1;
	private int activityId=-1;
	private boolean stageFinish;//此關是否已過
	private int stageItem;
	
	private int stageId;//此景點的編號
	private String stageName;//景點名字
	private String stageIntro;//景點介紹
	private Uri stageImgUri;//景點主圖的uri
	
	private Uri recognitionSceneUri;//辨認的場景圖uri
	private String recognitionResultText;
	private Uri recognitionResultUri;//辨演後出現的node的圖片路徑

	private double gpsLong;//景點經度
	private double gpsLat;//景點緯度
	private double orientationX;
	private double orientationY;
	private double orientationZ;
	private double gpsDetectRange;
	
	private boolean stageContentCheck;//是否有遊戲內容
	private int stageContentType;//遊戲種類
	
	private boolean stageRecognitionCheck;//是否開啟場景辨認
	
	private boolean stageVoiceCheck;//是否開啟語音辨認
	private String stageVoice;
	
	/**
	 * Each game content object stays null until its setContent method is called, and only the
	 * matching getter returns it. Calling a setter again replaces the previous object.
	 */
	private GCImageTextObject imageTextObject=null;
	private GCKillRumorObject rumorObject=null;
	private GCSearchWineObject wineObject=null;
	private GCPlaceObject placeObject=null;
	private GCRowingBoatObject boatObject=null;
	private GCVoiceRecognitionObject voiceObject=null;
	private GCAwayDragonObject dragonObject=null;
	
	private long relationGuideId;//relation_guide_id (景點資訊)
	private int locationType;//景點類型 (景點資訊)
	private long mdseId;//商品編號
	private MerchandiseObject mdseObj;//商品物件
	private int spotKeyId;//StageObject的spotKeyId
	
	private String videoId;//影片id
	private Uri videoPreviewImgUri;//預覽圖片
	private String qrText;//qrcode要辨認的字串
	
	private boolean isShowing;//顯示的景點
	private boolean forDetection;//目前應該要辨認的景點
	
	private boolean tmAnswerStatus;

	private String spotArOrientation;
	
	private String signLanguageVideo;
	
	private String locationGuidance;

	//spot_extra_link, spot_extra_link_image
	private String spotExtraLink;
	private Uri spotExtraLinkImage;
	
	public StagePlayObject()
	{
		initialStagePlayObject();
	}
	/**
	 * Applies initialStagePlayObject first, so fields without a parameter, such as stageItem and
	 * the game content objects, get their defaults; the arguments then overwrite the rest.
	 * stageFinish, isShowing, forDetection and tmAnswerStatus keep Java's false. Mind the mapping:
	 * _recognition_bg_img becomes recognitionSceneUri, _recognition_scene_ani_folder_path becomes
	 * recognitionResultUri, and _stage_content_game_id becomes stageContentType.
	 */
	public StagePlayObject(int _stage_id, int _spot_key_id, String _stage_name, String _stage_intro, Uri _stage_bg_img, Uri _recognition_bg_img, Uri _recognition_scene_ani_folder_path, String _recognition_result_text, double _gps_long, double _gps_lat, double _ori_x, double _ori_y, double _ori_z, boolean _stage_content_check, int _stage_content_game_id, boolean _stage_recognition_check, boolean _stage_voice_check, int _markerId, String _stage_voice_uri, long _mdse_id, MerchandiseObject _mdse_object, long _relation_guide_id, int _location_type, int _spot_image_count, int _spot_recognition_result_image_count, int _spot_ar_type, int _spot_ar_move_switch, String _video_id, String _qr_code_file_path, String _qr_code_text, int _game_id, String _spot_ar_orientation, double _gps_detect_range, String _sign_language_video, int _arcore_augmented_check, Uri _arcore_augmented_path, String _arcore_augmented_hint, String _location_guidance, int _spot_video_mode, int _spot_ar_advanced_switch, String _spot_extra_link, String _spot_extra_link_image)
	{
		this.initialStagePlayObject();
		this.stageId=_stage_id;
		this.stageName=_stage_name;
		this.stageIntro=_stage_intro;
		this.stageImgUri=_stage_bg_img;
		this.recognitionSceneUri=_recognition_bg_img;
		this.recognitionResultUri=_recognition_scene_ani_folder_path;
		this.recognitionResultText=_recognition_result_text;
		this.gpsLong=_gps_long;
		this.gpsLat=_gps_lat;
		this.orientationX=_ori_x;
		this.orientationY=_ori_y;
		this.orientationZ=_ori_z;
		this.stageContentCheck=_stage_content_check;
		this.stageContentType=_stage_content_game_id;
		this.stageRecognitionCheck=_stage_recognition_check;
		this.stageVoiceCheck=_stage_voice_check;

		this.markerId=_markerId;//marker id
		this.stageVoice=_stage_voice_uri;
		this.mdseId=_mdse_id;	//merchandise id
		this.mdseObj=_mdse_object;	//merchandise object
		this.relationGuideId=_relation_guide_id;	//relation guide id
		this.locationType=_location_type;	//spot type
		
		this.spotKeyId=_spot_key_id;
		
		//spot table 的標籤
		this.spotImageCount=_spot_image_count;
		this.spotRecognitionResultImageCount=_spot_recognition_result_image_count;
		this.spotArType=_spot_ar_type;
		this.spotArMoveSwitch=_spot_ar_move_switch;
		this.spotArOrientation=_spot_ar_orientation;//AR方向設定

		this.gpsDetectRange=_gps_detect_range;
		
		this.videoId=_video_id; //影片id
		// The preview image Uri comes from the _qr_code_file_path argument. A null argument leaves
		// the field null instead of being passed to Uri.parse, so getVideoPreviewImgUri can return
		// null.
		if(_qr_code_file_path == null) //影片預覽圖片
			this.videoPreviewImgUri=null;
		else
			this.videoPreviewImgUri=Uri.parse(_qr_code_file_path);
		this.qrText=_qr_code_text;	//qrcode要辨識的字串
		
		this.gameId=_game_id;//spot 要進行的game種類
		
		this.signLanguageVideo=_sign_language_video;
		this.ARCoreAugmentedCheck=_arcore_augmented_check;
		this.ARCoreAugmentedPath=_arcore_augmented_path;
		this.ARCoreAugmentedHint=_arcore_augmented_hint;
		
		this.locationGuidance=_location_guidance;
		
		this.spotVideoMode=_spot_video_mode;
		
		this.spotARAdvancedSwitch = _spot_ar_advanced_switch;
		//spot_extra_link, spot_extra_link_image
		this.spotExtraLink = _spot_extra_link;
		// Uses the same null handling as the preview image: with no link image,
		// getSpotExtraLinkImage returns null.
		if(_spot_extra_link_image == null)
			this.spotExtraLinkImage = null;
		else
			this.spotExtraLinkImage = Uri.parse(_spot_extra_link_image);
	}
	/**
	 * Only the key and name are set here. initialStagePlayObject is not called, so the id,
	 * coordinates, paths and other fields keep Java defaults (0, null, false) rather than the -1
	 * and NULL_URI markers.
	 */
	public StagePlayObject(int _stage_key, String _stage_name)
	{
		this.spotKeyId=_stage_key;
		this.stageName=_stage_name;
	}

	private String ARCoreAugmentedHint;
	
	public Uri getSpotExtraLinkImage() {
		return this.spotExtraLinkImage;
	}
	
	public String getSpotExtraLink() {
		return this.spotExtraLink;
	}
	
	public int getSpotARAdvancedSwitch() {
		return this.spotARAdvancedSwitch;
	}
	
	public String getLocationGuidance() {
		return this.locationGuidance;
	}
	
	public String getSignLanguageVideo()
	{
		return this.signLanguageVideo;
	}

	public double getGpsDetectRange()
	{
		return this.gpsDetectRange;
	}

	public String getSpotArOrientation()
	{
		return this.spotArOrientation;
	}
	
	public void setTmAnswerStatus(boolean ans)
	{
		this.tmAnswerStatus=ans;
	}
	public boolean getTmAnswerStatus()
	{
		return this.tmAnswerStatus;
	}
	public boolean getForDetection()
	{
		return this.forDetection;
	}
	public void setForDetection(boolean bool)
	{
		this.forDetection=bool;
	}
	public boolean getIsShowing()
	{
		return this.isShowing;
	}
	public void setIsShowing(boolean bool)
	{
		this.isShowing=bool;
	}
	public int getGameId()
	{
		return this.gameId;
	}
	public String getQrText()
	{
		return this.qrText;
	}
	public String getVideoId()
	{
		return this.videoId;
	}
	public Uri getVideoPreviewImgUri()
	{
		return this.videoPreviewImgUri;
	}
	public int getSpotArMoveSwitch()
	{
		return this.spotArMoveSwitch;
	}
	public int getActivityId()
	{
		return this.activityId;
	}
	public int getStampId()
	{
		return this.stampId;
	}
	public void setActivityInfo(int _activity_id,int _stamp_id)
	{
		this.activityId=_activity_id;
		this.stampId=_stamp_id;
	}
	/**
	 * Resets the identity, paths, coordinates, content type, item, voice fields and game content
	 * objects to their not-set values. The spot counts, AR switches, gameId, videoId and the other
	 * extra fields are left untouched.
	 */
	private void initialStagePlayObject()
	{
		stageId=-1;
		stageName="null_string";
		stageIntro="null_string";

		stageImgUri= Constant.NULL_URI;
		
		recognitionSceneUri=Constant.NULL_URI;
		recognitionResultUri=Constant.NULL_URI;
		recognitionResultText="null_string";
		
		gpsLong=-1;
		gpsLat=-1;
		orientationX=-1;
		orientationY=-1;
		orientationZ=-1;

		stageContentCheck=false;
		stageContentType=-1;

		stageItem=-1;

		imageTextObject=null;
        rumorObject=null;
        wineObject=null;
        placeObject=null;
        boatObject=null;
        voiceObject=null;
        dragonObject=null;

		stageVoiceCheck=false;
		stageVoice="null_string";
	}
	
	public int getSpotImageCount()
	{
		return this.spotImageCount;
	}
	public int getSpotRecognitionResultImageCount(){
		return this.spotRecognitionResultImageCount;
		}
	public int getSpotArType(){
		return this.spotArType;
		}
	public int getSpotKeyId() {
		return this.spotKeyId;
	}
	
	public void setStageFinish(boolean flag)
	{
		this.stageFinish=flag;
	}
	public boolean getStageFinish()
	{
		return this.stageFinish;
	}
	public void setStageId(int id)
	{
		this.stageId=id;
	}
	public int getStageId()
	{
		return stageId;
	}
	public String getStageName()
	{
		return this.stageName;
	}
	public String getStageIntro(){
		return this.stageIntro;
	}
    public Uri getStageImageUri(Context context){
    	String uri = this.stageImgUri.toString();
    	String s=".jpg";
    	if(uri.contains(s))
    		return Uri.parse(uri);
    	else
    		return Uri.parse(uri+".jpg");
    }
	/**
	 * Treats stageImgUri as a folder and returns folder/fileName.jpg. Example: base
	 * ".../spotImage" with "2" gives ".../spotImage/2.jpg". Unlike getStageImageUri, this always
	 * adds the extension.
	 */
	public Uri getStageImageUriByFileName(String fileName){
        return Uri.parse(this.stageImgUri.toString() + "/" + fileName + ".jpg");
    }
	// 由景點圖片路徑換算出辨認結果動畫 0.gif 的路徑
	public String getRecognitionAnimUri(){
		String uri = this.stageImgUri.toString();
		
		// When "spotImage" is absent, indexOf gives -1, and this check returns
		// Constant.NULL_STRING before substring would get a -1 end index.
		if(uri.indexOf("spotImage") < 0)
			return Constant.NULL_STRING;
		String new_path = uri.substring(0, uri.indexOf("spotImage"));
		new_path += "spotRecognitionResultAnimate/0.gif";
		return new_path;
	}
	    
    public Uri getRecognitionSceneUri(){
    	return this.recognitionSceneUri;
    }
    /**
     * Adds ".png" when it is absent, then rewrites every "stageRecognitionResultImg" occurrence to
     * "spotRecognitionResultImage". Example: ".../stageRecognitionResultImg/4" becomes
     * ".../spotRecognitionResultImage/4.png".
     */
    public Uri getRecognitionResultUri(Context context){
    	String uri = this.recognitionResultUri.toString();
    	if(!uri.contains(".png"))
    		uri+=".png";
    	//stageRecognitionResultImg 的路徑改用 spotRecognitionResultImage
    	String source="stageRecognitionResultImg";
    	if(uri.contains(source))
    		uri=uri.replace(source, "spotRecognitionResultImage");

    	return Uri.parse(uri);
    }
    /**
     * Treats recognitionResultUri as a folder and returns folder/fileName.png, without the folder
     * rename done by getRecognitionResultUri.
     */
    public Uri getRecognitionResultUriByFileName(String fileName){
    	return Uri.parse(this.recognitionResultUri.toString() + "/" + fileName + ".png");
    }
    public String getRecognitionResultText(){
    	return this.recognitionResultText;
    }
    /**
     * These getters box the double fields into Double, so callers never get null. A value left at
     * the long constructor's default reads -1.0.
     */
    public Double getGpsLong(){
        return this.gpsLong;
    }
    public Double getGpsLat(){
        return this.gpsLat;
    }
    public Double getOrientationX(){
        return this.orientationX;
    }
    public Double getOrientationY(){
        return this.orientationY;
    }
    public Double getOrientationZ(){
        return this.orientationZ;
    }
    public boolean getStageContentCheck(){
        return this.stageContentCheck;
    }
    public boolean getStageRecognitionCheck(){
        return this.stageRecognitionCheck;
    }
    public boolean getStageVoiceCheck(){
        return this.stageVoiceCheck;
    }
    public String getStageVoiceUri(){
       return this.stageVoice;
    }
    public int getStageContentType(){
        return this.stageContentType;
    }

    public void setContentImageText(String uri, String sentence){
    	imageTextObject=new GCImageTextObject(uri, sentence);
    }
    
    public void setContentRumor(String target_high, String target_high_left, String target_high_right, String target_medium, String target_low, 
    		String left_enemy, String right_enemy, String background){
    	rumorObject=new GCKillRumorObject(target_high, target_high_left, target_high_right, target_medium,target_low, left_enemy, right_enemy, background);
    }
    public void setContentWine(String wine_0p,String wine_50p,String wine_75p,String wine_100p,String background){
    	wineObject=new GCSearchWineObject(wine_0p,wine_50p,wine_75p,wine_100p,background);
    }
    /**
     * The arguments reach GCPlaceObject in a different order from this method's parameters:
     * hint_name first, then move_hint, big_picture, hint_sentence, place_sentence, the two
     * coordinates and background. Keep this mapping in step if either signature changes.
     */
    public void setContentMove(String move_hint, String hint_name, String hint_sentence, String place_name, String place_sentence, String big_picture, double place_gps_long, double place_gps_lat, String background){
    	placeObject=new GCPlaceObject(hint_name, move_hint, big_picture, hint_sentence, place_sentence, place_gps_long, place_gps_lat, background);
    	
    }
    public void setContentVoice(String answer, String A, String B, String C, String D, String correct, String background){
    	voiceObject=new GCVoiceRecognitionObject(answer,A,B,C,D,correct,background);
    }
    public void setContentBoat(String hit, String miss, String end, String background){
    	boatObject=new GCRowingBoatObject(hit, miss, end, background);
    }
    public void setContentDragon(String bubble, String dragon_hit, String sword, String background){
    	dragonObject=new GCAwayDragonObject(bubble, dragon_hit, sword, background);
    }
    
    //get game content
    public GCKillRumorObject getContentRumor(){
    	return this.rumorObject;
    }
    public GCSearchWineObject getContentWine(){
    	return this.wineObject;
    }
    public GCPlaceObject getContentMove(){
    	return this.placeObject;
    }
    public GCVoiceRecognitionObject getContentVoice(){
    	return this.voiceObject;
    }
    public GCRowingBoatObject getContentBoat(){
    	return this.boatObject;
    }
    public GCAwayDragonObject getContentDragon(){
    	return this.dragonObject;
    }
    public GCImageTextObject getContentImageText(){
    	return this.imageTextObject;
    }
    public long getMdseId(){
    	return this.mdseId;
    }
    public MerchandiseObject getMdseObj()
    {
    	return this.mdseObj;
    }
    public long getRelationGuideId()
    {
    	return this.relationGuideId;
    }
    public int getLocationType()
    {
    	return this.locationType;
    }
    
    
    public int getMarkerId()
    {
		return markerId;
	}
	public void setMarkerId(int markerId)
	{
		this.markerId = markerId;
	}
	
    //ARCore images
    
    public int getARCoreAugmentedCheck()
    {
    	return this.ARCoreAugmentedCheck;
    }
    
    public Uri getARCoreAugmentedPath()
    {
    	return this.ARCoreAugmentedPath;
    }
    /**
     * Like the other ByFileName helpers, treats the ARCore path as a folder and returns
     * folder/fileName.png.
     */
    public Uri getARCoreAugmentedPathByFileName(String fileName){
        return Uri.parse(this.ARCoreAugmentedPath.toString() + "/" + fileName + ".png");
    }
    public String getARCoreAugmentedHint()
    {
    	return this.ARCoreAugmentedHint;
    }
    
    //For video mode
    public int getSpotVideoMode()
    {
		return spotVideoMode;
	}
    	
}
