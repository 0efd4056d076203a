/*
 * Shows a help screen with two tabs and a set of interactive controls that mirror the mask
 * settings without storing anything. The tab listener and the home action give a 30 ms vibration
 * through the shared Vibrator. The beep switch swaps an icon. The sunset and sunrise seek bars
 * turn progress into minute labels with different rules: sunset can be off, sunrise starts at 10
 * minutes.
 */
package com.dormemex.sleepmaskprogrammer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class Help extends Activity {


    /**
     * Handles to layout views, looked up once in onCreate and then touched only by their
     * listeners.
     */
    private SeekBar sunriseBar;
    private SeekBar sunsetBar;
    private TextView sunsetTextView;
    private TextView sunriseTextView;
    private CompoundButton beepSwitch;
    private ImageView silentAlarmIcon;
    Vibrator myVib;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TabHost helpTabs = (TabHost) findViewById(R.id.helpTabs);
        TabWidget helpWidget = (TabWidget) findViewById(android.R.id.tabs);
        helpWidget.setBackgroundColor(Color.parseColor("#0c2a46"));
        helpWidget.setStripEnabled(false);
        // A TabHost obtained with findViewById must be set up before any tab is added.
        helpTabs.setup();


        // Kept as a field because both the tab listener and onOptionsItemSelected use it.
        myVib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);

        // Creating Tab One
        TabHost.TabSpec firstTabSpec = helpTabs.newTabSpec("Tab One");
        firstTabSpec.setContent(R.id.appTab);
        firstTabSpec.setIndicator("App Help");
        helpTabs.addTab(firstTabSpec);

        // Creating Tab Two
        TabHost.TabSpec secondTabSpec = helpTabs.newTabSpec("Tab Two");
        secondTabSpec.setContent(R.id.prodTab);
        secondTabSpec.setIndicator("Mask Help");
        helpTabs.addTab(secondTabSpec);

        // Runs after both tabs are added so every tab view exists when its background is replaced.
        for (int i = 0; i < helpTabs.getTabWidget().getTabCount(); i++)
        {
            helpTabs.getTabWidget().getChildTabViewAt(i).setBackgroundResource(R.drawable.tab_background);
        }

        helpTabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                Log.i("Tab ID", tabId);
                Log.i("Tab #", String.valueOf(helpTabs.getCurrentTab()));
                myVib.vibrate(30);
            }

        });



        sunsetBar = (SeekBar) findViewById(R.id.sunsetBar);
        sunsetTextView = (TextView) findViewById(R.id.sunsetTextView);
        sunriseBar = (SeekBar) findViewById(R.id.sunriseBar);
        sunriseTextView = (TextView) findViewById(R.id.sunriseTextView);
        beepSwitch = (CompoundButton) findViewById(R.id.beepSwitch);
        silentAlarmIcon = (ImageView) findViewById(R.id.silentAlarmIcon);

        beepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only changes trigger this, so the icon shown before the first toggle is whatever
                // the layout sets.
                if (isChecked) {
                    silentAlarmIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.high_volume));
                } else {
                    silentAlarmIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.sound_silent_white));
                }
            }
        });

        sunsetBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 means off; every other step is 10 minutes, e.g. progress 3 shows "30
                // min".
                if (progress == 0) {
                    sunsetTextView.setText("Off");
                    sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_off));
                } else {
                    sunsetTextView.setText(progress*10 + " min");
                    sunsetBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sunriseBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Sunrise has no off state: progress p shows (p + 1) * 10 minutes, so 0 shows 10
                // and 2 shows 30; both branches use the same thumb.
                if (progress == 0) {
                    sunriseTextView.setText("10 min");
                    sunriseBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));
                } else {
                    sunriseTextView.setText((progress+1)*10 + " min");
                    sunriseBar.setThumb(getResources().getDrawable(R.drawable.slider_thumb_on));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        Log.i("ID", String.valueOf(id));

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        // Home only adds a vibration and still falls through to the superclass handler below.
        if (id == android.R.id.home) {
            Log.i("BACK","Back Pressed");
            myVib.vibrate(30);
        }



        return super.onOptionsItemSelected(item);
    }
}
