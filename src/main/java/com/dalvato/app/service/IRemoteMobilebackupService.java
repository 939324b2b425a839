package com.dalvato.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface provide by the MobilebackupService
 */
public interface IRemoteMobilebackupService extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IRemoteMobilebackupService {
		private static final String DESCRIPTOR = "com.dalvato.app.service.IRemoteMobilebackupService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IRemoteMobilebackupService interface,
		 * generating a proxy if needed.
		 */
		public static IRemoteMobilebackupService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemoteMobilebackupService) {
				return (IRemoteMobilebackupService) iin;
			}
			return new Proxy(obj);
		}

		/* (non-Javadoc)
		 * @see android.os.IInterface#asBinder()
		 */
		public IBinder asBinder() {
			return this;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Binder#onTransact(int, android.os.Parcel, android.os.Parcel, int)
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy class which represents an IInterface
		 */
		private static class Proxy implements IRemoteMobilebackupService {
			private IBinder mRemote;

			/**
			 * Default constructor
			 * @param remote binder
			 */
			Proxy(IBinder remote) {
				mRemote = remote;
			}

			/* (non-Javadoc)
			 * @see android.os.IInterface#asBinder()
			 */
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Interface descriptor
			 * @return the complete interface name
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
