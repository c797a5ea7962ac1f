package com.ixsalin.iptv.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixsalin.iptv.android.activities.CustomLoginActivity;
import com.nova.tv.player.R;

import common.network.callback.RequestCallback;
import common.network.request.ApiRequest;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    private EditText userIdField;
    private EditText passcodeField;
    private final RequestCallback registerCallback = new RequestCallback() {
        private JSONObject json;

        @Override
        public void onResponse(String response) {
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                json = new JSONObject();
            }
        }

        @Override
        public void onComplete() {
            if (!json.optBoolean("error", true)) {
                ((CustomLoginActivity) getActivity()).showFragment(1);
            } else {
                Toast.makeText(getActivity(), json.optString("status"), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String message, int statusCode) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public RequestBody getRequestBody() {
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("userid", userIdField.getText().toString())
                    .addFormDataPart("", passcodeField.getText().toString())
                    .build();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        userIdField = view.findViewById(R.id.et_register_userid);
        passcodeField = view.findViewById(R.id.et_register_passcode);
        view.findViewById(R.id.btn_register_register).setOnClickListener(v -> new ApiRequest(getActivity(), 11112,
                ((CustomLoginActivity) getActivity()).appConfig.onlineRegister, null, registerCallback).execute());
        return view;
    }
}
