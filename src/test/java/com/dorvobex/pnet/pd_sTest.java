/*
 * Tests the pd_s fragment: its privacy policy URL getter and setter, a hyperlink TextView that
 * opens a browser, its view id, font and layout getters, and attaching it to a running activity.
 * Fragments are hosted in a Robolectric FragmentActivity, and started activities are read back
 * from the shadowed application.
 */
package com.dorvobex.pnet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class pd_sTest {
    /**
     * The same URL serves as the policy link and as the hyperlink target.
     */
    private static final String URL = "https://example.com/privacy";

    @Test
    public void privacyPolicyUrl() {
        pd_s s = new pd_s();
        assertEquals("", s.get_privacy_policy_url()); // pd's own address is hidden: blank
        // set_pp_link replaces the default, and the getter then returns exactly the URL that was
        // set.
        s.set_pp_link(URL);
        assertEquals(URL, s.get_privacy_policy_url());
    }

    @Test
    public void hyperlinkOpensBrowser() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).create().get();
        pd_s s = new pd_s();
        // commitNow attaches the fragment synchronously, so the fragment is attached when
        // build_hyperlink runs.
        host.getSupportFragmentManager().beginTransaction().add(s, null).commitNow();
        TextView tv = new TextView(host);
        s.build_hyperlink(tv, URL);
        // The click starts an ACTION_VIEW intent for the URL, which Robolectric records on the
        // application instead of launching.
        tv.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(URL, intent.getDataString());
    }

    @Test
    public void viewsFontsAndLayout() {
        pd_s s = new pd_s();
        // There are five text views, and the colored subset is the first and the last of them.
        assertArrayEquals(new int[]{R.id.cskd_peer_msg_1, R.id.tos, R.id.more_top, R.id.more_bottom, R.id.cskd_peer_msg_1_2}, s.get_text_view_ids());
        assertArrayEquals(new int[]{R.id.cskd_peer_msg_1, R.id.cskd_peer_msg_1_2}, s.get_colored_text_view_ids());
        // pd has no font: the given defaults (hidden family names, so the system's) are used
        assertEquals(Typeface.create("", Typeface.NORMAL), s.get_font());
        assertEquals(Typeface.create("", Typeface.BOLD), s.get_font_accent());
        assertEquals(R.layout.cskd_main_simple, s.get_layout_id());
    }

    @Test
    public void screenStopsAtHiddenColours() {
        // setup() takes the activity to resumed, so adding the fragment to the content view runs
        // the fragment's view creation.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pd_s s = new pd_s();
        // Color.parseColor("") of the background colour code stops it, after the app's name was set
        Exception e = assertThrows(StringIndexOutOfBoundsException.class,
                () -> host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, s).commitNow());
        // The first stack frame in the app's own package shows where the exception was thrown.
        StackTraceElement at = Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("com.dorvobex")).findFirst().get();
        assertEquals("get_default_bg_color", at.getMethodName());
        // The app name field is already set when the exception is thrown, so it is assigned
        // earlier on the same path.
        assertEquals(host.getString(com.nova.tv.player.R.string.app_name), s.m_app_name);
    }
}
