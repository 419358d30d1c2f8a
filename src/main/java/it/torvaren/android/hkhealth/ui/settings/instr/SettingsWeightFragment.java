/*
 * Works like the tracker screen, but for the WEIGHT class: it lists the scale instruments from
 * HKApplication and saves the chosen one's internal code with setInstrumentCode. onActivityCreated
 * builds an InstrumentItem per Instrument, finds the row matching the stored WEIGHT code, and
 * passes its index to fillList. fillList creates a new InstrumentsListAdapter that knows the
 * stored code and scrolls to the row. onItemClick takes the row from the clicked view's tag, shows
 * the checkCapabilities message when there is one, and otherwise saves, confirms with a toast and
 * redraws. Clicks rely on the fields that onActivityCreated sets.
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
 * Classe per la scelta dell'strumento per la bilancia
 *
 */
public class SettingsWeightFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final int iconRes = R.drawable.ic_weight;
    public static final int titleRes = R.string.weight_instr;
    public static final EPageName pageName = EPageName.SETTINGS_WEIGHT;
    public static final Class<?> linkedFragmentClass = null;

    private MainActivity mainActivity;

    /**
     * One row per weight instrument, in the order getInstrumentForType returns them; click
     * positions refer to this order.
     */
    private List<InstrumentItem> instrItem;
    private InstrumentsListAdapter instrumentsListAdapter;
    private ListView lvInstruments;

    // --------------------------------------------------------
    // LIFE CYCLE
    // --------------------------------------------------------


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_instr, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity= (MainActivity)getActivity();

        lvInstruments=(ListView)findViewById(R.id.LV_settings_instr);
        lvInstruments.setOnItemClickListener(this);

        instrItem=new ArrayList<>();
        // If no instrument matches the stored code, the list opens on row 0; with several
        // case-insensitive matches, the last one is used.
        int position=0;

        List<Instrument> instrList=HKApplication.getInstance().getInstrumentForType(EParameterClass.WEIGHT);


        for (Instrument i:instrList) {
            String textResource=getResources().getString(i.getProducerResourceId());
            // The model is appended after a line break only when it is present and non-empty;
            // otherwise the label is the producer string alone.
            if(i.getModel()!=null && i.getModel().length()>0) textResource+= "\n"+i.getModel();
            instrItem.add(new InstrumentItem(i.getImageResourceId(),textResource,i.getInternalCode(),i.getRequiredCapabilities()));

            // vedo se è il selezionato
            if(getInstrumentCode(EParameterClass.WEIGHT).equalsIgnoreCase(i.getInternalCode()))
                position=instrItem.size()-1;

        }

        fillList(position);
    }

    // --------------------------------------------------------
    // LISTVIEW
    // --------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        InstrumentItem item=(InstrumentItem)view.getTag();

        String msg=checkCapabilities(item.getRequiredCapabilities());

        // Any text from checkCapabilities blocks the choice, and the previously stored weight code
        // stays in effect.
        if(msg.length()>0){
            Toast.makeText(mainActivity, msg,
                    Toast.LENGTH_SHORT).show();
        }else
        {
            setInstrumentCode(EParameterClass.WEIGHT, item.getInstrCode());

            Toast.makeText(mainActivity, getResources().getString(R.string.selected) + " " + item.getTextResource(),
                    Toast.LENGTH_SHORT).show();

            // A new adapter is built with the freshly saved code, so the highlighted row moves to
            // the clicked one.
            fillList(position);
        }

    }


    // --------------------------------------------------------
    // ROUTINE
    // --------------------------------------------------------

    /**
     * Riempie la lista
     */
    private void fillList(int position){
        // The stored code is read on every call, so the adapter always marks the current
        // selection.
        instrumentsListAdapter=new InstrumentsListAdapter(mainActivity,instrItem,getInstrumentCode(EParameterClass.WEIGHT));
        lvInstruments.setAdapter(instrumentsListAdapter);
        lvInstruments.setSelection(position);

    }

}
