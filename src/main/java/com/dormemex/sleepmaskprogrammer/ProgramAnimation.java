/*
 * Reads the stored tone length, defaulting to 50 ms, and derives an animation length of 39 tones
 * plus 3100 ms. With the default that is 50 * 39 + 3100 = 5050 ms. The progress bar is set to a
 * fixed 50.
 */
package com.dormemex.sleepmaskprogrammer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

public class ProgramAnimation extends Activity {


    private int toneLength;
    private int animationLength;
    ProgressBar syncProgressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.program_animation);
        syncProgressBar = (ProgressBar) findViewById(R.id.syncProgressBar);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        toneLength = sharedPreferences.getInt("toneLength",50);
        animationLength = toneLength*39 + 100 + 3000;

        System.out.println("Tone Length: " + toneLength);

        syncProgressBar.setProgress(50);


    }
}
