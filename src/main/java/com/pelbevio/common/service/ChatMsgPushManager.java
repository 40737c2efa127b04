/*
 * Keeps one MINA text-line socket connection to a chat push server and turns each incoming JSON
 * line into database rows, sounds, broadcasts, listener callbacks and acknowledgement lines.
 * getInstance stores host, port, context and table name in static fields, and connect() then
 * blocks on a pooled task that opens the session; setSqliteDataBase and setSharedPreferencesHelper
 * must be called before messages arrive, because the handlers write through those fields.
 * ClientSessionHandler sends arrays (offline batches) to OffLineMsgDbInsertTask and objects
 * (online messages) through insertOtherMessage, and answers each with a _RESP line.
 * ReconnectFilter reopens the session after every close, and media bodies are fetched from OSS
 * into local cache files before or after their rows are stored.
 */
package com.pelbevio.common.service;

import okhttp3.Request;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.pelbevio.R;
import com.pelbevio.ChatMsgPushListener;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.MediaUtils;
import com.pelbevio.common.util.NetworkStateManager;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.oss.OssClientManager;
import com.pelbevio.common.util.manager.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection objects, host and port are static and shared, so the inner handler, the reconnect
 * filter and the static connect() all work on the same session whichever reference reaches them.
 */
public class ChatMsgPushManager {
    /**
     * Created eagerly, so the constructor, and with it the first connector, exists before
     * getInstance or connect is called.
     */
    private static ChatMsgPushManager ourInstance = new ChatMsgPushManager();

    private static NioSocketConnector mNioSocketConnector;
    private static ConnectFuture mConnectFuture;
    /**
     * The current session; connect() and ReconnectFilter replace it, exceptionCaught sets it to
     * null, and every send method checks it for null and isConnected before writing.
     */
    private static IoSession mIoSession;

    private static String HOST;
    /**
     * Holds the server port given to getInstance.
     */
    private static int POST;
    /**
     * Cached connection state: connect() sets it from the session and skips dialling while it is
     * true, disConnect clears it, and reconnects made by ReconnectFilter replace mIoSession
     * without changing it.
     */
    private static boolean isConnected;
    /**
     * Runs the blocking connect task for connect(); this pool is separate from the one the
     * ExecutorFilter uses for session events.
     */
    private static ExecutorService mExecutorService = Executors.newCachedThreadPool();

    private SQLiteDatabase mSqLiteDatabase;
    private PrefsHelper mSharedPreferencesHelper;
    /**
     * Seconds, as KeepAliveFilter expects: after 60 s without reading anything a keep-alive
     * request is sent, and after 10 more seconds without a reply the session is closed, which in
     * turn starts ReconnectFilter.
     */
    private int mKeepAliveRequestInterval = 60;
    private int mkeepAliveRequestTimeout = 10;
    /**
     * 2 * 1024 * 1024 = 2,097,152; used as both the decoder and the encoder limit, so a longer
     * line is rejected by the codec in either direction.
     */
    private int mMaxLineLength = 2 * 1024 * 1024; //消息的最大长度，默认是2M
    private int RECONNECTINTERVAL = 3000;//自动重连时间长
    /**
     * Milliseconds; bounds how long connect() waits in awaitUninterruptibly before reporting
     * failure.
     */
    private int CONNECTTIMEOUT_MILLIS = 2500;
    private static Context mContext;
    private String TAG = "Message";
    /**
     * Refreshed on every getInstance call; the insert and update methods below read
     * UserSession.getChatMessageTable() directly instead.
     */
    private static String myChatMesssageTableName;
    /**
     * Kept only so the next messageDisturb call can release the previous pool before replacing it.
     */
    private SoundPool mSoundPool;

    /**
     * Private: the single instance is ourInstance.
     */
    private ChatMsgPushManager() {
        initConnector();
    }

    /**
     * Builds the connector with its filter chain and handler.
     */
    private void initConnector() {

        // A fresh connector each time; connect() calls this again when disConnect has disposed the
        // previous connector, because a disposed connector cannot dial.
        mNioSocketConnector = new NioSocketConnector();
        mNioSocketConnector.setConnectTimeoutMillis(CONNECTTIMEOUT_MILLIS);//设置连接超时时间
        //设置重连
        mNioSocketConnector.getFilterChain().addFirst("reconnection", new ReconnectFilter(RECONNECTINTERVAL));

        // 设置编码过滤器
        TextLineCodecFactory mLineCodecFactory = new TextLineCodecFactory(Charset.forName("UTF-8"));
        mLineCodecFactory.setDecoderMaxLineLength(mMaxLineLength);
        mLineCodecFactory.setEncoderMaxLineLength(mMaxLineLength);
        mNioSocketConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(mLineCodecFactory));
        // Added after the codec, so keep-alive requests and replies pass through the text-line
        // codec like ordinary lines; READER_IDLE means only silence from the server, not from this
        // client, triggers a request.
        mNioSocketConnector.getFilterChain().addLast("keepalive",
                new KeepAliveFilter(new ChatMsgKeepAliveFactoryImp(), IdleStatus.READER_IDLE,
                        KeepAliveRequestTimeoutHandler.CLOSE, mKeepAliveRequestInterval, mkeepAliveRequestTimeout));
        // The handler is installed before any connection; setChatMsgPushListener and connect()
        // later reach it through getHandler().
        mNioSocketConnector.setHandler(new ClientSessionHandler());
        // Last in the chain, so handler callbacks run on pool threads rather than the I/O
        // processor thread; the handler blocks on write futures and OSS downloads, which would
        // otherwise hold that thread.
        mNioSocketConnector.getFilterChain().addLast("exceutor", new ExecutorFilter(Executors.newCachedThreadPool()));


    }

    /**
     * Must run before connect(), which dials HOST and POST; each call overwrites the static host,
     * port, context and table name but returns the same instance.
     */
    public static ChatMsgPushManager getInstance(Context context, String host, int port) {
        myChatMesssageTableName = UserSession.getChatMessageTable();
        HOST = host;
        POST = port;
        mContext = context;
        return ourInstance;
    }

    /**
     * Blocks the calling thread: the connect task is submitted to mExecutorService and its result
     * awaited with get(), so the call can last up to the 2500 ms connect timeout. Without network
     * it returns false at once; when already connected it returns true without dialling.
     */
    public static boolean connect() {
        if (ourInstance != null) {
            if (!NetworkStateManager.isNetworkAvailable()) {
                isConnected = false;
                return isConnected;
            }
            if (!isConnected) {
                FutureTask<Boolean> longFutureTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try {
                            //开始建立连接
                            if (mNioSocketConnector.isDisposed()) {
                                // A rebuilt connector gets a new ClientSessionHandler from
                                // initConnector; putting the old handler back keeps the listener
                                // registered through setChatMsgPushListener.
                                IoHandler handler = mNioSocketConnector.getHandler();
                                ourInstance.initConnector();
                                mNioSocketConnector.setHandler(handler);
                            }
                            InetSocketAddress address = new InetSocketAddress(HOST, POST);
                            mConnectFuture = mNioSocketConnector.connect(address);
                            // Recorded so ReconnectFilter can call connect() with no address and
                            // reach the same server.
                            mNioSocketConnector.setDefaultRemoteAddress(address);
                            mConnectFuture.awaitUninterruptibly();//等待是否连接成功，相当于是转异步执行为同步执行。

                            //连接成功后获取会话对象。如果没有上面的等待，由于connect()方法是异步的，
                            //connect()执行后，很可能此处的future.getSession()为null。
                            if (mConnectFuture.isConnected()) {
                                mIoSession = mConnectFuture.getSession();
                            } else {
                                isConnected = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mConnectFuture.getException().printStackTrace();
                            isConnected = false;
                        }
                        // A session obtained now or earlier decides the result; with no session
                        // the flag set above is returned.
                        return mIoSession != null ? mIoSession.isConnected() : isConnected;
                    }
                });
                mExecutorService.submit(longFutureTask);
                try {
                    // An ExecutionException or InterruptedException from get() counts as not
                    // connected.
                    isConnected = longFutureTask.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    isConnected = false;
                }
            }
        }
        return isConnected;
    }

    private int getUserId() {
        // optInt yields 0 when the user info has no userId.
        return UserSession.getUserInfo().optInt("userId");
    }

    private String getUserPhone() {
        return UserSession.getUserInfo().optString("phone");
    }

    public void setSqliteDataBase(SQLiteDatabase sqliteDatabase) {
        mSqLiteDatabase = sqliteDatabase;
    }

    public void setSharedPreferencesHelper(PrefsHelper sharedPreferencesHelper) {
        mSharedPreferencesHelper = sharedPreferencesHelper;
    }


    public void setChatMsgPushListener(ChatMsgPushListener pushEventListener) {
        // The listener lives on the handler, so it survives the connector rebuild in connect();
        // with any other handler type the call does nothing.
        if (mNioSocketConnector != null && mNioSocketConnector.getHandler() != null && mNioSocketConnector.getHandler() instanceof ClientSessionHandler) {
            ((ClientSessionHandler) (mNioSocketConnector.getHandler())).setPushEventListener(pushEventListener);
        }
    }

    /**
     * Maps an incoming server object to chat-table columns: MSG_TO becomes CIRCLE_ID, MSG_TO_USER
     * becomes TO_ID, and BODY's BODY_TYPE and BODY_STR become MSG_BODY_TYPE and MSG_CONTENT. Any
     * exception, such as a missing BODY leaving msgBody null, yields null, which
     * dispatchResponseMessage skips.
     */
    private ContentValues conversionToOtherMessageResp(JSONObject message) {
        ContentValues contentValues = null;
        try {
            JSONObject msgBody = message.optJSONObject("BODY");
            String messageBodyType = msgBody.optString("BODY_TYPE");

            contentValues = new ContentValues();
            contentValues.put("MSG_ID", message.optString("MSG_ID"));
            contentValues.put("SUPER_ID", message.optString("SUPER_ID"));
            contentValues.put("MSG_FROM", message.optInt("MSG_FROM"));
            contentValues.put("CIRCLE_ID", message.optInt("MSG_TO"));
            contentValues.put("MSG_TIME", message.optString("MSG_TIME"));
            contentValues.put("MSG_TYPE", message.optString("MSG_TYPE"));
            contentValues.put("MSG_BODY_TYPE", messageBodyType);
            contentValues.put("MSG_CONTENT", msgBody.optString("BODY_STR"));
            // Both flags start at 1; dispatchOtherOnLineMessage overwrites them per case before
            // storing.
            contentValues.put("IS_HEARD", 1);
            contentValues.put("IS_READ", 1);
            // WELCOME forces 5 and REFUSE forces 3 whatever the server sent; for example a REFUSE
            // body with STATUS 1 is stored with STATUS 3, while any other body type keeps its
            // STATUS, or 0 when it is absent.
            contentValues.put("STATUS", messageBodyType.equals("WELCOME") ? 5 : messageBodyType.equals("REFUSE") ? 3 : message.optInt("STATUS"));
            contentValues.put("TO_ID", message.optString("MSG_TO_USER"));
        } catch (Exception e) {
            e.printStackTrace();
            contentValues = null;
        }

        return contentValues;
    }

    /**
     * Writes a ready-made line; the text-line codec adds the delimiter. Waits for the write to
     * finish and returns false when there is no connected session or the write did not complete.
     */
    public boolean sendResponseMessage(final String responseMessage) {
        boolean isWrite = false;
        if (mIoSession != null && mIoSession.isConnected()) {
            WriteFuture mWriteFuture = mIoSession.write(responseMessage);
            if (mWriteFuture != null) {
                mWriteFuture.awaitUninterruptibly();
                isWrite = mWriteFuture.isWritten();
            }
        }
        return isWrite;
    }

    public boolean sendMessage(ContentValues clientPushMessage) {
        boolean isWrite = false;
        if (mIoSession != null && mIoSession.isConnected()) {
            // Uses the String overload, the reverse of the incoming mapping, so the wire form
            // nests MSG_BODY_TYPE and MSG_CONTENT under BODY again.
            String message = conversionToOtherMessageResp(clientPushMessage);
            Log.i(TAG, "发送数据:" + message);
            WriteFuture mWriteFuture = mIoSession.write(message);
            if (mWriteFuture != null) {
                mWriteFuture.awaitUninterruptibly();
                isWrite = mWriteFuture.isWritten();
            }
        }
        return isWrite;
    }

    /**
     * Heartbeat built from the logged-in user; without user info nothing is built and false is
     * returned. ReconnectFilter sends one right after each reconnect.
     */
    public boolean sendKeppAliveMessage() {
        boolean isWrite = false;
        JSONObject sendMessageJSON = null;

        try {
            JSONObject userInfo = UserSession.getUserInfo();
            if (userInfo != null) {
                sendMessageJSON = new JSONObject();
                int userId = UserSession.getUserInfo().optInt("userId");
                // Keeps the suffix in 1..1001: once the counter is above 1000 it resets to 0
                // before the pre-increment, so after an id ending in _1001 the next one ends in
                // _1.
                mMessageId = mMessageId > 1000 ? 0 : mMessageId;

                // Example: user 42 at timestamp T with the counter at 6 gives 42_T_7.
                String messageId = userId + "_" + FriendlyDateUtils.nowShortTimestamp() + "_" + (++mMessageId);
                sendMessageJSON.putOpt("MSG_ID", messageId);
                sendMessageJSON.putOpt("MSG_TYPE", "HEART");
                sendMessageJSON.putOpt("MSG_FROM", userId);
                sendMessageJSON.putOpt("MSG_TOKEN", UserSession.getUserInfo().optString("token"));
                sendMessageJSON.putOpt("MSG_TIME", FriendlyDateUtils.nowDateTimeString());

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (sendMessageJSON != null && mIoSession != null && mIoSession.isConnected()) {
            WriteFuture mWriteFuture = mIoSession.write(sendMessageJSON.toString());
            if (mWriteFuture != null) {
                mWriteFuture.awaitUninterruptibly();
                isWrite = mWriteFuture.isWritten();
            }
        }
        return isWrite;
    }

    /**
     * Order: close the session after queued writes finish (close(false)), cancel the future, then
     * dispose the connector. The dispose is what stops ReconnectFilter, which checks isDisposing
     * after its sleep; a later connect() rebuilds the connector.
     */
    public void disConnect() {
        if (mIoSession != null && mIoSession.isConnected()) {
            mIoSession.close(false);
        }

        if (mConnectFuture != null && mConnectFuture.isConnected()) {
            mConnectFuture.cancel();
        }
        if (mNioSocketConnector != null && !mNioSocketConnector.isDisposed()) {
            mNioSocketConnector.dispose();
        }
        isConnected = false;
    }

    /**
     * Stored on the session, so the values go with it: a session opened by a reconnect starts
     * again at STATUS_OUT_CHATROOM from sessionOpened. Without a connected session the call has no
     * effect.
     */
    public void setCurrentStatus(int status, int circleId) {
        if (mIoSession != null && mIoSession.isConnected()) {
            mIoSession.setAttribute(ChatClientService.CLIENT_STATUS, status);
            mIoSession.setAttribute(ChatClientService.CURRENT_CIRCLEID, circleId);
        }
    }

    /**
     * Reads the status set by sessionOpened or setCurrentStatus; false whenever no connected
     * session exists.
     */
    public boolean isInChatRoom() {
        boolean isInChatRoom = false;
        if (mIoSession != null && mIoSession.isConnected()) {
            int clientStatus = (int) mIoSession.getAttribute(ChatClientService.CLIENT_STATUS);
            if (clientStatus == ChatClientService.STATUS_IN_CHATROOM) {
                isInChatRoom = true;
            }

        }
        return isInChatRoom;
    }


    /**
     * Builds a new SoundPool per call (the builder on Lollipop and later, the legacy constructor
     * with one stream before) and releases the previous one. Sound plays only if isInCurrentCircle
     * is true or the circle's do-not-disturb preference is false; callers pass true to force it.
     * Playback waits for the load to complete.
     */
    private void messageDisturb(boolean isInCurrentCircle, final int circleId) {
        SoundPool soundPool;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        mSoundPool = soundPool;
        soundPool.load(mContext, R.raw.wechat_ring, 1);
        // Per-circle preference key: the circle id followed by the disturb string resource, so
        // circle 12 gives "12" plus that text.
        String disturb_key = circleId + mContext.getResources().getString(R.string.disturb);
        boolean isDisturb = mSharedPreferencesHelper.getBoolean(disturb_key);
        // When the condition fails the sample is still loaded, but no listener is set, so nothing
        // plays.
        if (isInCurrentCircle || !isDisturb) {
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(1, 1, 1, 0, 0, 1);
                }
            });
        }
    }

    /**
     * Stores one online message by body type: media bodies get a local cache path and, when the
     * user is elsewhere, are downloaded first; system bodies trigger side effects and may stay out
     * of the chat table; single social messages go to the unread log table. Other body types are
     * neither stored nor sounded here.
     */
    private void insertOtherMessage(ContentValues contentValues, boolean isInCurrentCircle) {
        String msgBodyType = contentValues.getAsString("MSG_BODY_TYPE");
        int toCircleId = contentValues.getAsInteger("CIRCLE_ID");
        String msgType = contentValues.getAsString("MSG_TYPE");
        String msgContent = contentValues.getAsString("MSG_CONTENT");
        int fromId = contentValues.getAsInteger("MSG_FROM");
        final int circleId = contentValues.getAsInteger("CIRCLE_ID");
        if (ChatDbHelper.isMediaBodyType(msgBodyType)) {
            final ContentValues mMessageContentValues = contentValues;
            String objectMediaPathUnHandle = null;
            String objectKeyUnHandle = null;
            // NOTICE content is itself JSON; its file field is the OSS key, and only that field is
            // replaced by the local path.
            if (msgBodyType.equals("NOTICE")) {
                try {
                    final JSONObject noticeMsgContent = new JSONObject(msgContent);
                    objectMediaPathUnHandle = noticeMsgContent.optString("file");
                    objectKeyUnHandle = objectMediaPathUnHandle;
                    // If the content does not parse, objectKey stays null;
                    // hasNoParentSegment(null) is false, so outside the current circle the message
                    // is dropped.
                    objectMediaPathUnHandle = CacheDirs.getFilePath(objectMediaPathUnHandle, msgBodyType);
                    if (!TextUtils.isEmpty(objectMediaPathUnHandle)) {
                        //设置消息内容中的file为本地文件路径
                        noticeMsgContent.put("file", objectMediaPathUnHandle);
                    }
                    contentValues.put("MSG_CONTENT", noticeMsgContent.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Other media bodies carry the OSS key as the whole content; the stored content
                // becomes the local path.
                objectMediaPathUnHandle = CacheDirs.getFilePath(msgContent, msgBodyType);
                contentValues.put("MSG_CONTENT", objectMediaPathUnHandle);
                objectKeyUnHandle = msgContent;
            }
            final String objectMediaPath = objectMediaPathUnHandle;
            final String objectKey = objectKeyUnHandle;
            if (!isInCurrentCircle) {
                // A key containing a .. segment ends handling here, before any file is created
                // from it.
                if (!hasNoParentSegment(objectKey)) {
                    return;
                }
                final File mediaStorageDir = new File(objectMediaPath);
                GetObjectRequest ossGetObjectRequest = new GetObjectRequest(OssClientManager.bucketName, objectKey);
                OSS ossClientService = OssClientManager.getOssClient();
                if (ossClientService != null) {
                    // waitUntilFinished below makes this handler thread wait until the download
                    // callback has run.
                    ossClientService.asyncGetObject(ossGetObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                        @Override
                        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                            InputStream inputStream = result.getObjectContent();
                            FileOutputStream fileOutputStream = null;
                            try {
                                final byte[] buf = new byte[1024];
                                int len = 0;
                                fileOutputStream = new FileOutputStream(mediaStorageDir);
                                if (!mediaStorageDir.exists()) {
                                    mediaStorageDir.mkdirs();
                                }
                                while ((len = inputStream.read(buf)) != -1) {
                                    fileOutputStream.write(buf, 0, len);
                                }
                                // Duration is read from the downloaded file so the row carries it
                                // on insert.
                                if (msgBodyType.equals("SOUND")) {
                                    int duration = MediaUtils.getAudioDurationSeconds(mContext, objectMediaPath);
                                    mMessageContentValues.put("VOICE_DURATION", duration);
                                }
                                // The row is inserted only after the copy loop succeeds; an
                                // IOException or an onFailure callback leaves no row.
                                ChatMsgPushManager.this.insertChatMsg(mMessageContentValues);
                                fileOutputStream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                            if (clientExcepion != null) {
                                clientExcepion.printStackTrace();
                            }
                        }
                    }).waitUntilFinished();
                }
            } else {
                //如果用户在当前聊天室，则只需要保存到数据库即可
                insertChatMsg(contentValues);
            }
        } else if (ChatDbHelper.isSystemBodyType(msgBodyType)) {
            // System bodies are stored unless the WATCHNOTICE or revoke branch below clears this
            // flag.
            boolean isSaveDb = true;
            // Join requests and refusals are marked read, sounded regardless of the do-not-disturb
            // setting and announced with circle id 0; only JOIN also fetches the sender into the
            // member table.
            if (ChatDbHelper.isJoinRefusal(contentValues)) {
                contentValues.put("IS_READ", 1);
                if (msgType.equals("JOIN")) {
                    //需要下载，并保存圈子成员信息
                    saveUserInfoToCircleMemberTable(toCircleId, fromId);
                }
                //发布消息通知
                messageDisturb(true, 0);
                sendBroadcastUpdateUnReadMsgWhenNotInChatRoom(0);
            }
            if (msgBodyType.equals("WELCOME")) {

                // WELCOME content is the id of the accepted user; non-numeric content leaves 0,
                // which skips marking the join request as handled, though sound and broadcast
                // still happen.
                int join_request_success_userId = 0;
                try {
                    join_request_success_userId = Integer.valueOf(msgContent);
                    //需要下载，并保存圈子成员信息
                    saveUserInfoToCircleMemberTable(toCircleId, join_request_success_userId);
                } catch (NumberFormatException e) {

                }
                //发布消息通知
                messageDisturb(true, 0);
                sendBroadcastUpdateUnReadMsgWhenNotInChatRoom(0);
                if (join_request_success_userId != 0) {
                    //处理加入请求
                    ChatDbHelper.markJoinRequestHandled(mSqLiteDatabase, String.valueOf(join_request_success_userId), String.valueOf(toCircleId));
                }

            }
            if (msgBodyType.equals("WATCHNOTICE")) {
                isSaveDb = false;
                // Read receipts go to their own record store instead of the chat table.
                ChatDbHelper.saveReadNoticeRecord(mSqLiteDatabase, contentValues);
            }
            if (ChatDbHelper.isRevokeType(msgType)) {
                isSaveDb = false;
                // Inside the current circle a revoke is neither stored nor applied here.
                if (!isInCurrentCircle) {
                    //如果用户不在当前圈子，则不需要父消息设置为已读
                    contentValues.put("IS_READ", 0);
                    revokeMessageWhenNotInChatRoom(contentValues);
                }
            }

            if (isSaveDb) {
                insertChatMsg(contentValues);
            }
        } else if (ChatDbHelper.isSingleSocialMessage(contentValues)) {
            messageDisturb(true, 0);
            insertUnReadLogTable(contentValues);
        }
    }

    private void revokeMessageWhenNotInChatRoom(final ContentValues sonMessage) {
        // Passes false where the offline path in filterOfflineMessages passes true.
        ChatDbHelper.revokeMessage(mSqLiteDatabase, sonMessage, false);
    }

    /**
     * Tells the server the current user left circleId, using the stored user id and token; both
     * callbacks ignore the result.
     */
    private void postQuitCircle(final int circleId) {
        JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("circleId", circleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://server.example/circle/quitCircle.jspx", parames, new HttpClient.HttpCallback<JSONObject>(mContext) {
            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onError(Request request, Exception e) {
            }
        });
    }

    /**
     * The int form announces unread chat messages for a circle; join and welcome handling pass 0.
     */
    private void sendBroadcastUpdateUnReadMsgWhenNotInChatRoom(final int circleIds) {
        Intent intent = new Intent("ACTION_MARK_UNREADMESSAGE");
        intent.putExtra("circleId", circleIds);
        mContext.sendBroadcast(intent);
    }

    /**
     * The String form announces a new unread log entry with its body type, used for single social
     * messages when no chat screen is open.
     */
    private void sendBroadcastUpdateUnReadMsgWhenNotInChatRoom(final String messageBodyType) {
        Intent intent = new Intent("ACTION_MARK_UNREADLOGMESSAGE");
        intent.putExtra("messageBodyType", messageBodyType);
        mContext.sendBroadcast(intent);
    }

    /**
     * The notification id is fixed at 1 and the PendingIntent uses request code 0 with
     * FLAG_UPDATE_CURRENT, so each call replaces the previous notification and its extras. Before
     * API 16 an empty Notification is used instead of the builder's result; default sound and
     * vibration are added either way.
     */
    private void sendNotification(final Bundle bundle, String title) {
        // 首先获取系统的NotificationManager服务
        NotificationManager manager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.notification);
        builder.setTicker(title);
        builder.setWhen(System.currentTimeMillis());
        Intent intent = new Intent(mContext, ChattingAndCameraListActivity.class);
        intent.putExtras(bundle);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle("新消息");
        builder.setContentText(title);
        builder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
        } else {
            notification = new Notification();
        }
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        manager.notify(1, notification);
    }

    /**
     * Reverse of the JSONObject overload, producing the wire form: CIRCLE_ID goes to MSG_TO, TO_ID
     * to MSG_TO_USER, and body type and content into a nested BODY. A JSONException stops filling,
     * but the partial object is still returned.
     */
    private String conversionToOtherMessageResp(ContentValues clientMessage) {
        JSONObject messageJson = new JSONObject();
        JSONObject messageBody = new JSONObject();
        try {
            messageJson.put("MSG_ID", clientMessage.getAsString("MSG_ID"));
            messageJson.put("SUPER_ID", clientMessage.getAsString("SUPER_ID"));
            messageJson.put("MSG_FROM", clientMessage.getAsInteger("MSG_FROM"));
            messageJson.put("MSG_TO_USER", clientMessage.getAsInteger("TO_ID"));
            messageJson.put("MSG_TO", clientMessage.getAsInteger("CIRCLE_ID"));
            messageJson.put("MSG_TIME", clientMessage.getAsString("MSG_TIME"));
            messageJson.put("MSG_TYPE", clientMessage.getAsString("MSG_TYPE"));

            messageBody.put("BODY_TYPE", clientMessage.getAsString("MSG_BODY_TYPE"));
            messageBody.put("BODY_STR", clientMessage.getAsString("MSG_CONTENT"));
            messageJson.put("BODY", messageBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageJson.toString();
    }

    /**
     * Session event handler; because of the ExecutorFilter its callbacks run on pool threads. It
     * owns the listener and all incoming dispatch.
     */
    class ClientSessionHandler extends IoHandlerAdapter {
        ChatMsgPushListener pushEventListener;

        public void setPushEventListener(ChatMsgPushListener pushEventListener) {
            this.pushEventListener = pushEventListener;
        }

        public ClientSessionHandler() {
            super();
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
        }

        /**
         * Only fills a missing status, so a value already on the session is left alone.
         */
        @Override
        public void sessionOpened(IoSession session) throws Exception {
            if (pushEventListener != null && session != null && session.isConnected()) {
                pushEventListener.onConnected();
            }
            if (session != null && !session.containsAttribute(ChatClientService.CLIENT_STATUS)) {
                session.setAttribute(ChatClientService.CLIENT_STATUS, ChatClientService.STATUS_OUT_CHATROOM);
            }
        }

        /**
         * ReconnectFilter forwards the close to the next filter before retrying, so this handler
         * sees the close before any reconnect attempt completes.
         */
        @Override
        public void sessionClosed(IoSession session) throws Exception {
            session.removeAttribute(ChatClientService.CLIENT_STATUS);
            if (pushEventListener != null) {
                pushEventListener.onDisconnected();
            }
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        }

        /**
         * When the server closes its side, the session is closed at once, which passes through
         * ReconnectFilter and starts reconnection.
         */
        @Override
        public void inputClosed(IoSession session) throws Exception {
            session.closeNow();
        }

        /**
         * Clears the shared session so send methods report false until connect() or
         * ReconnectFilter installs a new one. The listener is called only while a context is set,
         * and exceptions it throws are swallowed.
         */
        @Override
        public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
            ChatMsgPushManager.mIoSession = null;
            cause.printStackTrace();
            if (!(cause instanceof SocketException)) {
                cause.printStackTrace();
            }
            if (pushEventListener != null && ChatMsgPushManager.mContext != null) {
                try {
                    pushEventListener.onException();
                } catch (Exception e) {
                    if (e instanceof SocketException) {
                        cause.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            // The codec delivers each decoded line as one String; blank lines are dropped.
            if (message instanceof String) {
                String messageJsonStr = message.toString();
                if (!TextUtils.isEmpty(messageJsonStr)) {
                    dispatchResponseMessage(messageJsonStr);
                }
            }
        }

        /**
         * Runs for every response the server sends: if the local table holds a QUIT message with
         * that id in that circle, the quit is confirmed to the server and the circle list is told
         * to refresh.
         */
        private void handleMyQuitCircleMessageResp(ContentValues myQuitMessageResp) {
            Log.d(TAG, "收到自己退出圈子的消息");
            String messageId = myQuitMessageResp.getAsString("MSG_ID");
            int messageCircleId = myQuitMessageResp.getAsInteger("CIRCLE_ID");
            boolean hasQuitMessageResp = ChatDbHelper.hasMessageOfBodyType(mSqLiteDatabase, messageId, messageCircleId, "QUIT");

            if (hasQuitMessageResp) {
                postQuitCircle(messageCircleId);
                //发送广播，刷新圈子列表
                ChatMsgPushManager.mContext.sendBroadcast(new Intent("ACTION_ONREFRESH"));
            }

        }

        /**
         * Responses carry only type, id, target circle and status, so the result has no
         * MSG_BODY_TYPE and handDownMessage sees a null body type.
         */
        private ContentValues conversionToMiniMessageResp(JSONObject mini) {
            ContentValues contentValues = null;
            try {
                contentValues = new ContentValues();
                contentValues.put("MSG_TYPE", mini.optString("MSG_TYPE"));
                contentValues.put("MSG_ID", mini.optString("MSG_ID"));
                contentValues.put("CIRCLE_ID", mini.optInt("MSG_TO"));
                contentValues.put("STATUS", mini.optInt("STATUS"));
                handleMyQuitCircleMessageResp(contentValues);
            } catch (Exception e) {
                e.printStackTrace();
                contentValues = null;
            }
            return contentValues;
        }

        /**
         * JOIN, GROUP, SINGLE and REVOKE get a _RESP suffix; any other type returns null and
         * callers reuse it unchanged, so HEART is answered as HEART.
         */
        private String getResponseMessageType(String messageType) {
            return messageType.equals("JOIN") ? "JOIN_RESP" : messageType.equals("GROUP") ? "GROUP_RESP" : messageType.equals("SINGLE") ? "SINGLE_RESP" : messageType.equals("REVOKE") ? "REVOKE_RESP" : null;
        }

        /**
         * Turns each element into an acknowledgement in place and sends the whole array as one
         * line. For example {MSG_ID:"a", MSG_TYPE:"GROUP", MSG_TO:7, BODY:{...}} becomes
         * {MSG_ID:"a", MSG_TYPE:"GROUP_RESP", MSG_TO:7, MSG_FROM:own id}. A JSONException aborts
         * before anything is sent.
         */
        private void responseOffLineMessage(JSONArray responseJsonArray) {
            try {
                for (int i = 0; i < responseJsonArray.length(); i++) {
                    JSONObject messageJson = responseJsonArray.optJSONObject(i);
                    if (messageJson != null) {
                        String messageType = messageJson.optString("MSG_TYPE");
                        String responseMessageType = getResponseMessageType(messageType);
                        responseMessageType = (responseMessageType == null ? messageType : responseMessageType);
                        messageJson.putOpt("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
                        messageJson.remove("SUPER_ID");
                        messageJson.putOpt("MSG_FROM", getUserId());
                        messageJson.remove("STATUS");
                        messageJson.remove("MSG_TOKEN");
                        messageJson.putOpt("MSG_TYPE", responseMessageType);
                        messageJson.remove("MSG_TO_USER");
                        messageJson.remove("BODY");
                        messageJson.remove("MSG_TIME");
                    }
                }
                sendResponseMessage(responseJsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same reduction for one online message. It must run after the message has been converted
         * and dispatched, because it strips fields from that same JSONObject; incoming responses
         * get no acknowledgement.
         */
        private void responseOnLineMessage(JSONObject responseJson) {
            try {
                String messageType = responseJson.optString("MSG_TYPE");
                String responseMessageType = getResponseMessageType(messageType);
                responseMessageType = (responseMessageType == null ? messageType : responseMessageType);
                responseJson.putOpt("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
                responseJson.putOpt("MSG_FROM", getUserId());

                //构造返回消息
                if (!ChatDbHelper.isResponseMessage(responseJson)) {
                    responseJson.remove("SUPER_ID");
                    responseJson.remove("STATUS");
                    responseJson.remove("MSG_TOKEN");
                    responseJson.putOpt("MSG_TYPE", responseMessageType);
                    responseJson.remove("MSG_TO_USER");
                    responseJson.remove("BODY");
                    responseJson.remove("MSG_TIME");
                    sendResponseMessage(responseJson.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sound and the unread broadcast do not depend on a registered listener. Exceptions thrown
         * while handling are swallowed.
         */
        private void handDownMessage(boolean isInCurrentCircle, ContentValues messageResp) {
            String messageType = messageResp.getAsString("MSG_TYPE");
            String messageBodyType = null;
            if (messageResp.containsKey("MSG_BODY_TYPE")) {
                messageBodyType = messageResp.getAsString("MSG_BODY_TYPE");
            }
            int circleId = 0;
            if (messageResp.containsKey("CIRCLE_ID")) {
                circleId = messageResp.getAsInteger("CIRCLE_ID");
            }
            if (messageResp == null || ChatMsgPushManager.mContext == null) {
            } else {
                final ChatMsgPushListener mPushEventListener = this.pushEventListener;
                try {
                    {
                        //申请其他圈子后，在圈子外，不需要回调消息
                        if (mPushEventListener != null && (isInCurrentCircle || !ChatDbHelper.isJoinRefusal(messageResp))) {
                            this.pushEventListener.onMessageReceived(messageResp);
                        }
                        // Revokes and messages for the current circle make no sound and send no
                        // broadcast from here.
                        if (!isInCurrentCircle && !ChatDbHelper.isRevokeType(messageType)) {
                            // Join and refusal notices force the sound and are broadcast with
                            // circle id 0.
                            if (ChatDbHelper.isJoinRefusal(messageResp)) {
                                circleId = 0;
                                messageDisturb(true, circleId);
                            } else if (TextUtils.isEmpty(messageBodyType)) {
                            } else if (ChatDbHelper.isMediaBodyType(messageBodyType) || ChatDbHelper.isSystemBodyType(messageBodyType)) {
                                // WATCHNOTICE is silent but still broadcast; other media and
                                // system bodies honour the do-not-disturb preference.
                                if (!messageBodyType.equals("WATCHNOTICE")) {
                                    messageDisturb(false, circleId);
                                }
                            } else {
                                Log.d(TAG, "不支持的消息类型:" + messageBodyType);
                            }
                            //发送广播，更新未读消息
                            sendBroadcastUpdateUnReadMsgWhenNotInChatRoom(circleId);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * Works on a copy because insertOtherMessage rewrites MSG_CONTENT to a local path; the
         * original, with the server content, is what reaches the listener. Three cases: a chat
         * screen on the same circle stores with IS_READ 0 and notifies; a chat screen on another
         * circle only stores; no chat screen stores and then broadcasts or hands down. With no
         * session the message is dropped.
         */
        private void dispatchOtherOnLineMessage(ContentValues onLineMessage) {
            ContentValues message = new ContentValues(onLineMessage);
            int toCircleId = message.getAsInteger("CIRCLE_ID");

            if (mIoSession != null) {
                // Falls back to DEFAULT_CIRCLEID when setCurrentStatus never set a circle on this
                // session.
                int currentCircleId = (int) mIoSession.getAttribute(ChatClientService.CURRENT_CIRCLEID, ChatClientService.DEFAULT_CIRCLEID);

                if (ChatMsgPushManager.this.isInChatRoom()) {
                    if (toCircleId == currentCircleId) {
                        //如果在聊天界面，已经收到该圈子的消息

                        //将完整数据插入数据库
                        message.put("IS_HEARD", 1);
                        message.put("IS_READ", 0);
                        // true stores the row at once, without downloading media.
                        ChatMsgPushManager.this.insertOtherMessage(message, true);

                        //将反馈数据通知监听器
                        onLineMessage.put("IS_HEARD", 1);
                        onLineMessage.put("IS_READ", 0);
                        handDownMessage(true, onLineMessage);
                    } else if (toCircleId != currentCircleId) {
                        message.put("IS_HEARD", 1);
                        message.put("IS_READ", 1);
                        // false makes media bodies download before their row is inserted.
                        ChatMsgPushManager.this.insertOtherMessage(message, false);
                    }
                } else {
                    Log.d(TAG, "用户不在聊天界面");
                    message.put("IS_HEARD", 1);
                    message.put("IS_READ", 1);
                    ChatMsgPushManager.this.insertOtherMessage(message, false);

                    // Single social messages only announce their body type; all others go through
                    // handDownMessage with isInCurrentCircle false.
                    if (ChatDbHelper.isSingleSocialMessage(message)) {
                        String messageBodyType = message.getAsString("MSG_BODY_TYPE");
                        sendBroadcastUpdateUnReadMsgWhenNotInChatRoom(messageBodyType);
                    } else {
                        //将反馈数据通知监听器
                        handDownMessage(false, onLineMessage);
                    }
                }
            }
        }

        private void dispatchOtherOffLineMessage(JSONArray offLineMessageArray) {
            // Database work and media downloads for the batch run on the AsyncTask background
            // thread.
            new OffLineMsgDbInsertTask().execute(offLineMessageArray);
        }

        /**
         * Routes by the outer characters: a JSON array is an offline batch, a JSON object is one
         * online message or a response, and anything else is ignored. Parse failures are logged
         * and drop the line.
         */
        private void dispatchResponseMessage(String message) {
            Log.d("Message", "接收数据" + message);
            try {
                if (message.startsWith("[") && message.endsWith("]")) {
                    JSONArray offLineMessageArray = new JSONArray(message);
                    // Parsed twice so the database task and the acknowledgement each get their own
                    // array; responseOffLineMessage strips fields in place while the task may
                    // still be reading its copy.
                    dispatchOtherOffLineMessage(new JSONArray(message));
                    responseOffLineMessage(offLineMessageArray);

                } else if (message.startsWith("{") && message.endsWith("}")) {
                    //将接收到的消息封装为Message
                    JSONObject messageJson = new JSONObject(message);
                    if (ChatDbHelper.isResponseMessage(messageJson)) {
                        // Responses are handed down as if in the current circle, so they reach the
                        // listener without sound or broadcast.
                        ContentValues contentValues = conversionToMiniMessageResp(messageJson);
                        handDownMessage(true, contentValues);
                        // The answer to a refusal marks the join request refused (CircleNoticeDetailActivity),
                        // whether a chat screen listens or not.
                        if (messageJson.optString("MSG_TYPE").equals("SINGLE_RESP")) {
                            Intent intent = new Intent("ACTION_RECEIVED_MESSAGE_TO_UPDATE");
                            intent.putExtra("UPDATE_MESSAGE_STATUS", 3);
                            mContext.sendBroadcast(intent);
                        }
                    } else {
                        // A null conversion, such as a missing BODY, skips storage, but the
                        // message still goes to responseOnLineMessage.
                        ContentValues contentValues = conversionToOtherMessageResp(messageJson);
                        if (contentValues != null) {
                            dispatchOtherOnLineMessage(contentValues);
                        }
                        responseOnLineMessage(messageJson);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Fires for every completed write, including acknowledgements and heartbeats.
         */
        @Override
        public void messageSent(IoSession session, Object message) throws Exception {
            if (pushEventListener != null) {
                pushEventListener.onMessageSent();
            }
        }
    }

    /**
     * 重连的过滤器
     */
    class ReconnectFilter extends IoFilterAdapter {

        /**
         * Runs for every session close, including closes caused by disConnect and by the
         * keep-alive timeout. Unless the connector is being disposed, it retries without limit,
         * sleeping 3000 ms before each attempt, and blocks the thread that delivered the close
         * until a session is connected.
         */
        private int mReConnectInterval;//两次重连的时间间隔


        /**
         * Milliseconds; initConnector passes RECONNECTINTERVAL.
         */
        public ReconnectFilter(int reConnectInterval) {
            this.mReConnectInterval = reConnectInterval;
        }

        @Override
        public void sessionClosed(IoFilter.NextFilter nextFilter, IoSession session) throws Exception {
            // The close is forwarded first so the handler's sessionClosed, and with it
            // onDisconnected, is dispatched before retrying.
            nextFilter.sessionClosed(session);
            for (;;) {
                try {
                    Thread.sleep(mReConnectInterval);
                    if (session.getService().isDisposing()) {
                        break;
                    }
                    // No address given: the connector's default remote address, set in connect(),
                    // is dialled again.
                    mConnectFuture = mNioSocketConnector.connect();
                    mConnectFuture.awaitUninterruptibly();//等待连接创建完成
                    if (mConnectFuture.isConnected()) {
                        // The new session replaces the shared one, so send methods and
                        // isInChatRoom use it; its status starts fresh from sessionOpened.
                        mIoSession = mConnectFuture.getSession();
                        if (mIoSession.isConnected()) {
                            sendKeppAliveMessage();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Counter behind the heartbeat message ids; sendKeppAliveMessage wraps it after 1000.
     */
    private int mMessageId = 0;

    /**
     * 将离线消息更新到数据库
     */
    class OffLineMsgDbInsertTask extends AsyncTask<JSONArray, Void, Integer> {

        /**
         * Returns 0 in every case; success or failure of the batch shows only in the log, and
         * onPostExecute does nothing with the value.
         */
        @Override
        protected Integer doInBackground(JSONArray... params) {
            JSONArray offLineMessageArray = params[0];
            int result = 0;
            try {
                batchInsertOfflineMessage(offLineMessageArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * 批量插入离线消息
         */
        private boolean batchInsertOfflineMessage(JSONArray offLineListArray) {
            boolean isSuccess = false;
            if (offLineListArray != null && offLineListArray.length() >= 1) {
                offLineListArray = filterOfflineMessages(offLineListArray);
                final int messageLength = offLineListArray.length();
                JSONArray messagesHasMedia = new JSONArray();
                SQLiteStatement preSta = null;
                try {
                    String sql = "insert into " + UserSession.getChatMessageTable() + "(MSG_ID,SUPER_ID,MSG_FROM,CIRCLE_ID,MSG_TIME,MSG_TYPE,MSG_BODY_TYPE,MSG_CONTENT,IS_HEARD,IS_READ,STATUS,TO_ID) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                    preSta = mSqLiteDatabase.compileStatement(sql);
                    // Without setTransactionSuccessful, endTransaction in the finally block rolls
                    // back every row of the batch, which is what an early return or an exception
                    // causes.
                    mSqLiteDatabase.beginTransaction();

                    for (int i = 0; i < messageLength; i++) {
                        JSONObject messageJson = offLineListArray.optJSONObject(i);
                        if (messageJson != null) {
                            JSONObject msgBody = messageJson.optJSONObject("BODY");
                            if (msgBody != null) {
                                final String msgBodyType = msgBody.optString("BODY_TYPE");
                                if (ChatDbHelper.isMediaBodyType(msgBodyType)) {
                                    messagesHasMedia.put(messageJson);
                                }
                                preSta.bindString(1, messageJson.optString("MSG_ID"));
                                preSta.bindString(2, messageJson.optString("SUPER_ID"));
                                preSta.bindLong(3, messageJson.optInt("MSG_FROM"));
                                preSta.bindLong(4, messageJson.optInt("MSG_TO"));
                                preSta.bindString(5, messageJson.optString("MSG_TIME"));
                                preSta.bindString(6, messageJson.optString("MSG_TYPE"));
                                preSta.bindString(7, msgBodyType);
                                preSta.bindString(8, msgBody.optString("BODY_STR"));
                                // Offline rows are stored as heard and read, with TO_ID 0.
                                preSta.bindLong(9, 1L);
                                preSta.bindLong(10, 1L);
                                // matches with these plain words behaves like equals: WELCOME is
                                // stored with STATUS 5, REFUSE with 3, others with the server
                                // STATUS.
                                preSta.bindLong(11, msgBodyType.matches("WELCOME") ? 5L : msgBodyType.matches("REFUSE") ? 3L : messageJson.optInt("STATUS"));
                                preSta.bindLong(12, 0L);
                                long result = preSta.executeInsert();
                                // executeInsert returns -1 on failure; returning here skips
                                // setTransactionSuccessful, so the whole batch is rolled back.
                                if (result < 0) {
                                    return false;
                                }
                            }
                        }
                    }

                    mSqLiteDatabase.setTransactionSuccessful();
                    isSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    isSuccess = false;
                } finally {
                    if (preSta != null) {
                        preSta.close();
                    }
                    mSqLiteDatabase.endTransaction();
                    if (messagesHasMedia.length() > 0) {
                        downLoadOfflineMediaMessage(messagesHasMedia);
                    }
                }
            }
            return isSuccess;
        }

        /**
         * Two passes: the first keeps only media, system and social bodies and drops items without
         * BODY; the second applies side effects and returns only the messages meant for the chat
         * table. Revokes, WATCHNOTICE and social bodies are left out of the result; WELCOME and
         * KICK are kept and also acted on.
         */
        private synchronized JSONArray filterOfflineMessages(JSONArray offlineMessageArray) {
            JSONArray resultOfSupportType = new JSONArray();
            JSONArray resultMessage = new JSONArray();

            for (int i = 0, length = offlineMessageArray.length(); i < length; i++) {
                JSONObject ymsgJson = offlineMessageArray.optJSONObject(i);
                if (ymsgJson != null) {
                    JSONObject msgBody = ymsgJson.optJSONObject("BODY");
                    if (msgBody == null) {
                        continue;
                    }
                    final String msgBodyType = msgBody.optString("BODY_TYPE");
                    if (ChatDbHelper.isMediaBodyType(msgBodyType) || ChatDbHelper.isSystemBodyType(msgBodyType) || ChatDbHelper.isSocialBodyType(msgBodyType)) {
                        resultOfSupportType.put(ymsgJson);
                    }
                }
            }

            for (int i = 0, length = resultOfSupportType.length(); i < length; i++) {
                JSONObject ymsgJson = resultOfSupportType.optJSONObject(i);
                if (ymsgJson != null) {
                    String msgType = ymsgJson.optString("MSG_TYPE");
                    JSONObject msgBody = ymsgJson.optJSONObject("BODY");
                    String msgBodyType = msgBody.optString("BODY_TYPE");
                    String msgBodyContent = msgBody.optString("BODY_STR");
                    int circleId = ymsgJson.optInt("MSG_TO");
                    if (ChatDbHelper.isRevokeType(msgType)) {
                        int msgFrom = ymsgJson.optInt("MSG_FROM");
                        if (msgBody != null) {
                            final String revokeMessageId = msgBody.optString("BODY_STR");
                            // The revoked message is looked up by the id in BODY_STR within the
                            // same circle; if it is not stored locally, nothing is revoked.
                            ContentValues mRevokeMessage = ChatDbHelper.queryMessage(mSqLiteDatabase, revokeMessageId, circleId);
                            if (mRevokeMessage != null) {
                                mRevokeMessage.put("MSG_FROM", msgFrom);
                                ChatDbHelper.revokeMessage(mSqLiteDatabase, mRevokeMessage, true);
                            }
                        }
                    } else if (msgBodyType.equals("WATCHNOTICE")) {
                        ChatDbHelper.saveReadNoticeRecord(mSqLiteDatabase, (Object) ymsgJson);
                    } else if (!ChatDbHelper.isSocialBodyType(msgBodyType)) {
                        resultMessage.put(ymsgJson);
                    }
                    // WELCOME content is the accepted user's id, passed on as a string without
                    // parsing.
                    if (msgBodyType.equals("WELCOME")) {
                        //是批准请求，处理加入请求
                        ChatDbHelper.markJoinRequestHandled(mSqLiteDatabase, msgBodyContent, String.valueOf(circleId));
                    } else if (ChatDbHelper.isSocialBodyType(msgBodyType)) {//离线通知
                        // Social entries use the object-to-columns mapping and go to the unread
                        // log table instead of the chat table.
                        ContentValues offlineMessageLogResponse = conversionToOtherMessageResp(ymsgJson);
                        insertUnReadLogTable(offlineMessageLogResponse);
                    } else if (msgBodyType.equals("KICK")) {
                        try {
                            int kickUserId = Integer.valueOf(msgBodyContent);
                            // Only a kick of the current user posts a quit; non-numeric content is
                            // logged and ignored.
                            if (kickUserId == getUserId()) {
                                postQuitCircle(circleId);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return resultMessage;
        }

        /**
         * Downloads run one after another, from the last message to the first, each waiting in
         * waitUntilFinished. After a file is written, the stored row found by MSG_ID gets its
         * content replaced with the local path and VOICE_DURATION set.
         */
        private synchronized void downLoadOfflineMediaMessage(final JSONArray offLineListArray) {
            final int size = offLineListArray.length();
            System.currentTimeMillis();
            for (int i = size - 1; i >= 0; i--) {
                final JSONObject message = offLineListArray.optJSONObject(i);
                if (message != null) {
                    JSONObject msgBody = message.optJSONObject("BODY");
                    if (msgBody == null) {
                        return;
                    }
                    final String msgBodyType = msgBody.optString("BODY_TYPE");
                    final String objectKeyUnHandle;
                    final String typeTitle;
                    String objectKeyUnHandle2 = msgBody.optString("BODY_STR");
                    String typeTitleUnHandle = null;
                    // NOTICE content is JSON: file supplies the OSS key and title is kept to
                    // rebuild the content after download; without a file field the whole content
                    // is used as the key.
                    if (msgBodyType.equals("NOTICE")) {
                        JSONObject noticeMsgContent = null;
                        try {
                            noticeMsgContent = new JSONObject(objectKeyUnHandle2);
                            if (noticeMsgContent.has("file")) {
                                objectKeyUnHandle2 = noticeMsgContent.optString("file");
                            }
                            if (noticeMsgContent.has("title")) {
                                typeTitleUnHandle = noticeMsgContent.optString("title");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    objectKeyUnHandle = objectKeyUnHandle2;
                    typeTitle = typeTitleUnHandle;
                    // Keys with a .. segment are skipped, and the row keeps its server content.
                    if (!hasNoParentSegment(objectKeyUnHandle)) {
                        continue;
                    }
                    final String mediaFilePath = CacheDirs.getFilePath(objectKeyUnHandle, msgBodyType);
                    final File mediaStorageDir = new File(mediaFilePath);
                    GetObjectRequest ossGetObjectRequest = new GetObjectRequest(OssClientManager.bucketName, objectKeyUnHandle);
                    OSS ossClientService = OssClientManager.getOssClient();
                    if (ossClientService == null) {
                        // Without an OSS client the remaining messages are not downloaded.
                        return;
                    }
                    OSSAsyncTask<GetObjectResult> ossTask = ossClientService.asyncGetObject(ossGetObjectRequest, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                        @Override
                        public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                            InputStream inputStream = result.getObjectContent();
                            FileOutputStream fileOutputStream = null;
                            try {
                                final byte[] buf = new byte[1024];
                                int len = 0;
                                fileOutputStream = new FileOutputStream(mediaStorageDir);
                                if (!mediaStorageDir.exists()) {
                                    mediaStorageDir.mkdirs();
                                }
                                while ((len = inputStream.read(buf)) != -1) {
                                    fileOutputStream.write(buf, 0, len);
                                }
                                // Non-sound media still get VOICE_DURATION 0 written.
                                int duration = 0;
                                if (msgBodyType.equals("SOUND")) {
                                    duration = MediaUtils.getAudioDurationSeconds(mContext, mediaFilePath);
                                }
                                ContentValues updateMessage = new ContentValues();
                                updateMessage.put("VOICE_DURATION", duration);
                                // NOTICE content is rebuilt from the title and the local path
                                // only, so any other fields it had are dropped.
                                if (msgBodyType.equals("NOTICE")) {
                                    JSONObject mediaMessage = new JSONObject();
                                    try {
                                        mediaMessage.put("title", typeTitle);
                                        mediaMessage.put("file", mediaFilePath);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    updateMessage.put("MSG_CONTENT", mediaMessage.toString());
                                } else {
                                    updateMessage.put("MSG_CONTENT", mediaFilePath);
                                }
                                updateMediaMessage(updateMessage, message.optString("MSG_ID"));
                                fileOutputStream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(GetObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                            if (clientExcepion != null) {
                                clientExcepion.printStackTrace();
                            }
                        }
                    });
                    ossTask.waitUntilFinished();
                }
            }
        }

        /**
         * Commits only when at least one row with this MSG_ID changed; with none, the empty
         * transaction ends without a commit.
         */
        private void updateMediaMessage(ContentValues updateMessage, String msgId) {
            mSqLiteDatabase.beginTransaction();
            int changedRow = mSqLiteDatabase.update(UserSession.getChatMessageTable(), updateMessage, "MSG_ID =? ", new String[]{msgId});
            if (changedRow > 0) {
                mSqLiteDatabase.setTransactionSuccessful();
            }
            mSqLiteDatabase.endTransaction();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer aVoid) {

        }
    }

    /**
     * Splits on both slash and backslash and rejects a key with any segment exactly "..". For
     * example "img/../x.jpg" gives false, "a/b.jpg" gives true and null gives false, while "a..b"
     * passes because no segment equals "..".
     */
    private static boolean hasNoParentSegment(String objectKey) {
        if (objectKey == null) {
            return false;
        }
        for (String segment : objectKey.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private boolean insertChatMsg(ContentValues myChatMessage) {
        // "ID" is the null-column hack for an empty row; SQLiteDatabase.insert returns -1 on
        // failure instead of throwing, and that maps to false. Callers here ignore the result.
        long result = mSqLiteDatabase.insert(UserSession.getChatMessageTable(), "ID", myChatMessage);
        boolean isInsertSuccess = result != -1;
        return isInsertSuccess;
    }

    private boolean insertUnReadLogTable(ContentValues myChatMessage) {
        // Same insert into the message receive log table, used for social messages.
        long result = mSqLiteDatabase.insert(UserSession.getMessageReceiveLogTable(), "ID", myChatMessage);
        boolean isInsertSuccess = result != -1;
        return isInsertSuccess;
    }

    /**
     * Fetches the profile of user_id with the current user's id and token and, in the response
     * callback, saves it as a member of circleId; responses without a user object, and errors, are
     * ignored.
     */
    private void saveUserInfoToCircleMemberTable(final int circleId, final int user_id) {
        JSONObject parames = new JSONObject();
        try {
            parames.put("userId", UserSession.getUserInfo().optInt("userId"));
            parames.put("token", UserSession.getUserInfo().optString("token"));
            parames.put("generalUserId", user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://server.example/user/getUserInfo.jspx", parames, new HttpClient.HttpCallback<JSONObject>(mContext) {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null && response.has("user")) {
                    JSONObject user = response.optJSONObject("user");
                    ChatDbHelper.saveCircleMember(mSqLiteDatabase, user, circleId);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
            }
        });
    }
}
