/*
 * Service-side base for a Binder interface that attaches itself under the given descriptor and
 * routes incoming transactions to dispatchTransact. Codes up to LAST_CALL_TRANSACTION must carry a
 * matching interface token. Higher system codes go to Binder's own handling first and reach
 * dispatchTransact only if it declines them.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseBinderStub extends Binder implements IInterface {

    protected BaseBinderStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        return dispatchTransact(code, data, reply, flags);
    }

    protected abstract boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags);
}
