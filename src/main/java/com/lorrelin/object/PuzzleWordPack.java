/*
 * Holds one puzzle answer as fixed values: the ids linking it to its puzzle, puzzle item, guide,
 * spot key and spot, plus the input, reply and type strings. The constructor sets every field and
 * only getters follow, so an instance never changes after creation.
 */
package com.lorrelin.object;

public class PuzzleWordPack {

	private int id;
	private int puzzleId;
	private int puzzleItemId;
	private int guideId;
	private int spotKeyId;
	private int spotId;
	private String input;
	private String reply;
	private String type;
	
	/**
	 * Arguments are assigned in field order, and strings are stored as given.
	 */
	public PuzzleWordPack(int id, int puzzleId, int puzzleItemId,
			int guideId, int spotKeyId, int spotId, String input, String reply, String type) {
		super();
		this.id = id;
		this.puzzleId = puzzleId;
		this.puzzleItemId = puzzleItemId;
		this.guideId = guideId;
		this.spotKeyId = spotKeyId;
		this.spotId = spotId;
		this.input = input;
		this.reply = reply;
		this.type = type;
	}


	/**
	 * 取得謎題解答攻略景點ID
	 * @return
	 */
	public int getSpotId() {
		return spotId;
	}


	/**
	 * 取得謎題解答ID
	 * @return
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * 取得謎題解答攻略ID
	 * @return
	 */
	public int getGuideId() {
		return guideId;
	}
	
	/**
	 * 取得謎題解答的謎題類型(文字/音頻/條碼)
	 * @return
	 */
	public String getType() {
		return type;
	}


	public int getPuzzleId() {
		return puzzleId;
	}


	public int getPuzzleItemId() {
		return puzzleItemId;
	}


	public int getSpotKeyId() {
		return spotKeyId;
	}


	public String getInput() {
		return input;
	}


	public String getReply() {
		return reply;
	}

}
