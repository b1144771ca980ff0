/*
 * Callback for a dictionary lookup: the caller picks the TranslateOk overload by the kind of
 * result, or calls TranslateError on failure.
 */
package com.torbedor.iReader.dict;

import android.view.View;

/**
 * Receives the result of a word lookup: the paraphrase found, a view of its own made by a
 * dictionary plugin, or a failure. A null result means nothing was found.
 */
public interface TranslateWordListener {

    void TranslateOk(DictParaphrasisInfo info);

    void TranslateOk(View other);

    void TranslateError();
}
