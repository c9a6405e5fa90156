/*
 * Maps a stage id and a folder type to a temporary image path under
 * Constant.TEMP_IMAGE_FOLDER_PATH.
 */
package com.lorrelin.utility;

public class ImageCaptureUriPath {

	public static String getFolderPath(int stageId, int folderType){
		String folderPath = "null_string";
		// Types 1 and 2 go in a folder for each stage, types 4 and 6 are shared by all stages, and
		// any other type returns "null_string". For stage 3 and type 1 the path is
		// TEMP_IMAGE_FOLDER_PATH + "3/tempResultImage.png".
		switch (folderType){
			case 1:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+stageId+"/tempResultImage.png";
				break;
			case 2:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+stageId+"/tempStageImage.png";
				break;

			case 6:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+"tempGameImage.png";
				break;
			case 4:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+"tempContentOneImage.png";
				break;
		}
		return folderPath;

	}

	public static String getTrueFolderPath(int stageId, int folderType){
		String folderPath = "null_string";
		switch (folderType){
			case 1:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+stageId+"/tempResultImage.png";
				break;
			case 2:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+stageId+"/tempStageImage.png";
				break;

			case 6:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+"tempGameImage.png";
				break;
			case 4:
				folderPath = Constant.TEMP_IMAGE_FOLDER_PATH+"tempContentOneImage.png";
				break;
		}
		return "file://"+folderPath;
	}

	
}
