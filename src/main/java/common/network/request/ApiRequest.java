package common.network.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import common.network.callback.RequestCallback;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Runs the request on its own thread and answers the callback on the main thread.
public class ApiRequest {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String url;
    private final RequestCallback callback;

    public ApiRequest(Context context, int requestCode, String url, HashMap<String, String> params, RequestCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    public void execute() {
        callback.onStart();
        Request.Builder request = new Request.Builder().url(url);
        RequestBody body = callback.getRequestBody();
        if (body != null) request.post(body);
        new Thread(() -> {
            try (Response response = CLIENT.newCall(request.build()).execute()) {
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    mainHandler.post(() -> callback.onError(response.message(), response.code()));
                    return;
                }
                mainHandler.post(() -> {
                    callback.onResponse(text);
                    callback.onComplete();
                });
            } catch (IOException e) {
                mainHandler.post(() -> callback.onError(e.getMessage(), 0));
            }
        }).start();
    }
}
