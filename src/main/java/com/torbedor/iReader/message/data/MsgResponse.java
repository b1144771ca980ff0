/*
 * Plain holder that pairs the reply's status code and message with a body of any decoded type.
 */
package com.torbedor.iReader.message.data;

/**
 * A reply of the message server: {@code code} (0 = ok), {@code msg} and the decoded {@code body}.
 *
 * @param <T> type of the body
 */
public class MsgResponse<T> {

    public int code;
    public String msg;
    public T body;

    public MsgResponse(int code, String msg, T body) {
        this.code = code;
        this.msg = msg;
        this.body = body;
    }
}
