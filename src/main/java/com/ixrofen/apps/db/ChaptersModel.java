/*
 * Holds one chapter's book id, chapter id and verse count as strings set through setters, each
 * null until set, with toString printing all three.
 */
package com.ixrofen.apps.db;

public class ChaptersModel {
    /**
     * Ties a chapter to its book only through this text value; no BooksModel reference is held.
     */
    private String BookID;
    private String ChapterID;
    private String NumOfVerses;

    @Override
    public String toString() {
        return "ChaptersModel{" +
                "BookID='" + BookID + '\'' +
                ", ChapterID='" + ChapterID + '\'' +
                ", NumOfVerses='" + NumOfVerses + '\'' +
                '}';
    }

    public String getBookID() {
        return BookID;
    }

    public void setBookID(String bookID) {
        BookID = bookID;
    }

    public String getChapterID() {
        return ChapterID;
    }

    public void setChapterID(String chapterID) {
        ChapterID = chapterID;
    }

    public String getNumOfVerses() {
        return NumOfVerses;
    }

    public void setNumOfVerses(String numOfVerses) {
        NumOfVerses = numOfVerses;
    }

}
