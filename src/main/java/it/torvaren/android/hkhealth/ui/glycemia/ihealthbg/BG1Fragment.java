/*
 * Walks the user through a blood-glucose reading on a BG1 meter. The meter needs a strip code,
 * which is scanned on the SCAN page, stored in HKApplication and handed to the driver before
 * measuring. Driver callbacks then move the screen through plug, strip, blood, measuring and end
 * states. A result builds a Glycemia record and opens the measure dialog, and closing that dialog
 * fills in the med and meal fields, calls checkSendData and opens the glycemia list.
 */
package it.torvaren.android.hkhealth.ui.glycemia.ihealthbg;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.torvaren.android.hkdrivers.iHealth.BG1_Driver;
import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Glycemia;
import it.torvaren.android.hkhealth.core.db.GlycemiaDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IAlertDialogCloseListener;
import it.torvaren.android.hkhealth.core.model.ws.GlycemiaMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;
import it.torvaren.android.hkhealth.ui.glycemia.GlycemiaFragment;

import java.util.Calendar;

public class BG1Fragment extends RegisterMeasureBaseFragment<Glycemia, GlycemiaDataSource, GlycemiaMeasure> implements View.OnClickListener,
        IAlertDialogCloseListener
{
    // FRAGMENT CONSTANTS
    public static final int iconRes = R.drawable.ic_glycemia;
    /**
     * Static page metadata; linkedFragmentClass is null, so no linked fragment.
     */
    public static final int titleRes = R.string.glyc_instr;
    public static final EPageName pageName = EPageName.GLYC_IHEALTH_BG1;
    public static final Class<?> linkedFragmentClass = null;

    // LAYOUT VARIABLES
    private Button    bGetCode;
    private ImageView checkCodePresent;
    private TextView  tvInfo;
    private Button    bBack;

    /**
     * Obtained in onActivityCreated through driverManager, which is given driverHandler so the
     * driver's events reach this fragment.
     */
    private BG1_Driver          driver;
    /**
     * UI states that only setState interprets; the driver callbacks pick which one applies.
     */
    private static final int    state_notplugged = 0;
    private static final int    state_toinsertstrip = 1;
    private static final int    state_togetblood = 2;
    private static final int    state_measuring = 3;
    private static final int    state_end = 4;

    /**
     * Keeps the READ-BARCODE question from opening again on each onResume while it is already
     * showing; alertClosed clears it.
     */
    private boolean                     askCodeReadShown           = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_instr_glyc_bg1, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        tvInfo = (TextView) findViewById(R.id.TV_instr_glyc_bg1);

        bGetCode = (Button) findViewById(R.id.B_instr_glyc_bg1_scan);
        bGetCode.setOnClickListener(this);
        checkCodePresent = (ImageView) findViewById(R.id.IV_instr_glyc_bg1_code);

        bBack = (Button) findViewById(R.id.B_instr_glyc_bg1_back);
        bBack.setOnClickListener(this);

        datasource = new GlycemiaDataSource(mainActivity);
        // driverHandler is a field initializer, so it is already built when this runs.
        driver = mainActivity.driverManager.getDriver(driverHandler);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Without an autofocus camera the strip code can't be scanned, so only the Back button
        // stays usable.
        if(!isCameraOK()) {
            tvInfo.setText(R.string.not_autofocus_camera);
            bGetCode.setVisibility(View.GONE);
            checkCodePresent.setVisibility(View.INVISIBLE);
            bBack.setVisibility(View.VISIBLE);
            stopProgress();
        } else {
            // A non-empty value means the scan page just returned a code: it is stored app-wide
            // and cleared here, so the next resume doesn't apply it again.
            final String barcodeRead = getBarcodeRead();
            if (barcodeRead.length() > 0)
            {
                HKApplication.getInstance().setBg1Code(barcodeRead);
                setBarcodeRead("");
                checkStatus(false);
            }
            else if (HKApplication.getInstance().getBg1Code().length() > 0 && !askCodeReadShown)
            {
                // A code is already stored, so the user is asked whether to scan a new one before
                // it is reused.
                askCodeReadShown = true;
                doubleButtonAlertDialog("READ-BARCODE", R.string.warning, mainActivity.getResources().getString(R.string.ask_barcode_read), this);
            }
            else
            {
                checkStatus(false);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Utility.writeLog(Log.INFO, "onStop");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onClick(final View v)
    {
        // Scan opens the barcode page, and its result arrives back through getBarcodeRead in
        // onResume.
        if (v.getId() == R.id.B_instr_glyc_bg1_scan)
        {
            mainActivity.displayView(EPageName.SCAN);
        }
        if (v.getId() == R.id.B_instr_glyc_bg1_back)
        {
            mainActivity.displayView(EPageName.GLYCEMIA);
        }
    }

    @Override
    public void alertClosed(final String tag, final String command)
    {
        super.alertClosed(tag, command);
        // A command containing "OK" means scan again; any other answer goes on with the stored
        // code.
        if (tag.equals("READ-BARCODE"))
        {
            askCodeReadShown = false;

            if (command.contains("OK"))
            {
                mainActivity.displayView(EPageName.SCAN);
            }
            else
            {
                checkStatus(false);
            }
        }

        if (tag.equals("MEASURE_DIALOG"))
        {
            String med = "";
            String meal = "";

            // The command is read as "med|meal": "A|B" gives med "A" and meal "B", "A" leaves meal
            // empty, and an empty command splits to one empty element, so both stay "".
            final String[] spinnerSel = command.split("\\|");
            if (spinnerSel.length > 0)
            {
                med = spinnerSel[0];
            }
            if (spinnerSel.length > 1)
            {
                meal = spinnerSel[1];
            }

            // record was created by showResult, which is what opened this dialog.
            record.setMed(med);
            record.setMeal(meal);

            datasource = new GlycemiaDataSource(mainActivity);
            // checkSendData comes from the base class, and the list page is shown after it
            // returns.
            checkSendData();

            mainActivity.displayView(EPageName.GLYC_LIST);
        }
    }

    private Glycemia record;

    private BG1_Driver.Handler driverHandler = new BG1_Driver.Handler() {
        @Override
        public void onPlugIn()
        {
        }

        @Override
        public void onPullOut()
        {
            setState(state_notplugged);
        }

        @Override
        public void onReady(boolean ok, int bgSeqNo)
        {
            // A failed ready report leaves the screen in its current state.
            if(ok)
                setState(state_toinsertstrip);
        }

        @Override
        public void onStripIn()
        {
            setState(state_togetblood);
        }

        @Override
        public void onGetBlood()
        {
            setState(state_measuring);
        }

        @Override
        public void onStripOut()
        {
            setState(state_end);
        }

        @Override
        public void onResult(int result)
        {
            // The dialog opens first, then the end state replaces the info text set by showResult.
            showResult(result);
            setState(state_end);
        }

        @Override
        public void onError(BG1_Driver.Error error)
        {
            // The driver's error description is shown to the user, and the screen moves to the end
            // state.
            showToast("ERRORE: "+error.description);
            setState(state_end);
        }

        @Override
        public void registered(String deviceType, String deviceMac) {
        }

        @Override
        public void unregistered(String deviceType, String deviceMac) {
        }

        @Override
        public void discovered(String deviceType, String deviceMac) {
        }
    };

    /**
     * Builds the record from the current time, formatted "dd/MM/yyyy HH:mm", with the integer
     * result as a string, so 112 becomes "112". It then shows the measure dialog with this
     * fragment as its listener.
     */
    private void showResult(int result)
    {
        Utility.writeLog(Log.INFO, "showResult: "+result);
        record = new Glycemia();
        final String dateMis = Utility.getStringFromCalendar(Calendar.getInstance(), "dd/MM/yyyy HH:mm"); // current date/time
        record.setDateMis(dateMis);
        record.setValue(String.valueOf(result));

        final Dialog d = new Dialog(mainActivity);
        final float ts = Utility.getScaledFontSize(mainActivity, R.dimen.fontsize_dialog_measure);
        GlycemiaFragment.getMeasureDialog(d, ts, record, this);
        d.show();

        tvInfo.setText(R.string.insert_strip);
        bGetCode.setVisibility(View.GONE);
        bBack.setVisibility(View.VISIBLE);
    }

    /**
     * forceRead true would ignore the stored code and ask for a scan; every call shown passes
     * false.
     */
    private void checkStatus(boolean forceRead)
    {
        if(!forceRead && HKApplication.getInstance().getBg1Code().length()>0)
        {
            tvInfo.setText(R.string.bg1_connect);
            speakText(R.string.bg1_connect);
            bGetCode.setVisibility(View.VISIBLE);
            bBack.setVisibility(View.VISIBLE);
            stopProgress();
            checkCodePresent.setVisibility(View.VISIBLE);
            // The driver gets the strip code only in this branch, when a stored code exists.
            driver.setQRcode(HKApplication.getInstance().getBg1Code());
        }
        else
        {
            tvInfo.setText(R.string.bg1_get_code);
            speakText(R.string.bg1_get_code);
            bGetCode.setVisibility(View.VISIBLE);
            bBack.setVisibility(View.VISIBLE);
            stopProgress();
            checkCodePresent.setVisibility(View.INVISIBLE);
        }
    }

    private void setState(int state)
    {
        // Only the not-plugged state stops the progress indicator and shows both buttons; a value
        // outside the five constants leaves the screen unchanged.
        switch(state)
        {
            case state_notplugged:
                tvInfo.setText(R.string.bg1_connect);
                bGetCode.setVisibility(View.VISIBLE);
                bBack.setVisibility(View.VISIBLE);
                stopProgress();
                break;

            case state_toinsertstrip:
                tvInfo.setText(R.string.insert_strip);
                bGetCode.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                break;

                case state_togetblood:
                tvInfo.setText(R.string.get_blood);
                bGetCode.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                break;

            case state_measuring:
                tvInfo.setText(R.string.measuring);
                bGetCode.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                break;
            case state_end:
                tvInfo.setText(R.string.bg1_power_off);
                bGetCode.setVisibility(View.GONE);
                bBack.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected EParameterClass getInstrumentType()
    {
        return EParameterClass.GLYCEMIA;
    }

    @Override
    protected String getInstrTag()
    {
        return "BG1";
    }

    @Override
    protected Glycemia getSpecificRecord()
    {
        // This is null until a result has been shown through showResult.
        return record;
    }

    @Override
    protected void resetForm()
    {
    }

    @Override
    protected EPageName getListPageName()
    {
        return EPageName.GLYC_LIST;
    }

    @Override
    protected GlycemiaMeasure getSpecificMeasureRecord(Glycemia record)
    {
        // Wraps the local record in the measure type used for sending.
        return new GlycemiaMeasure(record);
    }

    @Override
    protected String getService()
    {
        // Service path that the base class uses to register the measure.
        return "/RegGlicemia";
    }

    @Override protected boolean isDevicePage()
    {
        // Marks this as a page that drives a physical instrument.
        return true;
    }
}
