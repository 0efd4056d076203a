/*
 * Lets the user set two integers in default shared preferences, "toneLength" and "toneShift", each
 * through a seek bar with a label that follows it. Each bar starts at its stored value, or 50 and
 * 10 when nothing is stored. Every progress change is written straight away, so leaving the screen
 * needs no save step.
 */
package com.dormemex.sleepmaskprogrammer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Sets the tone length (ms a tone) and tone shift (10 Hz a step away from 10) that the next
 * programming run reads from preferences.
 */
public class Settings extends Activity {

    private SeekBar toneLengthBar;
    private TextView toneLengthText;
    private SeekBar toneShiftBar;
    private TextView toneShiftText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        toneLengthBar = (SeekBar) findViewById(R.id.toneLengthBar);
        toneLengthText = (TextView) findViewById(R.id.toneLengthText);
        toneShiftBar = (SeekBar) findViewById(R.id.toneShiftBar);
        toneShiftText = (TextView) findViewById(R.id.toneShiftText);

        // Final so both anonymous listeners below can capture the same preferences object.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The defaults (50 and 10) are the ones Main reads.
        toneLengthBar.setProgress(prefs.getInt("toneLength", 50));
        // With the default of 10 the shift label reads 0 Hz, since (10 - 10) * 10 = 0.
        toneShiftBar.setProgress(prefs.getInt("toneShift", 10));
        // The listeners are attached only after the bars are given their starting values, so these
        // labels must be filled in by hand here.
        toneLengthText.setText("Tone length: " + toneLengthBar.getProgress() + " ms");
        toneShiftText.setText("Tone shift: " + (toneShiftBar.getProgress() - 10) * 10 + " Hz");

        toneLengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                toneLengthText.setText("Tone length: " + progress + " ms");
                // The fromUser flag is ignored, so a change made by code is stored just as one
                // made by dragging is; apply() writes in the background.
                prefs.edit().putInt("toneLength", progress).apply();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        toneShiftBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                toneShiftText.setText("Tone shift: " + (progress - 10) * 10 + " Hz");
                // The raw step count is stored, not the Hz shown, so progress 12 is saved as 12
                // and displayed as 20 Hz.
                prefs.edit().putInt("toneShift", progress).apply();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
