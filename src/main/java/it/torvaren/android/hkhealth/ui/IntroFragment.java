/*
 * Shows the app logo as a splash, then opens the first real page, chosen from the login state, the
 * active instrument group and texts fetched from the server. On resume it may start a one-time
 * cleanup of old records. It then either picks the page at once when offline, or sends info, terms
 * and news text requests in a chain, each response sending the next. pageToShow is the hand-off
 * between these callbacks and two timers: introTimer holds the logo for three seconds, then shows
 * pageToShow or starts waitServiceTimer, which rechecks every half second until a page is set.
 * onStop cancels both timers.
 */
package it.torvaren.android.hkhealth.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EModality;
import it.torvaren.android.hkhealth.core.enums.EPageName;
import it.torvaren.android.hkhealth.core.enums.EParameterClass;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.model.ws.TextResult;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.threads.DeleteOldRecordsRunnable;
import it.torvaren.android.hkhealth.core.util.Utility;

import org.json.JSONException;

public class IntroFragment extends BaseFragment  implements IHttpRequestResponseListener {

    public static final int    iconRes 				= R.drawable.ic_launcher;
    public static final int    titleRes 			= R.string.app_name;
    public static final EPageName pageName         = EPageName.INTRO;
    public static final Class<?>  linkedFragmentClass = null;

    /**
     * Static, so it lasts for the whole process across fragment instances; once set, no later
     * resume starts another cleanup.
     */
    private static boolean oldRecordDeleted = false;

    private ImageView ivLogo;

    private final String INFO_REQUEST_TAG = "info";
    private final String TOU_REQUEST_TAG = "tou";
    private final String NEWS_REQUEST_TAG = "news";

    /**
     * Minimum time the logo stays on screen before any page change.
     */
    private final int INTRO_TIMER_MSEC = 3000;

    private CountDownTimer introTimer;
    private CountDownTimer waitServiceTimer;

    /**
     * Null until a destination is decided. It is written by the offline branch of onResume, by the
     * news response and by onErrorResponse, and read by both timers.
     */
    private EPageName pageToShow = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ivLogo = (ImageView) findViewById(R.id.IV_intro);
        // The logo is a square half the screen width, centered both ways: a 1080-pixel-wide screen
        // gives a 540 by 540 view.
        int sideLen = HKApplication.getInstance().getScreenWidth() / 2;
        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(sideLen, sideLen);
        parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parms.addRule(RelativeLayout.CENTER_VERTICAL);
        ivLogo.setLayoutParams(parms);

        // The interval is longer than the 500 ms duration and onTick is empty, so this acts as a
        // plain half-second delay.
        waitServiceTimer = new CountDownTimer(500,1000){
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (pageToShow != null) {
                    mainActivity.enableDrawerToggle();
                    mainActivity.displayView(pageToShow, false);
                }
                else {
                    Utility.writeLog(Log.INFO, "waitServiceTimer restart");
                    // Restarts this same timer, so it keeps polling every 500 ms until pageToShow
                    // is set or onStop cancels it.
                    start();
                }
            }
        };

        introTimer = new CountDownTimer(INTRO_TIMER_MSEC,1000){
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (pageToShow != null) {
                    // Same hand-off as in waitServiceTimer: the drawer toggle is enabled before
                    // the chosen page replaces the intro.
                    mainActivity.enableDrawerToggle();
                    mainActivity.displayView(pageToShow, false);
                }
                else {
                    Utility.writeLog(Log.INFO, "waitServiceTimer first start");
                    // The response chain has not chosen a page within the intro time, so polling
                    // takes over from here.
                    waitServiceTimer.start();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start runs the full three seconds again; the timers already exist because
        // onActivityCreated runs before onStart.
        introTimer.start();
    }

    /**
     * No page can be shown while the activity is stopped, so both timers stop here; onStart runs
     * the intro time again.
     */
    @Override
    public void onStop() {
        super.onStop();
        introTimer.cancel();
        waitServiceTimer.cancel();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Cleanup starts only with a logged-in user, and at most once per process because of
        // oldRecordDeleted.
        if( HKApplication.getInstance().getLoggedUser()!= null ){
            deleteOldRecords();
        }

        // Offline, the page is chosen at once without any server text; the logo still stays until
        // introTimer ends.
        if( !Utility.CheckInternet(mainActivity)){
            pageToShow = getPageToShow();
        }
        else {
            // Starts the chain with type "0"; terms use "1" and news "2".
            textRequest(INFO_REQUEST_TAG, "0");
        }
    }

    @Override
    public void onResponse(String requestTag, WSResult result) {
        Utility.writeLog(Log.INFO,"onResponse: "+ requestTag);

        //Info
        if(requestTag.equals(INFO_REQUEST_TAG)) {
            // A non-zero error code only skips storing the info text; the terms request is sent
            // either way, so a failed info step does not stop the chain. Null or empty content
            // also leaves the stored text as it was.
            int err = result.getcErr();
            if (err == 0) {
                TextResult tr = HKApplication.getInstance().readJsonValue(result.getJsonResult().toString(), TextResult.class);
                if (tr != null && tr.getContenuto() != null && tr.getContenuto().length()>0) {
                    HKApplication.getInstance().setInfoTxt(tr.getContenuto());
                }
            }
            // request TOU
            textRequest(TOU_REQUEST_TAG, "1");
        }

        //TOU
        if(requestTag.equals(TOU_REQUEST_TAG)) {
            int err = result.getcErr();
            if(err==0){
                //assegna
                TextResult tr = HKApplication.getInstance().readJsonValue(result.getJsonResult().toString(), TextResult.class);

                // Same rule as for info: only non-empty content replaces the stored terms text.
                if (tr != null &&   tr.getContenuto() != null && tr.getContenuto().length()>0) {
                    HKApplication.getInstance().setTouTxt(tr.getContenuto());
                }
            }

            // request NEWS
            textRequest(NEWS_REQUEST_TAG, "2");
        }

        // Only the news response ends the chain by setting pageToShow. An unreadable result gives
        // the default page.
        if(requestTag.equals(NEWS_REQUEST_TAG)) {

            int err = result.getcErr();
            if(err==0){
                //assegna
                TextResult tr = HKApplication.getInstance().readJsonValue(result.getJsonResult().toString(), TextResult.class);

                if (tr != null) {
                    // The news is stored before the page choice, since NewsFragment reads it back
                    // through getLastNews when it resumes.
                    HKApplication.getInstance().setLastNews(tr);
                    if (isNewsToShow()) {
                        pageToShow = EPageName.NEWS;
                    }
                    else {
                        pageToShow = getPageToShow();
                    }
                }
                else {
                    pageToShow = getPageToShow();
                }
            }
            else {
                pageToShow = getPageToShow();
            }

        }
    }

    @Override
    public void onErrorResponse(String requestTag, int errCode) {
        Utility.writeLog(Log.INFO, "onErrorResponse: " + requestTag);
        // A failed request at any step ends the chain here: no further request is sent and the
        // normal page is chosen.
        pageToShow = getPageToShow();
    }


    /**
     * The tag comes back in onResponse to choose the next step; a JSONException while sending is
     * logged and not rethrown.
     */
    private void textRequest(String tag, String type) {
        try{
            getText(this, tag, type );
        }
        catch ( JSONException e){
            mintLogEventError(this.getClass().getSimpleName() + "-textRequest - " + e.getMessage() );
        }
    }

    /**
     * Avvia, una sola volta, la cancellazione dei vecchi record in un thread separato.
     */
    private void deleteOldRecords(){

        if (oldRecordDeleted == false) {
            oldRecordDeleted = true;
            // The flag is set before the thread starts, so a second resume during the cleanup does
            // not start another; the work runs off the main thread.
            DeleteOldRecordsRunnable dorr = new DeleteOldRecordsRunnable(mainActivity,
                    getPatientEmail(), HKApplication.getInstance().getDaysLimit());
            new Thread(dorr).start();
        }
    }

    /**
     * No logged user gives LOGIN. A logged user gets HOME when there is no unique active group or
     * the modality is PHYSICIAN; otherwise the page mapped from that group, e.g. a unique active
     * ABI group gives whatever getPagenameFromParamClass returns for ABI.
     */
    private EPageName getPageToShow() {
        EPageName name;

        if (HKApplication.getInstance().getLoggedUser()==null ) {
            name = EPageName.LOGIN;
        }
        else{
            EParameterClass instrumentGroup = HKApplication.getInstance().getUniqueActive();
            if (instrumentGroup == null ||
                    HKApplication.getInstance().getModality().equals(EModality.PHYSICIAN) ) {
                name = EPageName.HOME ;
            }
            else {
                name = HKApplication.getInstance().getPagenameFromParamClass(instrumentGroup);
            }
        }
        return name;
    }
}
