package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's GraphRequest (facebook-login is not on the class path; there is
 * no Graph server here). A "me" request is answered on the main thread from the identity its token
 * was given for, with the fields named in the "fields" parameter (id, name, email, picture; all of
 * them when none are named). The picture is a placeholder address built from the id. A token that
 * is no longer the current one (logged out) gets no user (null) and an error response.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                    callback.onCompleted(null, new GraphResponse(null, "The access token is not valid."));
                    return;
                }
                try {
                    JSONObject me = me();
                    callback.onCompleted(me, new GraphResponse(me, null));
                } catch (JSONException e) {
                    callback.onCompleted(null, new GraphResponse(null, e.toString()));
                }
            }
        });
    }

    private JSONObject me() throws JSONException {
        String fields = parameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.replaceAll("\\([^)]*\\)", "").replaceAll("\\.[a-z_]+", "").split("\\s*,\\s*"));
        JSONObject me = new JSONObject();
        if (wanted == null || wanted.contains("id")) me.put("id", accessToken.userId);
        if (wanted == null || wanted.contains("name")) me.put("name", accessToken.name);
        if ((wanted == null || wanted.contains("email")) && accessToken.email != null) me.put("email", accessToken.email);
        if (wanted == null || wanted.contains("picture")) {
            me.put("picture", new JSONObject().put("data", new JSONObject()
                    .put("url", "https://graph.example/" + accessToken.userId + "/picture")));
        }
        return me;
    }
}
