/*
 * Executes API calls on an OkHttp client and turns every outcome into a ChocoResponse.
 * httpRequestWrapper builds the request and delegates to execute. execute retries only on I/O
 * failures, parses the body as JSON and can show the error as a toast.
 */
package ru.beltabex.backend;

import android.util.Log;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.ChocoResponse;

/**
 * Sends API requests and turns the JSON reply into a ChocoResponse: ok when its "errno" is 0, the
 * reply's "error" text or the given error string otherwise.
 */
public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();

    /**
     * GET when postParams is null, else a form POST. An I/O failure is tried again retryCount
     * times. The request carries tag, so calls can be told apart in the client.
     */
    public ChocoResponse httpRequestWrapper(String url, Map<String, String> postParams, int retryCount,
                                            int errorResId, String tag, boolean showErrorToast) {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        // Any non-null map, even an empty one, turns the call into a POST.
        if (postParams != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : postParams.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            builder.post(form.build());
        }
        return execute(ChocoApplication.getHttpClient(), builder.build(), retryCount, errorResId, showErrorToast);
    }

    public ChocoResponse execute(OkHttpClient client, Request request, int retryCount, int errorResId,
                                 boolean showErrorToast) {
        String errorText = ChocoApplication.getInstance().getString(errorResId);
        // This starting value is what is returned when every attempt fails with an I/O error.
        ChocoResponse response = new ChocoResponse(-1,
                ChocoApplication.getInstance().getString(R.string.err_internet_failed, -1), null);
        // retryCount 0 means one attempt, and 2 means up to three.
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            try {
                Response httpResponse = client.newCall(request).execute();
                String body = httpResponse.body().string();
                try {
                    JSONObject js = new JSONObject(body);
                    int errno = js.optInt("errno", -1);
                    // A missing errno counts as -1. On failure the server's "error" text wins over
                    // errorText, so {"errno":5} gives errno 5 with errorText.
                    response = new ChocoResponse(errno, errno == 0 ? "" : js.optString("error", errorText), body);
                    response.jsResponse = js;
                } catch (Exception e) {
                    // A body that is not JSON counts as a failure with the given text, but the raw
                    // body is kept. No retry follows, since the server did answer.
                    response = new ChocoResponse(-1, errorText, body);
                }
                break;
            } catch (IOException e) {
                Log.e(TAG, request.url() + ": " + e);
            }
        }
        // The toast is shown only when asked for, and then for any failure, network errors
        // included.
        if (showErrorToast && !response.ok) {
            ChocoApplication.getInstance().showToast(response.strErr);
        }
        return response;
    }
}
