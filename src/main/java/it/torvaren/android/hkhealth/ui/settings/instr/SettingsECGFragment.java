/*
 * Lets the user choose the instrument for EParameterClass.ECG readings. onActivityCreated turns
 * the application's instruments for that class into rows and scrolls to the row with the stored
 * code. onItemClick checks the capabilities the item needs, stores its code and calls fillList.
 * fillList reads the stored code each time, so the highlight follows the last saved choice.
 */
package it.torvaren.android.hkhealth.ui.settings.instr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.Instrument;

import java.util.ArrayList;
import java.util.List;

/**
 * Instruments Settings
 */
public class SettingsECGFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * In main menu
     */
    public static final int iconRes = R.drawable.ic_ecg;

    // Reference to the main activity
    private MainActivity mainActivity;

    // LIST ADAPTER //
    private InstrumentsListAdapter instrumentsListAdapter;
    /**
     * Built once in onActivityCreated and reused by every adapter from fillList, so its indices
     * match the positions passed to onItemClick.
     */
    private List<InstrumentItem> instrItem;

    //LAYOUT ELEMENTS
    private ListView lvInstruments;


    /**
     * Title of the page
     */
    public static final int titleRes = R.string.ecg_instr;

    /**
     * Name of the page
     */
    public static final EPageName pageName = EPageName.SETTINGS_ECG;

    /**
     * Fragment linked to this page, none
     */
    public static final Class<?> linkedFragmentClass = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_settings_instr, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        lvInstruments = (ListView) findViewById(R.id.LV_settings_instr);
        lvInstruments.setOnItemClickListener(this);

        instrItem = new ArrayList<>();
        // Stays 0 when no code matches. Otherwise the last case-insensitive match wins: matching
        // the third of four instruments gives a size of 3, minus 1, so position 2.
        int position = 0;
        List<Instrument> instrList=HKApplication.getInstance().getInstrumentForType(EParameterClass.ECG);
        for(Instrument i: instrList) {
            // The row text is the producer string, followed by a newline and the model only when
            // the model is non-null and non-empty. The row therefore shows one or two lines.
            String textResource=getResources().getString(i.getProducerResourceId());
            if(i.getModel()!=null && i.getModel().length()>0)
                textResource+="\n"+i.getModel();
            instrItem.add(new InstrumentItem(i.getImageResourceId(),textResource,i.getInternalCode(), i.getRequiredCapabilities()));
            if(getInstrumentCode(EParameterClass.ECG).equalsIgnoreCase(i.getInternalCode()))
                position=instrItem.size()-1;
        }

        fillList(position);
    }

    /**
     * Trigger actions when an item of the list is clicked
     * @param parent
     * @param view
     * @param position
     * @param id
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Expects the row view to carry the InstrumentItem tag that getView sets on its
        // LL_settings_item layout.
        InstrumentItem item = (InstrumentItem)view.getTag();
        String msg=checkCapabilities(item.getRequiredCapabilities());
        // A non-empty message from checkCapabilities is shown as a toast, and nothing is stored or
        // redrawn.
        if(msg.length()>0) {
            Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
        } else {
            // Has to come before fillList, which reads this stored code to pick the highlighted
            // row.
            setInstrumentCode(EParameterClass.ECG, item.getInstrCode());
            Toast.makeText(mainActivity, getResources().getString(R.string.selected) + " " + item.getTextResource(), Toast.LENGTH_SHORT).show();
            fillList(position);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Each adapter fixes its highlighted code when it is built, so a new one is made here.
     * setSelection scrolls to the given row.
     */
    private  void   fillList(int position){
        this.instrumentsListAdapter =
                new InstrumentsListAdapter(mainActivity,instrItem, getInstrumentCode(EParameterClass.ECG));
        lvInstruments.setAdapter(instrumentsListAdapter);
        lvInstruments.setSelection(position);
    }

}
