package com.dorvobex.pnet;

import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Example: a host activity shows the SDK's consent screen (pd_s) with the host's own privacy policy link.
// Its colour codes are hidden strings (blank), so the screen stops at its first colour: the example prints where.
@RunWith(RobolectricTestRunner.class)
public class ConsentScreenExample {

    @Test
    public void showConsentScreen() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        pd_s screen = new pd_s();
        screen.set_pp_link("https://example.com/privacy");
        try {
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
            System.out.println("consent screen shown for " + screen.m_app_name);
        } catch (RuntimeException e) {
            System.out.println("consent screen for " + screen.m_app_name + " stopped: " + e + " at "
                    + Arrays.stream(e.getStackTrace()).filter(f -> f.getClassName().startsWith("com.dorvobex")).findFirst().get());
        }
    }
}
