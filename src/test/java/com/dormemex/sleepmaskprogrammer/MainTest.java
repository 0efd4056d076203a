/*
 * Robolectric tests that drive Main through its controls and check its behaviour. They cover
 * restoring preferences at start, the enabled state of the alarm controls, 12- and 24-hour time
 * text, popups reopening after a restart, the away-time search, and the tone sequence written to
 * an AudioTrack when the mask is programmed. Many tests put values into the shared default
 * preferences before calling launch(), which builds Main through create, start and resume. Audio
 * checks decode the written PCM with a per-frequency power scan and compare it with the tones
 * built from digit strings.
 */
package com.dormemex.sleepmaskprogrammer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Kept in a field so tests can pause, resume or destroy Main and then launch a fresh copy that
     * reads the saved state.
     */
    private ActivityController<Main> controller;
    private Main main;

    private Main launch() {
        // Main is started with the package's launcher intent, the same intent a tap on the
        // home-screen icon would use.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Main.class, launcher).setup();
        main = controller.get();
        return main;
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * Sends only an ACTION_DOWN at (1, 1) with no matching ACTION_UP, so it reaches listeners that
     * act on touch events but does not make a click.
     */
    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Returns the popup opened most recently anywhere in the app, so after a relaunch it gives the
     * new window, not the one from before.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Sleeps in real time and then runs whatever is queued on the main looper, so work that Main
     * delayed or ran on another thread can finish first.
     */
    private static void waitAndIdle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRestoresSettingsAndRaisesVolume() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts low at 2 so the check after launch shows that Main raised it to at
        // least 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        prefs.edit().putBoolean("alarmSetting", true).putInt("sunsetValue", 3)
                .putInt("alarmHour", 7).putInt("alarmMinute", 30).commit();
        launch();

        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= 7);
        int[] controls = {R.id.homeTime, R.id.homeLabel, R.id.awayTime, R.id.awayLabel,
                R.id.alarmSwitch, R.id.alarmTextView, R.id.alarmTimeButton, R.id.beepSwitch,
                R.id.beepTextView, R.id.sunsetBar, R.id.sunsetTextView, R.id.sunriseBar,
                R.id.sunriseTextView, R.id.pacingSwitch, R.id.programMaskButton,
                R.id.silentAlarmIcon, R.id.sunriseIcon, R.id.alarmIcon, R.id.helpIcon};
        for (int id : controls) {
            assertNotNull(view(id));
        }
        assertTrue(((CompoundButton) view(R.id.alarmSwitch)).isChecked());
        assertEquals("30 min", ((TextView) view(R.id.sunsetTextView)).getText().toString());
        // Stored hour 7 and minute 30 are expected in 12-hour form as "7:30 AM".
        assertEquals("7:30 AM", ((Button) view(R.id.alarmTimeButton)).getText().toString());
    }

    @Test
    public void alarmSwitchEnablesAndDisablesAlarmControls() {
        launch();
        Button timeButton = view(R.id.alarmTimeButton);
        SeekBar sunriseBar = view(R.id.sunriseBar);
        TextView alarmText = view(R.id.alarmTextView);
        TextView sunriseText = view(R.id.sunriseTextView);
        sunriseBar.setProgress(2);

        view(R.id.alarmSwitch).performClick();
        assertEquals("Alarm is On", alarmText.getText().toString());
        assertTrue(timeButton.isEnabled() && view(R.id.beepSwitch).isEnabled() && sunriseBar.isEnabled());
        // Enabled text is expected in opaque white (0xffffffff) and disabled text in
        // half-transparent white (0x80ffffff).
        assertEquals(0xffffffff, timeButton.getCurrentTextColor());
        // The sunrise value set before the alarm was turned on shows up once the alarm is enabled;
        // when the alarm is off, the label reads "Off" even though the progress is kept.
        assertEquals("30 min", sunriseText.getText().toString());

        view(R.id.alarmSwitch).performClick();
        assertEquals("Alarm is Off", alarmText.getText().toString());
        assertFalse(timeButton.isEnabled() || view(R.id.beepSwitch).isEnabled() || sunriseBar.isEnabled());
        assertEquals(0x80ffffff, timeButton.getCurrentTextColor());
        assertEquals(0.5f, view(R.id.sunriseIcon).getAlpha(), 0);
        assertEquals("Off", sunriseText.getText().toString());
    }

    @Test
    public void alarmTimePopupSetsButtonTextIn12And24Hours() {
        prefs.edit().putBoolean("alarmSetting", true).commit();
        launch();
        Button timeButton = view(R.id.alarmTimeButton);
        timeButton.performClick();
        PopupWindow window = popup();
        TimePicker picker = window.getContentView().findViewById(R.id.alarmTimePicker);
        // With no stored alarm time, the picker is expected to open at 6:00.
        assertEquals(6, picker.getHour());
        assertEquals(0, picker.getMinute());

        picker.setHour(15);
        picker.setMinute(5);
        // Each change on the picker is expected to update the button at once: hour 15 reads "3:05
        // PM", hour 12 reads "12:05 PM", and hour 0 reads "12:00 AM".
        assertEquals("3:05 PM", timeButton.getText().toString());
        picker.setHour(12);
        assertEquals("12:05 PM", timeButton.getText().toString());
        picker.setHour(0);
        picker.setMinute(0);
        assertEquals("12:00 AM", timeButton.getText().toString());
        picker.setHour(15);
        picker.setMinute(5);

        window.getContentView().findViewById(R.id.closeAlarmPopup).performClick();
        assertFalse(window.isShowing());

        // Setting the system clock to 24-hour and then cycling pause and resume should make the
        // same 15:05 show without AM or PM.
        android.provider.Settings.System.putString(app.getContentResolver(),
                android.provider.Settings.System.TIME_12_24, "24");
        controller.pause().resume();
        assertEquals("15:05", timeButton.getText().toString());
    }

    @Test
    public void beepSwitchChangesIcon() {
        prefs.edit().putBoolean("alarmSetting", true).commit();
        launch();
        ImageView icon = view(R.id.silentAlarmIcon);
        view(R.id.beepSwitch).performClick();
        assertEquals(R.drawable.high_volume, resId(icon.getDrawable()));
        view(R.id.beepSwitch).performClick();
        assertEquals(R.drawable.sound_silent_white, resId(icon.getDrawable()));
    }

    @Test
    public void sunsetAndSunriseSlidersShowLengths() {
        prefs.edit().putBoolean("alarmSetting", true).commit();
        launch();
        SeekBar sunset = view(R.id.sunsetBar);
        SeekBar sunrise = view(R.id.sunriseBar);
        TextView sunsetText = view(R.id.sunsetTextView);

        sunset.setProgress(3);
        assertEquals("30 min", sunsetText.getText().toString());
        assertEquals(R.drawable.slider_thumb_on, resId(sunset.getThumb()));
        sunset.setProgress(0);
        assertEquals("Off", sunsetText.getText().toString());
        assertEquals(R.drawable.slider_thumb_off, resId(sunset.getThumb()));
        sunrise.setProgress(4);
        assertEquals("50 min", ((TextView) view(R.id.sunriseTextView)).getText().toString());
    }

    @Test
    public void timeSourceTouchesSwitchBetweenHomeAndAwayTime() throws Exception {
        // A stored manual time of 7:05 is expected to seed the away-time picker.
        prefs.edit().putInt("manualHour", 7).putInt("manualMinute", 5).commit();
        launch();
        TextView awayTime = view(R.id.awayTime);

        // Touching the away time should make it fully opaque, dim the home time to 0.5, and open
        // the clock popup.
        touch(awayTime);
        assertEquals(1f, awayTime.getAlpha(), 0);
        assertEquals(0.5f, view(R.id.homeTime).getAlpha(), 0);
        PopupWindow window = popup();
        TimePicker picker = window.getContentView().findViewById(R.id.clockTimePicker);
        assertEquals(7, picker.getHour());
        assertEquals(5, picker.getMinute());
        picker.setHour(21);
        assertEquals("9:05 PM", awayTime.getText().toString());
        // The "popupOpen" flag is what lets a restart know the clock popup was open when Main was
        // left.
        assertTrue(prefs.getBoolean("popupOpen", false));

        // A popup left open reopens at the next start.
        controller.pause().stop().destroy();
        launch();
        // The popup is reopened after launch rather than during it, so the test waits and drains
        // the looper before looking for it.
        waitAndIdle(200);
        // A new window is expected, not the old one, and the away time keeps the 9:05 PM set
        // before the restart.
        assertTrue(popup() != window && popup().isShowing());
        assertEquals("9:05 PM", ((TextView) view(R.id.awayTime)).getText().toString());
        popup().getContentView().findViewById(R.id.closeClockPopup).performClick();
        assertFalse(prefs.getBoolean("popupOpen", true));

        touch(view(R.id.homeLabel));
        assertEquals(1f, view(R.id.homeTime).getAlpha(), 0);
        assertEquals(0.5f, view(R.id.awayLabel).getAlpha(), 0);
    }

    @Test
    public void awaySearchOpensSearchScreenWithQuery() {
        launch();
        touch(view(R.id.awayLabel));
        View content = popup().getContentView();
        EditText location = content.findViewById(R.id.awayLocation);
        location.requestFocus();
        // The hint text is expected to change with focus, one string while the field is focused
        // and another after it loses focus.
        assertEquals(main.getString(R.string.search_hint_selected), location.getHint().toString());
        location.setText("New York");
        location.clearFocus();
        assertEquals(main.getString(R.string.search_hint_unselected), location.getHint().toString());
        content.findViewById(R.id.searchButton).performClick();

        // The query is "what time is it in" plus the typed place, with each space turned into '+';
        // Main stores this in "searchString", and Search loads it.
        String url = "http://www.google.com/search?q=what+time+is+it+in+New+York";
        assertEquals(url, prefs.getString("searchString", null));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), started.getComponent().getClassName());
        Search search = Robolectric.buildActivity(Search.class, started).setup().get();
        WebView web = search.findViewById(R.id.searchWebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pauseSavesEveryControlForTheNextStart() {
        launch();
        view(R.id.alarmSwitch).performClick();
        view(R.id.beepSwitch).performClick();
        view(R.id.pacingSwitch).performClick();
        ((SeekBar) view(R.id.sunsetBar)).setProgress(4);
        ((SeekBar) view(R.id.sunriseBar)).setProgress(2);
        view(R.id.alarmTimeButton).performClick();
        ((TimePicker) popup().getContentView().findViewById(R.id.alarmTimePicker)).setHour(8);
        controller.pause().stop().destroy();

        launch();
        assertTrue(((CompoundButton) view(R.id.alarmSwitch)).isChecked());
        // The beep switch stays enabled after the restart because the alarm switch was also saved
        // as on.
        assertTrue(((CompoundButton) view(R.id.beepSwitch)).isChecked() && view(R.id.beepSwitch).isEnabled());
        assertTrue(((CompoundButton) view(R.id.pacingSwitch)).isChecked());
        assertEquals(4, ((SeekBar) view(R.id.sunsetBar)).getProgress());
        assertEquals("40 min", ((TextView) view(R.id.sunsetTextView)).getText().toString());
        assertEquals("30 min", ((TextView) view(R.id.sunriseTextView)).getText().toString());
        assertEquals("Alarm is On", ((TextView) view(R.id.alarmTextView)).getText().toString());
        // Only the hour was changed to 8, and the minute kept the default of 0, so the button
        // reads "8:00 AM".
        assertEquals("8:00 AM", ((Button) view(R.id.alarmTimeButton)).getText().toString());
    }

    /** Records every buffer written to an AudioTrack and the track it went to. */
    private final List<byte[]> written = new ArrayList<>();
    /**
     * The latest track is kept so the test can check its state after the programming run ends.
     */
    private AudioTrack lastTrack;

    /**
     * Registered after launch, so the listener sees only audio written by the programming run.
     */
    private void listenToAudio() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            written.add(data);
            lastTrack = track;
        });
    }

    /** Frequency in Hz (to 1 Hz) of each tone of samplesPerTone 16-bit samples at 8000 Hz. */
    private static List<Integer> tones(byte[] pcm, int samplesPerTone) {
        List<Integer> found = new ArrayList<>();
        for (int start = 0; start + samplesPerTone * 2 <= pcm.length; start += samplesPerTone * 2) {
            int best = 0;
            double bestPower = -1;
            for (int f = 300; f <= 2000; f++) {
                double re = 0, im = 0;
                for (int i = 0; i < samplesPerTone; i++) {
                    int at = start + 2 * i;
                    // Little-endian 16-bit sample: the low byte is masked to unsigned, and the
                    // high byte stays signed so the sign carries into the short.
                    short s = (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
                    re += s * Math.cos(2 * Math.PI * f * i / 8000);
                    im += s * Math.sin(2 * Math.PI * f * i / 8000);
                }
                // The strict greater-than keeps the lower frequency when two frequencies have the
                // same power.
                if (re * re + im * im > bestPower) {
                    bestPower = re * re + im * im;
                    best = f;
                }
            }
            found.add(best);
        }
        return found;
    }

    /** Expected tone of each symbol of "A<d>L" groups for the digits, shifted by shiftHz. */
    private static List<Integer> expectedTones(String digits, int shiftHz) {
        // Digit d is looked up by its index, so '0' maps to 1630. Each digit becomes three tones:
        // 520, then the digit's tone, then 1865, all raised by shiftHz. Thirteen digits therefore
        // give 39 tones.
        int[] digitHz = {1630, 590, 700, 780, 930, 990, 1070, 1150, 1280, 1450};
        List<Integer> expected = new ArrayList<>();
        for (char c : digits.toCharArray()) {
            expected.add(520 + shiftHz);
            expected.add(digitHz[c - '0'] + shiftHz);
            expected.add(1865 + shiftHz);
        }
        return expected;
    }

    private static void assertTonesNear(List<Integer> expected, List<Integer> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            // A 3 Hz tolerance allows for the 1 Hz step of the scan and the short windows used for
            // each tone.
            assertEquals("tone " + i, expected.get(i), actual.get(i), 3);
        }
    }

    @Test
    public void programMaskPlaysPreambleThenSettingsWordWithCheckDigit() throws Exception {
        prefs.edit().putBoolean("alarmSetting", true).putBoolean("beepSetting", true)
                .putInt("sunsetValue", 2).putInt("sunriseValue", 3).putBoolean("pacingSetting", true)
                .putBoolean("autoTime", false).putInt("manualHour", 7).putInt("manualMinute", 5).commit();
        launch();
        listenToAudio();
        long start = System.currentTimeMillis();
        view(R.id.programMaskButton).performClick();
        PopupWindow progress = popup();
        assertNotNull(progress.getContentView().findViewById(R.id.syncProgressBar));

        // The preamble is expected to be written as soon as the button is clicked, as one buffer
        // of 20 tones, each 800 samples (100 ms).
        assertEquals(1, written.size());
        List<Integer> preamble = tones(written.get(0), 800);
        assertEquals(20, preamble.size());
        assertEquals(400, (int) preamble.get(4));

        // The settings word is expected as a second buffer within 2600 ms of the click, cut at 400
        // samples a tone, which matches the default length of 50 ms at 8000 Hz.
        waitAndIdle(2600);
        assertEquals(2, written.size());
        // clock 0705, alarm 0600, beep 1, sunset 2, sunrise 4, pacing 1; digit sum 26 gives 6.
        assertTonesNear(expectedTones("0705060012416", 0), tones(written.get(1), 400));
        assertTrue(progress.isShowing());

        // Polls for up to 20 s of wall time so a stalled run fails the checks below instead of
        // hanging the test.
        while (progress.isShowing() && System.currentTimeMillis() - start < 20000) {
            waitAndIdle(20);
        }
        assertFalse(progress.isShowing());
        // Thirty-nine tones of 50 ms take 1950 ms; with 4100 ms more, the progress popup must not
        // close before 6050 ms.
        assertTrue(System.currentTimeMillis() - start >= 50 * 39 + 4100);
        // After the run the track is expected to be released, which leaves it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, lastTrack.getState());
    }

    @Test
    public void settingsChangeToneLengthAndShiftOfNextRun() throws Exception {
        prefs.edit().putBoolean("autoTime", false).putInt("manualHour", 23).putInt("manualMinute", 59).commit();
        launch();
        // A long press on the alarm icon and the settings menu item should both open Settings.
        main.findViewById(R.id.alarmIcon).performLongClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, started).setup();
        SeekBar length = settings.get().findViewById(R.id.toneLengthBar);
        assertEquals(50, length.getProgress());
        length.setProgress(0);
        // Setting progress 0 is expected to store 1, so the length bar's lowest value is 1.
        assertEquals(1, prefs.getInt("toneLength", 0));
        length.setProgress(40);
        ((SeekBar) settings.get().findViewById(R.id.toneShiftBar)).setProgress(12);
        assertEquals(40, prefs.getInt("toneLength", 0));
        assertEquals(12, prefs.getInt("toneShift", 0));
        // The listeners have already stored both values; pausing Settings and cycling Main matches
        // leaving the screen before the next run.
        settings.pause();
        controller.pause().resume();

        listenToAudio();
        view(R.id.programMaskButton).performClick();
        waitAndIdle(2600);
        // Alarm off: zero alarm time and beep, sunrise 0; digit sum 19 gives 9.
        assertTonesNear(expectedTones("2359000000009", 20), tones(written.get(1), 320));
        // 39 tones × 320 samples × 2 bytes = 24960 bytes, so the word is expected to have no gaps
        // or padding between tones.
        assertEquals(39 * 320 * 2, written.get(1).length);
    }
}
