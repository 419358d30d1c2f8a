/*
 * Stores and reads a user's settings as rows of the user_settings table, mapping each _Settings
 * object to columns and back. Each public method opens the writable database through the
 * _MonitorDB helper, runs one insert, delete, query or update, and closes it again, so no
 * connection is held between calls. putContentValues turns an object into column values, replacing
 * missing strings with defaults, while cursorToPOJO and setFields rebuild an object from the
 * current cursor row by column name. updateRecord chooses between inserting and updating by the
 * record's id, handing new records to addRecord.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import it.torvaren.android.hkhealth.core.enums.EParameterClass;

/**
 * Classe per la gestione della funzionalità che realizza
 * il dialogo con il database in memoria per i dati delle impostazioni
 */
public class _SettingsDataSource {
	/**
	 * Handle set by open() and used by the query methods until close(); it is meant to be used
	 * only between those two calls inside one method.
	 */
	private SQLiteDatabase database;
    /**
     * Columns fetched by every query. setFields looks each one up by name, so their order does not
     * matter, but any column it reads must appear here; thyr_active is fetched but never read
     * back.
     */
    private String[] allColumns = { "_id",
        "user_id",
        "glyc_active",
        "press_active",
        "weight_active",
        "thyr_active",
        "ecg_active",
        "track_active",
        "pulsox_active",
        "abi_active",

        "instr_glyc",
        "instr_gyc_bg5c",
        "instr_gyc_bg1c",
        "instr_press",
        "instr_ecg",
        "instr_track",
        "instr_pulsox",
        "instr_weight",
        "instr_abi",

        "patient_list",
        "last_new",
        "VOICE",

        "userdata_height",
        "userdata_weight",
        "userdata_act_lev",
        "userdata_st_targ" };
    /**
     * Created once per instance; every public call goes through it to open and close the database.
     */
    private _MonitorDB monitorDB;

    // costruttore
    public _SettingsDataSource( Context context ) {
        monitorDB = new _MonitorDB( context );
    }
	
    /**
     * Called at the start of each public method; a SQLException here makes the caller return early
     * without touching the table.
     */
    private void open() throws SQLException {
        database = monitorDB.getWritableDatabase();
    }

    private void close() {
        monitorDB.close();
    }

    /**
     * Builds the column values shared by insert and update. Null strings become empty strings,
     * except last_new which becomes "0"; booleans become 1 or 0; thyr_active is always written as
     * 0 whatever the object holds.
     */
    private ContentValues putContentValues( _Settings settings ) {
    	ContentValues values = new ContentValues();

    	values.put( "user_id", settings.getUserid() == null ? "" : settings.getUserid() );
    	
    	values.put( "glyc_active", settings.isParamActive( EParameterClass.GLYCEMIA ) ? 1 : 0 );
        values.put( "press_active", settings.isParamActive( EParameterClass.PRESSURE ) ? 1 : 0 );
        values.put( "weight_active", settings.isParamActive( EParameterClass.WEIGHT ) ? 1 : 0 );
        values.put( "thyr_active", 0 );
        values.put( "ecg_active", settings.isParamActive( EParameterClass.ECG ) ? 1 : 0 );
        values.put( "track_active", settings.isParamActive( EParameterClass.TRACKER ) ? 1 : 0 );
        values.put( "pulsox_active", settings.isParamActive( EParameterClass.PULSOX ) ? 1 : 0 );
        values.put( "abi_active", settings.isParamActive( EParameterClass.ABI ) ? 1 : 0 );

        values.put( "instr_glyc", settings.getInstrumentCode( EParameterClass.GLYCEMIA ) == null ? "" : settings.getInstrumentCode( EParameterClass.GLYCEMIA ) );
        values.put( "instr_gyc_bg5c", settings.getInstrGlycBG5code() == null ? "" : settings.getInstrGlycBG5code() );
        values.put( "instr_gyc_bg1c", settings.getInstrGlycBG1code() == null ? "" : settings.getInstrGlycBG1code() );
        values.put( "instr_press", settings.getInstrumentCode( EParameterClass.PRESSURE ) == null ? "" : settings.getInstrumentCode( EParameterClass.PRESSURE ) );
        values.put( "instr_ecg", settings.getInstrumentCode( EParameterClass.ECG ) == null ? "" : settings.getInstrumentCode( EParameterClass.ECG ) );
        values.put( "instr_track", settings.getInstrumentCode( EParameterClass.TRACKER ) == null ? "" : settings.getInstrumentCode( EParameterClass.TRACKER ) );
        values.put( "instr_pulsox", settings.getInstrumentCode( EParameterClass.PULSOX ) == null ? "" : settings.getInstrumentCode( EParameterClass.PULSOX ) );
        values.put( "instr_weight", settings.getInstrumentCode( EParameterClass.WEIGHT ) == null ? "" : settings.getInstrumentCode( EParameterClass.WEIGHT ) );
        values.put( "instr_abi", settings.getInstrumentCode( EParameterClass.ABI ) == null ? "" : settings.getInstrumentCode( EParameterClass.ABI ) );

        values.put( "patient_list", settings.getPatientList() == null ? "" : settings.getPatientList() );
        values.put( "last_new", settings.getLastNewRead() == null ? "0" : settings.getLastNewRead() );
        values.put( "VOICE", settings.isVoiceActive() ? 1 : 0 );

        values.put( "userdata_height", settings.getUserdataHeight() == null ? "" : settings.getUserdataHeight() );
        values.put( "userdata_weight", settings.getUserdataWeight() == null ? "" : settings.getUserdataWeight() );
        // The activity level is stored by enum ordinal, not by getLevelCode(): VERY_ACTIVE is
        // saved as 2 although its levelCode is 3, and a null level is saved as 0, the same as
        // SEDENTARY.
        values.put( "userdata_act_lev", settings.getUserdataActivityLevel() != null ? settings.getUserdataActivityLevel().ordinal() : 0 );
        values.put( "userdata_st_targ", settings.getUserdataStepsTarget() == null ? "" : settings.getUserdataStepsTarget() );

        return values;
    }

    /**
     * Inserts a new row and returns it as read back from the table, so the result carries the
     * generated _id; returns null when the database cannot be opened.
     */
    public _Settings addRecord( _Settings settings ) {
        try {
            open();
        } catch ( SQLException e ) {
            // The open failure is sent to Mint at error level before the null return; deleteRecord
            // and getUserRecords return without logging.
            Mint.logEvent( getClass().getSimpleName() + "-addRecord: " + e.getMessage(), MintLogLevel.Error );
        	return null;
        }

    	ContentValues values = putContentValues( settings );

        long insertId = database.insert( "user_settings", null, values );
        // Re-reading by the new row id yields what was actually stored, including the defaults
        // applied by putContentValues, rather than the caller's object.
        Cursor cursor = database.query( "user_settings", allColumns, "_id = " + insertId, null, null, null, null );

        cursor.moveToFirst();
        _Settings newSettings = cursorToPOJO( cursor );
        cursor.close();

        close();
        return newSettings;
    }

    /**
     * Removes the row with the given _id; if the database cannot be opened the call returns
     * silently, and an id with no row deletes nothing.
     */
    public void deleteRecord( long recID ) {
        try {
            open();
        } catch ( SQLException e ) {
            return;
        }

        database.delete( "user_settings", "_id = " + recID, null );

        close();
    }

    /**
     * Returns the settings of the first row whose user_id equals the argument, or null when no row
     * matches or the database cannot be opened.
     */
    public _Settings getUserRecords( String userid ) {
        try {
            open();
        } catch ( SQLException e ) {
            return null;
        }

        String whereCondition = "user_id = ?";
        // String.valueOf turns a null userid into the text "null", so a null argument looks for a
        // row whose user_id is literally that string.
        Cursor cursor = database.query( "user_settings", allColumns, whereCondition, new String[] { String.valueOf( userid ) }, null, null, null );

        cursor.moveToFirst();

        _Settings settings = null;
        // After moveToFirst on an empty result the cursor sits after the last row, which is how
        // the no-match case is detected.
        if ( cursor.isAfterLast() == false ) {
        	settings = cursorToPOJO( cursor );
        }

        cursor.close();
        
        close();
        return settings;
    }

    /**
     * Saves a record and returns the stored version or null. An id of 0 means the record was never
     * inserted, so it goes through addRecord and comes back with its new id; any other id
     * overwrites the row with that id.
     */
    public _Settings updateRecord( _Settings record ) {
    	// se l'user non esiste lo aggiungo
    	long id = record.getId();
    	if ( id == 0 ) {
    		record = addRecord( record );
    	} else {
            try {
                open();
            } catch ( SQLException e ) {
                Mint.logEvent( getClass().getSimpleName() + "-updateRecord: " + e.getMessage(), MintLogLevel.Error );
                return null;
            }

    		ContentValues values = putContentValues( record );
            int result = database.update( "user_settings", values, "_id = " + id, null );

            close();
            // update returns the number of rows changed; 0 means no row had this id, and the
            // method reports that as null instead of inserting a new row.
            if ( result == 0 ) {
            	record = null;
            }
    	}

    	return record;
    }

    /**
     * The empty user id passed to the constructor is overwritten by setFields from the user_id
     * column.
     */
    private _Settings cursorToPOJO( Cursor cursor ) {
    	_Settings userRec = new _Settings( "" );

    	setFields( cursor, userRec );
    	
    	return userRec;
    }

    /**
     * Copies the current cursor row into the object, finding each column by name. Flags count as
     * true only when the stored integer is exactly 1, so 0 or any other value reads as false.
     */
    private void setFields( Cursor cursor, _Settings settings ) {
        settings.setId( cursor.getLong( cursor.getColumnIndex( "_id" ) ) );
        settings.setUserid( cursor.getString( cursor.getColumnIndex( "user_id" ) ) );
        settings.setParamActive( EParameterClass.GLYCEMIA, cursor.getInt( cursor.getColumnIndex( "glyc_active" ) ) == 1 );
        settings.setParamActive( EParameterClass.PRESSURE, cursor.getInt( cursor.getColumnIndex( "press_active" ) ) == 1 );
        settings.setParamActive( EParameterClass.WEIGHT, cursor.getInt( cursor.getColumnIndex( "weight_active" ) ) == 1 );
        settings.setParamActive( EParameterClass.ECG, cursor.getInt( cursor.getColumnIndex( "ecg_active" ) ) == 1 );
        settings.setParamActive( EParameterClass.TRACKER, cursor.getInt( cursor.getColumnIndex( "track_active" ) ) == 1 );
        settings.setParamActive( EParameterClass.PULSOX, cursor.getInt( cursor.getColumnIndex( "pulsox_active" ) ) == 1 );
        settings.setParamActive( EParameterClass.ABI, cursor.getInt( cursor.getColumnIndex( "abi_active" ) ) == 1 );

        settings.setInstrumentCode( EParameterClass.GLYCEMIA, cursor.getString( cursor.getColumnIndex( "instr_glyc" ) ) );
        settings.setInstrGlycBG5code( cursor.getString( cursor.getColumnIndex( "instr_gyc_bg5c" ) ) );
        settings.setInstrGlycBG1code( cursor.getString( cursor.getColumnIndex( "instr_gyc_bg1c" ) ) );
        settings.setInstrumentCode( EParameterClass.PRESSURE, cursor.getString( cursor.getColumnIndex( "instr_press" ) ) );
        settings.setInstrumentCode( EParameterClass.ECG, cursor.getString( cursor.getColumnIndex( "instr_ecg" ) ) );
        settings.setInstrumentCode( EParameterClass.TRACKER, cursor.getString( cursor.getColumnIndex( "instr_track" ) ) );
        settings.setInstrumentCode( EParameterClass.PULSOX, cursor.getString( cursor.getColumnIndex( "instr_pulsox" ) ) );
        settings.setInstrumentCode( EParameterClass.WEIGHT, cursor.getString( cursor.getColumnIndex( "instr_weight" ) ) );
        settings.setInstrumentCode( EParameterClass.ABI, cursor.getString( cursor.getColumnIndex( "instr_abi" ) ) );

        settings.setPatientList( cursor.getString( cursor.getColumnIndex( "patient_list" ) ) );
        settings.setLastNewRead( cursor.getString( cursor.getColumnIndex( "last_new" ) ) );
        settings.setVoiceActive( cursor.getInt( cursor.getColumnIndex( "VOICE" ) ) == 1 );

        settings.setUserdataHeight( cursor.getString( cursor.getColumnIndex( "userdata_height" ) ) );
        settings.setUserdataWeight( cursor.getString( cursor.getColumnIndex( "userdata_weight" ) ) );
        // The stored integer, written as an enum ordinal by putContentValues, is passed unchanged
        // to the setter.
        settings.setUserdataActivityLevel( cursor.getInt( cursor.getColumnIndex( "userdata_act_lev" ) ) );
        settings.setUserdataStepsTarget( cursor.getString( cursor.getColumnIndex( "userdata_st_targ" ) ) );
    }
}
