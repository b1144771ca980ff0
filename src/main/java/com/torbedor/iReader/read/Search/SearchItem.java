/*
 * Plain holder filled by the search: two position strings from the core and a one-line excerpt.
 */
package com.torbedor.iReader.read.Search;

/**
 * One hit of a search in the book: where it starts and ends, and the text around it.
 */
public class SearchItem {

    public String mSearchPositionS;

    public String mSearchPositionE;

    public String mSearchContent;
}
