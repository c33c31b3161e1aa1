/*
 * Holds one verse record as six plain String fields, with a getter and setter for each and a
 * readable toString; nothing is validated or converted, so every field stays null until its setter
 * runs.
 */
package com.ixrofen.apps.db;

public class VersesModel {

    /**
     * Identifiers and the verse number are kept as text, so string order applies unless a caller
     * parses them, for example "10" sorts before "9".
     */
    private String BookID;
    private String VerseID;
    private String ChapterID;
    private String VerseNum;
    private String OsisRef;
    private String VerseText;

    @Override
    public String toString() {
        // Each value is wrapped in single quotes and printed in declaration order, so an unset
        // field shows as VerseNum='null'.
        return  "VersesModel{" +
                "BookID='" + BookID + '\'' +
                ", VerseID='" + VerseID + '\'' +
                ", ChapterID='" + ChapterID + '\'' +
                ", VerseNum='" + VerseNum + '\'' +
                ", OsisRef='" + OsisRef + '\'' +
                ", VerseText='" + VerseText + '\'' +
                '}';
    }

    public String getChapterID() {
        return ChapterID;
    }

    public void setChapterID(String chapterID) {
        ChapterID = chapterID;
    }

    public String getOsisRef() {
        return OsisRef;
    }

    public void setOsisRef(String osisRef) {
        OsisRef = osisRef;
    }

    public String getVerseID() {
        return VerseID;
    }

    public void setVerseID(String verseID) {
        VerseID = verseID;
    }

    public String getVerseNum() {
        return VerseNum;
    }

    public void setVerseNum(String verseNum) {
        VerseNum = verseNum;
    }

    public String getVerseText() {
        return VerseText;
    }

    public void setVerseText(String verseText) {
        VerseText = verseText;
    }

    public String getBookID() {
        return BookID;
    }

    public void setBookID(String bookID) {
        this.BookID = bookID;
    }
}
