/*
 * ServiceConnection that reads an identifier and its state from a bound service once it connects.
 * It turns the binder into an IdentifierService and saves both values to IdentifierStore. A
 * RemoteException is printed and nothing is saved, and disconnection takes no action.
 */
package app.tracking;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.identifier.IdentifierService;
import app.identifier.IdentifierServiceStub;

import com.reyun.tracking.common.IdentifierStore;

final class TrackingServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        IdentifierService p = IdentifierServiceStub.asInterface(iBinder);
        try {
            IdentifierStore.save(p.getId(), p.getState());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }
}
