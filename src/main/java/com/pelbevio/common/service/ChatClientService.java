/*
 * Runs the chat push connection as a bound service. onCreate reads the host and port from this
 * service's manifest metadata, builds the ChatMsgPushManager, gives it the writable database and
 * the preference cache, then connects and sends a keep-alive if the connect succeeded. Bound
 * clients get mLocalBinder, whose AIDL methods all forward to that manager, so they depend on
 * onCreate having set it up. onDestroy disconnects and ends the process.
 */
package com.pelbevio.common.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.RemoteException;

import com.pelbevio.ChatClient;
import com.pelbevio.ChatMsgPushListener;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;

/**
 * 聊天服务，通过AIDL向客户端提供消息推送连接<br>
 * 远程主机与端口从服务的元数据中读取
 */
public class ChatClientService extends Service {
	private String TAG = this.getClass().getSimpleName();
	
	public static String CLIENT_STATUS = "CLIENT_STATUS";
	public static int STATUS_IN_CHATROOM = 1;
	public static int STATUS_OUT_CHATROOM = 0;
	public static String CURRENT_CIRCLEID = "CURRENT_CIRCLEID";
	public static int DEFAULT_CIRCLEID = 0;
	// 将收到的消息状态改为未读
	public final static String ACTION_MARK_UNREADMESSAGE = "ACTION_MARK_UNREADMESSAGE";
	public final static String ACTION_MARK_UNREADLOGMESSAGE = "ACTION_MARK_UNREADLOGMESSAGE";
	public final static String UNREAD_MESSAGE_CIRCLDID = "UNREAD_MESSAGE_CIRCLDID";

	// 数据库操作相关
	private AppDatabaseHelper dbOpenHelper;
	private SQLiteDatabase mSqLiteDatabase;

	// io配置相关
	private ChatMsgPushManager mChatMsgPushManager;

	/** SharedPreferences帮助类 */
	private PrefsHelper mSharedPreferencesHelper;

	private boolean isConnected;

	/**
	 * 获取聊天核心框架数据库建表sql代码，服务于主框架
	 * 
	 * @return tableSql
	 */
	public static String[] getSqls() {
		// Each of the five statements is guarded by "if not exists", so the main framework can run
		// them on every start without failing on tables that already exist.
		return new String[] { DataBaseTableSql.createChatMsgTable,
				DataBaseTableSql.createCircleMemeberTable,
				DataBaseTableSql.createCircleInfoTable,
				DataBaseTableSql.createReadNoticeLogTable,
				DataBaseTableSql.createMessageReceiveLogTable };
	}
	@Override
	public void onCreate() {
		super.onCreate();
		dbOpenHelper = AppDatabaseHelper.getInstance();

		mSharedPreferencesHelper = ((MyApplication) getApplication())
				.getGlobalCache();

		// 根据元数据设置远程主机以及主机端口
		try {
			PackageManager pm = getPackageManager();
			// GET_META_DATA is needed or metaData is null; "port" must be a decimal string,
			// because parseInt throws NumberFormatException and this catch handles only
			// NameNotFoundException.
			ServiceInfo srvInfo = pm.getServiceInfo(new ComponentName(this,
					getClass()), PackageManager.GET_META_DATA);
			String host = srvInfo.metaData.getString("host");
			int port = Integer.parseInt(srvInfo.metaData.getString("port"));
			
			mChatMsgPushManager = ChatMsgPushManager.getInstance(this, host, port);
			mSqLiteDatabase = dbOpenHelper.getWritableDatabase();
			mChatMsgPushManager.setSqliteDataBase(mSqLiteDatabase);
			mChatMsgPushManager
					.setSharedPreferencesHelper(mSharedPreferencesHelper);
			
			// 连接远程主机
			isConnected = ChatMsgPushManager.connect();
			// The keep-alive is sent only after a successful connect; the result is also stored
			// for isConnected.
			if (isConnected()) {
				mChatMsgPushManager.sendKeppAliveMessage();
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 是否已连接
	 * 
	 * @return
	 */
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * @param isConnected
	 *            the isConnected to set
	 */
	private void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return mLocalBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after killing it, possibly with a
		// null intent, which this method ignores.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Killing its own pid after disconnecting stops every component in this process, not only
		// this service.
		mChatMsgPushManager.disConnect();
		// 杀死进程
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Calls from clients arrive on binder threads and are passed straight to the manager.
	 */
	ChatClient.Stub mLocalBinder = new ChatClient.Stub() {

		@Override
		public void setChatMsgPushListener(ChatMsgPushListener chatMsgPushListener) throws RemoteException {
			mChatMsgPushManager.setChatMsgPushListener(chatMsgPushListener);
		}
		
		@Override
		public boolean sendMessage(ContentValues message) throws RemoteException {
			return mChatMsgPushManager.sendMessage(message);
		}

		@Override
		public void setCurrentStatus(int status,int circleid) throws RemoteException {
			mChatMsgPushManager.setCurrentStatus(status, circleid);
		}

		
	};
	

}
