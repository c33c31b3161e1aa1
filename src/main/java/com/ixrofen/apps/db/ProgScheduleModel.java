/*
 * Describes one scheduled program entry (id, date, time, name, repeat, tag, image URI) plus a day,
 * month abbreviation and year derived from the date. The full constructor stores the raw fields
 * and runs procDate to fill the derived three, while the no-arg constructor leaves every field
 * null.
 */
package com.ixrofen.apps.db;

import java.io.Serializable;

public class ProgScheduleModel implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the class changes
     * compatibly; changing it makes them fail to deserialize.
     */
    private static final long serialVersionUID = 2525696391783454514L;

    /**
     * The day, month and year fields are derived; only procDate and setmDateYr write them, so a
     * later setpDate call leaves them out of step with pDate.
     */
    private String mDateDay;
    String pDid;
    String pDate;
    String pTime;
    String pName;
    String pRepeat;
    private String mDateYr;
    private String mDateMth;
    private String mProgTag;
    private String mProgImgUri;

    public String getpDid() {
        return pDid;
    }

    public void setpDid(String pDid) {
        this.pDid = pDid;
    }


    public String getmProgImgUri() {
        return mProgImgUri;
    }

    public void setmProgImgUri(String mProgImgUri) {
        this.mProgImgUri = mProgImgUri;
    }

    public String getmProgTag() {
        return mProgTag;
    }

    public void setmProgTag(String mProgTag) {
        this.mProgTag = mProgTag;
    }

    public ProgScheduleModel() {

    }

    public ProgScheduleModel(String pDid,String pDate, String pTime, String pName, String pRepeat, String progTag, String progImgUri) {
        setpDate(pDate);
        setpTime(pTime);
        setpName(pName);
        setpRepeat(pRepeat);
        procDate(pDate);
        setmProgTag(progTag);
        setmProgImgUri(progImgUri);
        setpDid(pDid);
    }

    public String getpDate() {
        return pDate;
    }

    public String getpTime() {
        return pTime;
    }

    public String getpName() {
        return pName;
    }

    public String getpRepeat() {
        return pRepeat;
    }

    public void setpDate(String pDate) {
        this.pDate = pDate;
    }

    public void setpTime(String pTime) {
        this.pTime = pTime;
    }

    public void setpName(String pName) {
        this.pName = pName;
    }

    public void setpRepeat(String pRepeat) {
        this.pRepeat = pRepeat;
    }

    public void procDate(String inStr) {
        try {
            // Only the first three parts are read and extra parts are ignored. A null input or
            // fewer than three parts throws before anything is assigned, so the derived fields
            // keep their earlier values.
            String[] items = inStr.split("-");//date is in yyyy-mm-dd format
            // For input "Y-03-07" this yields day "07", month "Mar." and year "Y"; the day is kept
            // as given, zero padding included.
            mDateDay = items[2];
            mDateMth = toMonthAbbrev(items[1]);
            mDateYr = setmDateYr(items[0]);

        } catch (Exception e) {
            // malformed dates are ignored
        }
    }

    public String getmDateDay() {
        return mDateDay;
    }

    /**
     * Matches only two-digit, zero-padded months; "3", "13" or any other text returns the empty
     * string rather than failing.
     */
    public String toMonthAbbrev(String val) {
        String res = "";
        switch (val) {
            case "01": res = "Jan.";
                break;

            case "02": res = "Feb.";
                break;

            case "03": res = "Mar.";
                break;

            case "04": res = "Apr.";
                break;

            case "05": res = "May.";
                break;

            case "06": res = "Jun.";
                break;

            case "07": res = "Jul.";
                break;

            case "08": res = "Aug.";
                break;

            case "09": res = "Sep.";
                break;

            case "10": res = "Oct.";
                break;

            case "11": res = "Nov.";
                break;

            case "12": res = "Dec.";
                break;
        }

        return res;
    }

    public String getmDateMth() {
        return mDateMth;
    }

    public String getmDateYr() {
        return mDateYr;
    }

    /**
     * Stores the year and also returns it, which lets procDate assign its result.
     */
    public String setmDateYr(String val) {
        mDateYr = val;
        return val;
    }

    @Override
    public String toString() {
        // Omits pDid, so entries differing only in id print the same.
        return "ProgScheduleModel{" +
                "mDateDay='" + mDateDay + '\'' +
                ", pDate='" + pDate + '\'' +
                ", pTime='" + pTime + '\'' +
                ", pName='" + pName + '\'' +
                ", pRepeat='" + pRepeat + '\'' +
                ", mDateMth='" + mDateMth + '\'' +
                ", mDateYr='" + mDateYr + '\'' +
                ", mProgTag='" + mProgTag + '\'' +
                ", mProgImgUri='" + mProgImgUri + '\'' +
                '}';
    }
}
