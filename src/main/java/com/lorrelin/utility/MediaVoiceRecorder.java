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
	 * parameter shadows the field. A setup error is logged and releases the recorder, so startRecord
	 * then reports that nothing records.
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
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}

	}
	public boolean startRecord(){
		if (mediaRecorder == null) {
			return false;
		}
		mediaRecorder.start();
		return true;
	}
	/**
	 * The recorder is released, so this instance cannot record again. Returns false when no valid
	 * recording was made, as when stop follows start before any audio, or when already stopped.
	 */
	public boolean stopRecord(){
		if(mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				return true;
			} catch (RuntimeException e) {
				Log.e(TAG, e.toString());
				return false;
			} finally {
				mediaRecorder.release();
				mediaRecorder = null;
			}
		}
		return false;
	}

}
