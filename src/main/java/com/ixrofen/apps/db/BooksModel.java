/*
 * Carries one book's identity and metadata as six string fields filled through setters. There is
 * only the default constructor, so each field stays null until it is set, and toString renders
 * every field for display or logging.
 */
package com.ixrofen.apps.db;

public class BooksModel {

    /**
     * Every field, NumOfChapters included, is a String, so any numeric use needs parsing by the
     * caller.
     */
    private String BookID;
    private String BookName;
    private String NumOfChapters;
    private String OsisName;
    private String ShortName;
    private String Testament;

    public String getBookID() {
        return BookID;
    }

    public void setBookID(String bookID) {
        BookID = bookID;
    }

    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public String getNumOfChapters() {
        return NumOfChapters;
    }

    public void setNumOfChapters(String numOfChapters) {
        NumOfChapters = numOfChapters;
    }

    public String getOsisName() {
        return OsisName;
    }

    public void setOsisName(String osisName) {
        OsisName = osisName;
    }

    public String getShortName() {
        return ShortName;
    }

    public void setShortName(String shortName) {
        ShortName = shortName;
    }

    public String getTestament() {
        return Testament;
    }

    public void setTestament(String testament) {
        Testament = testament;
    }

    @Override
    public String toString() {
        // Lists ShortName before OsisName, unlike the field order, and prints unset fields as the
        // text null.
        return "BooksModel{" +
                "BookID='" + BookID + '\'' +
                ", BookName='" + BookName + '\'' +
                ", NumOfChapters='" + NumOfChapters + '\'' +
                ", ShortName='" + ShortName + '\'' +
                ", OsisName='" + OsisName + '\'' +
                ", Testament='" + Testament + '\'' +
                '}';
    }

}
