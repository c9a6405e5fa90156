package com.lorrelin.v2.guide;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.lorrelin.R;
import com.lorrelin.dialog.SystemDialog;
import com.lorrelin.gps.LocationUtils;
import com.lorrelin.network.ApiConnection;
import com.lorrelin.network.MySingleton;
import com.lorrelin.object.ArGame;
import com.lorrelin.object.UserObject;
import com.lorrelin.parent.ImmersiveActivity;
import com.lorrelin.payment.TicketGroupListActivity;
import com.lorrelin.sqlite.CallDBSQLMethod;
import com.lorrelin.utility.InfoUtils;
import com.lorrelin.utility.StaticVarRestore;
import com.lorrelin.utility.TextUtils;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideInfoActivity extends ImmersiveActivity {
    Button close;
    Dialog codeRedemptionDialog;
    ArGame guideInfo;
    Dialog registerDialog;
    boolean isTicketPurchaseProcessing;
    Handler handler;
    Runnable start;

    interface RecordListener {
        void onRecordLoaded(boolean isUserRecord);
    }

    private void getGuideRecord(final RecordListener recordListener){
        showProgressDialog();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                UserObject userO = getUserObject();
                String userAuthToken = "";
                if (userO != null) {
                    userAuthToken = userO.getUserToken();
                }

                ArrayList<NameValuePair> data = new ArrayList<>();
                data.add(new BasicNameValuePair("user_token", userAuthToken));
                data.add(new BasicNameValuePair("guide_id", Integer.toString(guideInfo.id)));
                String url = "https://app-server.example/api/user/guide/record";
                url = ApiConnection.addGetDataToUrl(url, data);

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                new Thread(new Runnable() {
                                    public void run() {
                                        boolean isUserRecord = false;
                                        try {
                                            if ("S".equals(response.getString("RtnCode"))) {
                                                CallDBSQLMethod.clearGameStepRecord(GuideInfoActivity.this, guideInfo.id);
                                                CallDBSQLMethod.clearTableData(GuideInfoActivity.this, "guide_spot_record", " WHERE guide_id = " + guideInfo.id);

                                                JSONArray userRecords = response.getJSONArray("RtnData");
                                                for (int k = 0; k < userRecords.length(); k++) {
                                                    JSONObject userRecord = userRecords.getJSONObject(k);
                                                    int spotKeyId = userRecord.getInt("spot_key_id");
                                                    int userId = userRecord.getInt("user_id");

                                                    CallDBSQLMethod.updateGameStepRecord(GuideInfoActivity.this, guideInfo.id, spotKeyId);

                                                    ContentValues c = new ContentValues();
                                                    c.put("id", TextUtils.getAppLocalToken());
                                                    c.put("user_id", userId);
                                                    c.put("guide_id", guideInfo.id);
                                                    c.put("spot_key_id", spotKeyId);
                                                    c.put("client_os", InfoUtils.getClientOS());
                                                    CallDBSQLMethod.InsertDataBaseData(GuideInfoActivity.this, "guide_spot_record", c);
                                                }
                                                isUserRecord = true;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        recordListener.onRecordLoaded(isUserRecord);
                                    }
                                }).start();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        recordListener.onRecordLoaded(false);
                    }
                }
                );
                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(jsonObjectRequest);
            }
        });
        thread.start();
    }

    private void guideObtain(final View view, final ArGame game) {
        final UserObject userO = getUserObject();

        if (userO != null) {
            if (userO.getIsValid() == 0) {
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }

                registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        if (registerDialog != null) registerDialog.cancel();
                    }
                }, new SystemDialog.SystemDialogMethod() {
                                                          @Override
                                                          public void systemDialogOnClick() {
                                                              if (registerDialog != null) registerDialog.cancel();
                                                          }
                                                      }

                );
                if (registerDialog != null) {
                    registerDialog.show();
                }
            } else {
                if (!isTicketPurchaseProcessing) {
                    isTicketPurchaseProcessing = true;

                    showProgressDialog();
                    view.setEnabled(false);
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
                                long userId = -1;
                                if (userO != null) {
                                    userId = userO.getUserId();
                                }
                                data.add(new BasicNameValuePair("user_id", Long.toString(userId)));
                                data.add(new BasicNameValuePair("guide_id", Integer.toString(game.id)));
                                data.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));

                                final String postData = ApiConnection.convertPostData(data);
                                StringRequest postRequest = new StringRequest(Request.Method.POST, "https://app-server.example/api/guide/download/check",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    JSONObject j = new JSONObject(response);
                                                    final String resultCode = j.getString("RtnCode");
                                                    final String msg = j.getString("RtnMessage");
                                                    closeProgressDialog();
                                                    boolean isPromptShareCodeRedeemDialog = false;
                                                    if ("S1".equals(resultCode)) {
                                                        // 執行下載
                                                        executeGuideDownload(false);
                                                    } else if ("S2".equals(resultCode)) {
                                                        isPromptShareCodeRedeemDialog = true;
                                                    } else if ("F1".equals(resultCode)) {
                                                        // Do Nothing
                                                    } else {
                                                        Toast.makeText(GuideInfoActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                                                    }

                                                    if (isPromptShareCodeRedeemDialog) {
                                                        SystemDialog.getDefaultDialogForm2(GuideInfoActivity.this,
                                                                getString(R.string.notice),
                                                                getString(R.string.share_code_auto_hint),
                                                                getString(R.string.cancel), null,
                                                                getString(R.string.confirm), R.color.blue,
                                                                new SystemDialog.SystemDialogMethod() {
                                                                    @Override
                                                                    public void systemDialogOnClick() {
                                                                        showProgressDialog();
                                                                        Thread thread = new Thread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                try {
                                                                                    ArrayList<NameValuePair> data = new ArrayList<>();
                                                                                    String userAuthToken = "";
                                                                                    if (userO != null) {
                                                                                        userAuthToken = userO.getUserToken();
                                                                                    }
                                                                                    data.add(new BasicNameValuePair("user_token", userAuthToken));
                                                                                    data.add(new BasicNameValuePair("share_code", msg));
                                                                                    data.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                                                                    final String postData = ApiConnection.convertPostData(data);

                                                                                    StringRequest shareCodeRequest = new StringRequest(Request.Method.POST, "https://app-server.example/api/user/purchased_item/transfer",
                                                                                            new Response.Listener<String>() {
                                                                                                @Override
                                                                                                public void onResponse(String response) {
                                                                                                    try {
                                                                                                        JSONObject j = new JSONObject(response);
                                                                                                        final String resultCode = j.getString("RtnCode");
                                                                                                        closeProgressDialog();
                                                                                                        if ("S1".equals(resultCode)) {
                                                                                                            // 執行下載
                                                                                                            executeGuideDownload(false);
                                                                                                        } else if ("F1".equals(resultCode)) {
                                                                                                            // 無效分享碼
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.share_code_invalid, Toast.LENGTH_LONG).show();
                                                                                                        } else if ("F2".equals(resultCode)) {
                                                                                                            // 執行下載
                                                                                                            executeGuideDownload(false);
                                                                                                        } else if ("F3".equals(resultCode)) {
                                                                                                            // 分享碼未開始
                                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.redeem_not_start, Toast.LENGTH_LONG).show();
                                                                                                        } else if ("F4".equals(resultCode)) {
                                                                                                            // 分享碼已過期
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
                                                                                    MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(shareCodeRequest);
                                                                                } catch (Exception e) {
                                                                                    e.printStackTrace();
                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            closeProgressDialog();
                                                                                            Toast.makeText(GuideInfoActivity.this, R.string.network_message, Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        });
                                                                        thread.start();
                                                                    }
                                                                }).show();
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
                                MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(postRequest);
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
                    });
                    thread.start();

                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            isTicketPurchaseProcessing = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.setEnabled(true);
                                }
                            });
                        }
                    }, 1000);
                }
            }
        }

    }

    private void showRedemptionDialog() {
        final UserObject userO = StaticVarRestore.userO;

        if (userO != null) {
            if (userO.getIsValid() == 0) {
                if (registerDialog != null && registerDialog.isShowing()) {
                    registerDialog.cancel();
                }

                registerDialog = SystemDialog.registerCheckDialog(GuideInfoActivity.this, null, new SystemDialog.SystemDialogMethod() {
                                                                      @Override
                                                                      public void systemDialogOnClick() {
                                                                          if (registerDialog != null) registerDialog.cancel();
                                                                      }
                                                                  }, new SystemDialog.SystemDialogMethod() {
                                                                      @Override
                                                                      public void systemDialogOnClick() {
                                                                          if (registerDialog != null) registerDialog.cancel();
                                                                      }
                                                                  }

                );
                if (registerDialog != null) {
                    registerDialog.show();
                }
            } else {
                initialCodeRedemptionDialog(true, null);
            }
        }
    }

    private void initialCodeRedemptionDialog(boolean show, String codeWord) {
        codeRedemptionDialog = SystemDialog.getDefaultInputDialog(GuideInfoActivity.this, getString(R.string.redemption_code),
                getString(R.string.redeem_dialog_hint), codeWord, getString(R.string.redeem_input_hint),
                getString(R.string.redeem), new SystemDialog.SystemDialogInputMethod() {
                    @Override
                    public void systemDialogOnInput(final String input) {
                        if (input != null && input.length() > 0) {
                            showProgressDialog();
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String locale = LocationUtils.getSystemLocale();

                                        ArrayList<NameValuePair> data = new ArrayList<>();
                                        data.add(new BasicNameValuePair("user_token", StaticVarRestore.userO.getUserToken()));
                                        data.add(new BasicNameValuePair("share_code", input));
                                        data.add(new BasicNameValuePair("csrf_token", "CSRF_TOKEN_PLACEHOLDER"));
                                        data.add(new BasicNameValuePair("lang", locale));
                                        final String postData = ApiConnection.convertPostData(data);
                                        StringRequest postRequest = new StringRequest(Request.Method.POST,
                                                "https://app-server.example/api/user/purchased_item/transfer",
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        try {
                                                            JSONObject j = new JSONObject(response);
                                                            final String resultCode = j.getString("RtnCode");
                                                            final String msg = j.getString("RtnMessage");
                                                            JSONObject jObject = j.getJSONObject("RtnData");

                                                            final String itemName = jObject.getString("name");
                                                            final String type = jObject.getString("type");
                                                            final String guideId = jObject.getString("guide_id");
                                                            closeProgressDialog();
                                                            if ("S1".equals(resultCode)) {
                                                                codeRedemptionDialog.cancel();
                                                                String successMsg = getString(R.string.redeem_msg) + " " + itemName + "!";
                                                                Dialog defaultDialog = SystemDialog.getDefaultDialogForm1(GuideInfoActivity.this,
                                                                        getString(R.string.redeem_success), successMsg,
                                                                        getString(R.string.check), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                                                            @Override
                                                                            public void systemDialogOnClick() {
                                                                                if ("ticket".equals(type)) {
                                                                                    Intent intent = new Intent(GuideInfoActivity.this, TicketGroupListActivity.class);
                                                                                    intent.putExtra("tab", "ticket");
                                                                                    startActivity(intent);
                                                                                    overridePendingTransition(0, 0);
                                                                                } else if ("guide".equals(type)) {
                                                                                    Intent intent = new Intent(GuideInfoActivity.this, GuideInfoActivity.class);
                                                                                    intent.putExtra("id", Integer.valueOf(guideId));
                                                                                    startActivity(intent);
                                                                                    overridePendingTransition(0, 0);
                                                                                }
                                                                            }
                                                                        }, getString(R.string.close), new SystemDialog.SystemDialogMethod() {
                                                                            @Override
                                                                            public void systemDialogOnClick() {
                                                                                loadGuideInfo();
                                                                            }
                                                                        });

                                                                defaultDialog.setCancelable(false);
                                                                defaultDialog.show();
                                                            } else {
                                                                Toast.makeText(GuideInfoActivity.this, msg, Toast.LENGTH_LONG).show();

                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            closeProgressDialog();
                                                            Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                                        }

                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                closeProgressDialog();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }) {
                                            @Override
                                            public byte[] getBody() throws AuthFailureError {
                                                return postData.getBytes();
                                            }
                                        };
                                        MySingleton.getInstance(GuideInfoActivity.this).addToRequestQueue(postRequest);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                closeProgressDialog();
                                                Toast.makeText(getApplicationContext(), R.string.network_message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            });
                            thread.start();
                        }
                    }
                });
        codeRedemptionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideSoftKeyboard();
            }
        });

        if (show && codeRedemptionDialog != null) codeRedemptionDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            loadGuideInfo();
        }
    }
}
