/*
 * Lets the user switch each measured parameter on or off. onActivityCreated builds a fixed list of
 * ParameterItem rows, each starting from HKApplication.isParamActive, and adds the tracking row
 * only in PATIENT modality. A click flips the row's flag and writes it back with setParamActive.
 * For ABI, ECG and tracking, the click also picks the sole instrument when exactly one exists and
 * passes checkCapabilities. notifyDataSetChanged then redraws the checkboxes from the changed
 * items.
 */
package it.torvaren.android.hkhealth.ui.settings.parameters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.model.Instrument;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe per la scelta dei parametri supportati
 *
 */
public class SettingsParametersFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public static final int iconRes = R.drawable.ic_settings;
    public static final int titleRes = R.string.parameters;
    public static final EPageName pageName = EPageName.SETTINGS_AREA;
    public static final Class<?> linkedFragmentClass = null;

    private MainActivity mainActivity;

    private ListView lvParameters;
    private List<ParameterItem> itemList;
    private ParametersListAdapter listAdapter;

    // --------------------------------------------------------
    // LIFE CYCLE
    // --------------------------------------------------------


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_parameters, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mainActivity= (MainActivity)getActivity();

        lvParameters=(ListView)findViewById(R.id.LV_settings_parameters);
        lvParameters.setOnItemClickListener(this);

        // The rows appear in this order: pressure, glycemia, ECG, pulse oximetry, weight, ABI.
        itemList=new ArrayList<>();

        itemList.add(new ParameterItem(R.drawable.ic_pressure,R.string.pressione, HKApplication.getInstance().isParamActive(EParameterClass.PRESSURE)));
        itemList.add(new ParameterItem(R.drawable.ic_glycemia,R.string.glicemia,HKApplication.getInstance().isParamActive(EParameterClass.GLYCEMIA)));
        itemList.add(new ParameterItem(R.drawable.ic_ecg,R.string.ecg,HKApplication.getInstance().isParamActive(EParameterClass.ECG)));
        itemList.add(new ParameterItem(R.drawable.ic_pulsox,R.string.pulsox,HKApplication.getInstance().isParamActive(EParameterClass.PULSOX)));
        itemList.add(new ParameterItem(R.drawable.ic_weight,R.string.peso,HKApplication.getInstance().isParamActive(EParameterClass.WEIGHT)));
        itemList.add(new ParameterItem(R.drawable.ic_abi,R.string.abi,HKApplication.getInstance().isParamActive(EParameterClass.ABI)));

        // The tracking row exists only in PATIENT modality, so the list has seven rows there and
        // six otherwise.
        if(HKApplication.getInstance().getModality().equals(EModality.PATIENT)){
            itemList.add(new ParameterItem(R.drawable.ic_tracker,R.string.tracking,HKApplication.getInstance().isParamActive(EParameterClass.TRACKER)));

        }

        listAdapter=new ParametersListAdapter(mainActivity,itemList);
        lvParameters.setAdapter(listAdapter);
    }


    // --------------------------------------------------------
    // LISTVIEW
    // --------------------------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row object comes from the tag the adapter set on the clicked view, not from the
        // position.
        ParameterItem item=(ParameterItem)view.getTag();

        // The flag is flipped first, so the stored setting and the redrawn checkbox both use the
        // new value.
        item.setActive(!item.isActive());

        // Only the ABI, ECG and tracking cases use these.
        List<Instrument> instrList;
        String msg;

        // cambio lo stato del parametro
        switch (item.getTextResource()){

            // The switch keys on the row's string resource id, so each row's text id also serves
            // as its parameter identity.
            case R.string.abi:
                HKApplication.getInstance().setParamActive(EParameterClass.ABI,item.isActive());

                // se c'è un solo strumento utilizzabile lo seleziono
                instrList=HKApplication.getInstance().getInstrumentForType(EParameterClass.ABI);
                // A single available instrument with no capability message becomes the selection.
                // With zero or several instruments, or a failed check, nothing is chosen and no
                // message is shown. This runs whether the parameter was switched on or off.
                if(instrList.size()==1){
                    msg=checkCapabilities(instrList.get(0).getRequiredCapabilities());

                    if(msg.length()==0){
                        setInstrumentCode(EParameterClass.ABI,instrList.get(0).getInternalCode());
                    }
                }
                break;
            case R.string.ecg:
                HKApplication.getInstance().setParamActive(EParameterClass.ECG,item.isActive());
                // se c'è un solo strumento utilizzabile lo seleziono
                instrList=HKApplication.getInstance().getInstrumentForType(EParameterClass.ECG);
                // Same rule as for ABI: only a single instrument with all required capabilities is
                // chosen automatically.
                if(instrList.size()==1){
                    msg=checkCapabilities(instrList.get(0).getRequiredCapabilities());

                    if(msg.length()==0){
                        setInstrumentCode(EParameterClass.ECG,instrList.get(0).getInternalCode());
                    }
                }
                break;
            // Glycemia, weight, pressure and pulse oximetry only store the flag; no instrument is
            // chosen here.
            case R.string.glicemia:
                HKApplication.getInstance().setParamActive(EParameterClass.GLYCEMIA, item.isActive());
                break;
            case R.string.peso:
                HKApplication.getInstance().setParamActive(EParameterClass.WEIGHT, item.isActive());
                break;

            case R.string.pressione:
                HKApplication.getInstance().setParamActive(EParameterClass.PRESSURE, item.isActive());
                break;
            case R.string.pulsox:
                HKApplication.getInstance().setParamActive(EParameterClass.PULSOX, item.isActive());
                break;
            case R.string.tracking:
                HKApplication.getInstance().setParamActive(EParameterClass.TRACKER,item.isActive());
                // se c'è un solo strumento utilizzabile lo seleziono
                instrList=HKApplication.getInstance().getInstrumentForType(EParameterClass.TRACKER);
                // Same rule for tracking: only a sole instrument that passes checkCapabilities is
                // selected.
                if(instrList.size()==1){
                    msg=checkCapabilities(instrList.get(0).getRequiredCapabilities());

                    if(msg.length()==0){
                        setInstrumentCode(EParameterClass.TRACKER,instrList.get(0).getInternalCode());
                    }
                }

                break;
        }

        // The adapter shares itemList, so this redraw shows the flipped flag.
        listAdapter.notifyDataSetChanged();

    }


}
