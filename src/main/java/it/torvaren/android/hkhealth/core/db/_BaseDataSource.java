/*
 * Generic SQLite access for measurement records. Each record method opens the helper, runs one
 * insert, query, update or delete against the subclass's table, maps any rows back to records and
 * closes the helper again, so these calls don't depend on one another's order. Subclasses supply
 * the table name, the column list, the record factory and the two type-specific mapping steps. The
 * common columns are written by putCommonValues and read back by setCommondFields. Queries go
 * through getQueryCursor, which picks one WHERE shape from its arguments, and a static registry
 * lists the concrete data-source classes.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import it.torvaren.android.hkhealth.core.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class _BaseDataSource<T extends _BaseRecord> {

    /**
     * The base implementation returns an empty name whatever the context; subclasses can override
     * it, and the no-argument form below just passes an empty context.
     */
    public String getRegServiceName(String context) {
        return "";
    }

    public String getRegServiceName() {
        return getRegServiceName("");
    }

    // Database fields
    protected SQLiteDatabase database;
    /**
     * Helper that owns the database: open() takes a writable database from it and close() closes
     * the helper, so database is only usable between those two calls inside one method.
     */
    protected _MonitorDB monitorDB;
    /**
     * Column names of the common fields; every subclass's getAllColumns must include them because
     * setCommondFields looks each one up by name.
     */
    protected final String ID = "_id";
    protected final String DATEMIS = "date_mis";
    protected final String DATESEND = "date_send";
    protected final String DATESENDREQ = "date_send_req";
    protected final String PATIENT = "patient";
    protected final String INSTR = "instr";
    protected final String USERDATA = "user_data";
    protected final String USERTYPE = "user_type";
    protected final String LASTNOTIFY = "last_notify";

    /**
     * Sentinel values for getQueryCursor's datesend argument: they select rows where date_send IS
     * NULL or IS NOT NULL, while any other string is matched as an exact date_send value.
     */
    protected final String DATESEND_NULL = "DATESEND_NULL";
    protected final String DATESEND_NOT_NULL = "DATESEND_NOT_NULL";

    /**
     * Registry of the seven concrete data-source classes, filled once when this class loads and
     * returned as this same list instance by getDataSourcesList.
     */
    private static List<Class<?>> dataSources = new ArrayList<Class<?>>();

    static {
        dataSources.add(ECGDataSource.class);
        dataSources.add(GlycemiaDataSource.class);
        dataSources.add(PressureDataSource.class);
        dataSources.add(PulsoxDataSource.class);
        dataSources.add(TrackingDataSource.class);
        dataSources.add(WeightDataSource.class);
        dataSources.add(AbiDataSource.class);
    }

    /**
     * Only creates the helper; nothing is opened until a record method calls open().
     */
    public _BaseDataSource(Context context) {
        monitorDB = new _MonitorDB(context);
    }

    protected void open() throws SQLException {
        database = monitorDB.getWritableDatabase();
    }

    protected void close() {
        monitorDB.close();
    }

    // __________________________________________________________________________
    // * JDBC methods *
    // __________________________________________________________________________

    public T addRecord(T t) {
        // If the database can't be opened the method returns null without logging, so null means
        // the record was not stored.
        try {
            open();
        } catch (SQLException e) {
            return null;
        }

        // Transforma in ContentValues
        ContentValues values = putCommonValues(t);
        // Common columns are filled first, then the subclass adds its own; a subclass that puts a
        // common column name would overwrite the common value.
        putSpecificValues(values, t);

        // Inserisco nel database
        long id;
        try {
            // The nullColumnHack names date_send so that an otherwise empty values set still gives
            // a valid INSERT; insertOrThrow reports failure as SQLException instead of returning
            // -1.
            id = database.insertOrThrow(getTableName(), DATESEND, values);
        } catch (SQLException e) {
            Utility.writeLog(Log.ERROR,getClass().getSimpleName() + "-Insert error: " + e.getMessage());
            Mint.logEvent(getClass().getSimpleName() + "-Insert error: " + e.getMessage(),MintLogLevel.Error);
            close();
            return null;
        }

        // Reads the row back by its new rowid, so the returned record carries the database id and
        // the values as they were stored, not the caller's object.
        Cursor cursor = database.query(getTableName(), getAllColumns(), ID + " = " + id, null, null, null,
                null);
        cursor.moveToFirst();
        T newC = cursorToPOJO(cursor);
        cursor.close();
        close();
        return newC;
    }

    // Imposta i valori comuni ai vari tipi di dato
    private ContentValues putCommonValues(T t) {
        ContentValues values = new ContentValues();
        // Dates are converted with Utility.datetimeToIso here and converted back with
        // datetimeFromIso in setCommondFields; the two must stay inverse for a stored record to
        // read back unchanged.
        values.put(DATEMIS, Utility.datetimeToIso(t.getDateMis()));
        values.put(PATIENT, t.getPatient());
        values.put(INSTR, t.getInstr());
        // A null send date is stored as SQL NULL, which is what marks a record as unsent for the
        // DATESEND_NULL queries.
        if (t.getDateSend() != null)
            values.put(DATESEND, Utility.datetimeToIso(t.getDateSend()));
        else
            values.putNull(DATESEND);
        values.put(INSTR, t.getInstr());
        values.put(USERDATA, withoutPw(t.getUserData()));
        values.put(USERTYPE, t.getUserType());
        values.put(DATESENDREQ, Utility.datetimeToIso(t.getDateSendReq()));
        values.put(LASTNOTIFY, Utility.datetimeToIso(t.getLastNotify()));
        return values;
    }

    // The user's password is not kept: a stored measure is sent again with the logged user's one
    private static String withoutPw(String userData) {
        // Expects a JSON object holding a nested userData object; if parsing fails or that object
        // is missing, getJSONObject throws and the input string is stored unchanged.
        if (userData == null)
            return null;
        try {
            JSONObject json = new JSONObject(userData);
            // Removing a pw key that isn't present has no effect, so data without a password just
            // passes through re-serialised.
            json.getJSONObject("userData").remove("pw");
            return json.toString();
        } catch (JSONException e) {
            return userData;
        }
    }

    // Metodo astratto per la versione specifica
    protected abstract void putSpecificValues(ContentValues values, T data);

    // Rimuove il record
    public void deleteRecord(long id) {
        try {
            open();
        } catch (SQLException e) {
            return;
        }

        // Deletes by primary key; an unknown id deletes nothing and gives no signal.
        database.delete(getTableName(), ID + " = " + id, null);
        close();
    }

    // Cancella tutti i record vecchi
    // il riferimento è l'ultimo caricato: tiene solo quelli fino a -days giorni
    public void deleteOldRecord(String patient, int days) {
        try {
            open();
            // Newest measure date among this patient's rows and shared rows with an empty patient;
            // String.valueOf turns a null patient into the text null, so then only rows holding
            // that text or an empty patient match.
            String dateMax = "SELECT MAX(" + DATEMIS + ") FROM " + getTableName() +
                    " WHERE " + PATIENT + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(patient)) + " OR " + PATIENT + "=''";
            // Every argument except rawQuery is null or false, so getQueryCursor takes its
            // raw-query branch and the cursor is already on its single row.
            Cursor cursor = getQueryCursor(false, null, null, null, dateMax, null);
            if (!cursor.isAfterLast()) {
                String dt = cursor.getString(0);
                // MAX over no matching rows gives NULL, so when this patient has no rows the
                // method ends here without deleting.
                if (dt == null) {
                    Utility.writeLog(Log.INFO,"Max datemis is null");
                    cursor.close();
                    close();
                    return;
                }
                // Example: with days 30 the limit is the newest date minus 30 days, and this
                // patient's or shared rows whose date_mis is strictly less, compared as text, are
                // deleted, so the stored date form must sort chronologically as a string.
                String dateLimit = Utility.isoDateTimeDaysAdd(cursor.getString(0), -days);
                Utility.writeLog(Log.INFO,"Max datemis: [" + cursor.getString(0)+"] - dateLimit: ["+ dateLimit+ "]");
                int res = database.delete(getTableName(), DATEMIS + "<'" + dateLimit +"' AND (" + PATIENT + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(patient)) + " OR " + PATIENT + "='')", null );
                Utility.writeLog(Log.INFO,"Deleted rows: [" + res+"]");
            }
            cursor.close();
            close();
        }catch (Exception e){
            // Any exception is only reported to the Mint event log; the finally block closes the
            // helper whichever way the block ends.
            Mint.logEvent(getClass().getSimpleName() + " dOR " + e.getMessage(),MintLogLevel.Error);
        }finally {
            close();
        }
    }

    // return a list of all the values in the database
    public List<T> getAllRecords(String userid) {
        // Returns an empty list rather than null when the database can't be opened, unlike the
        // unsent and sent variants.
        List<T> result = new ArrayList<T>();
        try {
            open();
        } catch (SQLException e) {
            Mint.logEvent("Error openening db (" + getClass().getSimpleName() +")",MintLogLevel.Error);
            return result;
        }
        // Patient-or-shared branch: rows of userid plus shared rows, ordered by date_mis
        // ascending.
        Cursor cursor = getQueryCursor(true, userid, null, null, null, DATEMIS);
        while (!cursor.isAfterLast()) {
            T record = cursorToPOJO(cursor);
            result.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return result;
    }

    // return a list of all the unsent values in the database
    public List<T> getAllUnsentRecords(String patient) {
        // Null here means the database couldn't be opened, while an empty list means there were no
        // unsent rows.
        List<T> result = null;
        try {
            open();
        } catch (SQLException e) {
            return result;
        }
        result = new ArrayList<T>();
        // With a non-null patient this takes the patient-or-shared branch restricted to date_send
        // IS NULL; a null patient falls to the branch that returns the unsent rows of every
        // patient.
        Cursor cursor = getQueryCursor(false, patient, null, DATESEND_NULL, null, DATEMIS);
        while (!cursor.isAfterLast()) {
            T record = cursorToPOJO(cursor);
            result.add(record);
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return result;
    }

    // return a list of all the sent values in the database
    public List<T> getAllSentRecords(String patient) {
        List<T> result = null;
        try {
            open();
        } catch (SQLException e) {
            return result;
        }
        result = new ArrayList<T>();
        // The query returns sent rows of all patients, newest send first; the loop below keeps
        // only rows whose patient equals the argument exactly or is empty.
        Cursor cursor = getQueryCursor(false, null, null, DATESEND_NOT_NULL, null, DATESEND + " DESC");
        while (!cursor.isAfterLast()) {
            // Controlla che sia dell'utente o di tutti
            if (cursor.getString(cursor.getColumnIndex(PATIENT)).equals(patient) || cursor.getString(cursor.getColumnIndex(PATIENT)).equals("")) {
                T record = cursorToPOJO(cursor);
                result.add(record);
            }
            cursor.moveToNext();
        }
        cursor.close();
        close();
        return result;
    }

    // Legge il più vecchio dato non inviato
    public T getOlderUnsent() {
        T result = null;
        try {
            open();
        } catch (SQLException e) {
            return result;
        }
        // Unsent rows ordered by last_notify ascending; SQLite sorts NULLs first, so a
        // never-notified record is picked before any notified one, and otherwise the one notified
        // longest ago.
        Cursor cursor = getQueryCursor(false, null, null, DATESEND_NULL, null, LASTNOTIFY);
        // Only the first row is mapped; the result stays null when nothing is unsent.
        if (!cursor.isAfterLast()) {
            result = cursorToPOJO(cursor);
        }
        cursor.close();
        close();
        return result;
    }

    public int updateAllUnsentRecord(String patient, String date_send) {
        try {
            open();
        } catch (SQLException e) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put(DATESEND, Utility.datetimeToIso(date_send));
        // Stamps every row whose date_send is NULL with the same date and returns how many rows
        // changed; 0 also when the database couldn't be opened.
        int nRes = database.update(getTableName(), values, DATESEND + " IS NULL", null);
        close();
        return nRes;
    }

    // Aggiorna il record
    public int updateRecord(T t) {
        try {
            open();
        } catch (SQLException e) {
            return 0;
        }
        long id = t.getId();
        // The whole row is rewritten from t rather than only changed fields; the count is 0 when
        // no row has that id.
        ContentValues values = putCommonValues(t);
        putSpecificValues(values, t);
        int nRes = database.update(getTableName(), values, ID + " = " + id, null);
        close();
        return nRes;
    }

    /**
     * Branches are tried in this order: patientOrShared, id, datesend with patient, datesend without patient,
     * rawQuery. The first that applies wins and the other arguments are ignored. If none applies
     * the result is null. Any cursor returned is already on its first row, so callers loop on
     * isAfterLast.
     */
    private Cursor getQueryCursor(boolean patientOrShared, String patient, Long id, String datesend, String rawQuery, String orderBy) {
        String where;
        Cursor cursor = null;
        if (patientOrShared) {
            where = PATIENT + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(patient)) + " OR " + PATIENT + " = ''";
            // String.valueOf makes a null patient the text null rather than SQL NULL, so that case
            // matches only shared rows or a patient stored as that text.
            cursor = database.query(getTableName(), getAllColumns(), where, null, null, null, orderBy);
            cursor.moveToFirst();
        } else if (id != null) {
            cursor = database.query(getTableName(), getAllColumns(), ID + " = " + id.toString(), null, null, null,
                    orderBy);
            cursor.moveToFirst();
        } else if (datesend != null && patient != null) {
            where = "(" + PATIENT + " = " + DatabaseUtils.sqlEscapeString(patient) + " OR " + PATIENT + " = '')";
            // The patient test is wrapped in parentheses so the date_send condition applies to
            // both alternatives; example: patient p with DATESEND_NULL gives (patient = 'p' OR
            // patient = '') AND date_send IS NULL.
            if (datesend.equals(DATESEND_NULL)) {
                where += " AND " + DATESEND + " IS NULL";
            } else if (datesend.equals(DATESEND_NOT_NULL)) {
                where += " AND " + DATESEND + " IS NOT NULL";
            } else {
                where += " AND " + DATESEND + " = " + DatabaseUtils.sqlEscapeString(datesend);
            }
            cursor = database.query(getTableName(), getAllColumns(), where, null, null, null, orderBy);
            cursor.moveToFirst();
        } else if (datesend != null && patient == null) {
            where = DATESEND;
            // Same date_send choice as the branch above, with no patient restriction at all.
            if (datesend.equals(DATESEND_NULL)) {
                where += " IS NULL";
            } else if (datesend.equals(DATESEND_NOT_NULL)) {
                where += " IS NOT NULL";
            } else {
                where += " = " + DatabaseUtils.sqlEscapeString(datesend);
            }
            cursor = database.query(getTableName(), getAllColumns(), where, null, null, null, orderBy);
            cursor.moveToFirst();
        } else if (rawQuery != null) {
            cursor = database.rawQuery(rawQuery, null);
            cursor.moveToFirst();
        }
        return cursor;
    }

    // Return object from cursor
    protected T cursorToPOJO(Cursor cursor) {
        // The subclass creates an empty record, then the common and type-specific columns of the
        // current row are copied into it; the cursor is not moved.
        T p = getNewRecord();
        setCommondFields(cursor, p);
        setSpecificField(cursor, p);
        return p;
    }

    protected void setCommondFields(Cursor cursor, _BaseRecord p) {
        // Columns are found by name, so a column absent from getAllColumns gives index -1 and the
        // read fails.
        p.setId(cursor.getLong(cursor.getColumnIndex(ID)));
        p.setPatient(cursor.getString(cursor.getColumnIndex(PATIENT)));
        p.setDateMis(Utility.datetimeFromIso(cursor.getString(cursor.getColumnIndex(DATEMIS))));
        p.setInstr(cursor.getString(cursor.getColumnIndex(INSTR)));
        p.setDateSend(Utility.datetimeFromIso(cursor.getString(cursor.getColumnIndex(DATESEND))));
        p.setUserData(cursor.getString(cursor.getColumnIndex(USERDATA)));
        p.setUserType(cursor.getString(cursor.getColumnIndex(USERTYPE)));
        p.setDateSendReq(Utility.datetimeFromIso(cursor.getString(cursor.getColumnIndex(DATESENDREQ))));
        p.setLastNotify(Utility.datetimeFromIso(cursor.getString(cursor.getColumnIndex(LASTNOTIFY))));
    }

    // __________________________________________________________________________
    // * Abstract methods *
    // __________________________________________________________________________

    // Return all the columns of the table
    protected abstract String[] getAllColumns();

    // Return the table name
    protected abstract String getTableName();

    // Set specific field of the object from the cursor
    protected abstract void setSpecificField(Cursor cursor, T o);

    // Return a new object of the table
    protected abstract T getNewRecord();

    public static List<Class<?>> getDataSourcesList() {
        return dataSources;
    }

}
