/*
 * Tracks one game download: the game id, a status from the DOWNLOAD_STATUS_ constants, a progress
 * number and the downloaded data string. A new object starts as WAITING, with progress 0 and no
 * data. The setters update each field without checking values or status transitions.
 */
package com.lorrelin.object;

import java.io.Serializable;

public class GameDownloadObject implements Serializable {

	public final static int DOWNLOAD_STATUS_WAITING = 0;
	public final static int DOWNLOAD_STATUS_DOWNLOAD_IN_PROGRESS = 1;
	public final static int DOWNLOAD_STATUS_SUCCESS = 2;
	public final static int DOWNLOAD_STATUS_FAIL = 3;
	public final static int DOWNLOAD_STATUS_CANCEL = 4;

	private int gameId;
	/**
	 * Progress is stored as given, with no range enforced, so the caller sets the scale.
	 */
	private int downloadPerProgress;
	private int downloadStatus;
	private String gameDataString;

	public GameDownloadObject(int gameId) {
		this.gameId = gameId;

		setDownloadStatus(DOWNLOAD_STATUS_WAITING);
		gameDataString = null;
	}

	public int getGameId() { return this.gameId; }

	public int getDownloadStatus() {
		return this.downloadStatus;
	}

	public int getDownloadPerProgress() {
		return this.downloadPerProgress;
	}

	public String getGameData() { return this.gameDataString; }

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public void setDownloadPerProgress(int downloadPerProgress) {
		this.downloadPerProgress = downloadPerProgress;
	}

	public void setGameDataString(String gameData) {
		this.gameDataString = gameData;
	}

}
