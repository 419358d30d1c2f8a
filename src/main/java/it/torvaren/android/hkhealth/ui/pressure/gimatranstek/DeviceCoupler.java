/*
 * Pairs a blood pressure monitor with the LifeSense BLE SDK and stores the paired device in the
 * application's shared preferences. All of the work starts in the constructor, which sets up the
 * SDK manager with a fixed user profile, starts a scan for sphygmomanometers only, and shows a
 * progress dialog on the settings fragment. The first scan result becomes bleDevice and starts
 * pairing, which stops the search. A successful pair result merges the device into the stored map
 * keyed by broadcast ID, while the user-info callback closes the progress dialog and binds device
 * users 1 and 2. SDK callbacks are passed to the UI thread with runOnUiThread before they touch
 * views or state.
 */
package it.torvaren.android.hkhealth.ui.pressure.gimatranstek;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lifesense.ble.LsBleManager;
import com.lifesense.ble.PairCallback;
import com.lifesense.ble.SearchCallback;
import com.lifesense.ble.bean.DeviceUserInfo;
import com.lifesense.ble.bean.LsDeviceInfo;
import com.lifesense.ble.bean.SexType;
import com.lifesense.ble.bean.UnitType;
import com.lifesense.ble.bean.VibrationVoice;
import com.lifesense.ble.bean.WeightUserInfo;
import com.lifesense.ble.commom.BroadcastType;
import com.lifesense.ble.commom.DeviceType;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.core.enums.EProgressDialogCancelTag;
import it.torvaren.android.hkhealth.ui.settings.instr.SettingsPressFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceCoupler {
    MainActivity mainActivity;
    /**
     * Settings fragment that owns the progress dialog shown while scanning and pairing.
     */
    SettingsPressFragment base;
    /**
     *
     * The SDK, scan peripherals management
     */
    private LsBleManager mLsBleManager;
    /**
     * Loaded from the stored PairedDeviceInfo inside savePairedDeviceInfoToFile; null until a
     * non-empty stored map has been read.
     */
    private HashMap<String, LsDeviceInfo> pairedDeviceHashMap;

    /**
     * The first device found; once it is set, later scan results are ignored.
     */
    BleDevice bleDevice;


    public DeviceCoupler(MainActivity mainActivity, SettingsPressFragment base) {
        this.mainActivity = mainActivity;
        this.base = base;

        mLsBleManager = LsBleManager.newInstance();
        mLsBleManager.initialize(mainActivity);
        mLsBleManager.stopDataReceiveService();
        // First initialize the user information
        WeightUserInfo weightUserInfo = new WeightUserInfo();
        weightUserInfo.setAge(63);                                            //Age
        weightUserInfo.setAthleteActivityLevel(2);                            //Type of exercise
        weightUserInfo.setHeight(1.35f);                                        //height
        weightUserInfo.setSex(SexType.FEMALE);                                   //GENDER
        weightUserInfo.setAthlete(true);                                      //Professional athlete assessment
        weightUserInfo.setProductUserNumber(2);
        // Set the unit
        weightUserInfo.setUnit(UnitType.UNIT_KG);
        // Target weight of the User
        weightUserInfo.setGoalWeight(75f);
        // The user's waist circumference
        weightUserInfo.setWaistline(89f);

        mLsBleManager.setProductUserInfo(weightUserInfo);

        List<DeviceType> typeList = new ArrayList<>();
        typeList.add(DeviceType.SPHYGMOMANOMETER);            // Search only for blood pressure monitors
        // If Bluetooth is off or Low Energy is unsupported, only a toast is shown: no scan starts
        // and no progress dialog appears.
        if (mLsBleManager != null && mLsBleManager.isOpenBluetooth()) {
            if (mLsBleManager.isSupportLowEnergy()) {
                // Scanning products
                boolean isSuc = mLsBleManager.searchLsDevice(mLsScanCallback, typeList, BroadcastType.ALL);
                if (!isSuc) {
                    Toast.makeText(mainActivity, "Other tasks are running, please try again later", Toast.LENGTH_LONG).show();
                } else {
                    // A cancelable progress dialog is used, tagged so that its cancel can be told
                    // apart by the fragment.
                    base.showProgress("Accoppiamento in corso","Accoppiamento dispositivo in corso. Attendere prego...", true, null, EProgressDialogCancelTag.TAG_TRANSTEK_LS805B_SCAN);
                }
            } else {
                Toast.makeText(mainActivity, "Not support Bluetooth Low Energy", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mainActivity, "Please turn on the Bluetooth function", Toast.LENGTH_LONG).show();
        }
    }

    private SearchCallback mLsScanCallback = new SearchCallback() {
        @Override
        public void onSearchResults(LsDeviceInfo lsDevice) {
            System.out.println(lsDevice.toString());
            // The callback is handled on the UI thread. The first result starts a pairing, and
            // startPairDevice then stops the search; results already queued are skipped.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bleDevice != null)
                        return;
                    bleDevice = getBleDevice(lsDevice.getDeviceName(), lsDevice.getDeviceType(), lsDevice.getBroadcastID(), lsDevice.getPairStatus(), lsDevice.getProtocolType(), lsDevice.getModelNumber(), lsDevice.getMacAddress());
                    startPairDevice(bleDevice); // Pairing equipment
                }
            });
        }
    };

    private BleDevice getBleDevice(String name, String deviceType, String broadcastId, int pairStatus, String protocolType, String modelNumber, String macAddress) {
        return new BleDevice(name, deviceType, broadcastId, pairStatus, protocolType, modelNumber, macAddress);
    }

    /**
     * Reads the vibration and voice settings stored as JSON in preferences named after the
     * application info name; when the key is missing, mJson is null and Gson returns null.
     */
    private VibrationVoice readVibrationVoiceSettingInfo() {
        SharedPreferences mPrefs =  mainActivity.getSharedPreferences(mainActivity.getApplicationInfo().name, Context.MODE_PRIVATE);
        String mJson = mPrefs.getString(VibrationVoice.class.getName(), null);
        Gson gson = new Gson();
        return gson.fromJson(mJson, VibrationVoice.class);
    }

    /**
     *  Equipment pairing request
     */
    private void startPairDevice(BleDevice de) {
        VibrationVoice viVoiceInfo = readVibrationVoiceSettingInfo();
        if (viVoiceInfo != null) {
            mLsBleManager.setVibrationVoice(viVoiceInfo);
        }
        // Only name, broadcast ID, type, protocol and model number are copied into the pairing
        // request; the MAC address is not used.
        LsDeviceInfo lsDevice = new LsDeviceInfo();
        lsDevice.setDeviceName(de.getName());
        lsDevice.setBroadcastID(de.getBroadcastId());
        lsDevice.setDeviceType(de.getDeviceType());
        lsDevice.setProtocolType(de.getProtocolType());
        lsDevice.setModelNumber(de.getModelNumber());
        // The search is stopped before pairing starts, so no new results arrive while the device
        // is being paired.
        mLsBleManager.stopSearch();

        mLsBleManager.startPairing(lsDevice, new PairCallback() {
            @Override
            public void onPairResults(LsDeviceInfo lsDevice, int pairStatus) {
                // Status 0 means success. Any other value closes the progress, shows the failure
                // toast and saves nothing.
                if (pairStatus != 0) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            base.stopProgress();
                            Toast.makeText(mainActivity, "Failed to paired device,please try again", Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (pairStatus == 0) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the progress stays open; it is closed later by
                            // onDiscoverUserInfo.
                            savePairedDeviceInfoToFile(lsDevice);
                            Toast.makeText(mainActivity, "Accoppiamento eseguito con successo", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            //Return to an array of users in the current device
            @Override
            public void onDiscoverUserInfo(List userList) {
                // The raw list from the SDK is passed on as a list of DeviceUserInfo.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        base.stopProgress();
                        showDeviceUserInfo(userList);
                    }
                });
            }
        });
    }

    private void showDeviceUserInfo(List<DeviceUserInfo> userList) {
        // Each label is placed at the user's position in the list, for example "1   unknow" when
        // the name is empty or "2   Anna" otherwise; getUserName must not return null here.
        if (userList != null && userList.size() > 0) {
            final CharSequence[] items = new String[userList.size()];
            for (DeviceUserInfo user : userList) {
                if (user != null) {
                    user.getDeviceId();
                    int index = userList.indexOf(user);
                    if (user.getUserName().isEmpty()) {
                        items[index] = user.getUserNumber() + "   " + "unknow";
                    } else {
                        items[index] = user.getUserNumber() + "   " + user.getUserName();
                    }
                }
            }
        }

        // Binding device users
        String vers = "";
        try {
            // If the package lookup fails, vers stays empty and the bound name is just "HK_".
            vers = HKApplication.getInstance().getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {}
        // Users 1 and 2 both get the same name, for example "HK_2.1" when the app version is 2.1.
        mLsBleManager.bindDeviceUser(1, "HK_"+vers);
        mLsBleManager.bindDeviceUser(2, "HK_"+vers);
    }

    private boolean isPairedDeviceExist(String deviceId) {
        if (pairedDeviceHashMap == null) {
            return false;
        } else {
            return pairedDeviceHashMap.containsKey(deviceId);
        }
    }

    private void savePairedDeviceInfoToFile(LsDeviceInfo pairedDevice) {
        // Saving requires a non-null device ID, although entries are keyed by broadcast ID.
        if (pairedDevice != null && pairedDevice.getDeviceId() != null) {
            SharedPreferences savePrefs = mainActivity.getSharedPreferences(mainActivity.getApplicationInfo().name, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = savePrefs.edit();
            // An existing stored map is reused so that devices paired earlier are kept.
            PairedDeviceInfo savePairedDeviceInfo = PairedDeviceInfo.readPairedDeviceInfoFromFile(mainActivity.getApplicationContext());
            if (savePairedDeviceInfo != null && savePairedDeviceInfo.getPairedDeviceMap() != null && savePairedDeviceInfo.getPairedDeviceMap().size() > 0) {
                pairedDeviceHashMap = savePairedDeviceInfo.getPairedDeviceMap();
                if (pairedDeviceHashMap != null && pairedDeviceHashMap.size() > 0) {
                    // An entry with the same broadcast ID is replaced, so pairing the same device
                    // again keeps one entry with its latest info.
                    if (isPairedDeviceExist(pairedDevice.getBroadcastID())) {
                        pairedDeviceHashMap.remove(pairedDevice.getBroadcastID());
                        pairedDeviceHashMap.put(pairedDevice.getBroadcastID(), pairedDevice);
                    } else {
                        if (pairedDeviceHashMap != null) {
                            pairedDeviceHashMap.put(pairedDevice.getBroadcastID(), pairedDevice);
                        }
                    }
                    savePairedDeviceInfo.setPairedDeviceMap(pairedDeviceHashMap);
                }
            } else {
                // If nothing, or an empty map, is stored yet, a new map is created that holds only
                // this device.
                savePairedDeviceInfo = new PairedDeviceInfo();
                HashMap<String, LsDeviceInfo> deviceInfoMap = new HashMap<>();
                deviceInfoMap.put(pairedDevice.getBroadcastID(), pairedDevice);
                savePairedDeviceInfo.setPairedDeviceMap(deviceInfoMap);
            }
            Gson gson = new Gson();
            // Save the paired devices to the shared preferences
            ed.putString(PairedDeviceInfo.class.getName(), gson.toJson(savePairedDeviceInfo));
            ed.commit();
        }
    }
}
