/*
 * Holds a pushed message's style. The data is stored as a String because JSONObject is not
 * Serializable, and a null object is kept as null.
 */
package com.torbedor.iReader.thirdplatform.push;

import org.json.JSONObject;

import java.io.Serializable;

/** How a pushed message is shown: the style name and its data (kept as JSON text). */
public class PushStyle implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mStyleName;
    public String mStyleData;

    public void onParser(String styleName, JSONObject styleData) {
        mStyleName = styleName;
        mStyleData = styleData == null ? null : styleData.toString();
    }
}
