/*
 * Defines a cross-process chat contract with three calls: register a push listener, send a message
 * given as ContentValues, and report a status for a circle. Stub receives Binder transactions and
 * hands each one to its implementing subclass. Proxy turns each call into a Parcel and sends it
 * through a remote IBinder. asInterface chooses between the local object and a Proxy. Each Proxy
 * method writes fields in the exact order the matching onTransact case reads them, so both sides
 * must change together.
 */
package com.pelbevio;

import android.content.ContentValues;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ChatClient extends IInterface {

	void setChatMsgPushListener(ChatMsgPushListener listener) throws RemoteException;

	boolean sendMessage(ContentValues message) throws RemoteException;

	void setCurrentStatus(int status, int circleId) throws RemoteException;

	static abstract class Stub extends Binder implements ChatClient
	{
		/**
		 * Every Proxy call writes this descriptor as the interface token, and onTransact checks it
		 * with enforceInterface. The code repeats it as a literal, so a change must be made
		 * everywhere it appears.
		 */
		private static final String DESCRIPTOR = "com.pelbevio.IAidlChatClientInterface";
		/**
		 * Proxy passes the same numbers 1 to 3 as literals to transact, and onTransact matches
		 * them as literals in its case labels.
		 */
		static final int TRANSACTION_setChatMsgPushListener = 1;
		static final int TRANSACTION_sendMessage = 2;
		static final int TRANSACTION_setCurrentStatus = 3;

		public Stub()
		{
			attachInterface(this, "com.pelbevio.IAidlChatClientInterface");
		}

		public static ChatClient asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			// If the binder lives in this process, this returns the Stub that the constructor
			// attached, and calls skip parceling. Otherwise a Proxy wraps the remote binder.
			IInterface iin = obj.queryLocalInterface("com.pelbevio.IAidlChatClientInterface");
			if ((iin != null) && ((iin instanceof ChatClient)))
				return (ChatClient)iin;
			return new ChatClient.Stub.Proxy(obj);
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException
		{
			ContentValues messageValues;
			int status;
			int circleId;
			switch (code)
			{
			default:
				return super.onTransact(code, data, reply, flags);
			// Replies with the descriptor string alone, with no interface check, and reports the
			// code as handled.
			case 1598968902:
				reply.writeString("com.pelbevio.IAidlChatClientInterface");
				return true;
			case 1:
				data.enforceInterface("com.pelbevio.IAidlChatClientInterface");
				ChatMsgPushListener listener = ChatMsgPushListener.Stub.asInterface(data.readStrongBinder());
				setChatMsgPushListener(listener);
				reply.writeNoException();
				break;
			case 2:
				data.enforceInterface("com.pelbevio.IAidlChatClientInterface");
				// A leading int flags whether a ContentValues follows: 0 means the caller passed
				// null, which mirrors Proxy.sendMessage.
				if (data.readInt() != 0)
					messageValues = ContentValues.CREATOR.createFromParcel(data);
				else {
					messageValues = null;
				}
				boolean startsValue = sendMessage(messageValues);
				reply.writeNoException();
				// The boolean result travels as an int after the exception header: 1 for true, 0
				// for false.
				reply.writeInt(startsValue?1:0);
				return true;
				case 3:
					data.enforceInterface("com.pelbevio.IAidlChatClientInterface");
					 status = data.readInt();
					circleId = data.readInt();
					setCurrentStatus(status, circleId);
					reply.writeNoException();
			}
			return true;
		}

		private static class Proxy implements ChatClient
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				this.mRemote = remote;
			}

			public IBinder asBinder()
			{
				return this.mRemote;
			}

			public void setChatMsgPushListener(ChatMsgPushListener listener)
				throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken("com.pelbevio.IAidlChatClientInterface");
					// A null listener is sent as a null binder instead of calling asBinder on
					// null.
					IBinder iBinder=null;
					if(listener!=null){
						iBinder=listener.asBinder();
					}

					_data.writeStrongBinder(iBinder);
					this.mRemote.transact(1, _data, _reply, 0);
					// readException rethrows any exception the remote side recorded in place of
					// writeNoException, before the call returns.
					_reply.readException();
				}
				finally
				{
					// Both parcels come from a pool through obtain and are returned in finally, so
					// they are released even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean sendMessage(ContentValues messageValues)
				throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken("com.pelbevio.IAidlChatClientInterface");
					if (messageValues != null)
					{
						_data.writeInt(1);
						messageValues.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					this.mRemote.transact(2, _data, _reply, 0);
					_reply.readException();
					// Reads the int the Stub writes after its exception header; any nonzero value
					// counts as true.
					int i = _reply.readInt();
					return i != 0;
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}


			@Override
			public void setCurrentStatus(int status, int circleId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();

				try
				{
					_data.writeInterfaceToken("com.pelbevio.IAidlChatClientInterface");
					_data.writeInt(status);
					_data.writeInt(circleId);
					mRemote.transact(3, _data, _reply, 0);
					_reply.readException();

				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
