/*
 * A single-method callback asking for a code to be sent to a phone.
 */
package com.torbedor.iReader.account.Login.ui;

/** Asks for a verification code to be sent to a phone (SMS or voice, PhoneCodeRequest.SEND_TYPE_*). */
public interface PcodeListener {

    void onGetCode(String phone, int sendType);
}
