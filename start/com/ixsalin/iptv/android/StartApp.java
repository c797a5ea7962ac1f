/*
 * Drives the app's login flow from a JUnit test so its screens can be read as text. It starts a
 * LoginServer and stores its URL in the "app" preferences, then builds CustomLoginActivity and
 * drains the main looper. The screen is dumped by recursive print calls and rendered to a PNG by
 * png. When a user id is supplied, the test submits it and polls the looper until the progress
 * view hides or ten seconds pass. It then prints either the started activity, rebuilt from its
 * intent, or the login screen again with the latest toast.
 */
package com.ixsalin.iptv.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsalin.iptv.android.activities.CustomLoginActivity;
import com.ixsalin.iptv.android.server.LoginServer;
import com.nova.tv.player.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

// Starts the app under Robolectric with the stand-in login server: prints the login screen and writes it to
// target/login.png; given -Duser=... -Dpasscode=..., types them, presses Login and prints the screen it went to.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        LoginServer server = new LoginServer();
        // commit() writes synchronously, and the write comes before the activity is built, so any
        // read of server_address during setup already sees this server.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
                .putString("server_address", server.url()).commit();
        CustomLoginActivity login = Robolectric.buildActivity(CustomLoginActivity.class).setup().get();
        // Runs tasks posted to the main looper so the screen has settled before it is printed.
        shadowOf(getMainLooper()).idle();
        print(login);
        png(login.getWindow().getDecorView(), "target/login.png");
        String user = System.getProperty("user");
        // Runs only with -Duser set; the passcode then defaults to an empty string.
        if (user != null) {
            ((EditText) login.findViewById(R.id.et_login_userid)).setText(user);
            ((EditText) login.findViewById(R.id.et_login_passcode)).setText(System.getProperty("passcode", ""));
            login.findViewById(R.id.btn_login_login).performClick();
            // Each pass sleeps 10 ms so background work can finish, then idles the looper to run
            // what it posted. The loop stops once progress_login is not VISIBLE (GONE or
            // INVISIBLE) or after 10 s. Because it is a do-while, it idles at least once even if
            // the progress view never showed.
            long deadline = System.currentTimeMillis() + 10_000;
            do {
                Thread.sleep(10);
                shadowOf(getMainLooper()).idle();
            } while (login.findViewById(R.id.progress_login).getVisibility() == View.VISIBLE
                    && System.currentTimeMillis() < deadline);
            // Robolectric records the started intent rather than launching it, so the next screen
            // is built from that intent below.
            Intent next = shadowOf(login).getNextStartedActivity();
            if (next == null) {
                // Prints "null" when no toast was shown.
                System.out.println("Stayed on the login screen; message: " + ShadowToast.getTextOfLatestToast());
                print(login);
            } else {
                // Expects an explicit intent naming an Activity subclass; otherwise asSubclass
                // throws ClassCastException.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                print(Robolectric.buildActivity(type, next).setup().get());
            }
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== Screen " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree. For example, an empty
     * checked CheckBox with hint "Remember" prints "  [x] (Remember)". Views that are neither
     * TextViews nor ViewGroups print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (view instanceof CompoundButton) line = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + line;
            if (text.getError() != null) line += "  <- " + text.getError();
            if (!line.isEmpty()) System.out.println("  " + line);
        } else if (view instanceof ViewGroup) {
            if (view.isSelected()) System.out.println("  (selected row:)");
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void png(View view, String path) throws Exception {
        // The view is measured and laid out EXACTLY at 480x800, whatever the emulated display
        // size.
        int width = 480, height = 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // Finishes drawable state transitions so the frame shows final states.
        view.jumpDrawablesToCurrentState();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Throws if the target folder does not exist.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The quality value is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
