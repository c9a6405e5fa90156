package com.lorrelin.utility;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

public class MediaVoiceRecorder extends MediaRecorder{
	private static String TAG = "MediaVoiceRecorder";
	private MediaRecorder mediaRecorder = null;
	String fileName = "record.amr";
	/**
	 * Records AMR-NB from the microphone to filePath/fileName, creating the folder if needed. The
	 * parameter shadows the field. Setup errors are only logged.
	 */
	public MediaVoiceRecorder(String filePath,String fileName){
		try {
			File myRecAudioDir = new File(filePath);
			if (!myRecAudioDir.exists()){
				myRecAudioDir.mkdirs();
			}
			File recAudioFile = new File(filePath+"/"+fileName);
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(recAudioFile.getAbsolutePath());
			mediaRecorder.prepare();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

	}
	public void startRecord(){
		mediaRecorder.start();
	}
	/**
	 * The recorder is released, so this instance cannot record again.
	 */
	public void stopRecord(){
		if(mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
		}
	}

}
