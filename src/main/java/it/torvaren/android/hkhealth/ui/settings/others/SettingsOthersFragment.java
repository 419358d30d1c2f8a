/*
 * Holds the voice output setting as a single checkbox. onActivityCreated binds the checkbox and
 * sets it from HKApplication.isVoiceActive. A click saves the new state only when HKApplication
 * reports text-to-speech capability. Otherwise the click unticks the box again and warns the user,
 * so the stored setting is not touched.
 */
package it.torvaren.android.hkhealth.ui.settings.others;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;

/**
 * Classe per le altre impostazioni (sintesi vocale)
 *
 */
public class SettingsOthersFragment extends BaseFragment implements View.OnClickListener {

    public static final int iconRes = R.drawable.ic_settings;
    public static final int titleRes = R.string.other_settings;
    public static final EPageName pageName = EPageName.SETTINGS_OTHERS;
    public static final Class<?> linkedFragmentClass = null;

    private CheckBox cbVoice;

    // --------------------------------------------------------
    // LIFE CYCLE
    // --------------------------------------------------------


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_others, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cbVoice=(CheckBox) findViewById(R.id.CB_settings_others_voice);
        cbVoice.setOnClickListener(this);

        fillData();
    }

    @Override
    public void onClick(View v) {
        // The id check keeps other views that might call this listener from changing the voice
        // setting.
        if(v.getId()==R.id.CB_settings_others_voice){
               if(HKApplication.getInstance().isTTScapable()){
                   HKApplication.getInstance().setVoiceActive(cbVoice.isChecked());
                   showToast(R.string.settings_updated);
               }
                else
               {
                   // Without text-to-speech the tick is undone at once, so the box never shows
                   // voice as on while it cannot work.
                   cbVoice.setChecked(false);
                   showToast(R.string.no_tts);
               }
        }

    }

    // --------------------------------------------------------
    // ROUTINE
    // --------------------------------------------------------

    /**
     * Imposta lo stato della checkbox della voce
     */
    private void fillData(){

        // The checkbox reflects the stored flag each time the fragment's activity is created.
        cbVoice.setChecked(HKApplication.getInstance().isVoiceActive());

    }

}
