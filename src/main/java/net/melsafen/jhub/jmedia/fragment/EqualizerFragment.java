/*
 * Provides the UI for an android Equalizer from EqualizerFactory. A band radio group selects which
 * level a seek bar shows and sets. A rotary bass knob turns by touch-angle deltas, and a preset
 * dialog applies a preset. The on/off toggle stores a preference and sends EQ_TRUE or EQ_FALSE to
 * PlaybackService. setupViews runs from onActivityCreated, once the view exists, and wires every
 * listener. applyEqualizerIntent overwrites the state from a broadcast, and onPause saves band
 * levels, bass level and toggle state to default shared preferences.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.service.EqualizerFactory;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.PreferenceStore;
import net.melsafen.jhub.views.BassButton;
import net.melsafen.jhub.views.EqualizerRadioButton;
import net.melsafen.jhub.views.MSEquaMonitorView;
import net.melsafen.jhub.views.OptionsDialog;
import common.core.annotation.ScreenName;

@ScreenName("Equalizer")
public class EqualizerFragment extends BaseFragment {

    /**
     * Set in setupViews; every listener assumes it is already set.
     */
    private Equalizer equalizer;
    /**
     * Bounds of the band level range; seek bar progress runs from 0 to maxLevel - minLevel, and
     * adding minLevel gives the level, e.g. range -1500..1500 gives max 3000 and progress 0 means
     * -1500.
     */
    private short minLevel;
    private short maxLevel;
    private RadioGroup bandGroup;
    private BassButton bassButton;
    private SeekBar bandSeekBar;
    /**
     * Angle in degrees (0 to 360) up to which knob rotation has already been applied.
     */
    private double lastAngle;
    private MSEquaMonitorView monitorView;
    private ToggleButton toggleOn;
    private SharedPreferences prefs;

    private RadioGroup.OnCheckedChangeListener bandCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int id) {
            // The band index used below comes from the checked button's getIdent, cast to short.
            id = radioGroup.getCheckedRadioButtonId();
            EqualizerRadioButton radioButton = getActivity().findViewById(id);
            // Resyncs the seek bar's range and position to the newly selected band's current
            // level.
            bandSeekBar.setMax(maxLevel - minLevel);
            bandSeekBar.setProgress(equalizer.getBandLevel((short) radioButton.getIdent()) - minLevel);
        }
    };

    private View.OnTouchListener bassTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            float x;
            float y;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Coordinates relative to the view centre, with y flipped so that up is
                    // positive.
                    x = motionEvent.getX() - (view.getWidth() / 2);
                    y = view.getHeight() / 2 - motionEvent.getY();
                    lastAngle = angleOf(x, y);
                    bassButton.setImageResource(R.drawable.ms_round_bass_ac);
                    bassButton.setBackgroundResource(R.drawable.ms_round_bass_bg);
                    break;
                case MotionEvent.ACTION_MOVE:
                    x = motionEvent.getX() - (view.getWidth() / 2);
                    y = view.getHeight() / 2 - motionEvent.getY();
                    double a = angleOf(x, y);
                    // Truncating to int drops fractions; crossing the 0/360 seam gives a jump such
                    // as 5 - 350 = -345, which fails the 270 test, so the angle is just reset and
                    // the level is not changed.
                    int d = (int) (a - lastAngle);
                    if (Math.abs(d) < 270) {
                        bassButton.adjustLevel(d);
                        // Adding d rather than setting a keeps the leftover fraction: dragging
                        // from 10.0 to 10.6 gives d = 0, and the next move to 11.2 gives d = 1.
                        lastAngle += d;
                    } else
                        lastAngle = a;
                    break;
                case MotionEvent.ACTION_UP:
                    bassButton.setImageResource(R.drawable.ms_round_bass);
                    bassButton.setBackgroundResource(R.drawable.ms_round_bass_bg);
                    break;
                // Other actions return without redrawing the layout.
                default:
                    return true;
            }

            getActivity().findViewById(R.id.main_layout).invalidate();
            return true;
        }
    };

    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The preference is written first because updateEqualizerState reads the toggle back
            // from it.
            PreferenceStore.putBooleanPref(getActivity(), "PREFS_MEDIAHUB_EQ_ON_OFF", toggleOn.isChecked());
            updateEqualizerState();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores changes made by code, so the setProgress calls in band selection and presets
            // do not write levels back.
            if (fromUser) {
                int id = bandGroup.getCheckedRadioButtonId();

                // -1 means no band is selected.
                if (id != -1) {

                    EqualizerRadioButton radioButton = getActivity().findViewById(id);
                    equalizer.setBandLevel((short) radioButton.getIdent(), (short) (progress + minLevel));
                    monitorView.invalidate();
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Needs getView() to be non-null, so it must run after onCreateView.
     */
    private void setupViews() {

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        equalizer = EqualizerFactory.getEqualizer(getContext());
        minLevel = equalizer.getBandLevelRange()[0];
        maxLevel = equalizer.getBandLevelRange()[1];

        bandGroup = getView().findViewById(R.id.radio_band_);
        bandGroup.setOnCheckedChangeListener(bandCheckListener);

        bassButton = getView().findViewById(R.id.bass_button_);
        bassButton.setOnTouchListener(bassTouchListener);

        bandSeekBar = getView().findViewById(R.id.equalizer_bar_);
        bandSeekBar.setOnSeekBarChangeListener(seekBarListener);

        toggleOn = getView().findViewById(R.id.equa_on_);
        // Runs before the click listener is attached; it sets the toggle from the preference and
        // resends the on/off state to the service each time the screen opens.
        updateEqualizerState();

        toggleOn.setOnClickListener(toggleClickListener);

        monitorView = getView().findViewById(R.id.equalizer_monitor_);

        ImageButton btnPreset = getView().findViewById(R.id.btn_preset_);

        btnPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // List positions equal preset numbers, so the dialog index is passed straight to
                // usePreset.
                List<String> list = new ArrayList<>();
                for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                    list.add(equalizer.getPresetName(i));
                }

                new OptionsDialog(getActivity(), getString(R.string.preset), list, new OptionsDialog.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(int index, String text) {
                        equalizer.usePreset((short) index);
                        monitorView.postInvalidate();

                        // A preset changes every band, so the seek bar is refreshed for the
                        // selected one.
                        int id = bandGroup.getCheckedRadioButtonId();
                        if (id != -1) {
                            EqualizerRadioButton radioButton = getActivity().findViewById(id);
                            bandSeekBar.setMax(maxLevel - minLevel);
                            bandSeekBar.setProgress(equalizer.getBandLevel((short) radioButton.getIdent()) - minLevel);
                        }
                    }

                }).show();

            }
        });

        startBassService();
    }

    /**
     * Saves bands 0 to 4 under fixed keys; commit writes synchronously before onPause returns.
     */
    private void savePreferences() {

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("equalizer_band_one", equalizer.getBandLevel((short) 0));
        prefsEditor.putInt("equalizer_band_two", equalizer.getBandLevel((short) 1));
        prefsEditor.putInt("equalizer_band_tree", equalizer.getBandLevel((short) 2));
        prefsEditor.putInt("equalizer_band_four", equalizer.getBandLevel((short) 3));
        prefsEditor.putInt("equalizer_band_five", equalizer.getBandLevel((short) 4));
        prefsEditor.putInt("equalizer_bass", bassButton.getLevel());
        prefsEditor.putBoolean("equalizer_on", toggleOn.isChecked());
        prefsEditor.commit();
    }

    /**
     * Sends the EQUALIZER_BASS action to PlaybackService.
     */
    private void startBassService() {
        Intent bassIntent = new Intent(getActivity(), PlaybackService.class);
        bassIntent.setAction("net.melsafen.jhub.jmediahub.EQUALIZER_BASS");
        getActivity().startService(bassIntent);
    }

    private void updateEqualizerState() {
        // The toggle is off unless the preference was stored as true; the two branches differ only
        // in the action they send.
        toggleOn.setChecked(PreferenceStore.getBooleanPref(getActivity(), "PREFS_MEDIAHUB_EQ_ON_OFF", false));
        Intent eqSwitchIntent;
        if (!toggleOn.isChecked()) {
            eqSwitchIntent = new Intent(getActivity(), PlaybackService.class);
            eqSwitchIntent.setAction("net.melsafen.jhub.jmediahub.EQ_FALSE");
            getActivity().startService(eqSwitchIntent);
        } else {
            eqSwitchIntent = new Intent(getActivity(), PlaybackService.class);
            eqSwitchIntent.setAction("net.melsafen.jhub.jmediahub.EQ_TRUE");
            getActivity().startService(eqSwitchIntent);
        }
    }

    private double angleOf(float x, float y) {
        // atan yields -90 to 90, which the quarter checks map onto 0 to 360: (-1, 1) gives -45 +
        // 180 = 135, and (1, -1) gives -45 + 360 = 315. When x is 0, y/x becomes an infinity, so
        // straight up gives 90 and straight down gives 270.
        double degrees = Math.toDegrees(Math.atan(y / x));

        if (x >= 0 && y >= 0)
            // 1st quarter
            return degrees;

        if (x < 0 && y >= 0)
            // 2nd quarter
            return 180 + degrees;

        if (x < 0 && y < 0)
            // 3rd quarter
            return 180 + degrees;

        if (x >= 0 && y < 0)
            // 4th quarter
            return 360 + degrees;

        return degrees;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.jm_equalizer, container, false);
    }

    public void applyEqualizerIntent(Intent intent) {
        // Missing extras read as 0; only the first num bands are set.
        short num = intent.getExtras().getShort("net.melsafen.jhub.jmediahub.NUM_OF_BAND");
        for (short i = 0; i < num; i++)
            equalizer.setBandLevel(i, intent.getExtras().getShort("net.melsafen.jhub.jmediahub.EQ_LEVEL-" + i));
        short bass = intent.getExtras().getShort("net.melsafen.jhub.jmediahub.BASS");
        // Integer scaling of the bass value to knob degrees: 500 gives 135 and 1000 gives 270.
        bassButton.setDegree(bass * 270 / 1000);

        // Only the toggle's display changes here; no preference is written and no service intent
        // is sent.
        if (intent.getExtras().getBoolean("net.melsafen.jhub.jmediahub.EQ_VISIBILITY")) {
            toggleOn.setChecked(true);
        } else {
            toggleOn.setChecked(false);
        }

        monitorView.setEqualizer(equalizer);
        monitorView.invalidate();
        // Checking the first band lets the group's listener resync the seek bar when the checked
        // button changes.
        EqualizerRadioButton eqBtn = getActivity().findViewById(R.id.band_one_);
        eqBtn.setChecked(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment's view exists by now, which setupViews requires.
        setupViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        savePreferences();
    }

}
