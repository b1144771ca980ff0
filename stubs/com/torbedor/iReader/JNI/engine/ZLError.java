// A plain stand-in for the app's native layout and rendering engine: the error the engine reports.
package com.torbedor.iReader.JNI.engine;

public class ZLError {

    /** 0 when there is no error. */
    public int code;

    public String msg = "";

    @Override
    public String toString() {
        return "ZLError{code=" + code + ", msg=" + msg + "}";
    }
}
