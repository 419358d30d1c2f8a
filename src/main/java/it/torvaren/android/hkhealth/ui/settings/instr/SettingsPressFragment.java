/*
 * Lets the user choose the instrument for EParameterClass.PRESSURE readings, and pairs the
 * Transtek device when it is chosen. A click that passes checkCapabilities stores the code and
 * rebuilds the list. For code "ls805-b" it then either starts pairing at once, when no password is
 * stored under TRANSTEK_PAIRED_KEY, or asks first. TranstekBLEManager reports back through paired,
 * which saves the new password under that key, and through the progress methods.
 */
package it.torvaren.android.hkhealth.ui.settings.instr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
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
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IProgressDialogCancelListener;
import it.torvaren.android.hkhealth.core.model.Instrument;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.pressure.gimatranstek.TranstekBLEManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Instruments Settings
 */
public class SettingsPressFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TranstekBLEManager.TranstekPressurePairingHandler, DialogInterface.OnClickListener {

    /**
     * In main menu
     */
    public static final int iconRes = R.drawable.ic_pressure;

    // Reference to the main activity
    private MainActivity mainActivity;

    // LIST ADAPTER //
    private InstrumentsListAdapter instrumentsListAdapter;
    /**
     * Built once in onActivityCreated and shared by every adapter from fillList, so its indices
     * match the positions passed to onItemClick.
     */
    private List<InstrumentItem> instrItem;

    //LAYOUT ELEMENTS
    private ListView lvInstruments;


    /**
     * Title of the page
     */
    public static final int titleRes = R.string.press_instr;

    /**
     * Name of the page
     */
    public static final EPageName pageName = EPageName.SETTINGS_PRESS;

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
        // Defaults to row 0 when no code matches. Otherwise the last case-insensitive match wins:
        // matching the second of three instruments gives a size of 2, minus 1, so position 1.
        int position = 0;
        List<Instrument> instrList=HKApplication.getInstance().getInstrumentForType(EParameterClass.PRESSURE);
        for(Instrument i: instrList) {
            // The row text is the producer string, plus a newline and the model when the model is
            // non-null and non-empty.
            String textResource=getResources().getString(i.getProducerResourceId());
            if(i.getModel()!=null && i.getModel().length()>0)
                textResource+="\n"+i.getModel();
            instrItem.add(new InstrumentItem(i.getImageResourceId(),textResource,i.getInternalCode(), i.getRequiredCapabilities()));
            if(getInstrumentCode(EParameterClass.PRESSURE).equalsIgnoreCase(i.getInternalCode()))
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
        // A non-empty message from checkCapabilities is shown as a toast. Nothing is stored, and
        // no pairing is attempted.
        if(msg.length()>0) {
            Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
        } else {
            // Must run before fillList, which reads the stored code to choose the highlighted row.
            setInstrumentCode(EParameterClass.PRESSURE, item.getInstrCode());
            Toast.makeText(mainActivity, getResources().getString(R.string.selected) + " " + item.getTextResource(), Toast.LENGTH_SHORT).show();
            fillList(position);
            // The Transtek device needs pairing before use
            if(item.getInstrCode().equals("ls805-b"))
            {
                // Pairing comes after the choice is saved, so declining the dialog leaves this
                // instrument selected. The code test above is case-sensitive, unlike the list
                // highlight.
                String pass=getPassword();
                // An empty string is getPassword's default, so no saved pairing means pairing
                // starts without asking.
                if (pass.equals("")) {
                    pairTranstek();
                } else {
                    AlertDialog.Builder toPairDialog = new AlertDialog.Builder(mainActivity);
                    toPairDialog.setMessage("Rieseguire l'associazione con lo strumento?");
                    // Both buttons report to onClick(DialogInterface, int) on this fragment, which
                    // acts only on the positive button.
                    toPairDialog.setPositiveButton("Riassocia", this);
                    toPairDialog.setNegativeButton("Annulla", this);
                    toPairDialog.show();
                }
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            pairTranstek();
        }
    }

    private void pairTranstek() {
            // A new manager is built for each attempt, with this fragment as its pairing handler.
            TranstekBLEManager bleManager = new TranstekBLEManager(mainActivity, this);
            bleManager.startPair(this);
    }

    /**
     * Reads the value that paired stores, or "" when nothing has been saved.
     */
    private String getPassword() {
        //Lettura password da sharedPreferences
        return PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext()).getString("TRANSTEK_PAIRED_KEY", "");
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * A new adapter is needed because each adapter fixes its highlighted code when it is built.
     * setSelection then scrolls to the given row.
     */
    private  void   fillList(int position){
        this.instrumentsListAdapter =
                new InstrumentsListAdapter(mainActivity,instrItem, getInstrumentCode(EParameterClass.PRESSURE));
        lvInstruments.setAdapter(instrumentsListAdapter);
        lvInstruments.setSelection(position);
    }

    /**
     * Only passes through to BaseFragment, as showProgress below does.
     */
    @Override
    public void stopProgress() {
        super.stopProgress();
    }

    @Override
    public void showProgress(String title, String message, boolean isAbortButtonVisible, IProgressDialogCancelListener progressDialogCancelListener, EProgressDialogCancelTag eProgressDialogCancelTag) {
        super.showProgress(title,message,isAbortButtonVisible,progressDialogCancelListener,eProgressDialogCancelTag);
    }

    @Override
    public void paired(String password) {
        Utility.writeLog(Log.DEBUG,"SAVE PASSWORD");

        this.singleButtonAlertDialog("TRANSTEK","Dispositivo associato","Il dispositivo \u00e8 stato associato correttamente",null);

        //Memorizzo la password
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mainActivity.getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TRANSTEK_PAIRED_KEY", password);
        // commit writes synchronously, so the next getPassword call returns this password, and
        // later choices of this instrument ask before pairing again.
        editor.commit();
    }

}
