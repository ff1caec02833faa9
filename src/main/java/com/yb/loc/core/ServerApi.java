/*
 * Builds every endpoint from the server_url string resource. That string is read from the
 * application context once, when the single instance is created, and the three page addresses are
 * fixed at the same moment. Each public call names a path and hands its map to post, which sends
 * the non-null values as form fields through x.http() and delivers the answer to the caller's
 * RequestCallback.
 */
package com.yb.loc.core;

import android.content.Context;

import com.fkb.take.R;

import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

/**
 * The app's server calls. Every call is a form POST through x.http(); the address is the
 * server_url setting.
 */
public class ServerApi {

    private static ServerApi instance;

    private final String baseUrl;

    public final String blackCourseUrl;

    public final String userAgreementUrl;

    public final String privacyUrl;

    private ServerApi(Context context) {
        // Paths are appended without a slash, so server_url must end with one.
        baseUrl = context.getString(R.string.server_url);
        blackCourseUrl = baseUrl + "course.html";
        userAgreementUrl = baseUrl + "agreement.html";
        privacyUrl = baseUrl + "privacy.html";
    }

    public static synchronized ServerApi getInstance(Context context) {
        if (instance == null) {
            instance = new ServerApi(context.getApplicationContext());
        }
        return instance;
    }

    public void register(Map<String, String> params, RequestCallback callback) {
        post("api/register", params, callback);
    }

    public void fetchMine(Map<String, String> params, RequestCallback callback) {
        post("api/mine", params, callback);
    }

    public void submitFeedback(Map<String, String> params, RequestCallback callback) {
        // Writes into the caller's map. Before register has stored a uid, this puts null, which
        // post then leaves out.
        params.put("uid", AppState.getInstance().getToken());
        post("api/feedback", params, callback);
    }

    public void checkUpdate(Map<String, String> params, RequestCallback callback) {
        post("api/update", params, callback);
    }

    public void pay(Map<String, String> params, RequestCallback callback) {
        post("api/pay", params, callback);
    }

    private void post(String path, Map<String, String> params, RequestCallback callback) {
        RequestParams requestParams = new RequestParams(baseUrl + path);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are skipped rather than sent as fields.
            if (entry.getValue() != null) {
                requestParams.addBodyParameter(entry.getKey(), entry.getValue());
            }
        }
        x.http().post(requestParams, callback);
    }
}
