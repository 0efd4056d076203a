/*
 * Main screen of an Android app that gathers sleep-mask settings and sends them out as a sequence
 * of audio tones. Widget state is restored from the default SharedPreferences in onCreate and
 * onResume and written back in onPause, so those three methods share one set of keys. When the
 * program button is pressed, getSettings turns the clock, alarm, beep, sunset, sunrise and pacing
 * choices into a digit string, generateChecksum appends one check digit, buildWord wraps every
 * digit in A and L markers, and playTones hands the word to GenerateSound after a fixed lead-in
 * word. Meanwhile a full-screen popup shows a progress bar, and a background timer later dismisses
 * it and stops the sound. The clock time sent is either the device time or a manual time set in a
 * popup, chosen by touching the home or away clock.
 */
package com.dormemex.sleepmaskprogrammer;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * All UI state lives in fields of this activity; the listener objects below write into these
 * fields and then refresh the matching text, and the settings builders read the same fields.
 */
public class Main extends Activity {

    private TextView homeLabel;
    private TextClock homeTime;
    private TextView awayLabel;
    private TextView awayTime;
    private TextView alarmTextView;
    private Switch alarmSwitch;
    private Button alarmTimeButton;
    private TextView beepTextView;
    private Switch beepSwitch;
    private SeekBar sunsetBar;
    private TextView sunsetTextView;
    private TextView sunsetLabel;
    private View sunsetPadding;
    private SeekBar sunriseBar;
    private TextView sunriseLabel;
    private TextView sunriseTextView;
    private View sunrisePadding;
    private Switch pacingSwitch;
    private Button programMaskButton;
    private ImageView silentAlarmIcon;
    private ImageView sunriseIcon;
    private ImageView alarmIcon;
    private ImageView helpIcon;

    /**
     * Each popup is built anew every time it opens; these fields keep only the latest instance so
     * its close handler and the program timer can dismiss it.
     */
    private PopupWindow timepickerPopup;
    private PopupWindow clockPickerPopup;
    PopupWindow programAnimation;
    EditText awayLocation;
    TimePicker alarmTimePicker;
    TimePicker clockTimePicker;
    Button btnClosePopup;
    Button closeClockPopup;
    Button searchButton;

    private GenerateSound sampleSound;

    /**
     * settings holds the digit string for the mask and toneWord the same digits after buildWord
     * wraps each one; both are rebuilt on every program press.
     */
    private String settings = "";
    private String toneWord = "";
    private String alarmString = "";
    private String clockString = "";


    /**
     * Device time of day, filled by getTime just before the settings are built; the hour runs from
     * 0 to 23.
     */
    private int sMinute = 0;
    private int sHour = 0;

    /**
     * Alarm time as hour 0 to 23 and minute, kept current by the alarm picker and saved under
     * alarmHour and alarmMinute.
     */
    private int aMinute = 0;
    private int aHour = 0;

    /**
     * Manually entered clock time, sent instead of the device time when autoTime is false; saved
     * under manualHour and manualMinute.
     */
    private int cMinute = 0;
    private int cHour = 0;

    private int beepSetting = 0;

    private int sunsetLength = 0;
    private int sunriseLength = 0;
    private int pacingSetting = 0;
    private int checksum = 0;
    /**
     * Overwritten from the toneLength preference (default 50) in onCreate, onResume and
     * openProgramAnimation, so the initial 30 is never used once the screen is created; it scales
     * both the progress animation and the close delay.
     */
    public int toneLength = 30;


    /**
     * True sends the device clock, false sends cHour and cMinute; only the home and away touch
     * listeners and the saved autoTime key change it.
     */
    private boolean autoTime = true;

    /**
     * Mirrors the system 24-hour setting, reread in onCreate and onResume; it picks both the text
     * format and the picker mode.
     */
    private boolean is24Hour = false;

    private String[] timeZones;

    /**
     * Passed as the last argument of genWord for the settings word; reread from preferences right
     * before playback.
     */
    private int toneShift = 0;

    /**
     * Keys cover the ten digits plus the A and L symbols that buildWord places in the tone word,
     * numbered 1 to 12 in that order.
     */
    Map<String, Integer> tones = new HashMap<String, Integer>();


    /**
     * Copies every picker change into aHour and aMinute and redraws the button at once, so the
     * button shows the picked time even while the popup is still open.
     */
    private TimePicker.OnTimeChangedListener alarmTimeChanged
            = new TimePicker.OnTimeChangedListener(){

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            aHour = hourOfDay;
            aMinute = minute;
            updateAlarmTimeText();
        }
    };

    /**
     * Same as the alarm listener but for the manual clock: updates cHour and cMinute and the away
     * clock text.
     */
    private TimePicker.OnTimeChangedListener clockTimeChanged
            = new TimePicker.OnTimeChangedListener(){

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            cHour = hourOfDay;
            cMinute = minute;
            updateClockTimeText();
        }
    };



    private View.OnClickListener openSearchWindow = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // The typed place is split on single spaces and each piece is URI-encoded, then joined
            // with '+' after the fixed query; "New York" gives "...in+New+York", and two spaces in
            // a row give an empty piece and so a doubled '+'.
            String searchTerm = awayLocation.getText().toString();
            String[] searchTerms = searchTerm.split(" ");

            String url = "http://www.google.com/search?q=what+time+is+it+in";
            for (int i = 0; i < searchTerms.length; i++){
                url += "+";
                url += Uri.encode(searchTerms[i]);
            }




            // The URL is handed over through preferences under searchString, and is written before
            // the Search activity is started.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("searchString", url);
            editor.apply();


            openSearchPage();
        }
    };


    private View.OnClickListener alarmPopupClose = new View.OnClickListener(){
        @Override
        public void onClick(View v){

            // The alarm values need no saving here because alarmTimeChanged has already copied
            // them into aHour and aMinute.
            timepickerPopup.dismiss();
        }
    };

    private View.OnClickListener clockPopupClose = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            clockPickerPopup.dismiss();

            // Clears popupOpen so a later onCreate does not reopen the clock picker; closing the
            // popup any other way leaves the flag true.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main.this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("popupOpen", false);
            editor.apply();
        }
    };

    private View.OnTouchListener useAwayTime = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent){
            // Reacts only to ACTION_DOWN and returns false, so the touch is not consumed and other
            // handlers on the view still receive it. Choosing the away clock switches to manual
            // time and opens the clock picker.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                System.out.println("Using Away Time!");
                autoTime = false;
                openClockPopupWindow(view);

                updateTimeSetting();
            }
            return false;
        }
    };

    private View.OnTouchListener useHomeTime = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent){
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                System.out.println("Using Home Time!");
                // Switching back to the device clock keeps cHour and cMinute, so the manual time
                // is still there if the away clock is chosen again.
                autoTime = true;
                updateTimeSetting();
            }
            return false;
        }
    };

    private View.OnFocusChangeListener searchBarFocus = new View.OnFocusChangeListener(){
        @Override
        public void onFocusChange(View view, boolean hasFocus){
            // Swaps the search field hint depending on whether it has input focus.
            if (hasFocus){
                awayLocation.setHint(R.string.search_hint_selected);
            } else {
                awayLocation.setHint(R.string.search_hint_unselected);
            }
        }
    };

    /**
     * Sets up audio, binds every view, restores saved state and applies the dim or bright look
     * that depends on the alarm switch, and only then attaches listeners. Because the switches and
     * bars are restored before their listeners exist, restoring them here does not run those
     * handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("starting");

        final Vibrator myVib = (Vibrator) this.getSystemService( Context.VIBRATOR_SERVICE );

        // Hardware volume keys then adjust the music stream; a level below 7 is raised to 7 and
        // higher levels are left as they are.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (mgr.getStreamVolume(AudioManager.STREAM_MUSIC) < 7){
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, 7, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        tones.put("0", 1);
        tones.put("1", 2);
        tones.put("2", 3);
        tones.put("3", 4);
        tones.put("4", 5);
        tones.put("5", 6);
        tones.put("6", 7);
        tones.put("7", 8);
        tones.put("8", 9);
        tones.put("9", 10);
        tones.put("A", 11);
        tones.put("L", 12);


        homeTime = (TextClock) findViewById(R.id.homeTime);
        homeLabel = (TextView) findViewById(R.id.homeLabel);
        awayTime = (TextView) findViewById(R.id.awayTime);
        awayLabel = (TextView) findViewById(R.id.awayLabel);
        alarmSwitch = (Switch) findViewById(R.id.alarmSwitch);
        alarmTextView = (TextView) findViewById(R.id.alarmTextView);
        alarmTimeButton = (Button) findViewById(R.id.alarmTimeButton);

        beepSwitch = (Switch) findViewById(R.id.beepSwitch);
        beepTextView = (TextView) findViewById(R.id.beepTextView);

        sunsetBar = (SeekBar) findViewById(R.id.sunsetBar);
        sunsetLabel = (TextView) findViewById(R.id.sunsetLabel);
        sunsetPadding = findViewById(R.id.sunsetPadding);
        sunsetTextView = (TextView) findViewById(R.id.sunsetTextView);

        sunriseBar = (SeekBar) findViewById(R.id.sunriseBar);
        sunriseLabel = (TextView) findViewById(R.id.sunriseLabel);
        sunrisePadding = findViewById(R.id.sunrisePadding);
        sunriseTextView = (TextView) findViewById(R.id.sunriseTextView);

        pacingSwitch = (Switch) findViewById(R.id.pacingSwitch);

        programMaskButton = (Button) findViewById(R.id.programMaskButton);

        silentAlarmIcon = (ImageView) findViewById(R.id.silentAlarmIcon);

        sunriseIcon = (ImageView) findViewById(R.id.sunriseIcon);

        alarmIcon = (ImageView) findViewById(R.id.alarmIcon);

        helpIcon = (ImageView) findViewById(R.id.helpIcon);

        sampleSound = new GenerateSound();

        String localeCode = Locale.getDefault().getLanguage();
        System.out.println(localeCode);
        // Japanese labels get layout weight 5.5 against padding weight 1, other languages 3.5
        // against 3, so in Japanese the label takes a larger share of the row.
        if (localeCode.contains("ja")){
            LinearLayout.LayoutParams padding = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5.5f);

            sunsetPadding.setLayoutParams(padding);
            sunrisePadding.setLayoutParams(padding);

            sunsetLabel.setLayoutParams(label);
            sunriseLabel.setLayoutParams(label);

        } else {
            LinearLayout.LayoutParams padding = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3);
            LinearLayout.LayoutParams label = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3.5f);

            sunsetPadding.setLayoutParams(padding);
            sunrisePadding.setLayoutParams(padding);

            sunsetLabel.setLayoutParams(label);
            sunriseLabel.setLayoutParams(label);

        }

        Calendar.getInstance();
        timeZones = TimeZone.getAvailableIDs();


        for (int i = 0; i < timeZones.length; i++){
        }

        awayTime.setOnTouchListener(useAwayTime);
        awayLabel.setOnTouchListener(useAwayTime);

        homeTime.setOnTouchListener(useHomeTime);
        homeLabel.setOnTouchListener(useHomeTime);


        DateFormat df = new DateFormat();

        // DateFormat.is24HourFormat reads the device's 24-hour preference for this context.
        if (df.is24HourFormat(this)) {
            is24Hour = true;
        } else {
            is24Hour = false;
        }


        // Defaults apply when a key was never saved: tone length 50, tone shift 10, device clock,
        // manual time 00:00 and an alarm at 06:00.
        toneLength = prefs.getInt("toneLength", 50);
        toneShift = prefs.getInt("toneShift", 10);

        autoTime = prefs.getBoolean("autoTime", true);
        cHour = prefs.getInt("manualHour", 0);
        cMinute = prefs.getInt("manualMinute", 0);


        // These keys are the same ones onPause writes, so a fresh start shows the last saved
        // screen state.
        alarmSwitch.setChecked(prefs.getBoolean("alarmSetting", false));
        alarmTextView.setText(prefs.getString("alarmText", "Alarm is Off"));

        beepSwitch.setChecked(prefs.getBoolean("beepSetting", false));
        beepSwitch.setEnabled(prefs.getBoolean("beepEnabled", false));



        aHour = prefs.getInt("alarmHour", 6);
        aMinute = prefs.getInt("alarmMinute", 0);

        sunsetTextView.setText(prefs.getString("sunsetText", "Sunset is Off"));
        sunsetBar.setProgress(prefs.getInt("sunsetValue", 0));

        sunriseBar.setEnabled(prefs.getBoolean("sunriseEnabled", false));
        sunriseTextView.setText(prefs.getString("sunriseText", "Sunrise is Off"));
        sunriseBar.setProgress(prefs.getInt("sunriseValue", 0));

        pacingSwitch.setChecked(prefs.getBoolean("pacingSetting", false));

        // With the alarm off, everything that only matters with an alarm is greyed out at alpha
        // 0.5 and text colour #80ffffff: the time button, the beep switch and the sunrise bar. The
        // same block is repeated in the alarm switch listener and in onResume, so a change to it
        // must be made in all three places.
        if (alarmSwitch.isChecked()){
            alarmTimeButton.setEnabled(true);
            alarmTimeButton.setTextColor(Color.parseColor("#ffffffff"));
            beepSwitch.setEnabled(true);
            silentAlarmIcon.setAlpha(1.0f);
            beepTextView.setTextColor(Color.parseColor("#ffffffff"));
            sunriseBar.setEnabled(true);
            sunriseLabel.setTextColor(Color.parseColor("#ffffffff"));
            sunriseIcon.setAlpha(1.0f);


            // The sunrise bar counts from 10 minutes: progress 0 shows 10 and progress 2 shows 30,
            // matching getSunRiseLength, which sends progress + 1.
            String sunriseText = String.format("%d %s", (sunriseBar.getProgress() + 1) * 10, getString(R.string.minuteText));

            sunriseBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));

            sunriseTextView.setText(sunriseText);

        } else {
            alarmTimeButton.setEnabled(false);
            alarmTimeButton.setTextColor(Color.parseColor("#80ffffff"));
            beepSwitch.setEnabled(false);
            silentAlarmIcon.setAlpha(0.5f);
            beepTextView.setTextColor(Color.parseColor("#80ffffff"));

            sunriseBar.setEnabled(false);
            sunriseLabel.setTextColor(Color.parseColor("#80ffffff"));
            sunriseIcon.setAlpha(0.5f);

            String sunriseText = getString(R.string.offText);
            sunriseTextView.setText(sunriseText);
            sunriseBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));

        }


        // Sunset progress 0 means off; otherwise progress n shows n times 10 minutes, so progress
        // 3 shows 30.
        if (sunsetBar.getProgress() == 0){
            String sunsetText = getString(R.string.offText);
            sunsetTextView.setText(sunsetText);
            sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_off));
        } else {
            String sunsetText = String.format("%d %s", sunsetBar.getProgress() * 10, getString(R.string.minuteText));
            sunsetTextView.setText(sunsetText);
            sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));

        }

        // The beep icon mirrors the beep switch, with a loud icon when checked and a silent icon
        // when not.
        if (beepSwitch.isChecked()){
            silentAlarmIcon.setImageDrawable(getResources().getDrawable(R.drawable.high_volume));
        } else {
            silentAlarmIcon.setImageDrawable(getResources().getDrawable(R.drawable.sound_silent_white));
        }

        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked) {
                // Runs on every later toggle and applies the same enabling as the startup block,
                // except that the sunrise thumb drawable is left unchanged.
                if (bIsChecked) {

                    alarmTextView.setText("Alarm is On");

                    alarmTimeButton.setEnabled(true);
                    alarmTimeButton.setTextColor(Color.parseColor("#ffffffff"));

                    beepSwitch.setEnabled(true);
                    silentAlarmIcon.setAlpha(1.0f);
                    beepTextView.setTextColor(Color.parseColor("#ffffffff"));
                    sunriseBar.setEnabled(true);
                    sunriseLabel.setTextColor(Color.parseColor("#ffffffff"));
                    sunriseIcon.setAlpha(1.0f);

                    String sunriseText = String.format("%d %s", (sunriseBar.getProgress() + 1) * 10, getString(R.string.minuteText));
                    sunriseTextView.setText(sunriseText);


                } else {
                    alarmTextView.setText("Alarm is Off");

                    alarmTimeButton.setEnabled(false);
                    alarmTimeButton.setTextColor(Color.parseColor("#80ffffff"));
                    beepSwitch.setEnabled(false);
                    silentAlarmIcon.setAlpha(0.5f);
                    beepTextView.setTextColor(Color.parseColor("#80ffffff"));

                    sunriseBar.setEnabled(false);
                    sunriseLabel.setTextColor(Color.parseColor("#80ffffff"));
                    sunriseIcon.setAlpha(0.5f);

                    String sunriseText = getString(R.string.offText);
                    sunriseTextView.setText(sunriseText);

                }
            }
        });

        beepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked) {
                if (bIsChecked) {
                    silentAlarmIcon.setImageDrawable(getResources().getDrawable(R.drawable.high_volume));
                } else {
                    silentAlarmIcon.setImageDrawable(getResources().getDrawable(R.drawable.sound_silent_white));
                }
            }
        });

        updateAlarmTimeText();
        updateClockTimeText();

        updateTimeSetting();

        // Progress 0 switches sunset off and shows the off thumb; any other value shows its length
        // and the on thumb.
        sunsetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0){
                    String sunsetText = getString(R.string.offText);
                    sunsetTextView.setText(sunsetText);
                    sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_off));

                } else {
                    String sunsetText = String.format("%d %s", sunsetBar.getProgress() * 10, getString(R.string.minuteText));
                    sunsetTextView.setText(sunsetText);
                    sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));
                }
            }
        });

        sunriseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Unlike sunset there is no off position, since the shown length is at least 10
                // minutes.
                String sunriseText = String.format("%d %s", (sunriseBar.getProgress() + 1) * 10, getString(R.string.minuteText));
                sunriseTextView.setText(sunriseText);
                sunriseBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));

            }
        });

        pacingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean bIsChecked) {
            }
        });

        // A long press on the alarm icon opens the Settings screen; openSettingsPage returns true,
        // which marks the long press as handled.
        alarmIcon.setOnLongClickListener(new ImageView.OnLongClickListener(){
                                        @Override
                                        public boolean onLongClick(View v){
                                            return openSettingsPage();
                                        }
                                    }
        );

        helpIcon.setOnClickListener(new ImageView.OnClickListener(){
                                        @Override
                                        public void onClick(View v){
                                            // A tap opens the Help screen and gives a 30 ms
                                            // vibration.
                                            openHelpPage();
                                            myVib.vibrate ( 30 );
                                        }
                                    }
        );

        // popupOpen stays true when the activity is recreated with the clock picker open, so the
        // picker is shown again.
        if (prefs.getBoolean("popupOpen", false)) {
            checkPopup();
        }

    }

    /**
     * Writes back the same keys that onCreate and onResume read; apply() stores them without
     * blocking the UI thread.
     */
    @Override
    public void onPause(){
        System.out.println("Pausing");
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();


        editor.putBoolean("alarmSetting", alarmSwitch.isChecked());
        editor.putBoolean("autoTime", autoTime);
        editor.putInt("manualHour", cHour);
        editor.putInt("manualMinute", cMinute);
        editor.putString("alarmText", String.valueOf(alarmTextView.getText()));
        editor.putBoolean("beepSetting", beepSwitch.isChecked());
        // The enabled state of the beep switch and sunrise bar is saved too, although onResume
        // recomputes it from the alarm switch afterwards.
        editor.putBoolean("beepEnabled", beepSwitch.isEnabled());

        editor.putInt("alarmHour", aHour);
        editor.putInt("alarmMinute", aMinute);
        editor.putString("sunsetText", String.valueOf(sunsetTextView.getText()));
        editor.putInt("sunsetValue", sunsetBar.getProgress());

        editor.putBoolean("sunriseEnabled", sunriseBar.isEnabled());
        editor.putString("sunriseText", String.valueOf(sunriseTextView.getText()));
        editor.putInt("sunriseValue", sunriseBar.getProgress());

        editor.putBoolean("pacingSetting", pacingSwitch.isChecked());

        editor.apply();


    }

    /**
     * The 24-hour setting is reread before the text updates further down, so a format change made
     * while the screen was hidden shows up. Preferences are also reloaded, which picks up a
     * toneLength or toneShift stored while the screen was hidden.
     */
    @Override
    public void onResume(){
        System.out.println("Resuming");

        DateFormat df = new DateFormat();

        if (df.is24HourFormat(this)) {
            is24Hour = true;
        } else {
            is24Hour = false;
        }

        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        toneLength = prefs.getInt("toneLength", 50);
        toneShift = prefs.getInt("toneShift", 10);

        autoTime = prefs.getBoolean("autoTime", true);
        cHour = prefs.getInt("manualHour", 0);
        cMinute = prefs.getInt("manualMinute", 0);

        // Listeners are attached by now, so setChecked fires the alarm switch handler when the
        // state changes; the saved alarm text set on the next line then replaces the text that
        // handler wrote.
        alarmSwitch.setChecked(prefs.getBoolean("alarmSetting", false));
        alarmTextView.setText(prefs.getString("alarmText", "Alarm is Off"));

        beepSwitch.setChecked(prefs.getBoolean("beepSetting", false));
        beepSwitch.setEnabled(prefs.getBoolean("beepEnabled", false));

        aHour = prefs.getInt("alarmHour", 6);
        aMinute = prefs.getInt("alarmMinute", 0);

        sunsetTextView.setText(prefs.getString("sunsetText", "Sunset is Off"));
        sunsetBar.setProgress(prefs.getInt("sunsetValue", 0));

        sunriseBar.setEnabled(prefs.getBoolean("sunriseEnabled", false));
        sunriseTextView.setText(prefs.getString("sunriseText", "Sunrise is Off"));
        sunriseBar.setProgress(prefs.getInt("sunriseValue", 0));

        pacingSwitch.setChecked(prefs.getBoolean("pacingSetting", false));

        // These run after aHour, aMinute, cHour, cMinute and is24Hour are reloaded, so both times
        // appear in the current format.
        updateAlarmTimeText();
        updateClockTimeText();

        updateTimeSetting();

        if (alarmSwitch.isChecked()){
            alarmTimeButton.setEnabled(true);
            alarmTimeButton.setTextColor(Color.parseColor("#ffffffff"));

            beepSwitch.setEnabled(true);
            silentAlarmIcon.setAlpha(1.0f);
            beepTextView.setTextColor(Color.parseColor("#ffffffff"));

            sunriseBar.setEnabled(true);
            sunriseLabel.setTextColor(Color.parseColor("#ffffffff"));
            sunriseIcon.setAlpha(1.0f);
            String sunriseText = String.format("%d %s", (sunriseBar.getProgress() + 1) * 10, getString(R.string.minuteText));

            sunriseTextView.setText(sunriseText);

            sunriseBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));

        } else {
            alarmTimeButton.setEnabled(false);
            alarmTimeButton.setTextColor(Color.parseColor("#80ffffff"));

            beepSwitch.setEnabled(false);
            silentAlarmIcon.setAlpha(0.5f);
            beepTextView.setTextColor(Color.parseColor("#80ffffff"));

            sunriseBar.setEnabled(false);
            sunriseLabel.setTextColor(Color.parseColor("#80ffffff"));
            sunriseIcon.setAlpha(0.5f);

            String sunriseText = getString(R.string.offText);
            sunriseTextView.setText(sunriseText);

            sunriseBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));

        }


        if (sunsetBar.getProgress() == 0){
            String sunsetText = getString(R.string.offText);
            sunsetTextView.setText(sunsetText);
            sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_off));

        } else {
            String sunsetText = String.format("%d %s", sunsetBar.getProgress() * 10, getString(R.string.minuteText));
            sunsetTextView.setText(sunsetText);
            sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));
        }

        if (beepSwitch.isChecked()){
            silentAlarmIcon.setImageDrawable(getResources().getDrawable(R.drawable.high_volume));
        } else {
            silentAlarmIcon.setImageDrawable(getResources().getDrawable(R.drawable.sound_silent_white));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings menu item opens the same Settings screen as a long press on the alarm icon.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The steps must stay in this order: settings are built, the check digit is appended, and only
     * then is the word built, so the check digit is wrapped and sent too. playTones and
     * closeProgramAnimation both return at once and do their work on timers, so this handler does
     * not block the UI thread.
     */
    public void onClickProgramButton(View v) {
        openProgramAnimation(v);

        getSettings();
        generateChecksum();
        buildWord();
        System.out.println(toneWord);
        playTones();

        closeProgramAnimation();

    }

    public void openProgramAnimation(View v){
        try {
            //We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.program_animation,
                    (ViewGroup) findViewById(R.id.popup_element));
            // The popup fills the screen and is focusable, which keeps touches from reaching the
            // controls underneath while programming runs.
            programAnimation = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            programAnimation.showAtLocation(layout, Gravity.CENTER, 0, 0);


            ProgressBar syncProgressBar = (ProgressBar) layout.findViewById(R.id.syncProgressBar);
            toneLength = PreferenceManager.getDefaultSharedPreferences(this).getInt("toneLength", 50);

            // With the default toneLength of 50 the bar takes 50 × 39 + 100 + 3000 = 5050 ms to go
            // from 0 to 100, slowing down towards the end.
            int animationLength = toneLength * 39 + 100 + 3000;

            ObjectAnimator anim = ObjectAnimator.ofInt(syncProgressBar, "progress", 0, 100);
            anim.setDuration(animationLength);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeProgramAnimation(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    // With toneLength 50 this waits 50 × 39 + 100 + 4000 = 6050 ms, which is 1000
                    // ms after the progress bar reaches 100. It then dismisses the popup and stops
                    // the sound on the UI thread.
                    Thread.sleep(toneLength * 39 + 100 + 4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        programAnimation.dismiss();
                        sampleSound.stopSound();
                    }
                });
            }
        }).start();
    }


    /**
     * Waits about 50 ms on a background thread and then opens the clock picker from the UI thread,
     * anchored to the home clock view.
     */
    public void checkPopup() {
        System.out.println("Opening Popup");
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openClockPopupWindow(homeTime);
                    }
                });
            }
        }).start();
    }

    /**
     * Each open...Page method starts its activity and returns true so it can serve directly as a
     * handled-event result.
     */
    public boolean openSettingsPage(){

        Intent intent = new Intent(this, Settings.class);
        startActivity(intent);

        return true;

    }

    public boolean openHelpPage(){

        Intent intent = new Intent(this, Help.class);
        startActivity(intent);

        return true;

    }

    public boolean openSearchPage(){

        Intent intent = new Intent(this, Search.class);
        startActivity(intent);

        return true;

    }

    /**
     * Builds the digit string the mask receives. With the alarm on, the layout is clock HHMM,
     * alarm HHMM, then beep, sunset, sunrise and pacing. For example, at 07:30 with an alarm at
     * 06:00, beep on, sunset 2, sunrise progress 1 and pacing off, it gives "073006001220". With
     * the alarm off, the alarm part and the sunrise digit are sent as zeros. The length stays at
     * 12 only while each bar value is a single digit.
     */
    private void getSettings(){

        if (alarmSwitch.isChecked()) {

            settings = "";

            getTime();
            if (autoTime) {
                // padding_str keeps every hour and minute at two characters, so fields sit at
                // fixed positions in the string.
                settings += padding_str(sHour);
                settings += padding_str(sMinute);
            } else {
                settings += padding_str(cHour);
                settings += padding_str(cMinute);
            }


            getAlarmTime();
            // aHour and aMinute are read straight from the fields that the alarm picker and the
            // preferences keep current.
            settings += padding_str(aHour);
            settings += padding_str(aMinute);

            getBeepSetting();
            // Integers are appended as decimal text; the switch values are always a single 0 or 1.
            settings += beepSetting;

            getSunsetLength();
            // The sunset progress is appended as is, and 0 here means sunset is off.
            settings += sunsetLength;

            getSunRiseLength();
            settings += sunriseLength;

            getPacingSetting();
            settings += pacingSetting;

        }

        else {

            settings = "";

            getTime();
            if (autoTime) {
                settings += padding_str(sHour);
                settings += padding_str(sMinute);
            } else {
                settings += padding_str(cHour);
                settings += padding_str(cMinute);
            }

            // Alarm off: zeroed alarm time and beep setting
            settings += "00000";

            getSunsetLength();
            settings += sunsetLength;

            settings += "0";

            getPacingSetting();
            settings += pacingSetting;

        }

    }

    /**
     * Formats aHour and aMinute for the alarm button. In 12-hour mode: hour 13 gives "1:05 PM", 12
     * gives "12:05 PM", 22 gives "10:05 PM", 0 gives "12:05 AM" and 9 gives "9:05 AM". Minutes
     * always keep two digits.
     */
    public void updateAlarmTimeText(){
        alarmString = "";

        if (is24Hour) {
            alarmString += padding_str(aHour);
            alarmString += ":";
            alarmString += padding_str(aMinute);

        } else {
            if (aHour > 11) {
                if (aHour - 12 < 10 && aHour != 12) {
                    // charAt(1) of the padded value drops the leading zero, so 1 prints as "1"
                    // rather than "01".
                    alarmString += padding_str(aHour - 12).charAt(1);
                } else if (aHour == 12) {
                    alarmString += padding_str(aHour);
                } else {
                    alarmString += padding_str(aHour - 12);
                }
                alarmString += ":";
                alarmString += padding_str(aMinute);
                alarmString += " PM";
            } else {
                if (aHour < 10 && aHour != 0) {
                    alarmString += padding_str(aHour).charAt(1);
                } else if (aHour == 0) {
                    alarmString += "12";
                } else {
                    alarmString += padding_str(aHour);
                }
                alarmString += ":";
                alarmString += padding_str(aMinute);
                alarmString += " AM";

            }
        }

        alarmTimeButton.setText(alarmString);
    }


    /**
     * The same formatting as updateAlarmTimeText, applied to the manual clock time and shown on
     * the away clock.
     */
    public void updateClockTimeText(){
        clockString = "";

        if (is24Hour) {
            clockString += padding_str(cHour);
            clockString += ":";
            clockString += padding_str(cMinute);

        } else {
            if (cHour > 11) {
                if (cHour - 12 < 10 && cHour != 12) {
                    clockString += padding_str(cHour - 12).charAt(1);
                } else if (cHour == 12) {
                    clockString += padding_str(cHour);
                } else {
                    clockString += padding_str(cHour - 12);
                }
                clockString += ":";
                clockString += padding_str(cMinute);
                clockString += " PM";
            } else {
                if (cHour < 10 && cHour != 0) {
                    clockString += padding_str(cHour).charAt(1);
                } else if (cHour == 0) {
                    clockString += "12";
                } else {
                    clockString += padding_str(cHour);
                }
                clockString += ":";
                clockString += padding_str(cMinute);
                clockString += " AM";

            }
        }

        awayTime.setText(clockString);
    }

    public void getTime(){
        // Reads the device's current hour (0 to 23) and minute in the default time zone.
        Calendar c = Calendar.getInstance();
        sMinute = c.get(Calendar.MINUTE);
        sHour = c.get(Calendar.HOUR_OF_DAY);

    }

    public void getAlarmTime(){

    }

    public void getBeepSetting(){
        beepSetting = beepSwitch.isChecked() ? 1 : 0;
    }

    public void getSunsetLength(){
        sunsetLength = sunsetBar.getProgress();
    }

    public void getSunRiseLength(){

        // The +1 keeps the value sent equal to the minutes shown divided by 10, so progress 0
        // sends 1 for 10 minutes.
        sunriseLength = sunriseBar.getProgress() + 1;
    }

    public void getPacingSetting(){
        pacingSetting = pacingSwitch.isChecked() ? 1 : 0;
    }


    // Wraps each settings digit as "A<digit>L"
    public void buildWord(){
        // Each digit becomes three symbols, so "07" gives "A0LA7L", and a 13-character settings
        // string gives a 39-symbol word.
        toneWord = "";

        char c;

        for (int k = 0; k < settings.length(); k++){
           c = settings.charAt(k);
            toneWord += "A";
            toneWord += c;
            toneWord += "L";
        }
    }

    // Appends the digit sum modulo 10 to the settings
    public void generateChecksum(){
        // Each character is turned into its digit value by subtracting '0'. For "073006001220" the
        // sum is 21, so checksum is 1 and settings becomes "0730060012201", 13 characters. Any
        // character other than a digit would add its offset from '0' instead.
        int total = 0;
        for (int k = 0; k < settings.length(); k++){
            int i = settings.charAt(k) - '0';
            total += i;
        }

        checksum = total % 10;

        settings += checksum;
    }

    /**
     * Plays a fixed 20-symbol lead-in word first, then after 2500 ms stops it and plays the
     * settings word. toneShift is reread so a change stored in preferences applies to this run.
     */
    public void playTones(){

        toneShift = PreferenceManager.getDefaultSharedPreferences(this).getInt("toneShift", 10);

        // The lead-in uses fixed arguments that do not depend on the preferences.
        sampleSound.genWord(100, 20, "XXXXTXXXXTXXXXTXXXXT", 10);
        sampleSound.playSound();

        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lead-in is stopped before the settings word is generated, and both
                        // sound calls run on the UI thread.
                        sampleSound.stopSound();

                        // Passes toneLength, the symbol count (three per settings digit), the word
                        // and toneShift; closeProgramAnimation later stops this playback.
                        sampleSound.genWord(toneLength, toneWord.length(), toneWord, toneShift);
                        sampleSound.playSound();
                    }
                });
            }
        }).start();
    }

    private static String padding_str(int c){
        // Pads values below 10 with one leading zero, so 7 gives "07" and 12 stays "12".
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + String.valueOf(c);
    }

    public void openAlarmPopupWindow(View v) {
        try {
            //We need to get the instance of the LayoutInflater
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.alarm_picker_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            // A full-screen focusable popup, replaced on each open; only the latest one is
            // reachable through timepickerPopup.
            timepickerPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            timepickerPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);



            alarmTimePicker = (TimePicker) layout.findViewById(R.id.alarmTimePicker);

            // The picker is seeded before the change listener is attached, so seeding does not
            // call alarmTimeChanged.
            alarmTimePicker.setCurrentHour(aHour);
            alarmTimePicker.setCurrentMinute(aMinute);

            // The picker follows the same 24-hour setting as the button text.
            alarmTimePicker.setIs24HourView(is24Hour);

            alarmTimePicker.setOnTimeChangedListener(alarmTimeChanged);


            btnClosePopup = (Button) layout.findViewById(R.id.closeAlarmPopup);
            btnClosePopup.setOnClickListener(alarmPopupClose);


        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openClockPopupWindow(View v) {
        try {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.clock_picker_popup,
                    (ViewGroup) findViewById(R.id.popup_element));
            clockPickerPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            clockPickerPopup.showAtLocation(layout, Gravity.CENTER, 0, 0);



            clockTimePicker = (TimePicker) layout.findViewById(R.id.clockTimePicker);

            // The picker is seeded with the saved manual time, before clockTimeChanged is
            // attached.
            clockTimePicker.setCurrentHour(cHour);
            clockTimePicker.setCurrentMinute(cMinute);


            clockTimePicker.setIs24HourView(is24Hour);

            clockTimePicker.setOnTimeChangedListener(clockTimeChanged);


            closeClockPopup = (Button) layout.findViewById(R.id.closeClockPopup);
            closeClockPopup.setOnClickListener(clockPopupClose);

            searchButton = (Button) layout.findViewById(R.id.searchButton);
            // The search button builds a time-zone web query from the text in awayLocation.
            searchButton.setOnClickListener(openSearchWindow);

            awayLocation = (EditText) layout.findViewById(R.id.awayLocation);
            awayLocation.setOnFocusChangeListener(searchBarFocus);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Marks the picker as open so that onCreate reopens it through checkPopup if the
            // activity is recreated; clockPopupClose clears the flag.
            editor.putBoolean("popupOpen", true);
            editor.apply();


        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTimeSetting(){

        // The clock that is not in use is dimmed to alpha 0.5 and the one being sent is shown at
        // full alpha.
        if (autoTime){
            awayTime.setAlpha(0.5f);
            awayLabel.setAlpha(0.5f);
            homeTime.setAlpha(1f);
            homeLabel.setAlpha(1f);
        } else {
            homeTime.setAlpha(0.5f);
            homeLabel.setAlpha(0.5f);
            awayTime.setAlpha(1f);
            awayLabel.setAlpha(1f);
        }

    }

}
