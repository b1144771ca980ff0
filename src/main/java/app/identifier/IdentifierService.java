/*
 * Declares the binder contract of the identifier service; the descriptor and transaction codes
 * must match the remote side, since the proxy in IdentifierServiceStub sends them unchanged.
 */
package app.identifier;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The device-identifier service the tracking SDK binds to: the identifier and whether its use
 * is limited.
 */
public interface IdentifierService extends IInterface {
    String DESCRIPTOR = "app.identifier.IdentifierService";
    int TRANSACTION_GET_ID = 1;
    int TRANSACTION_GET_STATE = 2;

    String getId() throws RemoteException;

    boolean getState() throws RemoteException;
}
