/*
 * Uploads the unsent measure records of every registered data source, one at a time, and handles
 * each web-service reply. runAndCheck loads the first source's records and calls sendNextRecord.
 * sendNextRecord picks the next record, moving on to later sources as their lists run out, and
 * fires an HTTP request tagged with a fresh UUID. onResponse or onErrorResponse then handles the
 * outcome and calls sendNextRecord again, so the pass is a chain of callbacks rather than a loop.
 * dsIndex, recordIndex, recordsToSend, currentRecord, currentDataSource and currentTag form the
 * shared cursor of that chain. Failures and panic results reach the user as a notification.
 */
package it.torvaren.android.hkhealth.core.util.sendservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.db._BaseDataSource;
import it.torvaren.android.hkhealth.core.db._BaseRecord;
import it.torvaren.android.hkhealth.core.enums.EUserType;
import it.torvaren.android.hkhealth.core.interfaces.IHttpRequestResponseListener;
import it.torvaren.android.hkhealth.core.model.User;
import it.torvaren.android.hkhealth.core.model.ws.WSResult;
import it.torvaren.android.hkhealth.core.model.ws._MeasureResult;
import it.torvaren.android.hkhealth.core.util.DecodeErrorCodes;
import it.torvaren.android.hkhealth.core.util.Utility;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureSendRunnable implements Runnable, IHttpRequestResponseListener
{
    /**
     * Serves as the Mint log prefix and as the notification channel id.
     */
    private final String TAG = getClass().getSimpleName();
    private Context context;
    /**
     * Records of the source at dsIndex; callers clear it before getAllRecordToSend appends to it.
     */
    private List<_BaseRecord> recordsToSend = new ArrayList<_BaseRecord>();
    private _BaseRecord currentRecord;
    /**
     * UUID of the request in flight; replies carrying any other tag are not processed but still
     * advance the chain.
     */
    private String currentTag;
    /**
     * Index into dataSources of the source whose records are in recordsToSend.
     */
    private int dsIndex;
    /**
     * Index of currentRecord in recordsToSend; -1 means no record of this list has been taken yet.
     */
    private int recordIndex;
    private List<Class<?>> dataSources;
    /**
     * Instance built for dataSources[dsIndex]; it gives the service name and receives the update
     * and delete calls.
     */
    private _BaseDataSource<_BaseRecord> currentDataSource;

    /**
     * Loads nothing; run or runAndCheck must be called before any reply arrives, since only they
     * reset the indices and fill the list.
     */
    public MeasureSendRunnable(Context context)
    {
        this.context = context;

        // find all data sources
        dataSources = _BaseDataSource.getDataSourcesList();

        // no data source instantiated yet
        currentDataSource = null;

        Utility.writeLog(Log.DEBUG, "Init");
    }

    @Override
    public void run()
    {
        runAndCheck();
    }

    public boolean runAndCheck()
    {
        Utility.writeLog(Log.DEBUG, "Run");

        // check if there are records to send
        dsIndex = 0;
        // Starting at -1 makes the first increment in sendNextRecord land on 0, and lets an empty
        // list (-1 + 1 == 0) skip straight to the next source.
        recordIndex = -1;
        getAllRecordToSend();

        // execute: nothing is sent while no user is logged in
        sendNextRecord();
        // Evaluated after the first sendNextRecord returns, so the list checked may already belong
        // to a later source, or to the last one if every source was empty.
        return (recordsToSend.size() > 0 && HKApplication.getInstance().getLoggedUser() != null);
    }

    @Override
    public void onResponse(String requestTag, WSResult result)
    {
        Utility.writeLog(Log.DEBUG, "start");

        // A reply whose tag differs from the current request leaves all records untouched.
        if (requestTag.equals(currentTag))
        {
            _MeasureResult mr = null;
            if (result.getcErr() != 0)
            {
                int wsErrCode = result.getcErr();
                // Negative server codes are decoded as 999, but the raw code is still shown: cErr
                // -5 gives the 999 text followed by " [-5]". On this branch the record itself is
                // not changed.
                if (wsErrCode < 0)
                    wsErrCode = 999;
                String notifyText = DecodeErrorCodes.decodeWsErrorCode(context, wsErrCode);
                notifyText += " [" + result.getcErr() + "]";
                notifyToUser(context.getResources().getString(R.string.warning), notifyText, getCurrentRecordLongText());
                Utility.writeLog(Log.DEBUG, "[" + wsErrCode + "]");
                Mint.logEvent(this.getClass().getSimpleName()+"-onResponse ["+wsErrCode+"]", MintLogLevel.Error);
            }
            else
            {
                mr = HKApplication.getInstance().readJsonValue(result.getJsonResult().toString(),
                        _MeasureResult.class);

                // After a successful upload a PATIENT record is kept and stamped with the server's
                // date and time; a record of any other user type is deleted. A null user type
                // string changes nothing.
                String sUT = currentRecord.getUserType();
                if (sUT != null)
                {
                    Integer userType = null;
                    try
                    {
                        userType = Integer.valueOf(sUT);
                    }
                    catch (NumberFormatException e)
                    {
                        Mint.logEvent(this.getClass().getSimpleName()+"-onResponse ["+e.getMessage()+"]", MintLogLevel.Error);
                        Utility.writeLog(Log.DEBUG, "[" + e.getMessage() + "]");
                    }
                    if (userType == null) // null is strictly disallowed
                    {
                        Mint.logEvent(this.getClass().getSimpleName()+"-onResponse [userType is null]", MintLogLevel.Error);
                        Utility.writeLog(Log.DEBUG, "[userType is null]");
                    }
                    else if (userType.intValue() == EUserType.PATIENT.ordinal())
                    {
                        // The send date is the reply's date and time joined by a space.
                        currentRecord.setDateSend(mr.getData() + " " + mr.getOra());
                        currentDataSource.updateRecord(currentRecord);
                    }
                    else
                    {
                        currentDataSource.deleteRecord(currentRecord.getId());
                    }
                }
            }
            // mr is set only on the success path, so the panic flag is checked only for accepted
            // measures.
            if (mr!=null && mr.getPanic())
            {
                notifyToUser(context.getResources().getString(R.string.warning),
                        context.getResources().getString(R.string.measure_panic), getCurrentRecordLongText());
                Mint.logEvent(this.getClass().getSimpleName()+"-onResponse [panic]", MintLogLevel.Error);
                Utility.writeLog(Log.DEBUG, "[panic]");
            }
        }
        // Runs whether or not the tag matched.
        sendNextRecord();
    }

    @Override
    public void onErrorResponse(String requestTag, int errCode)
    {
        Utility.writeLog(Log.DEBUG, "start");

        if (requestTag.equals(currentTag))
        {
            // the call failed
            // get error description from resources
            String notifyText = DecodeErrorCodes.decodeWsErrorCode(context, 999);
            // The user always sees the text for code 999; the real errCode only goes to Mint.
            notifyToUser(context.getResources().getString(R.string.warning), notifyText, getCurrentRecordLongText());
            Mint.logEvent(this.getClass().getSimpleName()+"-onErrorResponse ["+errCode+"]", MintLogLevel.Error);
        }
        sendNextRecord();
    }

    /**
     * The while loop runs while recordIndex points at the last record of the list, or at -1 on an
     * empty list. Each turn moves to the next source and reloads the list. Example with two
     * sources: the first has 2 records, and after the second one is sent 1 + 1 == 2, so source 1
     * is loaded. Once dsIndex reaches the number of sources, dsIndex goes back to 0 and the pass
     * ends.
     */
    private void sendNextRecord()
    {
        // if the list of current data source records is finished
        while (recordIndex + 1 == recordsToSend.size())
        {
            // go to the next data source
            dsIndex++;

            // if the list of data sources is finished
            if (dsIndex == dataSources.size())
            {
                // recordsToSend keeps the last source's list here; a new pass starts from
                // runAndCheck.
                Utility.writeLog(Log.DEBUG, "dsIndex reinitialized");
                // re-initialize the index
                dsIndex = 0;
                // good, now return
                return;
            }
            else
            {
                // re-initialize the record list
                recordsToSend.clear();
                recordIndex = -1;
                getAllRecordToSend();
            }
        }

        // go to the next record
        recordIndex++;

        // check if we have a valid index
        if (recordIndex < recordsToSend.size())
        {
            // take the next record in the current data source
            currentRecord = recordsToSend.get(recordIndex);

            // check it
            if (currentRecord != null)
            {
                Utility.writeLog(Log.DEBUG, "currentRecord: " + currentRecord.toString(context.getResources()));

                // send it, with the password of the logged user: the stored JSON has none
                User user = HKApplication.getInstance().getLoggedUser();
                if (Utility.CheckInternet(context) && user != null)
                {
                    try
                    {
                        // The tag is generated before the request so the reply can be matched
                        // against it.
                        currentTag = UUID.randomUUID().toString();
                        JSONObject json = new JSONObject(currentRecord.getUserData());
                        // The stored JSON must contain a "userData" object; without it a
                        // JSONException skips to the next record.
                        json.getJSONObject("userData").put("pw", user.getUserPw());
                        HKApplication.getInstance().regMeasureHttpRequest(
                                currentDataSource.getRegServiceName(),
                                this, currentTag, json.toString());
                        Utility.writeLog(Log.DEBUG, "regMeasureHttpRequest called with tag: " + currentTag);
                    }
                    catch (JSONException e)
                    {
                        Mint.logEvent(TAG+"->sendNextRecord ["+e.getMessage()+"]", MintLogLevel.Error);
                        // Recurses to try the next record, so one malformed record does not stop
                        // the chain.
                        sendNextRecord();
                    }
                }
                else
                {
                    // no internet, or no user to send with
                    // check if the timeout is elapsed
                    // add 12 hours to currentRecord's lastNotify date
                    Calendar cLastNotify = Utility.getCalFromString(currentRecord.getLastNotify(), "dd/MM/yyyy HH:mm");
                    // Notifies at most once per 12 hours per record: a lastNotify of 08:00 gives
                    // 20:00, so a check at 19:30 stays silent and one at 20:30 notifies and moves
                    // lastNotify to 20:30. No request goes out on this branch and nothing calls
                    // sendNextRecord, so the pass stops at this record.
                    cLastNotify.add(Calendar.HOUR, 12);
                    Calendar cNow = Calendar.getInstance();

                    // send notification only if 12 hours passed from the last notification
                    if (cLastNotify.before(cNow))
                    {
                        Utility.writeLog(Log.DEBUG, "currentRecord notify can't send" +
                                Utility.getStringFromCalendar(cNow, "dd/MM/yyyy HH:mm"));
                        // send notification
                        String notifyText = context.getResources().getString(R.string.send_timeout_notif);
                        notifyText = notifyText.replace("[%dateSendReq]", currentRecord.getDateSendReqShort());
                        notifyText = notifyText.replace("[%param]", context.getResources().getString(currentRecord.getParamNameRes()));
                        notifyToUser(context.getResources().getString(R.string.warning), notifyText, getCurrentRecordLongText());
                        // update current lastNotify
                        currentRecord.setLastNotify(Utility.getStringFromCalendar(cNow, "dd/MM/yyyy HH:mm"));
                        currentDataSource.updateRecord(currentRecord);
                        Utility.writeLog(Log.DEBUG, "currentRecord lastNotify updated to " +
                                Utility.getStringFromCalendar(cNow, "dd/MM/yyyy HH:mm"));
                    }
                }
            }
        }
    }

    private void notifyToUser(String title, String text, String longText)
    {
        Utility.writeLog(Log.DEBUG, "start");
        // From API 26 the channel is created on each call; creating a channel with an existing id
        // leaves it as it is.
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification without a channel is not shown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotifyMgr.createNotificationChannel(new NotificationChannel(TAG, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, TAG)
                .setSmallIcon(R.drawable.ic_hk_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text + System.getProperty("line.separator") + longText))
                .setAutoCancel(true);

        // A fixed id means each new notification replaces the previous one instead of stacking.
        int mNotificationId = 1;

        mNotifyMgr.notify(mNotificationId, mBuilder.build());
        Utility.writeLog(Log.DEBUG, "notified");
    }

    @SuppressWarnings("unused")
    private void schedule(int intervalInMinutes)
    {
        Utility.setAlarm(context, intervalInMinutes);
        Utility.writeLog(Log.DEBUG, "alarm scheduled");
    }

    @SuppressWarnings("unchecked")
	private void getAllRecordToSend()
    {
        Utility.writeLog(Log.DEBUG, "start");

        try
        {
            // Each data source class needs a public constructor taking only a Context.
            Constructor<?> con = dataSources.get(dsIndex).getConstructor(new Class[]
                    {Context.class});
            currentDataSource = (_BaseDataSource<_BaseRecord>) con.newInstance(context);
            if (currentDataSource == null)
                Utility.writeLog(Log.DEBUG, "currentDataSource is null");
            else
            {
                List<_BaseRecord> recordToSendDS = currentDataSource.getAllUnsentRecords(null);
                if (recordToSendDS != null)
                {
                    // Appends, so the caller must clear the list first.
                    recordsToSend.addAll(recordToSendDS);
                }
            }
        }
        catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e)
        {
            // On failure the list is unchanged; for a source after the first, sendNextRecord sees
            // the same end-of-list condition and moves to the next source.
            Mint.logEvent(TAG+"->run ["+e.getMessage()+"]", MintLogLevel.Error);
        }
    }

    private String getCurrentRecordLongText()
    {
        // Requires currentRecord to be set; the parameter name is upper-cased in the device's
        // current locale.
        String paramName = context.getResources().getString(currentRecord.getParamNameRes()).
                toUpperCase(context.getResources().getConfiguration().locale);
        return paramName + " " + currentRecord.toString(context.getResources());
    }

}
