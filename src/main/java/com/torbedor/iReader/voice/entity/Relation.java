package com.torbedor.iReader.voice.entity;

/**
 * Links a book to its listenable edition: the book, the audio book it relates to (type 26 audio
 * book, 27 club), that audio book's name and how many of its chapters exist (0 when unknown).
 */
public class Relation {

    public int bookId;
    public int relationId;
    public int relationType;
    public String relationName;
    public int chapterCount;
}
