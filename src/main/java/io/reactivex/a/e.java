package io.reactivex.a;

import android.os.RemoteException;

/**
 * Consumer of one value; accept may throw RemoteException.
 */
public interface e<T> {
   void accept(T value) throws RemoteException;
}
