package com.lorrelin.utility;

import android.content.Context;
import android.content.Intent;

import com.lorrelin.playgame.ConversationActivity;

public class ConversationUtils {

    /**
     * These extra keys are the names the receiving activity must read.
     */
    public static void startConversationActivity(Context context, int stageId , int stagePosition, String background_image){
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra("stage_id" , stageId);
        intent.putExtra("stage_position" , stagePosition);
        intent.putExtra("background_image" , background_image);
        context.startActivity(intent);
    }

    /**
     * Requires StaticVarRestore.gamePlayO to be set already. True when it holds a conversation for
     * this stage position.
     */
    public static boolean checkConversation(Context context, int stageId , int stagePosition){
        if(StaticVarRestore.gamePlayO.getConversationArray(stageId,stagePosition) != null){
            return true;
        }
        return false;
    }
}
