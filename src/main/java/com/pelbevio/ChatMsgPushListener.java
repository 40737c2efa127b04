/*
 * Defines the five callbacks a chat service uses to report connection changes, errors and messages
 * to a listener, with the binder plumbing written by hand. Stub is the receiving side: it reads
 * the transaction code and parcel and calls the matching method. Proxy is the sending side and
 * turns each call into a transaction with a code from 1 to 5. asInterface picks between the local
 * Stub and a Proxy. Codes and the descriptor must stay identical in Proxy and onTransact, or calls
 * reach the wrong method or fail the interface check.
 */
package com.pelbevio;

import android.content.ContentValues;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of the chat service (ChatClientService) to the chat screen, in the same hand-written
 * binder style as {@link ChatClient}.
 */
public interface ChatMsgPushListener extends IInterface {

	void onConnected() throws RemoteException;

	void onDisconnected() throws RemoteException;

	void onException() throws RemoteException;

	void onMessageReceived(ContentValues message) throws RemoteException;

	void onMessageSent() throws RemoteException;

	abstract class Stub extends Binder implements ChatMsgPushListener {
		/**
		 * Proxy writes this as the interface token and enforceInterface checks it, so both ends
		 * must use this exact string.
		 */
		private static final String DESCRIPTOR = "com.pelbevio.IAidlChatMsgPushListener";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ChatMsgPushListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// In the same process the Stub itself is returned, and calls run as plain Java calls
			// without parcels.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ChatMsgPushListener)
				return (ChatMsgPushListener) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside 1 to 5 go to Binder's default handling, so the default branch below
			// only ever sees code 5.
			if (code < 1 || code > 5)
				return super.onTransact(code, data, reply, flags);
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
			case 1:
				onConnected();
				break;
			case 2:
				onDisconnected();
				break;
			case 3:
				onException();
				break;
			case 4:
				// The leading int mirrors Proxy.call: nonzero means a ContentValues follows, and 0
				// means null was sent.
				onMessageReceived(data.readInt() != 0 ? ContentValues.CREATOR.createFromParcel(data) : null);
				break;
			default:
				onMessageSent();
				break;
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements ChatMsgPushListener {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private void call(int code, ContentValues message, boolean hasMessage) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (hasMessage) {
						if (message != null) {
							data.writeInt(1);
							message.writeToParcel(data, 0);
						} else {
							data.writeInt(0);
						}
					}
					// Flags 0 makes the call synchronous, and reply.readException rethrows any
					// exception the receiving side reported.
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onConnected() throws RemoteException {
				call(1, null, false);
			}

			@Override
			public void onDisconnected() throws RemoteException {
				call(2, null, false);
			}

			@Override
			public void onException() throws RemoteException {
				call(3, null, false);
			}

			@Override
			public void onMessageReceived(ContentValues message) throws RemoteException {
				call(4, message, true);
			}

			@Override
			public void onMessageSent() throws RemoteException {
				call(5, null, false);
			}
		}
	}

	/** Listener with empty defaults; the chat screen overrides what it needs. */
	abstract class ChatMsgPushCallback extends Stub {

		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onException() {
		}

		@Override
		public void onMessageReceived(ContentValues message) throws RemoteException {
		}

		@Override
		public void onMessageSent() {
		}

		/**
		 * This method has no transaction code, so no Proxy call reaches it; only direct calls in
		 * the same process do.
		 */
		public void onReconnecting() {
		}

		public void onClosed() {
		}
	}
}
