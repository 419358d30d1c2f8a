/*
 * Home screen that, on each resume, rebuilds a panel holding either a login button, when no user
 * is logged in, or rows of up to three measurement icons for the pages whose visibility is on.
 * Tapping an icon opens the page of the instrument configured for that parameter, or the generic
 * parameter page when the instrument code is "none". With a logged user it starts a background
 * purge of old records, at most once per process. In debug status, a long press on the version
 * label copies the local database into the cache and offers it to a mail app through a
 * FileProvider URI.
 */
package it.torvaren.android.hkhealth.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.threads.DeleteOldRecordsRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class HomeFragment extends BaseFragment implements OnClickListener, OnLongClickListener {
    public final static int iconRes = R.drawable.ic_launcher;
    public static final int titleRes = R.string.app_name;
    public final static EPageName pageName = EPageName.HOME;
    public final static Class<?> linkedFragmentClass = null;
    /**
     * Ids 0 to 6 are given to the generated icon views with setId and matched in onClick. A new
     * Button keeps View.NO_ID, so bLogin never matches them.
     */
    private final int GLYC_ID = 0;
    private final int PRESS_ID = 1;
    private final int WEIGHT_ID = 2;
    private final int ECG_ID = 3;
    private final int TRACK_ID = 4;
    private final int PULSOX_ID = 5;
    private final int ABI_ID = 6;
    /**
     * Static, so the purge does not repeat when the fragment is recreated within the same process.
     */
    private static boolean oldRecordDeleted = false;
    /**
     * Container that addButtons empties and refills on every resume.
     */
    private LinearLayout llButtons;
    private ImageView ivPress;
    private ImageView ivGlyc;
    private ImageView ivWeight;
    private ImageView ivECG;
    private ImageView ivPulsox;
    private ImageView ivTrack;
    private ImageView ivAbi;
    private ImageView ivLogo;
    private TextView tvHomeSub;
    private TextView tvNameVersion;
    /**
     * Set only when no user is logged in; it can be null.
     */
    private Button bLogin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ivLogo = (ImageView) findViewById(R.id.IV_home);
        // The logo is a centred square half the screen width wide, for example 540 px on a 1080 px
        // screen.
        int sideLen = HKApplication.getInstance().getScreenWidth() / 2;
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(sideLen, sideLen);
        parms.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        ivLogo.setLayoutParams(parms);
        tvNameVersion = (TextView) findViewById(R.id.TV_home_name_version);
        tvNameVersion.setText(HKApplication.getInstance().getVersion());
        tvNameVersion.setOnLongClickListener(this);
        tvHomeSub = (TextView) findViewById(R.id.TV_home_sub);
        llButtons = (LinearLayout) findViewById(R.id.LL_home_buttons);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The panel is rebuilt on each resume so that login, patient selection and parameter
        // changes show up.
        addButtons();

        if(HKApplication.getInstance().getLoggedUser() != null) {
            deleteOldRecords();
        }
    }

    /**
     * bLogin is compared by reference; when it is null, equals returns false and only the id
     * checks apply.
     */
    @Override
    public void onClick(View v) {
        // bLogin case
        if (v.equals(bLogin))
            mainActivity.displayView(EPageName.LOGIN);

        // image gly case
        if (v.getId() == GLYC_ID) {
            // Every icon branch follows the same rule: a configured instrument code selects its
            // specific page, and "none" falls back to the generic page.
            if (!getInstrumentCode(EParameterClass.GLYCEMIA).equals("none")) {
                mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(EParameterClass.GLYCEMIA)));
            } else {
                mainActivity.displayView(EPageName.GLYCEMIA);
            }
        }
        // image pressure case
        if (v.getId() == PRESS_ID) {
            if (!getInstrumentCode(EParameterClass.PRESSURE).equals("none")) {
                mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(EParameterClass.PRESSURE)));
            } else {
                mainActivity.displayView(EPageName.PRESSURE);
            }
        }
        // image weight case
        if (v.getId() == WEIGHT_ID) {
            if (!getInstrumentCode(EParameterClass.WEIGHT).equals("none")) {
                mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(EParameterClass.WEIGHT)));
            } else {
                mainActivity.displayView(EPageName.WEIGHT);
            }
        }
        // image ecg case
        if (v.getId() == ECG_ID) {
            if (!getInstrumentCode(EParameterClass.ECG).equals("none")) {
                mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(EParameterClass.ECG)));
            } else {
                mainActivity.displayView(EPageName.ECG);
            }
        }
        // image pulsox case
        if (v.getId() == PULSOX_ID) {
            if (!getInstrumentCode(EParameterClass.PULSOX).equals("none")) {
                mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(EParameterClass.PULSOX)));
            } else {
                mainActivity.displayView(EPageName.PULSOX);
            }
        }
        // image abi case
        if (v.getId() == ABI_ID) {
            if (!getInstrumentCode(EParameterClass.ABI).equals("none")) {
                mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(EParameterClass.ABI)));
            } else {
                mainActivity.displayView(EPageName.ABI);
            }
        }
        // image tracker case
        if (v.getId() == TRACK_ID) {
            if (!getInstrumentCode(EParameterClass.TRACKER).equals("none")) {
                mainActivity.displayView(getPageNameFromInstrCode(getInstrumentCode(EParameterClass.TRACKER)));
            } else {
                mainActivity.displayView(EPageName.TRACKER);
            }
        }
    }

    /**
     * Acts only on the version label and only when the application status is STATUS_DEBUG.
     */
    @Override
    public boolean onLongClick(View v) {
        // version label case
        if (v.getId() == R.id.TV_home_name_version && HKApplication.getInstance().getStatus() == HKApplication.STATUS_DEBUG) {
            // The database lives in the databases folder next to the files folder inside the app's
            // data directory.
            String srcFilePath = mainActivity.getFilesDir().getPath() + "/../databases/monitor.db";
            // The copy stays in the app's own cache; the mail app reads it through the FileProvider.
            String dstFilePath = mainActivity.getCacheDir().getPath() + "/monitor.db";

            FileChannel inChannel = null, outChannel = null;

            try {
                // The whole file is copied from offset 0; FileOutputStream truncates any older
                // copy.
                inChannel = new FileInputStream(srcFilePath).getChannel();
                outChannel = new FileOutputStream(dstFilePath).getChannel();
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy sends no mail; the finally block still closes whichever channels
                // were opened.
                return false;
            } finally {
                if (inChannel != null)
                    try {
                        inChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (outChannel != null)
                    try {
                        outChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            String mailReceiver = "dev.support@mail.example";
            String mailSubject = "monitor.db";
            String body = "monitor.db";

            Intent mailSendIntent = new Intent(Intent.ACTION_SEND);
            mailSendIntent.setType("message/rfc822");
            mailSendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailReceiver});
            mailSendIntent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            // The authority must match the FileProvider declared in the manifest, and the cache
            // path must be among its shared paths.
            mailSendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", new File(dstFilePath)));
            // Lets the receiving mail app read the content URI.
            mailSendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mailSendIntent.putExtra(Intent.EXTRA_TEXT, body);

            //check if there is an application to send email
            List<ResolveInfo> activities = mainActivity.
                    getPackageManager().queryIntentActivities(mailSendIntent, 0);
            // Exactly one handler is launched directly, several get a chooser, and none shows a
            // toast.
            if (activities.size() == 1)
                mainActivity.startActivity(mailSendIntent);
            if (activities.size() > 1) {
                mainActivity.startActivity(
                        Intent.createChooser(mailSendIntent, mainActivity.getResources().getString(R.string.send_mail)));
            }
            if (activities.size() == 0)
                Toast.makeText(mainActivity,
                        mainActivity.getResources().getString(R.string.mailclient_not_found), Toast.LENGTH_SHORT).show();
        }
        // Returning false leaves the long click unconsumed in every case.
        return false;
    }

    /**
     * Clears the container first, so icons and buttons are not duplicated across resumes.
     */
    @SuppressLint("NewApi")
    private void addButtons() {
        // clear the current buttons
        llButtons.removeAllViews();

        // if there is no user
        if (HKApplication.getInstance().getLoggedUser() == null) {
            bLogin = new Button(mainActivity);
            bLogin.setOnClickListener(this);
            bLogin.setText(R.string.login);
            bLogin.setTextColor(getResources().getColor(R.color.header_text));
            bLogin.setBackgroundResource(R.drawable.button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Separates the login button from the content above it.
            params.topMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
            bLogin.setLayoutParams(params);
            bLogin.setPadding(0, (int) getResources().getDimension(R.dimen.button_tall_padding), 0, (int) getResources().getDimension(R.dimen.button_tall_padding));
            // safe api version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                bLogin.setAllCaps(true);
            llButtons.addView(bLogin);
            tvHomeSub.setText(R.string.appl_first_use);
        } else {
            //modality patient
            if (getModality().equals(EModality.PATIENT)) {
                // If almostOneActive is false, only the hint is shown and no icons are added.
                if (!HKApplication.getInstance().almostOneActive()) {
                    tvHomeSub.setText(R.string.param_hint);
                    return;
                } else {
                    tvHomeSub.setText(R.string.measure_hint);
                }
            }

            //modality physician
            if (getModality().equals(EModality.PHYSICIAN)) {
                // select a patient
                if (HKApplication.getInstance().getSelectedPatient() == null) {
                    // A physician must select a patient before any icon appears.
                    tvHomeSub.setText(R.string.select_paz_hint);
                    return;
                } else {
                    // no active parameter
                    if (!HKApplication.getInstance().almostOneActive()) {
                        tvHomeSub.setText(R.string.param_hint);
                        return;
                    } else {
                        tvHomeSub.setText(R.string.measure_hint);
                    }
                }
            }

            // add images
            LinearLayout iconsLL = null;

            // The call order fixes the icon order. After the last call the current row is added
            // whether it is full or not; if no page is visible, an empty row is added.
            iconsLL = addImage(iconsLL, ivPress, EPageName.PRESSURE, PRESS_ID, R.drawable.im_pressure);
            iconsLL = addImage(iconsLL, ivGlyc, EPageName.GLYCEMIA, GLYC_ID, R.drawable.im_glycemia);
            iconsLL = addImage(iconsLL, ivWeight, EPageName.WEIGHT, WEIGHT_ID, R.drawable.im_weight);
            iconsLL = addImage(iconsLL, ivECG, EPageName.ECG, ECG_ID, R.drawable.im_ecg);
            iconsLL = addImage(iconsLL, ivPulsox, EPageName.PULSOX, PULSOX_ID, R.drawable.im_pulsox);
            iconsLL = addImage(iconsLL, ivAbi, EPageName.ABI, ABI_ID, R.drawable.im_abi);
            iconsLL = addImage(iconsLL, ivTrack, EPageName.TRACKER, TRACK_ID, R.drawable.im_tracker);

            // add last layout (maybe not full)
            llButtons.addView(iconsLL);
        }
    }

    private ImageView getImageView(int viewId, int imageResId) {
        ImageView newImageView = new ImageView(mainActivity);

        newImageView.setId(viewId);
        newImageView.setOnClickListener(this);
        newImageView.setImageDrawable(getResources().getDrawable(imageResId));
        newImageView.setScaleType(ScaleType.CENTER_INSIDE);

        // Side capped at a quarter of the screen width, for example 270 px on a 1080 px screen;
        // weight 1 lets up to three icons share a row equally.
        int maxSide = HKApplication.getInstance().getScreenWidth() / 4;
        newImageView.setMaxHeight(maxSide);
        newImageView.setMaxWidth(maxSide);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxSide, 1);
        newImageView.setLayoutParams(params);
        int pad = (int) getResources().getDimension(R.dimen.padding_scrollview);
        newImageView.setPadding(pad, pad, pad, pad);

        return newImageView;
    }

    private LinearLayout getIconsLayout() {
        LinearLayout newLL = new LinearLayout(mainActivity);

        newLL.setOrientation(LinearLayout.HORIZONTAL);
        newLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return newLL;
    }

    /**
     * Makes a row when none is passed and skips hidden pages. A fourth visible icon pushes the
     * full row into llButtons and starts a new row. Example with five visible pages: rows of 3 and
     * 2, and the caller adds the second.
     */
    private LinearLayout addImage(LinearLayout iconsLL, ImageView iv, EPageName pageName, int viewId, int resId) {
        if (iconsLL == null)
            iconsLL = getIconsLayout();

        if (getPageVisibility(pageName)) {
            ImageView imageView = getImageView(viewId, resId);
            if (iconsLL.getChildCount() < 3) {
                iconsLL.addView(imageView);
            } else {
                llButtons.addView(iconsLL);
                iconsLL = getIconsLayout();
                iconsLL.addView(imageView);
            }
        }

        return iconsLL;
    }

    private void deleteOldRecords() {
        if (!oldRecordDeleted) {
            // The flag is set before the thread starts, so the purge is not retried in this
            // process even if it fails.
            oldRecordDeleted = true;
            // create a runnable
            DeleteOldRecordsRunnable dorr = new DeleteOldRecordsRunnable(mainActivity,
                    getPatientEmail(), HKApplication.getInstance().getDaysLimit());
            // run
            Thread checker = new Thread(dorr);
            checker.start();
        }
    }
}
