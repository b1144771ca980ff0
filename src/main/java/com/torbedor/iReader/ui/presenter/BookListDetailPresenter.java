/*
 * Holds a BookListDetailFragment as its view and adds no behaviour; every hook keeps the empty
 * default of FragmentPresenter.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;

/**
 * Presenter of a book list's detail screen. The fragment loads and changes the list through
 * BookListRequest itself, so nothing is added to the base presenter.
 */
public class BookListDetailPresenter extends FragmentPresenter<BookListDetailFragment> {

    public BookListDetailPresenter(BookListDetailFragment view) {
        super(view);
    }
}
