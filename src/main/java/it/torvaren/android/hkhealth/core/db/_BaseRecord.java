/*
 * Base record for one stored measurement: it holds the columns shared by all measure types as
 * plain strings, plus an id and an in-memory selected flag, and turns the date strings into
 * display forms. Each display helper parses its value with the pattern dd/MM/yyyy HH:mm and
 * reformats it. On a parse error it logs to the Mint event log and returns null. Subclasses supply
 * the type-specific text and a parameter-name resource.
 */
package it.torvaren.android.hkhealth.core.db;

import android.content.res.Resources;

import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class _BaseRecord {

    /**
     * Database row id; it is 0 until set, which happens when a data source reads the row back.
     */
    protected long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    protected String patient;
    protected String dateSend;
    protected String dateSendReq;
    protected String dateMis;
    protected String instr;
    protected String userData;
    protected String userType;
    protected String lastNotify;

    /**
     * UI selection state only; it is not among the columns the data source writes or reads.
     */
    protected boolean selected;

    public String getPatient() {
        return patient;
    }

    public void setPatient(String value) {
        this.patient = value;
    }

    public String getDateMis() {
        return dateMis;
    }

    /**
     * Same result as getDateShort applied to dateMis: the four-digit year becomes two digits and
     * the time is kept.
     */
    public String getDateMisShort() {
        String out;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        SimpleDateFormat dtout = new SimpleDateFormat("dd/MM/yy HH:mm",Locale.US);
        try {
            Date dIn=df.parse(dateMis);
            out = dtout.format(dIn.getTime());
        } catch (ParseException e) {
            Mint.logEvent(getClass().getSimpleName() + " getDateMisShort exc. "+ e.getMessage(),MintLogLevel.Error);
            out = null;
        }
        return out;
    }

    public void setDateMis(String dateMis) {
        this.dateMis = dateMis;
    }

    public String getInstr() {
        return instr;
    }

    public void setInstr(String instr) {
        this.instr = instr;
    }

    public String getDateSendReq() {
        return dateSendReq;
    }

    public void setDateSendReq(String dateSendReq) {
        this.dateSendReq = dateSendReq;
    }

    public String getDateSend() {
        return dateSend;
    }

    public String getDateSendShort() {
        // A record that hasn't been sent keeps dateSend null, which gives null here instead of a
        // parse attempt.
        if (dateSend != null) {
            return getDateShort(dateSend);
        } else {
            return null;
        }
    }

    public void setDateSend(String dateSend) {
        this.dateSend = dateSend;
    }

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLastNotify() {
        return lastNotify;
    }

    public void setLastNotify(String lastNotify) {
        this.lastNotify = lastNotify;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void toggleSelected() {
        selected = !selected;
    }

    public String getMisDate() {
        return getDate(dateMis);
    }

    public String getMisTime() {
        return getTime(dateMis);
    }

    public String getSendReqDate() {
        // dateSendReq may be null, in which case this and the next two getters return null without
        // parsing.
        return dateSendReq != null ? getDate(dateSendReq) : null;
    }

    public String getSendReqTime() {
        return dateSendReq != null ? getTime(dateSendReq) : null;
    }

    public String getDateSendReqShort() {
        return dateSendReq != null ? getDateShort(dateSendReq) : null;
    }

    /**
     * Rewrites dd/MM/yyyy HH:mm as dd/MM/yy HH:mm, keeping only the last two year digits; input in
     * another form makes parse throw and the result null.
     */
    private String getDateShort(String sDate) {
        String out;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        SimpleDateFormat dtout = new SimpleDateFormat("dd/MM/yy HH:mm",Locale.US);
        try {
            Date dIn=df.parse(sDate);
            out = dtout.format(dIn.getTime());
        } catch (ParseException e) {
            Mint.logEvent(getClass().getSimpleName() + " getDateShort exc. "+ e.getMessage(), MintLogLevel.Error);
            out = null;
        }
        return out;
    }

    public abstract String toString(Resources res);

    public abstract int getParamNameRes();

    /**
     * Keeps only day, month and four-digit year, joined by dashes instead of slashes; the time
     * part is dropped.
     */
    private String getDate(String date) {
        String out;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        SimpleDateFormat dtout = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        try {
            Date dIn=df.parse(date);
            out = dtout.format(dIn.getTime());
        } catch (ParseException e) {
            Mint.logEvent(getClass().getSimpleName() + " getDate exc. " + e.getMessage(),MintLogLevel.Error);
            out = null;
        }
        return out;
    }

    /**
     * Keeps only hours and minutes in 24-hour form, dropping the date.
     */
    private String getTime(String date) {
        String out;
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        SimpleDateFormat dtout = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            Date dIn=df.parse(date);
            out = dtout.format(dIn.getTime());
        } catch (ParseException e) {
            Mint.logEvent(getClass().getSimpleName() + " getTime exc. " + e.getMessage(), MintLogLevel.Error);
            out = null;
        }
        return out;
    }

}
