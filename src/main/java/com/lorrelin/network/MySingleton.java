package com.lorrelin.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the one Volley RequestQueue of the app, built on the application context.
 * <p>
 * Server address setting: when the system property {@code lorrelin.server} (see
 * {@link #SERVER_PROPERTY}) names an address such as {@code http://127.0.0.1:8080}, every request
 * this network layer sends (the requests added here, DownloadServerFile, UploadToServer) goes to
 * that scheme, host and port, keeping its path and query. Unset or empty, requests go out as
 * written. Set it with {@code -Dlorrelin.server=http://127.0.0.1:PORT} or
 * {@code System.setProperty("lorrelin.server", ...)}; it is read on every request.
 */
public class MySingleton {
    public static final String SERVER_PROPERTY = "lorrelin.server";

    private static MySingleton mInstance;
    private final Context mAppContext;
    private final RequestQueue mRequestQueue;

    private MySingleton(Context appContext) {
        mAppContext = appContext;
        mRequestQueue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack(new HurlStack.UrlRewriter() {
                    @Override
                    public String rewriteUrl(String originalUrl) {
                        return MySingleton.rewriteUrl(originalUrl);
                    }
                })));
        mRequestQueue.start();
    }

    public static synchronized MySingleton getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application (a new process or test) gets a new queue.
        if (mInstance == null || mInstance.mAppContext != appContext) {
            mInstance = new MySingleton(appContext);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }

    /**
     * Returns url with its scheme, host and port replaced by those of the address set in
     * {@link #SERVER_PROPERTY}; path and query are kept. Without the setting, url is returned as is.
     */
    public static String rewriteUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        try {
            URL original = new URL(url);
            URL target = new URL(server);
            return new URL(target.getProtocol(), target.getHost(), target.getPort(), original.getFile()).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }
}
