/*
 * Reads stored credit card payment info as a string map on a worker thread while a progress dialog
 * is shown. The callback receives the map, and the dialog is then closed.
 */
package com.lorrelin.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.lorrelin.R;
import com.lorrelin.sqlite.CallDBSQLMethod;

import java.util.HashMap;

/**
 * Unlike the other loaders here, its state lives in instance fields, so each object keeps its own
 * callback, context and dialog.
 */
public class DBPaymentInfoAsynctask{
    public final String TAG = "DBPaymentInfoAsynctask";
    public ProgressDialog progressDialog;

    GetInfoMethod dldothing;
    PaymentInfoTask infoTask;

    String result = null;
    Context context;

    public DBPaymentInfoAsynctask(Context con,GetInfoMethod dothing){
        dldothing = dothing;
        context = con;
        infoTask = new PaymentInfoTask();
        infoTask.execute();
    }
    public interface GetInfoMethod{
        void afterGetInfo(HashMap<String,String> result);
    }
    /**
     * An inner, non-static class, so it reaches the enclosing instance's context, callback and
     * dialog.
     */
    class PaymentInfoTask extends AsyncTask<Void, Integer, HashMap<String,String>> {
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.PgDialogStyle);
            progressDialog.show();

            // Applied after show() so the custom layout replaces the dialog's default content.
            progressDialog.setContentView(R.layout.view_progress);
            super.onPreExecute();
        }

        @Override
        protected HashMap<String,String> doInBackground(Void... arg0) {
            return CallDBSQLMethod.getDBPaymentInfoCreditCardData(context);

        }
        @Override
        protected void onPostExecute(HashMap<String,String> result) {
            dldothing.afterGetInfo(result);
            super.onPostExecute(result);
            // Cancelled after the callback returns, so the dialog stays up while the callback
            // runs.
            progressDialog.cancel();
        }
    }
}
