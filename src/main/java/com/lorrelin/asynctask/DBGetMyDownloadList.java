/*
 * Loads the player's downloaded game list from the local SQLite layer off the UI thread and hands
 * it to a caller-supplied callback. The constructor stores the callback, context and batch in
 * static fields and starts a fresh GetMyDownloadListTask at once. The task reads those statics
 * when it runs and reports back on the UI thread.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.object.ArGame;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.ArrayList;

public class DBGetMyDownloadList {
    public static final String TAG = "DBCreateTempDataAsyntask";
    public static ProgressDialog progressDialog;

    static GetMyDownloadListTask dlTask;
    static GetMyDownloadListMethod dldothing;
    static String result;
    static Context context;
    static int batch;

    /**
     * Each instance starts exactly one query, because an AsyncTask may be executed only once and a
     * new task is built here.
     */
    public DBGetMyDownloadList(Context con, GetMyDownloadListMethod dothing, int batch) {
        dldothing = dothing;
        context = con;
        this.batch = batch;
        dlTask = new GetMyDownloadListTask();
        dlTask.execute();
    }

    public interface GetMyDownloadListMethod {
        void afterGetMyDownloadList(ArrayList<ArGame> result);
    }

    static class GetMyDownloadListTask extends AsyncTask<Void, Integer, ArrayList<ArGame>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ArGame> doInBackground(Void... arg0) {
            // Runs on a worker thread; batch goes straight through to the query unchanged.
            return CallDBSQLMethod.getMyDownloadGameList(context, batch);
        }

        @Override
        protected void onPostExecute(ArrayList<ArGame> result) {
            // Runs on the UI thread with whatever the query returned, so the callback can update
            // views directly.
            dldothing.afterGetMyDownloadList(result);
            super.onPostExecute(result);
        }
    }
}
