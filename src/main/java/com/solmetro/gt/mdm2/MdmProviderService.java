/*
 * Binder IPC contract with two calls: fetching a policy Bundle in exchange for a caller-supplied
 * nonce, and reporting an event as three strings. A service subclasses Stub and implements both
 * methods, while Stub.onTransact unmarshals each incoming Parcel, calls the matching method and
 * writes the reply. Clients get an instance through asInterface, which returns the local object
 * when the binder is in the same process and otherwise wraps it in Proxy. Proxy writes arguments
 * in exactly the order onTransact reads them, so the descriptor, the transaction codes and the
 * argument order must match on both sides.
 */
package com.solmetro.gt.mdm2;

public interface MdmProviderService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements MdmProviderService
  {
    private static final java.lang.String DESCRIPTOR = "com.solmetro.gt.MDMProvider.MDMProviderService";
    /**
     * Cast an IBinder object into an com.solmetro.gt.MDMProvider.MDMProviderService interface,
     * generating a proxy if needed.
     */
    public static com.solmetro.gt.mdm2.MdmProviderService asInterface(android.os.IBinder obj)
    {
      if (obj==null) {
        return null;
      }
      // queryLocalInterface yields an object only when the binder lives in this process under
      // DESCRIPTOR, in which case calls go straight to it with no marshalling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin!=null)&&(iin instanceof com.solmetro.gt.mdm2.MdmProviderService)) {
        return (com.solmetro.gt.mdm2.MdmProviderService)iin;
      }
      return new Proxy(obj);
    }
    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        // The framework uses this code to ask which interface the binder implements, so it is
        // answered without enforcing the interface token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getPolicyBundle:
        {
          // Checks the token that Proxy wrote with writeInterfaceToken, and throws
          // SecurityException on a mismatch before any argument is read.
          data.enforceInterface(DESCRIPTOR);
          byte[] nonce = data.createByteArray();
          android.os.Bundle _result = this.getPolicyBundle(nonce);
          reply.writeNoException();
          // A 1 or 0 presence flag comes before the Bundle so that a null result can cross the
          // process boundary, and Proxy reads this same flag before parsing.
          if (_result!=null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_reportEvent:
        {
          data.enforceInterface(DESCRIPTOR);
          java.lang.String eventName = data.readString();
          java.lang.String messageKey = data.readString();
          java.lang.String messageVal = data.readString();
          this.reportEvent(eventName, messageKey, messageVal);
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes this interface does not define fall through to Binder's default handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client-side marshaller used when the service is in another process; it holds only the remote
     * binder.
     */
    private static final class Proxy implements MdmProviderService
    {
      private android.os.IBinder remote;
      Proxy(android.os.IBinder remote)
      {
        this.remote = remote;
      }
      @Override
      public final android.os.IBinder asBinder()
      {
        return remote;
      }
      @Override
      public final android.os.Bundle getPolicyBundle(byte[] nonce) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        android.os.Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(nonce);
          // Flags 0 makes this a blocking two-way call, and readException then rethrows on this
          // side any exception the service reported before the reply is parsed.
          remote.transact(Stub.TRANSACTION_getPolicyBundle, _data, _reply, 0);
          _reply.readException();
          if (0!=_reply.readInt()) {
            _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          // Both parcels are recycled even if transact throws, and the Bundle has already been
          // fully read out of _reply before recycling.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override
      public final void reportEvent(java.lang.String eventName, java.lang.String messageKey, java.lang.String messageVal) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(eventName);
          _data.writeString(messageKey);
          _data.writeString(messageVal);
          remote.transact(Stub.TRANSACTION_reportEvent, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, and both sides must use the same numbering.
     */
    static final int TRANSACTION_getPolicyBundle = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_reportEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  public android.os.Bundle getPolicyBundle(byte[] nonce) throws android.os.RemoteException;
  public void reportEvent(java.lang.String eventName, java.lang.String messageKey, java.lang.String messageVal) throws android.os.RemoteException;
}
