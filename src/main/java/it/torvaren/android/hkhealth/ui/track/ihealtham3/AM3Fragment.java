/*
 * Drives an AM3 activity tracker through a driver obtained from the main activity's driver
 * manager, as a small state machine of int codes. setStatus maps each state to the info text,
 * spoken text, battery row, button visibility and menu entries. onResume starts at btDisabled or
 * toBeDiscovered. The enable button leads through onBluetoothEnabled to toBeDiscovered, and the
 * discover button moves to discovering until the driver's discovered or onReceiveUserStatus
 * callback sets initCompleted. Sync moves to syncingRealData until onReceiveRealData sets
 * measureCompleted. Canceling either progress dialog returns to toBeDiscovered, and onStop
 * disconnects the driver.
 */
package it.torvaren.android.hkhealth.ui.track.ihealtham3;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkdrivers.iHealth.AM3_Driver;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.RegisterMeasureBaseFragment;
import it.torvaren.android.hkhealth.core.db.Tracking;
import it.torvaren.android.hkhealth.core.db.TrackingDataSource;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.core.interfaces.IBluetoothActionListener;
import it.torvaren.android.hkhealth.core.interfaces.IProgressDialogCancelListener;
import it.torvaren.android.hkhealth.core.model.ws.TrackingMeasure;
import it.torvaren.android.hkhealth.core.util.Utility;

public class AM3Fragment extends RegisterMeasureBaseFragment<Tracking, TrackingDataSource, TrackingMeasure>
        implements View.OnClickListener, IBluetoothActionListener, IProgressDialogCancelListener {
    public static final int iconRes = R.drawable.ic_tracker;
    public static final int titleRes = R.string.tracking;
    public static final EPageName pageName = EPageName.TRACK_IHEALTH_AM3;
    public static final Class<?> linkedFragmentClass = null;

    /**
     * State codes are ordered: updateMenu offers fly mode for every code from initCompleted (3)
     * up, so their numeric order matters.
     */
    private static final int btDisabled = 0;
    private static final int toBeDiscovered = 1;
    private static final int discovering = 2;
    private static final int initCompleted = 3;
    private static final int syncingRealData = 4;
    private static final int syncingActivity = 5;
    private static final int syncingSleep = 6;
    private static final int measureCompleted = 7;
    /**
     * Menu item id, compared only with menu item ids and never with the state codes.
     */
    private static final int MENU_FLY_MODE = 10;

    /**
     * Cancel flags are set by onCancel and cleared when their button is pressed; the driver
     * callbacks read them so a result arriving after a cancel does not move the screen forward.
     */
    private boolean firstSet, searchCanceled, syncCanceled;
    private TextView tvInfo, tvBatt;
    private LinearLayout llBatt;
    private Button bEnable, bDiscovery, bSync, bBack;
    private AM3_Driver driver;

    /**
     * Driver callbacks. Both discovered and onReceiveUserStatus close the progress dialog and move
     * the screen to initCompleted; discovered does nothing once the search was canceled.
     */
    private AM3_Driver.Handler driverHandler = new AM3_Driver.Handler() {

        @Override
        public void discovered(String deviceType, String deviceMac) {
            // After a canceled search the screen is already in toBeDiscovered, and this return
            // keeps a late discovery from switching it to initCompleted.
            if (searchCanceled) return;
            Toast.makeText(mainActivity, "DISCOVERED AM3: " + deviceMac, Toast.LENGTH_LONG).show();
            stopProgress();
            setStatus(initCompleted);
        }

        @Override
        public void onReceive(String msg) {
            Toast.makeText(mainActivity, "MSG AM3: " + msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onConnect() {
            Toast.makeText(mainActivity, "CONNECTED", Toast.LENGTH_LONG).show();
        }

        // Unlike discovered, this path does not check searchCanceled.
        @Override
        public void onReceiveUserStatus(int userStatus) {
            stopProgress();
            setStatus(initCompleted);
        }

        @Override
        public void onReceiveUserId(int userId) {
            Toast.makeText(mainActivity, "USERID: " + userId, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceiveUserInfo(String msg) {
            Toast.makeText(mainActivity, "USERINFO: " + msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceiveRealData(String msg) {
            // The data callbacks close the progress dialog and show a toast. The real-time data
            // ends the sync that the sync button starts, unless it was canceled.
            stopProgress();
            Toast.makeText(mainActivity, "REAL DATA: " + msg, Toast.LENGTH_LONG).show();
            // Only a sync that was not canceled reaches measureCompleted; after a cancel the
            // screen stays in toBeDiscovered.
            if (!syncCanceled) setStatus(measureCompleted);
        }

        @Override
        public void onReceiveActivityData(String msg) {
            // Activity and sleep data close the dialog but leave the state unchanged.
            stopProgress();
            Toast.makeText(mainActivity, "ACTIVITY DATA: " + msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onReceiveSleepData(String msg) {
            stopProgress();
            Toast.makeText(mainActivity, "SLEEP DATA: " + msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public void registered(String deviceType, String deviceMac) {

        }

        @Override
        public void unregistered(String deviceType, String deviceMac) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instr_track_am3, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tvInfo = (TextView) findViewById(R.id.TV_instr_track_am3);

        llBatt = (LinearLayout) findViewById(R.id.LL_instr_track_am3_batt);
        // The battery row stays hidden until setStatus reaches initCompleted or a later state.
        llBatt.setVisibility(LinearLayout.GONE);
        tvBatt = (TextView) findViewById(R.id.TV_instr_track_am3_batt);

        bEnable = (Button) findViewById(R.id.B_instr_track_am3_enable);
        bEnable.setOnClickListener(this);

        bDiscovery = (Button) findViewById(R.id.B_instr_track_am3_discover);
        bDiscovery.setOnClickListener(this);

        bSync = (Button) findViewById(R.id.B_instr_track_am3_sync);
        bSync.setOnClickListener(this);

        bBack = (Button) findViewById(R.id.B_instr_track_am3_back);
        bBack.setOnClickListener(this);

        // Sets the base class's datasource field for this page.
        datasource = new TrackingDataSource(mainActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FLY_MODE:
                // Fly mode is sent only when a driver exists. checkStatus then returns the screen
                // to btDisabled or toBeDiscovered, both below initCompleted, so the fly-mode menu
                // item is removed again.
                if (driver != null){
                    driver.setFlyMode();
                }
                checkStatus();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume restarts from the Bluetooth check, so a discovering or syncing state is not
        // kept across a pause.
        checkStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        Utility.writeLog(Log.INFO, "onStop");
        // The driver is disconnected on stop but the field keeps the reference, so later fly-mode
        // or sync calls still reach it.
        if (driver != null) driver.disconnect();
    }

    @Override
    protected EParameterClass getInstrumentType() {
        return EParameterClass.TRACKER;
    }

    @Override
    public void onClick(View v) {
        // The button ids differ, so at most one of these independent checks matches a click.
        if (v.getId() == R.id.B_instr_track_am3_enable) {
            enableBluetooth(this);
            // The button stays disabled until setStatus(btDisabled) enables it again.
            bEnable.setEnabled(false);
        }
        if (v.getId() == R.id.B_instr_track_am3_discover) {
            bDiscovery.setEnabled(false);
            // Clearing the flag first keeps an earlier cancel from suppressing this search's
            // discovered callback.
            searchCanceled = false;
            showProgress(R.string.please_wait, R.string.searching, true, this, EProgressDialogCancelTag.TAG_AM3_SEARCH);
            setStatus(discovering);
            // The driver is bound to driverHandler, whose discovered or onReceiveUserStatus
            // callback ends the discovering state.
            driver = mainActivity.driverManager.getDriver(driverHandler);
        }
        if (v.getId() == R.id.B_instr_track_am3_sync) {
            syncCanceled = false;
            showProgress(R.string.please_wait, R.string.syncing, true, this, EProgressDialogCancelTag.TAG_AM3_SYNC);
            // The sync button is shown only in initCompleted, which is reached after the discover
            // button has set the driver.
            setStatus(syncingRealData);

            if (driver != null)
                driver.syncRealData();
        }
        if (v.getId() == R.id.B_instr_track_am3_back) {
            mainActivity.displayView(EPageName.TRACKER);
        }
    }

    @Override
    protected boolean isDevicePage() {
        return true;
    }

    @Override
    protected EPageName getListPageName() {
        return EPageName.TRACK_LIST;
    }

    @Override
    protected TrackingMeasure getSpecificMeasureRecord(Tracking record) {
        return new TrackingMeasure(record);
    }

    @Override
    public void onCancel(EProgressDialogCancelTag tag) {
        // Both cancels return to toBeDiscovered, so after a canceled sync the user has to discover
        // again before syncing.
        if (tag.equals(EProgressDialogCancelTag.TAG_AM3_SEARCH)) {
            searchCanceled = true;
            setStatus(toBeDiscovered);
        }
        if (tag.equals(EProgressDialogCancelTag.TAG_AM3_SYNC)) {
            syncCanceled = true;
            setStatus(toBeDiscovered);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        setStatus(toBeDiscovered);
    }

    @Override
    public void onDiscoveryStarted() {

    }

    @Override
    public void onDiscoveryFinished() {

    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnected() {

    }

    @Override
    protected String getInstrTag() {
        return "AM3";
    }

    @Override
    protected String getService() {
        return "/RegTracker";
    }

    @Override
    protected Tracking getSpecificRecord() {
        // Returns null: this page has no form record of its own.
        return null;
    }

    @Override
    protected void resetForm() {

    }

    private void showResult() {

    }

    private void checkStatus() {
        // Bluetooth off gives btDisabled (0); on gives toBeDiscovered (1).
        if (!isBluetoothEnabled()) {
            setStatus(btDisabled);
        } else {
            setStatus(toBeDiscovered);
        }
    }

    private void setStatus(int status) {
        // Each transition is logged with its numeric code.
        Utility.writeLog(Log.INFO, "status: " + status);

        switch (status) {
            case btDisabled:
                tvInfo.setText(R.string.enable_bluetooth_text);
                speakText(R.string.enable_bluetooth_text);

                llBatt.setVisibility(LinearLayout.GONE);

                bEnable.setVisibility(Button.VISIBLE);
                bEnable.setEnabled(true);
                bDiscovery.setVisibility(Button.GONE);
                bSync.setVisibility(Button.GONE);
                bBack.setVisibility(Button.VISIBLE);

                // btDisabled, toBeDiscovered and initCompleted close any progress dialog;
                // discovering and the syncing states leave it open for a callback or a cancel to
                // close.
                stopProgress();
                break;

            case toBeDiscovered:
                tvInfo.setText(R.string.start_search_ble);
                speakText(R.string.start_search_ble);
                llBatt.setVisibility(LinearLayout.GONE);
                bEnable.setVisibility(Button.GONE);
                bDiscovery.setVisibility(Button.VISIBLE);
                bDiscovery.setEnabled(true);
                bSync.setVisibility(Button.GONE);
                bBack.setVisibility(Button.VISIBLE);
                stopProgress();
                break;

            case discovering:
                tvInfo.setText(R.string.discovering);
                speakText(R.string.discovering);
                llBatt.setVisibility(LinearLayout.GONE);
                bEnable.setVisibility(Button.GONE);
                bDiscovery.setVisibility(Button.GONE);
                bSync.setVisibility(Button.GONE);
                // Every button is hidden while discovering, so the screen waits for a driver
                // callback or for the dialog to be canceled.
                bBack.setVisibility(Button.GONE);
                break;

            case initCompleted:
                tvInfo.setText(R.string.sync_ready);
                speakText(R.string.sync_ready);
                llBatt.setVisibility(LinearLayout.VISIBLE);
                bEnable.setVisibility(Button.GONE);
                bDiscovery.setVisibility(Button.GONE);
                bSync.setVisibility(Button.VISIBLE);
                bBack.setVisibility(Button.GONE);
                stopProgress();
                break;

            case syncingRealData:
            // The three syncing codes share one screen.
            case syncingActivity:
            case syncingSleep:
                tvInfo.setText(R.string.syncing);
                speakText(R.string.syncing);
                llBatt.setVisibility(LinearLayout.VISIBLE);
                bEnable.setVisibility(Button.GONE);
                bDiscovery.setVisibility(Button.GONE);
                bSync.setVisibility(Button.GONE);
                bBack.setVisibility(Button.GONE);
                break;

            case measureCompleted:
                // measureCompleted speaks its text but does not set tvInfo, so the syncing text
                // stays on screen while Back becomes visible.
                speakText(R.string.reg_measure);
                llBatt.setVisibility(LinearLayout.VISIBLE);
                bEnable.setVisibility(Button.GONE);
                bDiscovery.setVisibility(Button.GONE);
                bSync.setVisibility(Button.GONE);
                bBack.setVisibility(Button.VISIBLE);
                break;
        }

        // The menu is rebuilt on every transition so the fly-mode entry follows the current state.
        updateMenu(status);
    }

    private void updateMenu(int status){
        // The item is removed and then re-added only when needed, so it appears at most once:
        // status 4 adds it, and a later status 1 removes it.
        super.updateMenu();
        // mMenu may be null before the options menu exists; then only the base update runs.
        if (mMenu != null) {
            mMenu.removeItem(MENU_FLY_MODE);
            if (status >= initCompleted) {
                MenuItem mi = mMenu.add(Menu.NONE, MENU_FLY_MODE, Menu.NONE, getResources().getString(R.string.fly_mode));
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
        }
    }
}
