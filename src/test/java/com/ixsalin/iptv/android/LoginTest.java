/*
 * Drives CustomLoginActivity end to end against a local LoginServer, whose address is written into
 * the app shared preferences before each activity starts. Tests fill the user id and passcode
 * fields and click buttons, then wait for the progress view to stop being VISIBLE while idling the
 * main looper. Results are read from AppPreferences, the activity's appConfig, toasts and the next
 * started activity. The sf_linear row is a toggle whose selected state decides whether the
 * credentials are remembered.
 */
package com.ixsalin.iptv.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixsalin.iptv.android.activities.CustomLoginActivity;
import com.ixsalin.iptv.android.models.OnlineUserModel;
import com.ixsalin.iptv.android.server.LoginServer;
import com.nova.tv.player.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginServer server;
    private AppPreferences prefs;

    @Before
    public void setUp() throws IOException {
        server = new LoginServer();
        // The app is pointed at this test's server before any activity is launched.
        pointAt(server.url());
        prefs = MyApplication.getInstance().getPreferences();
    }

    @After
    public void tearDown() throws IOException {
        // Stopping the server lets the next test start a fresh one.
        server.stop();
    }

    @Test
    public void loginScreenOpensWithRememberedCredentialsAndTogglesTheRow() {
        // Remembered credentials fill both fields and start the row selected; each click flips it,
        // and no activity is started.
        prefs.setRememberedUserId("alice");
        prefs.setRememberedPasscode("1234");
        CustomLoginActivity activity = launch();
        assertEquals("alice", text(activity, R.id.et_login_userid));
        assertEquals("1234", text(activity, R.id.et_login_passcode));
        View row = activity.findViewById(R.id.sf_linear);
        assertTrue(row.isSelected());
        row.performClick();
        assertFalse(row.isSelected());
        row.performClick();
        assertTrue(row.isSelected());
        assertNull(next(activity));
    }

    @Test
    public void loginStoresTheUserRemembersItAndOpensMain() throws InterruptedException {
        CustomLoginActivity activity = launch();
        // With no credentials remembered the row starts unselected, so this click turns it on and
        // the login remembers them.
        activity.findViewById(R.id.sf_linear).performClick();
        login(activity, "alice", "1234");
        OnlineUserModel user = prefs.getOnlineUser();
        assertEquals("alice", user.getUserId());
        // The server treats alice as private access and not premium, and that turns private access
        // and ads on in appConfig.
        assertTrue(user.isPrivateAccess());
        assertFalse(user.isPremium());
        assertEquals("alice", prefs.getRememberedUserId());
        assertEquals("1234", prefs.getRememberedPasscode());
        assertTrue(activity.appConfig.is_private_access_on);
        assertTrue(activity.appConfig.showAds);
        assertTrue(prefs.isLoggedIn());
        assertEquals(MainActivity.class.getName(), next(activity));
        // A successful login opens MainActivity and finishes the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumLoginWithTheRowOffClearsCredentialsAndHidesAds() throws InterruptedException {
        prefs.setRememberedUserId("alice");
        prefs.setRememberedPasscode("1234");
        CustomLoginActivity activity = launch();
        // Remembered credentials start the row selected, so this click turns it off and the login
        // clears them to empty strings.
        activity.findViewById(R.id.sf_linear).performClick();
        login(activity, "bob", "5678");
        // bob is premium, so ads are off and private access stays off.
        assertTrue(prefs.getOnlineUser().isPremium());
        assertEquals("", prefs.getRememberedUserId());
        assertEquals("", prefs.getRememberedPasscode());
        assertFalse(activity.appConfig.showAds);
        assertFalse(activity.appConfig.is_private_access_on);
        assertEquals(MainActivity.class.getName(), next(activity));
    }

    @Test
    public void wrongPasscodeShowsTheServersStatusAndStays() throws InterruptedException {
        CustomLoginActivity activity = launch();
        login(activity, "alice", "9999");
        // The toast shows the server's status text, no user is stored and the screen stays open.
        assertEquals("Wrong passcode", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getOnlineUser());
        assertNull(next(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void invalidInputsShowTheirMessageAndSendNothing() {
        CustomLoginActivity activity = launch();
        EditText userId = activity.findViewById(R.id.et_login_userid);
        EditText passcode = activity.findViewById(R.id.et_login_passcode);
        // Each case holds the user id, the passcode, the field that should carry the error (null
        // when a toast is shown instead) and the message's string resource.
        Object[][] cases = {{"", "1234", userId, R.string.login_enter_user_id},
                {"al ice", "1234", userId, R.string.login_enter_user_namevalid},
                {"alice", "12 4", passcode, R.string.login_enter_pass_valid},
                {"alice", "", passcode, R.string.login_enter_password},
                {"alice", "12a4", null, R.string.str_error_password_4_digit}};
        for (Object[] c : cases) {
            userId.setText((String) c[0]);
            passcode.setText((String) c[1]);
            // Validation fails before any request is sent, so the progress view stays GONE.
            activity.findViewById(R.id.btn_login_login).performClick();
            String message = activity.getString((Integer) c[3]);
            assertEquals(message, c[2] == null ? ShadowToast.getTextOfLatestToast() : ((EditText) c[2]).getError().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.progress_login).getVisibility());
        }
    }

    @Test
    public void unreachableServerShowsTheErrorMessage() throws IOException, InterruptedException {
        // Binding port 0 and then closing it leaves a local port with nothing listening, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            pointAt("http://127.0.0.1:" + closed.getLocalPort());
        }
        CustomLoginActivity activity = launch();
        login(activity, "alice", "1234");
        // The connection error reaches the user as a toast starting with "Failed to connect".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
        assertNull(next(activity));
    }

    @Test
    public void skipOpensMainWithoutAUser() {
        CustomLoginActivity activity = launch();
        // Skip opens MainActivity without storing a user and sets login_completed in the app
        // shared preferences.
        activity.findViewById(R.id.btn_login_skip).performClick();
        assertEquals(MainActivity.class.getName(), next(activity));
        assertNull(prefs.getOnlineUser());
        assertTrue(activity.getSharedPreferences("app", 0).getBoolean("login_completed", false));
    }

    @Test
    public void registeredUserCanLogIn() throws InterruptedException {
        CustomLoginActivity activity = launch();
        // The register form is opened; alice already exists on the server, so the first attempt
        // shows "User exists".
        activity.findViewById(R.id.btn_login_register).performClick();
        register(activity, "alice", "1111");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("User exists", ShadowToast.getTextOfLatestToast());
        register(activity, "carol", "4321");
        // After carol registers, the login fields are back in the view and her new credentials log
        // in.
        await(() -> activity.findViewById(R.id.et_login_userid) != null);
        login(activity, "carol", "4321");
        assertEquals("carol", prefs.getOnlineUser().getUserId());
        assertEquals(MainActivity.class.getName(), next(activity));
    }

    @Test
    public void loggedInOrStoredUserOpensMainStraightAway() {
        // An active session, or a stored online user while the session is off, sends the launch
        // straight to MainActivity.
        prefs.setSessionActive(true);
        assertEquals(MainActivity.class.getName(), next(launch()));
        prefs.setSessionActive(false);
        OnlineUserModel user = new OnlineUserModel();
        user.setUserId("bob");
        prefs.setOnlineUser(user);
        assertEquals(MainActivity.class.getName(), next(launch()));
    }

    private static void pointAt(String address) {
        // commit writes synchronously, so the address is in place before the next launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
                .putString("server_address", address).commit();
    }

    private static CustomLoginActivity launch() {
        // setup runs create, start and resume, and idling the main looper then runs posted work
        // such as an immediate redirect.
        CustomLoginActivity activity = Robolectric.buildActivity(CustomLoginActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String text(CustomLoginActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static String next(CustomLoginActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity was started; each call consumes one recorded intent.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void login(CustomLoginActivity activity, String userId, String passcode) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.et_login_userid)).setText(userId);
        ((EditText) activity.findViewById(R.id.et_login_passcode)).setText(passcode);
        activity.findViewById(R.id.btn_login_login).performClick();
        // A progress view that is no longer VISIBLE is the sign that the request has finished.
        await(() -> activity.findViewById(R.id.progress_login).getVisibility() != View.VISIBLE);
    }

    private static void register(CustomLoginActivity activity, String userId, String passcode) {
        // Idling first shows the register form, and resetting toasts lets the wait for a new toast
        // see only this attempt.
        shadowOf(getMainLooper()).idle();
        ShadowToast.reset();
        ((EditText) activity.findViewById(R.id.et_register_userid)).setText(userId);
        ((EditText) activity.findViewById(R.id.et_register_passcode)).setText(passcode);
        activity.findViewById(R.id.btn_register_register).performClick();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The main looper is idled before each check so that callbacks posted from other threads
        // run; the wait fails after 10 s.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }
}
