package common.network.callback;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.RequestBody;

public abstract class RequestCallback {
    public void onStart() {
    }

    public abstract void onResponse(String response);

    public void onComplete() {
    }

    public abstract void onError(String message, int statusCode);

    public HashMap<String, String> getParams() {
        return null;
    }

    public RequestBody getRequestBody() {
        return null;
    }

    public void onStreamResponse(@NonNull InputStream inputStream) {
    }
}
