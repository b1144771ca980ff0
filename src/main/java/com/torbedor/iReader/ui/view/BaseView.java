/*
 * Interface a view implements so that its presenter can be handed to it as a plain object.
 */
package com.torbedor.iReader.ui.view;

/** The view side of a presenter pair: takes its presenter. */
public interface BaseView {

    void setPresenter(Object presenter);
}
