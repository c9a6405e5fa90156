/*
 * Loads chat list entries from SQLite, downloads any missing user avatar while online, and then
 * points each entry's image URI at the local file. A batch of -1 selects the whole list; any other
 * value is passed to the batched query. The task captures the callback and batch when it is
 * constructed. The context is read from the static field when the task runs.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.file.FilesMkdir;
import com.lorrelin.network.NetworkUtils;
import com.lorrelin.object.ChatObject;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.Constant;

import java.util.ArrayList;

public class DBGetUserChatListAsynctask {
    public static final String TAG = "DBCheckGameDataStatusAsyntask";
    public static ProgressDialog progressDialog;

    static GetMyDownloadListTask dlTask;
    static DBGetUserChatListMethod dldothing;
    static String result;
    static Context context;
    static int batch;// -1 loads the whole chat list

    /**
     * Static fields are assigned before the task is created, so its field initializers capture
     * this call's callback and batch.
     */
    public DBGetUserChatListAsynctask(Context con, DBGetUserChatListMethod dothing, int batch) {
        dldothing = dothing;
        context = con;
        this.batch = batch;
        dlTask = new GetMyDownloadListTask();
        dlTask.execute();
    }

    public interface DBGetUserChatListMethod {
        void afterDBGetUserChatList(ArrayList<ChatObject> result);
    }


    static class GetMyDownloadListTask extends AsyncTask<Integer, Integer, ArrayList<ChatObject>> {
        /**
         * Initializers run at construction, snapshotting the statics the constructor has just set.
         */
        private final DBGetUserChatListMethod taskDothing = dldothing;
        private final int taskBatch = batch;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ChatObject> doInBackground(Integer... arg0) {
            ArrayList<ChatObject> chatOs;
            // Example: batch -1 reads every chat, while batch 3 calls getDBChatListData(context,
            // 3).
            if(taskBatch == -1){
                chatOs = CallDBSQLMethod.getDBAllChatListData(context);
            }else{
                chatOs = CallDBSQLMethod.getDBChatListData(context, taskBatch);
            }

            if(chatOs!=null){
                //check image
                for(ChatObject cO:chatOs){
                    long id = cO.getId();
                    String fileUri = cO.getUserImageUri();
                    // The expected local path is USER_FOLDER_PATH + "user_<id>_image.png"; for id
                    // 42, that is user_42_image.png.
                    if (!FilesMkdir.checkFileExist(Constant.USER_FOLDER_PATH + "user_"+id+"_image.png")) {
                        try{
                            // Downloads only when a connection is available; otherwise the file
                            // stays missing.
                            if (NetworkUtils.checkConnectivityStatus(context)) {
                                FilesMkdir.mkdirsGameUserImageFile(context, fileUri, id);
                            }
                        }catch(Exception e){
                            //ignore download failures
                        }
                    }
                }
                //change to file uri
                for(ChatObject cO:chatOs){
                    // Every entry is rewritten, even when its download was skipped or failed.
                    String fileUri = "file://" + Constant.USER_FOLDER_PATH + "user_"+cO.getId()+"_image.png";
                    cO.setUserImageUri(fileUri);
                }
            }
            return chatOs;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatObject> result) {
            // Uses the callback captured at construction, not the current static one.
            taskDothing.afterDBGetUserChatList(result);
            super.onPostExecute(result);
        }
    }
}
