package com.lorrelin.v2.guide;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.button.MaterialButton;
import com.lorrelin.R;
import com.lorrelin.asynctask.GetGamePlayDataAsyntask;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.GuideSpotRecord;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.web.ShopActivity;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Info screen for one guide. A single button acts as download, update or play depending on which
 * listener was last attached.
 */
public class GuideInfoActivity extends ImmersiveActivity {

    //===== Customized Class =====//
    interface RecordListener {
        /**
         * uploadGuideRecord calls this from a worker thread on success and from the Volley error
         * callback otherwise. Implementations must post any view work with runOnUiThread.
         */
        void onRecordLoaded(boolean success);
    }

    //===== Variable =====//
    GetGamePlayDataAsyntask gamePlayDataAsyntask;
    /**
     * Set on a paid-download tap and cleared by a timer one second later, whatever the response.
     */
    boolean isTicketPurchaseProcessing;
    /**
     * Blocks re-entry into startProceed. Every failure path clears it, and the sync branch clears
     * it before restarting.
     */
    boolean inProcess;
    /**
     * A spot to open directly on the next launch. Each launch consumes it and resets it to -1.
     */
    int directSpot;
    Dialog customDialog;
    Dialog registerDialog;

    //===== Runnable =====//
    Runnable start;

    //===== UI Component =====//
    MaterialButton downloadBtn;

    //---------- Inner Method ----------//

    public void setDownloadBtnOnClickListener(final ArGame game) {
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A price of zero or below skips the user and purchase checks and downloads
                // directly.
                if (game.price > 0) {
                    final UserObject userO = getUserObject();
                    // With no stored user, a tap on a paid guide does nothing.
                    if (userO != null) {
                        // An unvalidated user gets the registration prompt instead of the purchase
                        // check.
                        if (userO.getIsValid() == 0) {
                            // The previous dialog is cancelled so that only one is ever showing
                            // and the field always refers to the visible one.
                            if (registerDialog != null && registerDialog.isShowing()) {
                                registerDialog.cancel();
                            }

                            // Both buttons only close the dialog; neither starts registration
                            // here.
                            registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null) {
                                        registerDialog.cancel();
                                    }
                                }
                            }, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    if (registerDialog != null) {
                                        registerDialog.cancel();
                                    }
                                }
                            });

                            if (registerDialog != null) {
                                registerDialog.show();
                            }
                        } else {
                            // Ignores repeat taps while the lock is held.
                            if (!isTicketPurchaseProcessing) {
                                isTicketPurchaseProcessing = true;
                                showProgressDialog();

                                // The request is built off the UI thread. The Volley callbacks
                                // then touch views directly, relying on Volley delivering them on
                                // the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ArrayList<NameValuePair> outParams = new ArrayList<>();
                                            final long userId = (userO != null) ? userO.getUserId() : -1;
                                            outParams.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                                            outParams.add(new BasicNameValuePair("guide_id", Integer.toString(game.id)));
                                            outParams.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                            final String postData = ApiConnection.convertPostData(outParams);

                                            // Check result codes: S1 downloads at once, S2 offers
                                            // to redeem a share code, F1 opens the shop, and
                                            // anything else shows the generic error.
                                            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://guide-api.example/api/guide/download/check", new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    try {
                                                        boolean isNavigateToShopPage = false;
                                                        boolean isTransferShareCode = false;
                                                        JSONObject jsonO = new JSONObject(response);
                                                        // getString throws if either key is missing. The
                                                        // catch below then shows the network message instead
                                                        // of the error message.
                                                        final String rtnCode = jsonO.getString("RtnCode");
                                                        final String rtnMsg = jsonO.getString("RtnMessage");

                                                        // The progress dialog is closed before branching, so
                                                        // every outcome, including the dialog and shop
                                                        // navigation, starts with it gone.
                                                        closeProgressDialog();
                                                        if ("S1".equals(rtnCode)) {
                                                            executeGuideDownload(false);
                                                        } else if ("S2".equals(rtnCode)) {
                                                            // On S2, RtnMessage carries the share code that the
                                                            // transfer request sends back as share_code.
                                                            isTransferShareCode = true;
                                                        } else if ("F1".equals(rtnCode)) {
                                                            isNavigateToShopPage = true;
                                                        } else {
                                                            Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                        }

                                                        // The flags defer the dialog and the shop navigation
                                                        // until after the code has been classified and
                                                        // progress closed.
                                                        if (isTransferShareCode) {
                                                            // Only the confirm button acts; the cancel button
                                                            // has no handler and just closes the dialog.
                                                            SystemDialog.getDefaultDialogForm2(GuideInfoActivity.this
                                                                    , getString(R.string.notice)
                                                                    , getString(R.string.share_code_auto_hint)
                                                                    , getString(R.string.cancel)
                                                                    , null
                                                                    , getString(R.string.confirm)
                                                                    , R.color.blue
                                                                    , new SystemDialog.SystemDialogMethod() {
                                                                        @Override
                                                                        public void systemDialogOnClick() {
                                                                            showProgressDialog();
                                                                            new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        ArrayList<NameValuePair> outParams = new ArrayList<>();
                                                                                        final String userToken = (userO != null) ? userO.getUserToken() : "";
                                                                                        outParams.add(new BasicNameValuePair("user_token", userToken));
                                                                                        // rtnMsg comes from the check response above, not
                                                                                        // from user input.
                                                                                        outParams.add(new BasicNameValuePair("share_code", rtnMsg));
                                                                                        outParams.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                                                                        final String transferPostData = ApiConnection.convertPostData(outParams);

                                                                                        StringRequest transferRequest = new StringRequest(Request.Method.POST
                                                                                                , "https://guide-api.example/api/user/purchased_item/transfer"
                                                                                                , new Response.Listener<String>() {
                                                                                                    @Override
                                                                                                    public void onResponse(String response) {
                                                                                                        try {
                                                                                                            JSONObject jsonO = new JSONObject(response);
                                                                                                            final String rtnCode = jsonO.getString("RtnCode");

                                                                                                            closeProgressDialog();
                                                                                                            // S1 and F2 both start the download. F1, F3 and F4
                                                                                                            // each show their own message, and any other code
                                                                                                            // shows the generic error.
                                                                                                            if ("S1".equals(rtnCode)) {
                                                                                                                //Start Download Guide File
                                                                                                                executeGuideDownload(false);
                                                                                                            } else if ("F1".equals(rtnCode)) {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                                                            } else if ("F2".equals(rtnCode)) {
                                                                                                                executeGuideDownload(false);
                                                                                                            } else if ("F3".equals(rtnCode)) {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                                                            } else if ("F4".equals(rtnCode)) {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.redeem_is_expired, Toast.LENGTH_LONG).show();
                                                                                                            } else {
                                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                                                                            }
                                                                                                        } catch (JSONException e) {
                                                                                                            e.printStackTrace();
                                                                                                            closeProgressDialog();
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                        }
                                                                                                    }
                                                                                                }, new Response.ErrorListener() {
                                                                                                    @Override
                                                                                                    public void onErrorResponse(VolleyError error) {
                                                                                                        closeProgressDialog();
                                                                                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                                    }
                                                                                                }) {
                                                                                            @Override
                                                                                            public byte[] getBody() throws AuthFailureError {
                                                                                                // Sends the prepared string as the raw body.
                                                                                                // String.getBytes uses the platform charset, which
                                                                                                // is UTF-8 on Android.
                                                                                                return transferPostData.getBytes();
                                                                                            }
                                                                                        };

                                                                                        MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(transferRequest);
                                                                                    } catch (Exception e) {
                                                                                        e.printStackTrace();
                                                                                        // This catch runs on the worker thread, so the
                                                                                        // dialog and toast are posted to the UI thread.
                                                                                        runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                closeProgressDialog();
                                                                                                Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }
                                                                            }).start();
                                                                        }
                                                                    }).show();
                                                        } else {
                                                            if (isNavigateToShopPage) {
                                                                Intent intent = new Intent(GuideInfoActivity.this, ShopActivity.class);
                                                                // The int id is sent as a String extra, so the
                                                                // receiver must read it with getStringExtra.
                                                                intent.putExtra("guide_id", Long.toString(game.id));
                                                                // Request code 3 identifies the return from the shop
                                                                // in onActivityResult.
                                                                startActivityForResult(intent, 3);
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                        closeProgressDialog();
                                                        Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    closeProgressDialog();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                                }
                                            }) {
                                                @Override
                                                public byte[] getBody() throws AuthFailureError {
                                                    return postData.getBytes();
                                                }
                                            };

                                            MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(stringRequest);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            closeProgressDialog();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();

                                // Release the purchase lock after one second
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The flag only throttles taps to one per second. It is
                                        // not tied to the check request finishing, so a tap after
                                        // one second sends another check even if the first is
                                        // still in flight.
                                        isTicketPurchaseProcessing = false;
                                    }
                                }, 1000);
                            }
                        }
                    }
                } else {
                    // Free guides start the download without contacting the server.
                    executeGuideDownload(false);
                }
            }
        });
    }

    /**
     * Only the label changes here. setPlayButtonOnClickListener reads it back to choose the update
     * prompt.
     */
    public void setUpdateGameButtonOnClickListener(ArGame game) {
        downloadBtn.setText(R.string.update_game);
        setPlayButtonOnClickListener(game);
    }

    public void setPlayGameButtonOnClickListener(ArGame game) {
        downloadBtn.setText(R.string.play_game);
        // The play state also recolours the button; the update state keeps its current colour.
        setDownloadBtnColor(R.color.blue);
        setPlayButtonOnClickListener(game);
    }

    public void setPlayButtonOnClickListener(final ArGame game) {
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label doubles as the state flag: only text containing the update
                // label opens the update prompt. Any other label goes straight to play, so the
                // update path depends on setUpdateGameButtonOnClickListener having set that text.
                if (downloadBtn.getText().toString().contains(getString(R.string.update_game))) {
                    // Closes any earlier prompt so repeated taps do not stack dialogs.
                    if (customDialog != null && customDialog.isShowing()) {
                        customDialog.dismiss();
                    }

                    customDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this, null, getString(R.string.update_found), getString(R.string.update_game), R.color.blue, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            // Update passes true; every other call in this class passes false.
                            executeGuideDownload(true);
                        }
                    }, getString(R.string.skip), new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            // Skip launches the installed version. The pending spot is passed once
                            // and then cleared, so it applies to a single launch only.
                            startProceed(game.id, directSpot);
                            directSpot = -1;
                        }
                    });

                    if (customDialog != null && !customDialog.isShowing()) {
                        customDialog.show();
                    }
                } else {
                    startProceed(game.id, directSpot);
                    // Safe to reset right away because startProceed captured the value as a final
                    // parameter.
                    directSpot = -1;
                }
            }
        });
    }

    /**
     * Loads play data for the game. In guide mode with guide_new 0, it uploads pending spot
     * records, fetches records, marks the guide as synced and runs again; otherwise it proceeds to
     * the activity.
     */
    private void startProceed(final int gameId, final int directSpotKeyId){
        if (!inProcess) {
            inProcess = true;
            gamePlayDataAsyntask = new GetGamePlayDataAsyntask(GuideInfoActivity.this, gameId, new GetGamePlayDataAsyntask.GetGamePlayDataMethod() {
                @Override
                public void afterGetGamePlayData(String settingData) {
                    // Set Direct Spot if Direct Spot is exist
                    if (settingData.equals("success")) {
                        if (StaticVarRestore.gamePlayO != null) {
                            // directSpotKeyId is -1 when no spot is pending.
                            StaticVarRestore.gamePlayO.setDirectSpotKeyId(directSpotKeyId);
                        }

                        if (StaticVarRestore.gamePlayO.getMode().equals("guide") && StaticVarRestore.gamePlayO.getGuideNew() == 0) {
                            // Local records are uploaded before the records are fetched, so the
                            // fetch includes them.
                            uploadGuideRecord(new RecordListener() {
                                @Override
                                public void onRecordLoaded(final boolean success) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Closes the progress dialog opened by
                                            // uploadGuideRecord.
                                            closeProgressDialog();

                                            if (success) {
                                                getGuideRecord(new RecordListener() {
                                                    @Override
                                                    public void onRecordLoaded(final boolean success) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                closeProgressDialog();
                                                            }
                                                        });

                                                        // Cleared before the restart below. Otherwise the
                                                        // inProcess guard at the top of startProceed would
                                                        // silently drop the second pass.
                                                        inProcess = false;
                                                        if (success) {
                                                            ContentValues contentV = new ContentValues();
                                                            contentV.put("guide_new", 1);
                                                            // Stores guide_new = 1 for this game in game_data.
                                                            // The restart below expects the reloaded play data
                                                            // to carry that value; if it does not, the sync
                                                            // branch runs again.
                                                            CallDBSQLMethod.UpdateDataBaseData(GuideInfoActivity.this, contentV, "game_data", "game_id = " + gameId);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // Runs the whole sequence again from the start, so
                                                                    // play data is loaded afresh before proceedActivity
                                                                    // is reached.
                                                                    startProceed(gameId, directSpotKeyId);
                                                                }
                                                            });
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } else {
                                                // The upload failed: release the guard so the user
                                                // can tap again.
                                                inProcess = false;
                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            });
                        } else {
                            proceedActivity(true);
                        }
                    } else {
                        Toast.makeText(GuideInfoActivity.this, getString(R.string.game_data_error), Toast.LENGTH_LONG).show();
                        inProcess = false;
                    }
                }
            });
        }
    }

    /**
     * Shows progress, reads pending spot records off the UI thread and posts them as one JSON
     * batch. The caller closes the progress dialog.
     */
    private void uploadGuideRecord(RecordListener recordListener) {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<GuideSpotRecord> list = CallDBSQLMethod.getGuideSpotRecordData(GuideInfoActivity.this);
                // A null or empty record list counts as success and sends no request, so the
                // caller moves on to fetching records.
                if (list != null && list.size() > 0) {
                    try {
                        JSONObject param = new JSONObject();
                        final JSONArray array = new JSONArray();
                        for (GuideSpotRecord record : list) {
                            JSONObject object = new JSONObject();
                            object.put("guide_id", record.getGuideId());
                            object.put("spot_key_id", record.getSpotKeyId());
                            object.put("user_id", record.getUserId());
                            object.put("time", record.getTime());
                            object.put("client_os", record.getClientOS());
                            array.put(object);
                        }
                        param.put("data_array", array);

                        // Body shape: {"data_array":[{guide_id, spot_key_id, user_id, time,
                        // client_os}, ...]}. For example, three stored records give an array of
                        // three objects.
                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://guide-api.example/api/user/guide/spot/record/upload", param, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // Per-record database updates are moved off the thread that
                                // delivers the response.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean result = false;
                                        try {
                                            final String RtnCode = response.getString("RtnCode");

                                            // The upload endpoint reports success with "S", unlike
                                            // the "S1" used by the check and transfer endpoints.
                                            // Records are marked one by one, so an exception
                                            // partway leaves some marked with status 1 and the
                                            // result false.
                                            if ("S".equals(RtnCode)) {
                                                Log.i("GuideInfoActivity", "updateGuideSpotRecord");

                                                for (GuideSpotRecord record : list) {
                                                    ContentValues contentV = new ContentValues();
                                                    contentV.put("status", 1);
                                                    // The row id is quoted as a string literal in the
                                                    // where clause.
                                                    CallDBSQLMethod.UpdateDataBaseData(GuideInfoActivity.this, contentV, "guide_spot_record", "id = '" + record.getId() + "'");
                                                }

                                                result = true;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // Reached exactly once on the success path, even when
                                        // parsing or a database update throws. In that case result
                                        // stays false.
                                        recordListener.onRecordLoaded(result);
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Runs on the main thread, unlike the success path.
                                recordListener.onRecordLoaded(false);
                            }
                        });
                        MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(jsonObjectRequest);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A failure while building the JSON is reported as an upload failure.
                        recordListener.onRecordLoaded(false);
                    }
                } else {
                    recordListener.onRecordLoaded(true);
                }
            }
        }).start();
    }

}
