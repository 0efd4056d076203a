/*
 * Robolectric tests that follow the help icon from Main to the Help screen and check its tabs,
 * beep switch, sunset and sunrise sliders, and Up navigation. After each tap or tab change they
 * expect a 30 ms vibration. A second test checks the progress bar of the programming animation
 * screen right after setup.
 */
package com.dormemex.sleepmaskprogrammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * One shadow of the app's vibrator service is shared by every check in a test, so each check
     * has to clear it before the next one runs.
     */
    private final ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

    /**
     * Cancels after asserting, so a later check cannot pass on a vibration left over from an
     * earlier action.
     */
    private void assertVibrated30() {
        assertTrue(vibrator.isVibrating());
        assertEquals(30, vibrator.getMilliseconds());
        ((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    @Test
    public void helpOpensWithTabsFeedbackAndUp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.helpIcon).performClick();
        assertVibrated30();
        // Help is then built from the very intent Main started, so any extras it carries reach the
        // screen under test.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), started.getComponent().getClassName());

        Help help = Robolectric.buildActivity(Help.class, started).setup().get();
        TabHost tabs = help.findViewById(R.id.helpTabs);
        assertEquals("App Help", shadowOf(shadowOf(tabs).getSpecByTag("Tab One")).getIndicatorLabel());
        assertEquals("Mask Help", shadowOf(shadowOf(tabs).getSpecByTag("Tab Two")).getIndicatorLabel());
        // The test switches to the second tab and back again, so both directions of tab change
        // must vibrate.
        tabs.setCurrentTab(1);
        assertVibrated30();
        tabs.setCurrentTab(0);
        assertVibrated30();

        ImageView icon = help.findViewById(R.id.silentAlarmIcon);
        help.findViewById(R.id.beepSwitch).performClick();
        assertEquals(R.drawable.high_volume, shadowOf(icon.getDrawable()).getCreatedFromResId());
        help.findViewById(R.id.beepSwitch).performClick();
        assertEquals(R.drawable.sound_silent_white, shadowOf(icon.getDrawable()).getCreatedFromResId());

        SeekBar sunset = help.findViewById(R.id.sunsetBar);
        // Sunset progress 3 is expected to read "30 min", and in this test sunrise progress 2 also
        // reads "30 min", so the two sliders are expected to use different scales.
        sunset.setProgress(3);
        assertEquals("30 min", ((TextView) help.findViewById(R.id.sunsetTextView)).getText().toString());
        assertEquals(R.drawable.slider_thumb_on, shadowOf(sunset.getThumb()).getCreatedFromResId());
        // Progress 0 is expected to show "Off" and to swap the thumb drawable for the off version.
        sunset.setProgress(0);
        assertEquals("Off", ((TextView) help.findViewById(R.id.sunsetTextView)).getText().toString());
        assertEquals(R.drawable.slider_thumb_off, shadowOf(sunset.getThumb()).getCreatedFromResId());
        ((SeekBar) help.findViewById(R.id.sunriseBar)).setProgress(2);
        assertEquals("30 min", ((TextView) help.findViewById(R.id.sunriseTextView)).getText().toString());

        // Up is handled by navigating to the parent, Main.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
        assertVibrated30();
        // Only the resolved parent is checked here; the test does not start the parent activity.
        assertEquals(Main.class.getName(), help.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void programAnimationScreenShowsHalfProgress() {
        ProgramAnimation screen = Robolectric.buildActivity(ProgramAnimation.class).setup().get();
        // The bar is expected to sit at 50 straight after setup, with nothing driving it.
        assertEquals(50, ((android.widget.ProgressBar) screen.findViewById(R.id.syncProgressBar)).getProgress());
    }
}
