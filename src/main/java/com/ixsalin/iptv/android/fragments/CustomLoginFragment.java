/*
 * Login screen hosted by `CustomLoginActivity`. `onCreate` first tries `restoreSession`, which may
 * open `MainActivity` and finish the host before any view exists. `onCreateView` then binds the
 * fields, pre-filled with remembered credentials. A login click validates the input, copies it
 * into `userId` and `passcode`, and posts it through `ApiRequest` to `loginCallback`. The callback
 * parses the reply into `userModel`, updates the remembered credentials, and calls
 * `navigateToMain`. That method applies private-access and ad flags to the host's `appConfig`
 * before switching screens. All paths share `hostActivity`, which is set in `onCreate`.
 */
package com.ixsalin.iptv.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.nova.tv.player.R;
import com.ixsalin.iptv.android.MainActivity;
import com.ixsalin.iptv.android.MyApplication;
import com.ixsalin.iptv.android.activities.CustomLoginActivity;
import com.ixsalin.iptv.android.models.OnlineUserModel;

import common.network.callback.RequestCallback;
import common.network.request.ApiRequest;
import common.player.core.app.utils.LogUtils;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import androidx.annotation.NonNull;

public class CustomLoginFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CustomLoginFragment";
    private static final String PARAM1_KEY = "param1";
    private static final String PARAM2_KEY = "param2";
    private String mParam1;
    private String mParam2;
    private EditText userIdField;
    private EditText passcodeField;
    private TextView loginButton;
    private TextView registerButton;
    private TextView skipButton;
    private ProgressBar progressBar;
    private CustomLoginActivity hostActivity;
    private String userId;
    private String passcode;
    private OnlineUserModel userModel = null;
    private TextView rememberText;
    private AppCompatCheckBox rememberCheckBox;
    /**
     * Changed by both remember controls, but credentials are saved only when this is true and
     * `rememberLayout` is also selected. For example, selecting the layout and then tapping
     * `rememberText` leaves the layout selected with this false, so nothing is saved.
     */
    private boolean rememberChecked = true;
    public LinearLayout rememberLayout;
    /**
     * A single instance is reused across attempts. Its call order is `onStart`, then `onResponse`,
     * then `onComplete`, with `onError` on failure. `hasError` and `status` are only overwritten
     * when the reply carries those keys, so a value can carry over from an earlier attempt.
     */
    private RequestCallback loginCallback = new RequestCallback() {
        private boolean hasError;
        private String status;

        @Override
        public void onStart() {
            progressBar.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.GONE);
            progressBar.requestFocus();
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("error")) {
                    hasError = jsonObject.getBoolean("error");
                }
                if (jsonObject.has("status")) {
                    status = jsonObject.getString("status");
                }

                // A fresh model is built for every reply. Setters whose key is absent are never
                // called, and any int other than 1 maps to false.
                userModel = new OnlineUserModel();
                if (jsonObject.has("private_access")) {
                    if (jsonObject.getInt("private_access") == 1) {
                        userModel.setPrivateAccess(true);
                    } else {
                        userModel.setPrivateAccess(false);
                    }
                }
                if (jsonObject.has("premuim")) {
                    if (jsonObject.getInt("premuim") == 1) {
                        userModel.setPremium(true);
                    } else {
                        userModel.setPremium(false);
                    }
                }
                // Takes the id captured at click time, not the text from the reply.
                userModel.setUserId(userId);
                // The model is stored as the online user only when `http_code` is the string
                // "200", ignoring case. `onComplete` still navigates with it when there is no
                // error.
                if (jsonObject.has("http_code")) {
                    if (jsonObject.getString("http_code").equalsIgnoreCase("200")) {
                        MyApplication.getInstance().getPreferences().setOnlineUser(userModel);
                    }
                }

            } catch (JSONException e) {
                // A parse failure forces the error path in `onComplete`, which shows the exception
                // message as a toast.
                hasError = true;
                status = e.getMessage();
                e.printStackTrace();
            }
        }

        @Override
        public void onComplete() {
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
            if (!hasError) {
                // Remembered values are trimmed, whereas the values sent in the request were not.
                if (rememberLayout.isSelected() && rememberChecked) {
                    MyApplication.getInstance().getPreferences().setRememberedUserId(userIdField.getText().toString().trim());
                    MyApplication.getInstance().getPreferences().setRememberedPasscode(passcodeField.getText().toString().trim());
                } else {
                    // Empty strings count as "not remembered" when `bindViews` decides the
                    // layout's initial selection.
                    MyApplication.getInstance().getPreferences().setRememberedUserId("");
                    MyApplication.getInstance().getPreferences().setRememberedPasscode("");
                }
                navigateToMain(userModel);
            } else {
                Toast.makeText(hostActivity, status, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onError(String message, int statusCode) {
            // Restores the button and hides the progress bar, and shows the network message rather
            // than `status`.
            Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
            progressBar.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }

        @Override
        public HashMap<String, String> getParams() {
            // Returns no parameters, so the request content comes only from `getRequestBody`.
            return null;
        }

        // Form body with the entered credentials
        @Override
        public RequestBody getRequestBody() {
            // Uses `userId` and `passcode` as assigned in `onClick` immediately before the request
            // starts.
            return new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("userid", userId)
                    .addFormDataPart("", passcode)
                    .build();
        }

        @Override
        public void onStreamResponse(@NonNull InputStream inputStream) {

        }
    };

    private void initData() {
    }

    /**
     * Must run before any callback touches the views: it looks them up, pre-fills remembered
     * credentials and attaches listeners.
     */
    private void bindViews(View view) {
        userIdField = view.findViewById(R.id.et_login_userid);
        passcodeField = view.findViewById(R.id.et_login_passcode);
        rememberText = view.findViewById(R.id.txt_remember);
        loginButton = view.findViewById(R.id.btn_login_login);
        registerButton = view.findViewById(R.id.btn_login_register);
        skipButton = view.findViewById(R.id.btn_login_skip);
        progressBar = view.findViewById(R.id.progress_login);
        rememberCheckBox = view.findViewById(R.id.cb_rememberme);
        userIdField.setText(MyApplication.getInstance().getPreferences().getRememberedUserId());
        passcodeField.setText(MyApplication.getInstance().getPreferences().getRememberedPasscode());
        // Flips `rememberChecked` and the checkbox but leaves the layout's selected state
        // unchanged.
        rememberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rememberChecked = !rememberChecked;
                rememberCheckBox.setChecked(rememberChecked);
            }
        });
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        rememberLayout = view.findViewById(R.id.sf_linear);
        // Toggles the selection and sets `rememberChecked` to match, which brings both save
        // conditions into agreement.
        rememberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSelected = !rememberLayout.isSelected();
                rememberLayout.setSelected(isSelected);
                rememberChecked = isSelected;
            }
        });

        // Starts selected when a non-empty id was remembered, for example after a previous login
        // with remember-me saved.
        boolean isSelected = false;
        if (!MyApplication.getInstance().getPreferences().getRememberedUserId().equals("")) {
            isSelected = true;
        }
        rememberLayout.setSelected(isSelected);
        rememberChecked = isSelected;
    }

    // Goes straight to the main screen when logged in or a stored user with an id exists
    private void restoreSession() {
        OnlineUserModel userModel = MyApplication.getInstance().getPreferences().getOnlineUser();
        // A logged-in flag alone is enough to navigate, even with a null stored user;
        // `navigateToMain` then leaves `appConfig` unchanged.
        if (MyApplication.getInstance().getPreferences().isLoggedIn()) {
            LogUtils.log("login123_iffff", "else iffff");
        } else {
            if (userModel == null) {
                return;
            }
            LogUtils.log("login123_iffff", String.valueOf(userModel));
            // A stored user with a null or empty id keeps the login screen.
            if (userModel.getUserId() == null || userModel.getUserId().equalsIgnoreCase("")) {
                return;
            }
        }
        navigateToMain(userModel);
    }

    /**
     * A null user, as from the skip button, leaves `appConfig` unchanged and only sets the session
     * flags before switching. Finishing the host removes the login screen from the back stack.
     */
    private void navigateToMain(OnlineUserModel userModel) {
        if (userModel != null) {
            if (userModel.isPrivateAccess()) {

                hostActivity.appConfig.setIs_private_access_on(true);
            } else {

                hostActivity.appConfig.setIs_private_access_on(false);
            }
            // Ads are only ever switched off here: a premium user turns them off, but a
            // non-premium user cannot re-enable ads that the config already disabled.
            if (hostActivity.appConfig.isShowAds()) {
                if (userModel.isPremium()) {

                    hostActivity.appConfig.setShowAds(false);
                } else {

                    hostActivity.appConfig.setShowAds(true);
                }
            }
        }
        MyApplication.getInstance().getPreferences().setLoginCompleted(true);
        MyApplication.getInstance().getPreferences().setSessionActive(true);
        Intent intent = new Intent(hostActivity, MainActivity.class);
        startActivity(intent);
        hostActivity.finish();
    }

    /**
     * Checks run in order: id not empty, id without spaces, passcode without spaces, passcode not
     * empty, then passcode parses as an int. The first failure marks its field or shows a toast
     * and returns false. Parsing only requires an int: "0123" and "-5" pass, while "12a4" and
     * "3000000000" fail.
     */
    private boolean validateInputs() {
        if (userIdField.getText().toString().length() <= 0) {
            userIdField.setError(hostActivity.getString(R.string.login_enter_user_id));
            return false;
        }

        if (userIdField.getText().toString().contains(" ")) {
            userIdField.setError(hostActivity.getString(R.string.login_enter_user_namevalid));
            return false;
        }

        if (passcodeField.getText().toString().contains(" ")) {
            passcodeField.setError(hostActivity.getString(R.string.login_enter_pass_valid));
            return false;
        }
        if (passcodeField.getText().toString().length() <= 0) {
            passcodeField.setError(hostActivity.getString(R.string.login_enter_password));
            return false;
        }
        String passIn = passcodeField.getText().toString();
        try {
            Integer.parseInt(passIn);
        } catch (NumberFormatException e) {
            Toast.makeText(
                            hostActivity,
                            hostActivity.getString(R.string.str_error_password_4_digit),
                            Toast.LENGTH_LONG)
                    .show();
            return false;
        }

        return true;
    }

    /**
     * The two arguments travel in the fragment's Bundle and are read back into `mParam1` and
     * `mParam2` in `onCreate`.
     */
    public static CustomLoginFragment newInstance(String param1, String param2) {
        CustomLoginFragment fragment = new CustomLoginFragment();
        Bundle args = new Bundle();
        args.putString(PARAM1_KEY, param1);
        args.putString(PARAM2_KEY, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_login:
                if (validateInputs()) {
                    // Captured untrimmed; because validation already rejects spaces, trimming
                    // would only affect other whitespace.
                    userId = userIdField.getText().toString();
                    passcode = passcodeField.getText().toString();
                    LogUtils.log("fetch1231_status", String.valueOf(hostActivity.appConfig.onlineLogin));
                    // Posts to the `onlineLogin` address from the host's `appConfig` with request
                    // code 11111. The results arrive in `loginCallback`.
                    new ApiRequest(hostActivity, 11111, hostActivity.appConfig.onlineLogin, null, loginCallback).
                            execute();
                }
                break;

            case R.id.btn_login_register:
                // Asks the host to switch to its fragment number 2.
                hostActivity.showFragment(2);
                break;

            case R.id.btn_login_skip:
                navigateToMain(null);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a `CustomLoginActivity`; otherwise this cast throws.
        hostActivity = (CustomLoginActivity) getActivity();
        // Runs before the view is created, so a restored session switches screens without showing
        // the login form.
        restoreSession();
        if (getArguments() != null) {
            mParam1 = getArguments().getString(PARAM1_KEY);
            mParam2 = getArguments().getString(PARAM2_KEY);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_login, container, false);
        bindViews(view);
        return view;
    }
}
