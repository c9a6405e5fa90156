/*
 * Holds app-wide state as public static fields shared across screens. This covers the user, screen
 * and grid sizes, the user's position, the selected game and stage, the current play records,
 * download progress and notification handles. Sizes and coordinates start at -1 until they are
 * set. checkStaticUserObject starts a background check only when userO is null. initialGameObj and
 * initialGamePlayObj clear the selection and the play record separately, so each can be reset
 * without the other.
 */
package com.lorrelin.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lorrelin.object.ArGame;
import com.lorrelin.object.GameObject;
import com.lorrelin.object.GamePlayObject;
import com.lorrelin.object.IntegerStringPair;
import com.lorrelin.object.SponsorObject;
import com.lorrelin.object.StageObject;
import com.lorrelin.object.StagePlayObject;
import com.lorrelin.object.UserObject;
import com.lorrelin.settings.NavigatorSelector;
import com.lorrelin.thread.CheckStaticUserDataExistThread;
import com.lorrelin.thread.DownloadAllGameStageDataThread;
import com.lorrelin.thread.ServerUpdateStageVisitCountThread;

import java.util.ArrayList;

public class StaticVarRestore {
    //user info
    public static UserObject userO;
    public static int screenWidth = -1;
    public static int screenHeight = -1;
    public static int sidebarWidth = -1;
    public static int optionHeight = -1;
    public static int gridItemWidth = -1;
    public static int gridItemHeight = -1;
    public static double userPosLat = -1;
    public static double userPosLong = -1;
    public static ArrayList<GamePlayObject> gamePlayRecordList;
    public static ArrayList<SponsorObject> sponsorList;

    public static int gridItemImgHeight = -1;
    public static int gridItemImgWidth = -1;

    public static int gridItemLandWidth = -1;
    public static int gridItemLandHeight = -1;

    public static int travelerGridItemWidth = -1;
    public static int travelerGridItemHeight = -1;

    public static long tempUserId;

    public static long guideDirectId = -1;


    //game info
    public static GameObject gameO;
    public static StageObject stageO;
    public static MediaVoicePlayer voicePlayer;

    public static boolean userBluetoothSwitch;

    //navigator
    public static NavigatorSelector mNavSelector;

    //use during play
    public static GamePlayObject gamePlayO;
    public static StagePlayObject stagePlayO;
    public static ServerUpdateStageVisitCountThread recordUploadService;
    public static ArrayList<IntegerStringPair> typeList;
    //about content
    public static String aboutContent;
    //guide whether exist
    public static boolean hasGuideComment = false;
    public static boolean updateGuideInfoView = false;

    /**
     * Progress starts at 0 before any download.
     */
    public static int downloadProgress = 0;
    public static Notification.Builder downloadNotificationBuilder;
    public static NotificationManager downloadNotificationManager;

    public static DownloadAllGameStageDataThread downloadService;

    public static ArGame currentGameInfo;

    /**
     * When userO already exists, the callback is called at once with null instead of data, so it
     * must read userO itself. With a null method and an existing user, nothing happens.
     */
    public static void checkStaticUserObject(Context c, CheckStaticUserDataExistThread.CheckStaticUserDataExistMethod method) {
        if (userO == null) {
            CheckStaticUserDataExistThread.checkDataThread(c, method);
        } else if (method != null) {
            method.doAfterCheckStaticUserDataExistFinish(null);
        }
    }

    /**
     * gameO and stageO are cleared together, so a stage from an earlier game is never left
     * current.
     */
    public static void initialGameObj() {
        gameO = null;
        stageO = null;
    }

    /**
     * The play records are cleared as a pair, in the same way as initialGameObj.
     */
    public static void initialGamePlayObj() {
        gamePlayO = null;
        stagePlayO = null;
    }


}
