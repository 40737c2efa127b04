/*
 * Runs the group chat screen for one circle. It loads the circle's messages from a local SQLite
 * table into a RecyclerView adapter, sends new messages through a bound chat service, and reacts
 * to messages the service pushes back. Outgoing messages are built as ContentValues, usually
 * inserted into the table first, then passed to sendMessage, which queues a timeout that an
 * acknowledgement cancels; a failure writes status 1 to the row and updates its list item. Media
 * is uploaded to object storage first and only its object key is sent, while incoming media is
 * downloaded to a cache path before it is shown. Admin actions arrive as broadcasts and become
 * system messages, and mute, all-mute and kick messages change the input area or the member list.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.pelbevio.ChatClient;
import com.pelbevio.ChatMsgPushListener;
import com.pelbevio.R;
import com.pelbevio.circle.points.PointsUrls;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.base.VideoPlayFragment;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.service.ChatClientService;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.MediaUtils;
import com.pelbevio.common.util.NetworkStateManager;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.util.oss.OssClientManager;
import com.pelbevio.common.widgets.ExpressionEditText;
import com.pelbevio.common.widgets.VoiceRecordButton;
import com.pelbevio.common.widgets.panel.keyboard.KeyboardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupchatFragment extends BaseFragment implements ChatExpressionFragment.ExpressionListener
        , ChatInput.ChatInputListener, VoiceRecordButton.OnFinishedRecordListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Row count for both the first page and each older page. It is public and not final, so a
     * change made elsewhere alters the LIMIT of every later query.
     */
    public static int PAGE_SIZE = 15;
    /**
     * Layout manager state captured in onStop and restored in onStart, so the scroll position
     * survives the fragment leaving and returning to the foreground.
     */
    private Parcelable listState;

    /**
     * Remote interface to the chat service, null until chatServiceConnection is told the service
     * is connected. A null service makes sendMessage mark the message failed, and the status and
     * listener calls check it before use.
     */
    private ChatClient chatService;

    private android.support.v4.app.FragmentManager childFragmentManager;
    private LocationClient locationClient;
    private LocationListener locationListener;

    private ChatExpressionFragment expressionFragment;
    private ChatPlusFragment plusFragment;
    private View rootView;
    private FrameLayout editorWidgetLayout;
    private EditText contentEditText;
    private InputMethodManager inputMethodManager;

    /**
     * Id of the bottom button whose panel is active (voice, expression or more), or 0 when only
     * the text editor is active. The three toggle methods read and rewrite it to decide which
     * button icons to swap.
     */
    private int activePanelId;
    private Button expressionButton;
    private Button moreButton;
    private Button sendButton;
    public Button voiceButton;
    private VoiceRecordButton voiceRecordButton;
    private TextView muteLabel;

    /**
     * Base popup size in pixels. initRevokePopup raises it to 300 by 130 on screens with density
     * above 2, and onItemLongClick halves the width when the popup offers only one action.
     */
    private int popupWidth = 200;
    private int popupHeight = 100;
    private RecyclerView messageList;
    private LinearLayoutManager layoutManager;
    private ChatMessageAdapter messageAdapter;
    private AppDatabaseHelper databaseManager;
    private String tableName;
    private SQLiteDatabase database;
    private ChattingAndCameraListActivity circleActivity;

    private MediaPlayer mediaPlayer;

    private View popupContentView;
    private PopupWindow revokePopup;
    /**
     * Set only by setInputEnabled. While it is true, sendMessage sends nothing and leaves the row
     * as it is, and the retry spinner shows a snackbar instead of resending.
     */
    private boolean isMuted;

    // what 0: an acknowledgement arrived, drop the timeout of its message (obj: the interned id); what 1: no acknowledgement in time
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Handler.removeMessages compares obj by reference, which is why both the
                    // sender and the acknowledgement pass the interned message id: equal id
                    // strings then share one instance and the queued timeout is found.
                    removeMessages(1, msg.obj);
                    break;
                case 1:
                    // The timeout fired first. Writing status 1 shows a failure snackbar and,
                    // because the status is 1, updates the list item only after ACK_TIMEOUT_MILLIS
                    // more.
                    updateMessageInDb(msg.getData().getString(EXTRA_MESSAGE_ID), null, 1, true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Timer for the user's own mute countdown. startMuteCountdown replaces it, and unmute,
     * all-mute and unall-mute messages cancel it and set it to null.
     */
    CountDownTimer muteCountdownTimer;
    /**
     * Counter appended to generated message ids so that ids made by one user within one timestamp
     * differ. Each builder resets it to 0 once it exceeds 1000 and then uses and increments it, so
     * suffixes run from 0 to 1000. Example: at 1000 the id ends in _1000 and the counter becomes
     * 1001; the next builder resets it and uses 0.
     */
    private int messageSeq = 0;

    /**
     * Extra keys and broadcast actions shared with the screens that send admin commands to this
     * fragment. actionReceiver dispatches on the action strings and reads its extras by these
     * keys.
     */
    public static String EXTRA_REQUEST_JOIN_USER_ID = "REQUESTJOINCIRCLEUSERID";
    public static String EXTRA_MEMBER_ID = "MEMBERID";
    public static String EXTRA_MUTE_TIME = "MUTE_TIME";
    public static String EXTRA_MUTE_DURATION = "MUTE_DURATION";
    public static String EXTRA_MESSAGE_ID = "MESSAGEID";
    public static String ACTION_CLEAR_HISTORY_MESSAGE = "ACTION_CLEAR_HISTORYMESSAGE";
    public static String ACTION_ADMIN_AGREE_JOIN = "ACTION_ADMIN_AGREE_MEMBER_JOIN_CIRCLE";
    public static String ACTION_ADMIN_REFUSE_JOIN = "ACTION_ADMIN_REFUSE_MEMBER_JOIN_CIRCLE";
    public static String ACTION_ADMIN_KICK_MEMBER = "ACTION_ADMIN_KICK_MEMBER";
    public static String ACTION_ADMIN_MUTE_MEMBER = "ACTION_ADMIN_MUTE_MEMBER";
    public static String ACTION_ADMIN_UNMUTE_MEMBER = "ACTION_ADMIN_UNMUTE_MEMBER";
    public static String ACTION_ADMIN_ALL_MUTE = "ACTION_ADMIN_ALLMUTE_MEMBER";
    public static String ACTION_ADMIN_UNALL_MUTE = "ACTION_ADMIN_UNALLMUTE_MEMBER";
    public static String ACTION_ADMIN_SIGN_MEMBER = "ACTION_ADMIN_SIGN_MEMBER";
    public static String ACTION_READ_NOTICE = "ACTION_READ_NOTICE";
    /**
     * Turns admin and notice broadcasts into outgoing chat messages. The member id defaults to 0
     * when the extra is absent; kick and mute skip a member of 0, while unmute and agent sign-in
     * send it as it is.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();
            int memberId = 0;
            if (bundle != null && bundle.containsKey(EXTRA_MEMBER_ID)) {
                memberId = bundle.getInt(EXTRA_MEMBER_ID);
            }
            if (action.equals(ACTION_CLEAR_HISTORY_MESSAGE)) {
                clearMessages();
            } else if (action.equals(ACTION_ADMIN_AGREE_JOIN)) {
                // The welcome message carries the id of the user whose join request was agreed.
                int requestJoinCircleUserId = bundle.getInt(EXTRA_REQUEST_JOIN_USER_ID);
                sendWelcomeMessage(requestJoinCircleUserId);
            } else if (!action.equals(CircleFragment.actionSendRefuseJoinCircleMessage)
                    && !action.equals(ACTION_ADMIN_REFUSE_JOIN)) {
                // refusing a join request sends nothing from here
                if (action.equals(ACTION_ADMIN_KICK_MEMBER)) {
                    if (memberId != 0) {
                        sendKickMessage(memberId);
                    }
                } else if (action.equals(ACTION_ADMIN_MUTE_MEMBER)) {
                    // Mute needs a non-zero member and a mute time extra. A mute time of 0 sends
                    // nothing.
                    if (memberId != 0 & bundle.containsKey(EXTRA_MUTE_TIME)) {
                        int muteTime = bundle.getInt(EXTRA_MUTE_TIME);
                        String muteDuration = bundle.getString(EXTRA_MUTE_DURATION);
                        if (muteTime != 0) {
                            sendMuteMessage(memberId, muteTime, muteDuration);
                        }
                    }
                } else if (action.equals(ACTION_ADMIN_UNMUTE_MEMBER)) {
                    sendUnmuteMessage(memberId);
                } else if (action.equals(ACTION_ADMIN_ALL_MUTE)) {
                    sendAllMuteMessage(true);
                } else if (action.equals(ACTION_ADMIN_UNALL_MUTE)) {
                    sendAllMuteMessage(false);
                } else if (action.equals(ACTION_ADMIN_SIGN_MEMBER)) {
                    sendAgentSignInMessage(memberId);
                } else if (action.equals(ACTION_READ_NOTICE)) {
                    // A notice-read broadcast without a message id is ignored.
                    if (bundle.containsKey(EXTRA_MESSAGE_ID)) {
                        sendWatchNoticeMessage(bundle.getString(EXTRA_MESSAGE_ID));
                    }
                } else if (action.equals("ACTION_UPDATE_MEMBER_LIST")) {
                    // This action is a literal string rather than a constant, and the filter in
                    // registerActionReceiver adds the same literal, so both must change together.
                    circleActivity.fetchMembers();
                }
            }
        }
    };
    /**
     * Request code passed with the voice-input permission request. The request goes through the
     * host activity, so the result is delivered there, not to this fragment.
     */
    public static int PERMISSION_REQUEST_CODE = 1;

    /**
     * Key under which the clicked message's ContentValues are passed to detail screens.
     */
    public static String EXTRA_MESSAGE_INFO = "MESSAGE_INFO";
    private final int FIRST_MODE = 0;
    private final int SECOND_MODE = 1;

    private long ACK_TIMEOUT_MILLIS = 5000;// 收取确认消息超时时间
    /**
     * Delay before a played voice message's list item is redrawn with its heard flag cleared.
     */
    private long REFRESH_DELAY_MILLIS = 1000;
    /**
     * Delay that updateMessageStatus uses for every status other than 1, so those item updates are
     * posted without waiting.
     */
    private long IMMEDIATE_DELAY_MILLIS = 0;

    /**
     * The cast ties this fragment to ChattingAndCameraListActivity. Attaching it to any other
     * activity throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        circleActivity = (ChattingAndCameraListActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.im_fragment_groupchat, container, false);
    }

    /**
     * Binds first and registers second. Registration also triggers the first page load, so history
     * is shown before the service has connected.
     */
    private void initServiceAndReceiver() {
        bindChatService();
        registerActionReceiver();
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter(ACTION_ADMIN_AGREE_JOIN);
        intentFilter.addAction(ACTION_CLEAR_HISTORY_MESSAGE);
        intentFilter.addAction(ACTION_ADMIN_AGREE_JOIN);
        intentFilter.addAction(ACTION_ADMIN_KICK_MEMBER);
        intentFilter.addAction(ACTION_ADMIN_MUTE_MEMBER);
        intentFilter.addAction(ACTION_ADMIN_UNMUTE_MEMBER);
        intentFilter.addAction(ACTION_ADMIN_SIGN_MEMBER);
        intentFilter.addAction(CircleFragment.actionSendRefuseJoinCircleMessage);
        intentFilter.addAction("ACTION_UPDATE_MEMBER_LIST");
        intentFilter.addAction(ACTION_ADMIN_ALL_MUTE);
        intentFilter.addAction(ACTION_ADMIN_UNALL_MUTE);
        intentFilter.addAction(ACTION_READ_NOTICE);
        // Registered on the activity, so onDestroy unregisters it from the same activity.
        circleActivity.registerReceiver(actionReceiver, intentFilter);
        // tableName is set inside loadRecentMessages before its query is posted, and the queries
        // and writes elsewhere in this fragment read that field.
        loadRecentMessages();
    }

    /**
     * The newest page is read inside a runnable posted to the list, so the adapter is filled on
     * the UI thread after the RecyclerView is set up.
     */
    private void loadRecentMessages() {
        tableName = UserSession.getChatMessageTable();
        messageList.post(new Runnable() {
            @Override
            public void run() {
                final List list = queryRecentMessages();
                // The query returns rows newest first. Reversing them puts the oldest at index 0,
                // so with stackFromEnd the newest message sits at the bottom. Example: times
                // 10:03, 10:02, 10:01 become 10:01, 10:02, 10:03.
                Collections.reverse(list);
                messageAdapter.setMessages(list);
            }
        });
    }

    /**
     * Tells the service that this room is on screen again (nothing happens before the service
     * connects), closes a revoke popup left open, and restores the scroll position saved by
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            updateChatRoomStatus(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (revokePopup != null && revokePopup.isShowing()) {
            revokePopup.dismiss();
        }
        if (listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. chatService is set later, in
     * chatServiceConnection, not by this call.
     */
    protected synchronized void bindChatService() {
        Intent intent = new Intent(circleActivity, ChatClientService.class);
        circleActivity.bindService(intent, chatServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Selects this circle's GROUP messages plus REVOKE entries whose status is not 1, newest
     * first, capped at PAGE_SIZE rows. Columns are read by position, so the mapping below depends
     * on the table's column order: id, message id, super id, sender, recipient, circle, type, body
     * type, content, voice duration, heard, read, status and time.
     */
    private List queryRecentMessages() {
        Cursor cursor = database.rawQuery("select * from " + tableName + " where CIRCLE_ID =?  AND (MSG_TYPE = ? OR (MSG_TYPE = ? AND STATUS !=? )) ORDER BY MSG_TIME DESC LIMIT "
                + PAGE_SIZE, new String[]{String.valueOf(getCircleId()), "GROUP", "REVOKE", String.valueOf(1)});
        List list = new ArrayList();
        while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("ID", cursor.getInt(0));
            values.put("MSG_ID", cursor.getString(1));
            values.put("SUPER_ID", cursor.getString(2));
            values.put("MSG_FROM", cursor.getInt(3));
            values.put("TO_ID", cursor.getInt(4));
            values.put("CIRCLE_ID", cursor.getInt(5));
            values.put("MSG_TYPE", cursor.getString(6));
            values.put("MSG_BODY_TYPE", cursor.getString(7));
            values.put("MSG_CONTENT", cursor.getString(8));
            values.put("VOICE_DURATION", cursor.getString(9));
            values.put("IS_HEARD", cursor.getString(10));
            values.put("IS_READ", cursor.getString(11));
            values.put("STATUS", cursor.getString(12));
            values.put("MSG_TIME", cursor.getString(13));
            Log.i(TAG, values.toString());
            list.add(values);
        }
        cursor.close();

        return list;
    }


    /**
     * Sets IS_READ from 1 to 0 on this circle's GROUP and REVOKE rows; onDestroy calls it. If a
     * transaction is already open on the database, the whole update is skipped rather than nested.
     */
    private void markMessagesRead() {
        ContentValues values = new ContentValues();
        values.put("IS_READ", 0);
        if (!database.inTransaction()) {
            database.beginTransaction();
            database.update(tableName, values, "CIRCLE_ID =? AND IS_READ =? AND (MSG_TYPE =? OR MSG_TYPE =? )",
                    new String[]{String.valueOf(getCircleId()), "1", "GROUP", "REVOKE"});
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Reads the next page back, using the adapter's item count as the OFFSET so rows already shown
     * are skipped. Example: with 15 items shown and PAGE_SIZE 15, rows 16 to 30 by descending time
     * are read. Each row is prepended on the UI thread in newest-to-oldest order, so the oldest
     * row of the page ends up first.
     */
    private List loadOlderMessages() {
        // The scroll listener calls this on the UI thread and the prepends are only posted, so the
        // count stays the same while the cursor is walked.
        int oldItemCount = messageAdapter.getItemCount();
        Cursor cursor = database.rawQuery("select * from " + tableName + " where CIRCLE_ID =?  AND (MSG_TYPE = ? OR (MSG_TYPE = ? AND STATUS !=? )) ORDER BY MSG_TIME DESC LIMIT "
                + PAGE_SIZE + " OFFSET " + oldItemCount, new String[]{String.valueOf(getCircleId()), "GROUP", "REVOKE", String.valueOf(1)});
        final List list = new ArrayList();
        while (cursor.moveToNext()) {
            final ContentValues values = new ContentValues();
            values.put("ID", cursor.getInt(0));
            values.put("MSG_ID", cursor.getString(1));
            values.put("SUPER_ID", cursor.getString(2));
            values.put("MSG_FROM", cursor.getInt(3));
            values.put("TO_ID", cursor.getInt(4));
            values.put("CIRCLE_ID", cursor.getInt(5));
            values.put("MSG_TYPE", cursor.getString(6));
            values.put("MSG_BODY_TYPE", cursor.getString(7));
            values.put("MSG_CONTENT", cursor.getString(8));
            values.put("VOICE_DURATION", cursor.getString(9));
            values.put("IS_HEARD", cursor.getString(10));
            values.put("IS_READ", cursor.getString(11));
            values.put("STATUS", cursor.getString(12));
            values.put("MSG_TIME", cursor.getString(13));
            list.add(values);
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.prependMessage(values);
                }
            });
        }
        cursor.close();
        // Posted after every prepend, so it runs once the whole page is in the adapter. It scrolls
        // to the page size plus the visible span minus one, which keeps the rows that were on
        // screen near the viewport.
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageAdapter.notifyDataSetChanged();
                int visibleItemCount = layoutManager.findLastVisibleItemPosition() - layoutManager.findFirstVisibleItemPosition();
                messageList.scrollToPosition(list.size() + visibleItemCount - 1);
            }
        });

        return list;
    }

    /**
     * Empties only the adapter. The rows in the table stay as they are.
     */
    private void clearMessages() {
        messageAdapter.setMessages(new ArrayList());
    }

    /**
     * Broadcasts this circle id under a fixed action string. onDestroy sends it right after
     * markMessagesRead.
     */
    private void broadcastMarkUnread(int circleId) {
        Intent intent = new Intent("ACTION_MARK_UNREADMESSAGE");
        intent.putExtra("circleId", circleId);
        circleActivity.sendBroadcast(intent);
    }

    /**
     * Last step of an incoming media download. It writes the local path into the row with this
     * message id and, for SOUND, the duration measured from the file. The message is appended to
     * the list only when the update touched at least one row.
     */
    private void updateLocalMessage(final ContentValues message) {
        String messageId = message.getAsString("MSG_ID");
        String msgType = message.getAsString("MSG_BODY_TYPE");
        String msgContent = message.getAsString("MSG_CONTENT");
        ContentValues values = new ContentValues();
        values.put("MSG_CONTENT", msgContent);
        if (msgType.equals("SOUND")) {
            int duration = MediaUtils.getAudioDurationSeconds(circleActivity, msgContent);
            values.put("VOICE_DURATION", duration);
            // The duration is also put into the in-memory message, so the appended item shows it
            // without a reload.
            message.put("VOICE_DURATION", duration);
        }
        int result = database.update(tableName, values, "MSG_ID =? ", new String[]{messageId});

        if (result > 0) {
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    messageAdapter.appendMessage(message);
                    messageAdapter.notifyDataSetChanged();
                    refreshListAndScroll(false);
                }
            });
        }
    }

    /**
     * Rewrites the message content from an object key to its cache path before downloading, so the
     * later row update and list item both point at the local file. For NOTICE the key sits in the
     * JSON content's file field and only that field is replaced; other types replace the whole
     * content. The download is asynchronous, but waitUntilFinished blocks the calling thread until
     * it ends, so the file write and row update finish before this method returns.
     */
    private void downloadMessageMedia(final ContentValues message) {
        String ossObjectKey = message.getAsString("MSG_CONTENT");
        String msgType = message.getAsString("MSG_BODY_TYPE");
        if (msgType.equals("NOTICE")) {
            try {
                JSONObject msgContent = new JSONObject(ossObjectKey);
                ossObjectKey = msgContent.optString("file");
                // Only a non-empty file field is rewritten to a cache path.
                if (!TextUtils.isEmpty(ossObjectKey)) {
                    msgContent.put("file", CacheDirs.getFilePath(ossObjectKey, msgType));
                }
                message.put("MSG_CONTENT", msgContent.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            message.put("MSG_CONTENT", CacheDirs.getFilePath(ossObjectKey, msgType));
        }
        // Same path as the one written into the content, so the file is saved where the row will
        // point.
        final File mediaStorageDir = new File(CacheDirs.getFilePath(ossObjectKey, msgType));
        GetObjectRequest getRequest = new GetObjectRequest(OssClientManager.bucketName, ossObjectKey);
        OSS ossClientService = OssClientManager.getOssClient();
        if (ossClientService != null) {
            OSSAsyncTask<GetObjectResult> task = ossClientService.asyncGetObject(getRequest, new OSSCompletedCallback() {
                @Override
                public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                    logDownloadError((GetObjectRequest) request, clientException, serviceException);
                }

                @Override
                public void onSuccess(OSSRequest request, OSSResult result) {
                    saveDownloadedFile((GetObjectRequest) request, (GetObjectResult) result);
                }

                // Copies the object stream into the cache file in 1 KB chunks. The row is updated
                // and the item appended as soon as the copy loop ends; an IOException during the
                // copy skips that update, so the message is not shown.
                public void saveDownloadedFile(GetObjectRequest request, GetObjectResult result) {
                    InputStream inputStream = result.getObjectContent();
                    FileOutputStream fileOutputStream = null;
                    try {
                        byte[] buffer = new byte[1024];
                        fileOutputStream = new FileOutputStream(mediaStorageDir);
                        if (!mediaStorageDir.exists())
                            mediaStorageDir.mkdirs();
                        int len = 0;
                        while ((len = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        updateLocalMessage(message);
                        fileOutputStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            inputStream.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // Only client-side errors are printed. Service errors are not handled here, and
                // the message is left unshown.
                public void logDownloadError(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }
                }
            });
            task.waitUntilFinished();
        }
    }

    /**
     * Inserts an outgoing message in its own transaction and returns true only when the insert
     * gave a positive row id. When a transaction is already open, nothing is inserted and false is
     * returned, which makes each caller skip sending. With syncUpdateListView the in-memory values
     * get status 2 after the insert, so the table keeps the caller's status while the list shows
     * 2.
     */
    private boolean saveMessage(ContentValues values, boolean syncUpdateListView, boolean withSound) {
        boolean success = false;
        if (!database.inTransaction()) {
            database.beginTransaction();
            long index = database.insert(tableName, "id", values);
            if (index != -1 && index > 0) {
                database.setTransactionSuccessful();
                if (syncUpdateListView) {
                    values.put("STATUS", 2);
                    messageAdapter.appendMessage(values);
                    refreshListAndScroll(withSound);
                }
                database.endTransaction();
                success = true;
            } else {
                database.endTransaction();
            }
        }
        return success;
    }

    /**
     * Posted so it runs on the UI thread after earlier posted changes. It scrolls to the last item
     * and plays the notification sound only when withSound is true.
     */
    private void refreshListAndScroll(final boolean withSound) {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                messageAdapter.notifyItemInserted(messageAdapter.getItemCount());
                layoutManager.scrollToPosition(messageAdapter.getItemCount() - 1);
                if (withSound) {
                    playNotificationSound();
                }
            }
        });
    }

    /**
     * Handles a GROUP_RESP acknowledgement: status 0 is written for the acknowledged id, and the
     * list item is updated without delay.
     */
    private void markMessageSent(ContentValues message) {
        String messageId = message.getAsString("MSG_ID");
        updateMessageInDb(messageId, null, 0, true);
    }

    /**
     * Removes a message from this circle's table and, if a row was deleted, from the adapter list
     * too. The list removal is posted to the UI thread, and the transaction is marked successful
     * only when the delete touched a row.
     */
    private void deleteMessage(final String msgId) {
        database.beginTransaction();
        int index = database.delete(tableName, "CIRCLE_ID =? and MSG_ID =? ", new String[]{String.valueOf(getCircleId()), msgId});
        if (index > 0) {
            final List<ContentValues> list = messageAdapter.getMessages();
            for (int i = 0; i < list.size(); i++) {
                String messageId = list.get(i).getAsString("MSG_ID");
                if (messageId.equals(msgId)) {
                    final ContentValues object = list.get(i);
                    if (object != null) {
                        final int finalI = i;
                        messageList.post(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.notifyItemRemoved(finalI);
                                list.remove(object);
                            }
                        });
                    }
                }
            }
            database.setTransactionSuccessful();
        }
        database.endTransaction();
    }

    /**
     * Applies a revoke pushed by another member. The revoked message's id is in MSG_CONTENT and
     * the revoker's id in MSG_FROM, which is copied into the item's IS_HEARD. The database change
     * is made by ChatDbHelper.revokeMessage, and only when it returns true is the visible item
     * switched to type REVOKE.
     */
    private void revokeRemoteMessage(ContentValues message) {
        final ContentValues values = new ContentValues();
        final String msgId = message.getAsString("MSG_CONTENT");
        if (message.containsKey("MSG_FROM"))
            values.put("IS_HEARD", message.getAsInteger("MSG_FROM"));
        values.put("MSG_TYPE", "REVOKE");

        boolean result = ChatDbHelper.revokeMessage(database, message, false);
        if (result) {
            updateListItem(msgId, values);
        }
    }

    /**
     * Applies the server's confirmation of the user's own revoke. message is the stored REVOKE
     * request, whose MSG_CONTENT is the target id, and messageId is the request's own id. The
     * target row becomes type REVOKE with the current user in IS_HEARD, and the request row is
     * deleted in the same transaction. Nothing changes if the target row is missing.
     */
    private void revokeLocalMessage(final ContentValues message, String messageId) {
        final ContentValues values = new ContentValues();
        final String msgId = message.getAsString("MSG_CONTENT");
        if (message.containsKey("MSG_FROM"))
            values.put("IS_HEARD", getUserId());
        values.put("MSG_TYPE", "REVOKE");

        database.beginTransaction();
        int index = database.update(tableName, values, "CIRCLE_ID =? and MSG_ID =? ", new String[]{String.valueOf(getCircleId()), msgId});
        if (index > 0) {
            database.setTransactionSuccessful();
            database.delete(tableName, "CIRCLE_ID =? and MSG_ID =? ", new String[]{String.valueOf(getCircleId()), messageId});

            updateListItem(msgId, values);
        }
        database.endTransaction();
    }

    /**
     * Finds each adapter item with this message id and, on the UI thread, copies non-empty
     * MSG_TYPE and IS_HEARD values into it before redrawing that position. An empty or absent
     * value leaves the item's field unchanged.
     */
    private void updateListItem(String messageId, final ContentValues values) {
        List<ContentValues> list = messageAdapter.getMessages();
        for (int i = 0; i < list.size(); i++) {
            String itemMessageId = list.get(i).getAsString("MSG_ID");
            if (itemMessageId.equals(messageId)) {
                final ContentValues object = list.get(i);
                if (object != null) {
                    final int finalI = i;
                    messageList.post(new Runnable() {
                        @Override
                        public void run() {
                            if (values.containsKey("MSG_TYPE")) {
                                String messageType = values.getAsString("MSG_TYPE");
                                if (!TextUtils.isEmpty(messageType))
                                    object.put("MSG_TYPE", messageType);
                            }
                            if (values.containsKey("IS_HEARD")) {
                                String content = values.getAsString("IS_HEARD");
                                if (!TextUtils.isEmpty(content))
                                    object.put("IS_HEARD", content);
                            }
                            messageAdapter.notifyItemChanged(finalI);
                        }
                    });

                }
            }
        }
    }

    /**
     * Both panels are child fragments declared in the layout, so they are looked up by id rather
     * than created. Later code calls methods on both without null checks.
     */
    private void initFragments() {
        childFragmentManager = getChildFragmentManager();
        expressionFragment = (ChatExpressionFragment)
                childFragmentManager.findFragmentById(R.id.emojicons);
        plusFragment = (ChatPlusFragment)
                childFragmentManager.findFragmentById(R.id.chatPlus);

        inputMethodManager = (InputMethodManager) circleActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void initViews() {
        databaseManager = AppDatabaseHelper.getInstance();
        // This one database handle serves every query and write in the fragment, including
        // inserts, updates and deletes.
        database = databaseManager.getReadableDatabase();
        initFragments();

        this.rootView = this.getView();
        messageList = (RecyclerView) rootView.findViewById(R.id.xrecyclerView);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) messageList.getItemAnimator();
        // Change animations are off, so status and content updates redraw items in place without a
        // cross-fade.
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setChangeDuration(0L);

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 0 is the idle scroll state. Older pages load only when scrolling stops with the
                // first item visible.
                if (newState == 0) {
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    // scrolled to the top: load the next older page
                    if (firstVisibleItemPosition == 0) {
                        loadOlderMessages();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        initRevokePopup();
        // Any touch on the list first closes an open revoke popup. Returning true then consumes
        // that touch, so it does not also scroll or click.
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = false;
                if (revokePopup != null && revokePopup.isShowing()) {
                    revokePopup.dismiss();
                    flag = true;
                }
                return flag;
            }
        });
        messageList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(circleActivity, 1, false);
        // stackFromEnd keeps a short history pinned to the bottom, next to the input area.
        layoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(layoutManager);
        // The adapter starts empty; loadRecentMessages fills it once the receiver is registered.
        messageAdapter = new ChatMessageAdapter(circleActivity, new ArrayList<ContentValues>(),  itemClickListener
                , database, getCircleId());
        messageList.setAdapter(messageAdapter);

        voiceButton = (Button) rootView.findViewById(R.id.editor_voice);
        voiceButton.setOnClickListener(this);

        voiceRecordButton = (VoiceRecordButton) rootView.findViewById(R.id.editor_voiceRecord);
        voiceRecordButton.setOnFinishedRecordListener(this);

        expressionButton = (Button) rootView.findViewById(R.id.editor_expression);
        expressionButton.setOnClickListener(this);

        moreButton = (Button) rootView.findViewById(R.id.editor_more);
        moreButton.setOnClickListener(this);
        sendButton = (Button) rootView.findViewById(R.id.editor_send);
        sendButton.setOnClickListener(this);
        editorWidgetLayout = (FrameLayout) rootView.findViewById(R.id.editorWidget_layout);
        muteLabel = (TextView) editorWidgetLayout.findViewById(R.id.mute_label);
        contentEditText = (ExpressionEditText) rootView.findViewById(R.id.editor_content);
        // Gaining focus closes both panels and resets the three button icons, so the keyboard is
        // the only input shown.
        contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    resetBottomIcons();
                    android.support.v4.app.FragmentTransaction mFragmentTransaction = childFragmentManager.beginTransaction();

                    if (plusFragment.isVisible()) {
                        mFragmentTransaction.hide(plusFragment);
                    }
                    if (expressionFragment.isVisible()) {
                        mFragmentTransaction.hide(expressionFragment);
                    }

                    mFragmentTransaction.commitAllowingStateLoss();
                }
            }
        });
        // Swaps the more button and the send button as the trimmed text becomes non-empty or
        // empty.
        contentEditText.addTextChangedListener(new InputTextWatcher());
        contentEditText.setOnClickListener(this);

        // Both panels start hidden.
        switchToExpression(false);
        switchToPlus(false);

        // Posted, so the host activity applies the circle status after this setup finishes.
        getView().post(new Runnable() {
            @Override
            public void run() {
                circleActivity.handleCircleStatusChange();
            }
        });
        // Runs last, because the receiver's first page load and the service callbacks use the
        // views, adapter and database created above.
        initServiceAndReceiver();
    }

    @Override
    public void initData() {
        IconFontUtil.applyIconFont(circleActivity, getView().findViewById(R.id.id_fa_send), "iconfont_pelbevio.ttf");
    }

    @Override
    public void releaseResources() {

    }

    /**
     * Read from the host activity's intent on every call. A circleId inside a circleJsonStr JSON
     * extra wins, otherwise a plain circleId int extra is used, and the result is 0 when neither
     * is present or the JSON cannot be parsed. Example: circleJsonStr holding {"circleId":42}
     * gives 42.
     */
    private int getCircleId() {
        int circleId = 0;
        Bundle bundle = circleActivity.getIntent().getExtras();
        String intentKey = "circleId";
        try {
            if (bundle != null) {
                if (bundle.containsKey("circleJsonStr")) {
                    String circleJsonStr = bundle.getString("circleJsonStr");
                    JSONObject mCircle = new JSONObject(circleJsonStr);
                    circleId = mCircle.optInt(intentKey);
                } else if (bundle.containsKey(intentKey)) {
                    circleId = bundle.getInt(intentKey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return circleId;
    }

    @Override
    public EditText getEditText() {
        return contentEditText;
    }

    @Override
    public void onSendText() {
        String textMessage = contentEditText.getText().toString();
        int textMsgLength = textMessage.trim().length();
        // Empty or whitespace-only text is not sent. sendTextMessage then reads the field again
        // itself.
        if (!TextUtils.isEmpty(textMessage) && textMsgLength > 0) {
            sendTextMessage();
        }
    }

    @Override
    public void onSend() {
        onSendText();
    }

    /**
     * Passes the activity's current member list to the adapter and redraws every item, so items
     * reflect the latest members.
     */
    public void refreshMessages() {
        messageAdapter.setCircleMembers(circleActivity.getMemberList());
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Routes taps on parts of a message item by the tapped view's id, and long presses to the
     * revoke and remove popup. playingAnimation keeps the voice icon animation that is running, so
     * a new playback can stop it.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        private AnimationDrawable playingAnimation;

        @Override
        public void onItemClick2(View v, int position) {
            int messageType = messageAdapter.getItemViewType(position);
            ContentValues item = (ContentValues) messageAdapter.getItem(position);
            int fromId = item.getAsInteger("MSG_FROM");

            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.kindergartenMessageBody_layout:
                    Class target = CookBookListActivity.class;
                    // View types 15 and 16 open the schedule list, 13 and 14 the homework detail,
                    // and the other types the cookbook list. The request codes 3, 4 and 5 let the
                    // activity tell which screen returned.
                    if (messageType == 15 || messageType == 16) {
                        target = ClassScheduleListActivity.class;
                    }
                    intent.setClass(circleActivity, target);
                    intent.putExtra("USER_IS_ADMIN", circleActivity.isAdmin());
                    intent.putExtra(EXTRA_MESSAGE_INFO, item);
                    intent.putExtra("CIRCLE_INFO", circleActivity.getCircleInfo().toString());
                    if (messageType == 13 || messageType == 14) {
                        intent.setClass(circleActivity, HomeWorkDetailActivity.class);
                        circleActivity.startActivityForResult(intent, 5);
                    } else {
                        circleActivity.startActivityForResult(intent, target == ClassScheduleListActivity.class ? 3 : 4);
                    }
                    break;
                case R.id.noticeMessageBody_layout:
                    intent.setClass(circleActivity, NoticeDetailActivity.class);
                    intent.putExtra("USER_IS_ADMIN", circleActivity.isAdmin());
                    intent.putExtra(EXTRA_MESSAGE_INFO, item);
                    intent.putExtra("CIRCLE_INFO", circleActivity.getCircleInfo().toString());
                    circleActivity.startActivity(intent);
                    break;
                case R.id.readNoticeCount:
                    intent.setClass(circleActivity, ReadNoticeActivity.class);
                    intent.putExtra(EXTRA_MESSAGE_INFO, item);
                    circleActivity.startActivity(intent);
                    break;
                case R.id.id_video_message:
                    openVideo(v, position);
                    break;
                case R.id.id_img_message:
                    openImagePager(v, position);
                    break;
                case R.id.voiceMessageBody_layout:
                    onVoiceClick(v, position);
                    break;
                case R.id.id_image_head:
                    // Opening a profile requires the sender to be in the loaded member list;
                    // otherwise a snackbar says the member does not exist.
                    if (circleActivity.getMemberList() == null || circleActivity.getMemberList().length() == 0) {
                        circleActivity.showSnackbar(R.string.circle_member_no_exist, BaseFragment.STATE_NONE);
                        break;
                    }
                    if (!ChatDbHelper.containsMemberId(circleActivity.getMemberList(), fromId)) {
                        circleActivity.showSnackbar(R.string.circle_member_no_exist, BaseFragment.STATE_NONE);
                        break;
                    }
                    // The nickname is read from the bound view holder, so the profile screen gets
                    // the name exactly as it is displayed.
                    ChatMessageAdapter.MessageViewHolder viewHolder = (ChatMessageAdapter.MessageViewHolder) messageList.findViewHolderForAdapterPosition(position);
                    TextView memberNickNameInCircleTxt = viewHolder.nickNameText;
                    if (memberNickNameInCircleTxt != null) {
                        intent.setClass(circleActivity, MeActivity.class);
                        intent.putExtra("MEMBER_NICKNAME_INCIRCLE", memberNickNameInCircleTxt.getText().toString());
                        intent.putExtra("MEMBER_CURRENT_CIRCLEID", getCircleId());
                        intent.putExtra("USER_IS_ADMIN", circleActivity.isAdmin());
                        intent.putExtra("MEMBER_ISMUTING", ChatDbHelper.isMemberMuted(circleActivity.getMemberList(), fromId));
                        intent.putExtra("MEMBER_ID", fromId);
                        startActivity(intent);
                    }
                    break;
                case R.id.spinner:
                    // Retry tap. A muted user only gets a snackbar. Items of view type 1 are set
                    // to status 2 with a fresh time and resent directly; other types go through
                    // sendMediaMessage, which uploads the file again first.
                    if (isMuted) {
                        circleActivity.showSnackbar(R.string.muting_send_disable, BaseFragment.STATE_NONE);
                        break;
                    }
                    if (messageType == 1) {
                        updateMessageStatus(item.getAsString("MSG_ID"), null, 2);
                        item.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
                        sendMessage(item);
                    } else {
                        sendMediaMessage(item);
                    }
                    break;
                default:
                    break;
            }
        }

        // For video items MSG_CONTENT holds the local file path. A missing file shows a toast
        // instead of opening the player.
        private void openVideo(View view, int position) {
            String bodyStr = ((ContentValues) messageAdapter.getItem(position)).getAsString("MSG_CONTENT");
            final File videoFile = new File(bodyStr);
            if (!videoFile.exists()) {
                Toast.makeText(circleActivity, com.pelbevio.R.string.fileIsBreak, Toast.LENGTH_SHORT).show();
            } else {
                circleActivity.showVideoPlay(VideoPlayFragment.newInstance(Uri.parse(bodyStr)));
            }
        }

        // Collects the paths of all IMG items in list order and opens the pager at the first one
        // equal to the tapped path. Example: items IMG a, TXT, IMG b, IMG c with b tapped give the
        // paths a, b, c and start index 1. If no image items are found, the tapped path alone is
        // shown.
        private void openImagePager(View v, int clickedPosition) {
            String currentImgMsgPath = ((ContentValues) messageAdapter.getItem(clickedPosition)).getAsString("MSG_CONTENT");
            List<ContentValues> data = messageAdapter.getMessages();
            List<String> imageMessagePathList = new ArrayList<>();
            int currentItem = 0;
            boolean isInsertCurrentImgMsgPath = false;
            if (data != null && data.size() > 0) {
                imageMessagePathList = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    ContentValues message = data.get(i);
                    String msgBodyType = message.getAsString("MSG_BODY_TYPE");
                    String imageMsgPath = message.getAsString("MSG_CONTENT");
                    if (msgBodyType.equals("IMG")) {
                        boolean result = imageMessagePathList.add(imageMsgPath);
                        if (result && !isInsertCurrentImgMsgPath && currentImgMsgPath.equals(imageMsgPath)) {
                            isInsertCurrentImgMsgPath = true;
                            currentItem = imageMessagePathList.size() - 1;
                        }
                    }
                }
            }
            if (imageMessagePathList.size() < 1) {
                imageMessagePathList.add(currentImgMsgPath);
            }
            int[] screenLocation = new int[2];
            v.getLocationOnScreen(screenLocation);
            ImagePagerFragment imagePagerFragment = ImagePagerFragment.newInstance(imageMessagePathList, currentItem, screenLocation, v.getWidth(), v.getHeight());
            circleActivity.showImagePager(imagePagerFragment);
        }

        // MediaPlayer.create returns null when the source cannot be prepared, and that case shows
        // the broken-file toast. On completion the animation stops on its last frame and the
        // player is released and cleared, so the next tap starts a new player.
        private void playVoice(String uriString, final AnimationDrawable animationDrawable) {
            try {
                mediaPlayer = MediaPlayer.create(circleActivity, Uri.parse(uriString));
                if (mediaPlayer != null) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(animationDrawable.getNumberOfFrames() - 1);
                            mp.release();
                            mediaPlayer = null;
                        }
                    });
                    playingAnimation = animationDrawable;
                    mediaPlayer.start();
                    animationDrawable.start();
                } else {
                    Toast.makeText(circleActivity, com.pelbevio.R.string.fileIsBreak, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(circleActivity, com.pelbevio.R.string.fileIsBreak, Toast.LENGTH_SHORT).show();
            }
        }

        // Sets IS_HEARD to 0 in the row with this message id, then, after REFRESH_DELAY_MILLIS, in
        // each list item whose MSG_TIME equals this message's time. Items are matched by MSG_TIME
        // rather than by id. Nothing happens if a transaction is already open.
        private void markVoiceHeard(final ContentValues message) {
            ContentValues values = new ContentValues();
            values.put("IS_HEARD", 0);
            if (!database.inTransaction()) {
                database.beginTransaction();
                int index = database.update(tableName, values, "MSG_ID =? ",
                        new String[]{message.getAsString("MSG_ID")});
                if (index != -1 && index > 0) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    final List<ContentValues> list = messageAdapter.getMessages();
                    for (int i = 0; i < list.size(); i++) {
                        String messageTime = message.getAsString("MSG_TIME");
                        String mDate = list.get(i).getAsString("MSG_TIME");
                        if (messageTime.equals(mDate)) {
                            final ContentValues object = list.get(i);
                            if (object != null) {
                                final int finalI = i;
                                messageList.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        object.put("IS_HEARD", 0);
                                        messageAdapter.notifyItemChanged(finalI);
                                    }
                                }, REFRESH_DELAY_MILLIS);
                            }
                        }
                    }
                } else {
                    // The update touched no row here; committing only closes the transaction.
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            }
        }

        // A voice message from another member is marked heard when tapped. When a player exists
        // and is playing, it is stopped and released, the previous animation is reset to its last
        // frame, and the tapped clip starts. When no player exists, the clip starts directly.
        private void onVoiceClick(View view, int position) {
            ImageView playView = (ImageView) view.findViewById(R.id.id_sound_message);
            AnimationDrawable animationDrawable = (AnimationDrawable) playView.getBackground();
            ContentValues item = (ContentValues) messageAdapter.getItem(position);
            String bodyStr = item.getAsString("MSG_CONTENT");
            int fromId = item.getAsInteger("MSG_FROM");
            if (fromId != getUserId()) {
                markVoiceHeard(item);
            }
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    playingAnimation.stop();
                    playingAnimation.selectDrawable(animationDrawable.getNumberOfFrames() - 1);
                    playVoice(bodyStr, animationDrawable);
                }
            } else {
                playVoice(bodyStr, animationDrawable);
            }
        }

        // Revoke is offered only for items with status 0 that are the user's own or when the user
        // is an admin; remove is offered for every view type except 11 to 16. The popup appears
        // only if at least one action applies, at full width with both actions and half width with
        // one. Example: an admin pressing a status-0 item of type 12 sees revoke alone at 100
        // pixels wide, or 150 on dense screens.
        @Override
        public void onItemLongClick(View v, int position) {
            final int messageType = messageAdapter.getItemViewType(position);
            final ContentValues msg = (ContentValues) messageAdapter.getItem(position);
            String msgId = msg.getAsString("MSG_ID");
            boolean isMyMsg = false;
            String chatMsgTime = msg.getAsString("MSG_TIME");
            final int msgStatus = msg.getAsInteger("STATUS");
            boolean isFromMe = messageAdapter.isOwnMessage(position);
            boolean isAdmin = circleActivity.isAdmin();
            if (msgStatus == 0 && (isFromMe || isAdmin)) {
                isMyMsg = true;
            }
            boolean isRemoveable = true;
            switch (messageType) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    isRemoveable = false;
                    break;
                default:
                    break;
            }
            View mRevokeToggleView = popupContentView.findViewById(R.id.revoke);
            View mRemoveToggleView = popupContentView.findViewById(R.id.remove);
            View driver = popupContentView.findViewById(R.id.driver);
            if (revokePopup != null && (isMyMsg || isRemoveable)) {
                if (!isRemoveable) {
                    mRemoveToggleView.setVisibility(View.GONE);
                    driver.setVisibility(View.GONE);
                } else {
                    mRemoveToggleView.setVisibility(View.VISIBLE);
                    driver.setVisibility(View.VISIBLE);
                    if (!isMyMsg) {
                        driver.setVisibility(View.GONE);
                    }
                }
                int popuWindowWidth;
                if (!isMyMsg) {
                    mRevokeToggleView.setVisibility(View.GONE);
                    driver.setVisibility(View.GONE);
                    popuWindowWidth = popupWidth / 2;
                } else {
                    mRevokeToggleView.setVisibility(View.VISIBLE);
                    driver.setVisibility(View.VISIBLE);
                    popuWindowWidth = popupWidth;
                    if (!isRemoveable) {
                        driver.setVisibility(View.GONE);
                        popuWindowWidth = popupWidth / 2;
                    }
                }
                revokePopup.setWidth(popuWindowWidth);
                bindPopupActions(msgId);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                int viewPadding = v.getPaddingRight();
                // x centres the popup on half the view's right edge, minus the view's right
                // padding; y puts the popup's bottom at the view's top. Example: view on screen at
                // x 40 with right edge 600, padding 20 and popup width 200 gives 40 + 300 - 100 -
                // 20 = 220.
                revokePopup.showAtLocation(v, Gravity.NO_GRAVITY, location[0] + v.getRight() / 2 - popuWindowWidth / 2 - viewPadding, location[1] - revokePopup.getHeight());
            }

        }
    };

    /**
     * One popup is reused for every long press. Its content view is inflated once and its buttons
     * are bound again for each message in bindPopupActions; touches outside it dismiss it.
     */
    private void initRevokePopup() {
        DisplayMetrics display = getResources().getDisplayMetrics();
        if (display.density > 2) {
            popupWidth = 300;
            popupHeight = 130;
        }
        popupContentView = LayoutInflater.from(circleActivity).inflate(R.layout.im_msg_revoke_layout, null);
        revokePopup = new PopupWindow(popupContentView,
                popupWidth, popupHeight, false);
        revokePopup.setAnimationStyle(R.style.PopupWindowAnimation);
        revokePopup.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(circleActivity, R.drawable.msg_revoke_bg));
        revokePopup.setOutsideTouchable(true);
    }

    /**
     * Replaces both click listeners on each call, so they act on the message just long-pressed.
     * Revoke sends a revoke request, remove deletes the message locally only, and both close the
     * popup.
     */
    private void bindPopupActions(final String messageId) {
        View mRevokeToggleView = popupContentView.findViewById(R.id.revoke);
        View mRemoveToggleView = popupContentView.findViewById(R.id.remove);
        if (revokePopup != null && mRevokeToggleView != null) {
            mRevokeToggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRevokeMessage(messageId);
                    if (revokePopup != null && revokePopup.isShowing()) {
                        revokePopup.dismiss();
                    }
                }
            });
        }
        if (revokePopup != null && mRemoveToggleView != null) {
            mRemoveToggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMessage(messageId);
                    if (revokePopup != null && revokePopup.isShowing()) {
                        revokePopup.dismiss();
                    }
                }
            });
        }
    }

    /**
     * 底部图标处理
     */
    public void resetBottomIcons() {
        voiceButton.setBackgroundResource(R.drawable.im_chat_btn_voice_selector);
        expressionButton.setBackgroundResource(R.drawable.im_chat_btn_smile_selector);
        moreButton.setBackgroundResource(R.drawable.im_chat_btn_plus_selector);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        final int viewId = view.getId();
        switch (viewId) {
            case R.id.editor_voice:
                // On API 23 and above, voice input needs record-audio and write-storage
                // permission. Missing ones are requested and the panel is not toggled on this tap,
                // so the user taps again after granting.
                if (Build.VERSION.SDK_INT >= 23) {
                    int hasRecordAudioPermission = android.support.v4.content.ContextCompat.checkSelfPermission(circleActivity, Manifest.permission.RECORD_AUDIO);
                    int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(circleActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    List<String> permissions = new ArrayList<String>();
                    if (hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!permissions.isEmpty() && permissions.size() > 0) {
                        android.support.v4.app.ActivityCompat.requestPermissions(circleActivity, permissions.toArray(new String[permissions.size()]), PERMISSION_REQUEST_CODE);
                    } else {
                        toggleVoiceInput();
                    }
                } else {
                    toggleVoiceInput();
                }
                break;
            case R.id.editor_expression:
                contentEditText.clearFocus();
                // toggleExpressionPanel swaps the icons and activePanelId; switchToExpression then
                // shows or hides the fragment depending on whether it is hidden now.
                toggleExpressionPanel();
                switchToExpression(true);
                break;
            case R.id.editor_more:
                contentEditText.clearFocus();
                toggleMorePanel();
                switchToPlus(true);
                break;
            case R.id.editor_send:
                sendTextMessage();
                break;
            case R.id.editor_content:
                // Tapping the field while it already has focus gives no focus change, so the
                // panels are hidden here as well.
                android.support.v4.app.FragmentTransaction mFragmentTransaction = childFragmentManager.beginTransaction();
                if (plusFragment.isVisible()) {
                    mFragmentTransaction.hide(plusFragment);
                }
                if (expressionFragment.isVisible()) {
                    mFragmentTransaction.hide(expressionFragment);
                }
                mFragmentTransaction.commitAllowingStateLoss();
                contentEditText.requestFocus();
                break;
            default:
                break;

        }
    }

    /**
     * Icon state machine for the more button. Pressing it while it is active returns to no panel;
     * coming from voice it restores the text editor first; coming from expression or from no panel
     * it becomes active. The more button shows the keyboard icon while its panel is active.
     */
    private void toggleMorePanel() {
        if (activePanelId == moreButton.getId()) {
            moreButton.setBackgroundResource(R.drawable.im_chat_btn_plus_selector);
            activePanelId = 0;
        } else if (activePanelId == voiceButton.getId()) {
            voiceButton.setBackgroundResource(R.drawable.im_chat_btn_voice_selector);
            moreButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            showTextEditorPanel();
            activePanelId = moreButton.getId();
        } else if (activePanelId == expressionButton.getId()) {
            expressionButton.setBackgroundResource(R.drawable.im_chat_btn_smile_selector);
            moreButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            activePanelId = moreButton.getId();
        } else if (activePanelId == 0) {
            moreButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            activePanelId = moreButton.getId();
        }
    }

    /**
     * Same transitions as toggleMorePanel for the expression button. Leaving the more panel
     * restores the more button's plus icon.
     */
    private void toggleExpressionPanel() {
        if (activePanelId == expressionButton.getId()) {
            expressionButton.setBackgroundResource(R.drawable.im_chat_btn_smile_selector);
            activePanelId = 0;
        } else if (activePanelId == voiceButton.getId()) {
            voiceButton.setBackgroundResource(R.drawable.im_chat_btn_voice_selector);
            expressionButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            showTextEditorPanel();
            activePanelId = expressionButton.getId();
        } else if (activePanelId == moreButton.getId()) {
            expressionButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            moreButton.setBackgroundResource(R.drawable.im_chat_btn_plus_selector);
            activePanelId = expressionButton.getId();
        } else if (activePanelId == 0) {
            expressionButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            activePanelId = expressionButton.getId();
        }
    }

    /**
     * Voice mode hides the text editor and shows the record button; pressing voice again returns
     * to the text editor and sets activePanelId to 0. The voice button shows the keyboard icon
     * while voice mode is on.
     */
    public void toggleVoiceInput() {
        if (activePanelId == voiceButton.getId()) {
            voiceButton.setBackgroundResource(R.drawable.im_chat_btn_voice_selector);
            showTextEditorPanel();
            activePanelId = 0;
        } else if (activePanelId == expressionButton.getId()) {
            voiceButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            expressionButton.setBackgroundResource(R.drawable.im_chat_btn_smile_selector);
            showVoiceRecordPanel();
            activePanelId = voiceButton.getId();
        } else if (activePanelId == moreButton.getId()) {
            voiceButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            moreButton.setBackgroundResource(R.drawable.im_chat_btn_plus_selector);
            showVoiceRecordPanel();
            activePanelId = voiceButton.getId();
        } else if (activePanelId == 0) {
            voiceButton.setBackgroundResource(R.drawable.im_chat_btn_keyboard_selector);
            showVoiceRecordPanel();
            activePanelId = voiceButton.getId();
        }
    }

    private void showVoiceRecordPanel() {
        rootView.findViewById(R.id.editorContent_layout).setVisibility(View.GONE);
        voiceRecordButton.setVisibility(View.VISIBLE);
        voiceRecordButton.setText(R.string.recordBtnText);
    }

    private void showTextEditorPanel() {
        rootView.findViewById(R.id.editorContent_layout).setVisibility(View.VISIBLE);
        contentEditText.requestFocus();
        voiceRecordButton.setVisibility(View.GONE);
    }

    /**
     * Muting hides the editor and the record button, shows the mute label and disables the three
     * panel buttons. Unmuting shows the editor with the record button hidden, whatever voice mode
     * was active before.
     */
    private void setInputEnabled(boolean isMuting, int def) {
        if (isMuting) {
            isMuted = true;
            editorWidgetLayout.findViewById(R.id.editorContent_layout).setVisibility(View.GONE);
            voiceRecordButton.setVisibility(View.GONE);
            muteLabel.setVisibility(View.VISIBLE);
            voiceButton.setEnabled(false);
            expressionButton.setEnabled(false);
            moreButton.setEnabled(false);
        } else {
            isMuted = false;
            editorWidgetLayout.findViewById(R.id.editorContent_layout).setVisibility(View.VISIBLE);
            voiceRecordButton.setVisibility(View.GONE);
            muteLabel.setVisibility(View.GONE);
            voiceButton.setEnabled(true);
            expressionButton.setEnabled(true);
            moreButton.setEnabled(true);
            // A def of 1 is passed only when a mute countdown finishes, and it also tells the
            // server that the mute has ended.
            if (def == 1) {
                sendRevokeMute();
            }
        }
    }

    /**
     * Puts this circle id into the auth params and posts getAuthParams() to the revoke-mute
     * endpoint. The response is not examined, and a JSON error while adding the id cancels the
     * request.
     */
    private void sendRevokeMute() {
        try {
            getAuthParams().putOpt("circleId", getCircleId());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        HttpClient.send("https://api.example/circle/revokeMute.jspx", getAuthParams(), new HttpClient.HttpCallback(circleActivity) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject object) {

            }

            @Override
            public void onError(Request request, Exception exception) {
            }
        });
    }

    /**
     * Disables input and shows the given duration text at once, then a timer ticking every minute
     * rewrites the label in whole hours while at least one hour remains, otherwise in minutes with
     * a floor of 1. Example: 5,400,000 ms left shows 1 hour; 30,000 ms left shows 1 minute. When
     * the timer ends, input is enabled again and the server is told.
     */
    public void startMuteCountdown(final long millisMuteInFuture, final String duration) {
        // editorWidgetLayout is set in initViews, so a mute that arrives before the views exist is
        // ignored.
        if (editorWidgetLayout != null) {
            circleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setInputEnabled(true, 0);
                    muteLabel.setText("禁言中,约" + duration + "后解禁");
                    muteCountdownTimer = new CountDownTimer(millisMuteInFuture, 60000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            int hourUntilFinished = ((int) (millisUntilFinished / (60 * 60 * 1000)));
                            if (hourUntilFinished > 0) {
                                muteLabel.setText("禁言中,约" + hourUntilFinished + "小时后解禁");
                            } else {
                                long minuteUtilFinished = ((int) (millisUntilFinished / 60000));
                                muteLabel.setText("禁言中,约" + (minuteUtilFinished == 0 ? 1 : minuteUtilFinished) + "分钟后解禁");
                            }
                        }

                        @Override
                        public void onFinish() {
                            setInputEnabled(false, 1);
                        }
                    };
                    muteCountdownTimer.start();
                }
            });
        }
    }

    /**
     * All-mute uses the same input lock as a personal mute but without a timer. Lifting it enables
     * input again without a server call.
     */
    public void setAllMuted(final boolean flag) {
        if (editorWidgetLayout != null) {
            circleActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setInputEnabled(flag, 0);
                    if (flag)
                        muteLabel.setText("全员禁言中");
                }
            });
        }
    }

    /**
     * Tells the chat service whether this circle's room is on screen. It is called on start, stop,
     * destroy and each connect, and does nothing while chatService is null.
     */
    private void updateChatRoomStatus(boolean status) throws RemoteException {
        if (chatService != null)
            chatService.setCurrentStatus(status ? ChatClientService.STATUS_IN_CHATROOM
                    : ChatClientService.STATUS_OUT_CHATROOM, getCircleId());
    }

    /**
     * Works on a copy, so removing the read and heard flags leaves the caller's values unchanged.
     * With no network, no service, a false result or a RemoteException, the row gets status 1 at
     * once. On success a timeout keyed by the interned id is queued; if no acknowledgement cancels
     * it within ACK_TIMEOUT_MILLIS, the row is marked failed then.
     */
    protected void sendMessage(ContentValues contentValues) {
        final ContentValues message = new ContentValues(contentValues);
        final String messageId = message.getAsString("MSG_ID");
        if (NetworkStateManager.isNetworkAvailable()) {
            if (!isMuted) {
                try {
                    message.remove("IS_READ");
                    message.remove("IS_HEARD");
                    if (chatService != null) {
                        boolean result = chatService.sendMessage(message);
                        if (result) {
                            // what 1 is the timeout. The id also goes into the data bundle,
                            // because the handler reads it from there when the timeout fires.
                            final Message msg = Message.obtain(messageHandler, 1, messageId.intern());
                            Bundle data = new Bundle();
                            data.putString(EXTRA_MESSAGE_ID, messageId);
                            msg.setData(data);
                            messageHandler.sendMessageDelayed(msg, ACK_TIMEOUT_MILLIS);
                        } else {
                            updateMessageInDb(messageId, null, 1, true);
                        }
                    } else {
                        updateMessageInDb(messageId, null, 1, true);
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    updateMessageInDb(messageId, null, 1, true);
                }
            }
        } else {
            updateMessageInDb(messageId, null, 1, true);
        }
    }

    @Override
    public void onFinishedRecord(String recordFile) {
        // A finished recording is sent as a SOUND file message with an empty parent id.
        sendFileMessage(recordFile, "SOUND", "");
    }

    private int getUserId() {
        // Read from the cached user info on every call; 0 when the field is missing.
        return UserSession.getUserInfo().optInt("userId");
    }

    /**
     * Builds the JSON body of a mute message: cutOfTime is the value
     * ChatDbHelper.formatDateAfterMinutes produces from the send time and muteTime, target is the
     * muted member and duration the display text. It returns null on a JSON error, and then
     * sendMuteMessage sends nothing.
     */
    private String buildMuteContent(int muteCircleMemberId, Date cutOfTime, int muteTime, String muteDuration) {
        JSONObject muteMsg = null;
        try {
            muteMsg = new JSONObject();
            muteMsg.put("cutOfTime", ChatDbHelper.formatDateAfterMinutes(cutOfTime, muteTime));
            muteMsg.put("target", muteCircleMemberId);
            muteMsg.put("duration", muteDuration);
        } catch (JSONException e1) {
            e1.printStackTrace();
            muteMsg = null;
        }
        return muteMsg != null ? muteMsg.toString() : null;
    }

    /**
     * Unlike mute and kick, the unmute message is not inserted here before sending, so a failure
     * status written by sendMessage matches no row of this fragment's own.
     */
    private void sendUnmuteMessage(int muteCircleMemberId) {
        int userId = getUserId();
        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        Date date = new Date();
        String sendDate = FriendlyDateUtils.formatShortTimestamp(date);
        // Ids join the user id, a short timestamp and the counter. Example: user 42 with counter 7
        // gives 42_, then the timestamp, then _7.
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", "UNMUTE");
        // The content is the member id as an integer; receivers read it back with getAsInteger.
        message.put("MSG_CONTENT", muteCircleMemberId);
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        sendMessage(message);
    }

    /**
     * One Date serves both the end-of-mute value and the id's timestamp. The row is saved without
     * touching the list, and the message is sent only if the insert succeeded.
     */
    private void sendMuteMessage(int muteCircleMemberId, int muteTime, String muteDuration) {
        int userId = getUserId();
        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        Date date = new Date();
        String muteMsgContent = buildMuteContent(muteCircleMemberId, date, muteTime, muteDuration);
        if (muteMsgContent != null) {
            String sendDate = FriendlyDateUtils.formatShortTimestamp(date);
            String messageId = userId + "_" + sendDate + "_" + messageSeq++;
            ContentValues message = new ContentValues();
            message.put("MSG_ID", messageId);
            message.put("MSG_FROM", userId);
            message.put("TO_ID", 0);
            message.put("CIRCLE_ID", getCircleId());
            message.put("MSG_TYPE", "GROUP");
            message.put("MSG_BODY_TYPE", "MUTE");
            message.put("MSG_CONTENT", muteMsgContent);
            message.put("IS_HEARD", 0);
            message.put("IS_READ", 0);
            message.put("STATUS", 1);
            message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());

            boolean sent = saveMessage(message, false, false);
            if (sent)
                sendMessage(message);
        }
    }

    /**
     * The kick content is the member id as a string; receivers compare it with their own id to
     * decide whether to leave the circle.
     */
    private void sendKickMessage(int kickCircleMemberId) {
        int userId = getUserId();
        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", "KICK");
        message.put("MSG_CONTENT", kickCircleMemberId + "");
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        boolean sent = saveMessage(message, false, false);
        if (sent)
            sendMessage(message);
    }

    /**
     * Sent without a local insert; receivers refresh their member list when it arrives.
     */
    private void sendWelcomeMessage(int requestJoinCircleUserId) {
        int userId = getUserId();

        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", "WELCOME");
        message.put("MSG_CONTENT", requestJoinCircleUserId + "");
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        sendMessage(message);
    }

    /**
     * The send button calls this directly, while onSendText checks for whitespace first. The text
     * is saved and shown at once, then sent if the insert succeeded, and the field is cleared in
     * either case.
     */
    private void sendTextMessage() {
        int userId = getUserId();
        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", "TXT");
        message.put("MSG_CONTENT", contentEditText.getText().toString());
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        boolean sent = saveMessage(message, true, false);
        if (sent)
            sendMessage(message);
        contentEditText.setText(null);
    }

    /**
     * The content is readable text built from the admin's nickname and an on or off phrase. The
     * body type, ALLMUTE or UNALLMUTE, tells receivers which way to switch.
     */
    private void sendAllMuteMessage(boolean allMute) {
        int userId = getUserId();

        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", allMute ? "ALLMUTE" : "UNALLMUTE");
        message.put("MSG_CONTENT", getNickName() + "  " + (allMute ? "开启了" : "关闭了") + "  " + "全员禁言");
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        boolean sent = saveMessage(message, true, false);
        if (sent)
            sendMessage(message);

    }

    /**
     * A revoke request is a message of its own, with type REVOKE and the target id as content. It
     * is saved without being shown; offline it is neither saved nor sent and only a snackbar
     * appears. The server's REVOKE_RESP later turns the target into a revoke item and deletes this
     * request row.
     */
    private void sendRevokeMessage(String revokeMessageId) {
        int userId = getUserId();

        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "REVOKE");
        message.put("MSG_BODY_TYPE", "TXT");
        message.put("MSG_CONTENT", revokeMessageId);
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        if (NetworkStateManager.isNetworkAvailable()) {
            boolean sent = saveMessage(message, false, false);
            if (sent)
                sendMessage(message);
        } else {
            circleActivity.showSnackbar(R.string.noNetwork, STATE_DONE);
        }
    }

    /**
     * Puts the circle id into the auth params and posts getAuthParams() to the sign-in endpoint.
     * The sign-in chat message is sent only when the response has a status of 0.
     */
    private void sendSignInByLocation() {
        try {
            getAuthParams().put("circleId", getCircleId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/circle/circleSign.jspx", getAuthParams(), new HttpClient.HttpCallback(circleActivity) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject jsonObject) {
                if (jsonObject.has("status")) {
                    int status = jsonObject.optInt("status");
                    if (status == 0) {
                        sendSignInMessage();
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject error) {
            }

            @Override
            public void onError(Request request, Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Starts one location request; the listener posts the sign-in for a usable fix and stops the
     * client after its callback.
     */
    public void startLocation() {
        LocationHelper.getInstance(circleActivity);
        locationClient = LocationHelper.getClient();
        locationListener = new LocationListener();
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
    }


    // 幼儿园 -> 积分消息
    private void reportScoreMessage(String feedbackType, String feedbackMsgId) {
        // Runs for acknowledgements of the user's own messages. If the acknowledged id belongs to
        // a resource body type, a points request is posted: the add operation for GROUP_RESP and
        // the minus operation otherwise, as for REVOKE_RESP, with the admin flag also choosing the
        // URL.
        String messageBodyType = ChatDbHelper.queryMessageBodyType(database, getCircleId(), feedbackMsgId);
        Log.d(TAG, "messageBodyType" + messageBodyType);
        if (!TextUtils.isEmpty(messageBodyType)) {
            if (ChatDbHelper.isResourceBodyType(messageBodyType)) {
                int operation = 0;
                if (feedbackType.equals("GROUP_RESP")) {
                    operation = PointsUrls.addOperation;
                } else {
                    operation = PointsUrls.minusOperation;
                }
                Log.d(TAG, "是幼儿园积分消息回执消息");
                String pointsUrl = PointsUrls.getPointsUrl(messageBodyType, operation, circleActivity.isAdmin() ? 1 : 0);
                try {
                    getAuthParams().put("msgId", feedbackMsgId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpClient.send(pointsUrl, getAuthParams(), new HttpClient.HttpCallback(circleActivity) {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject jsonObject) {
                    }

                    @Override
                    public void onError(Request request, Exception exception) {
                    }
                });
            }
        }
    }

    /**
     * The content is the nickname followed by a sign-in suffix. The message is saved, shown and
     * then sent.
     */
    private void sendSignInMessage() {
        int userId = getUserId();

        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", "SIGNIN");
        message.put("MSG_CONTENT", getNickName() + "签到");
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        boolean sent = saveMessage(message, true, false);
        if (sent)
            sendMessage(message);
    }

    /**
     * Records that the user has read a notice. SUPER_ID and the content both hold the notice's
     * message id; ChatDbHelper.saveReadNoticeRecord decides whether it is stored, and only a
     * stored record is sent.
     */
    private void sendWatchNoticeMessage(String chatMessageId) {
        int userId = getUserId();

        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("SUPER_ID", chatMessageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", "WATCHNOTICE");
        message.put("MSG_CONTENT", chatMessageId);
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        boolean sent = ChatDbHelper.saveReadNoticeRecord(database, message);
        if (sent)
            sendMessage(message);
    }

    /**
     * Signs in on behalf of another member; the content is that member's id as an integer.
     */
    private void sendAgentSignInMessage(int signId) {
        int userId = getUserId();

        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("MSG_FROM", userId);
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", "AGENTSIGNIN");
        message.put("MSG_CONTENT", signId);
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 1);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        boolean sent = saveMessage(message, true, false);
        if (sent)
            sendMessage(message);
    }

    /**
     * GPS, network and offline fixes are handled the same way: the coordinates go into the auth
     * params as strings and the sign-in request is posted. Any other result type sends nothing,
     * and the client is stopped in every case.
     */
    class LocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            int locType = location.getLocType();
            if (locType == BDLocation.TypeGpsLocation) {// BDLocation.TypeGpsLocation
                try {
                    getAuthParams().putOpt("longitude", "" + location.getLongitude());
                    getAuthParams().putOpt("latitude", "" + location.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendSignInByLocation();
            } else if (locType == BDLocation.TypeNetWorkLocation) {// BDLocation.TypeNetWorkLocation
                try {
                    getAuthParams().putOpt("longitude", "" + location.getLongitude());
                    getAuthParams().putOpt("latitude", "" + location.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendSignInByLocation();
            } else if (locType == BDLocation.TypeOffLineLocation) {// BDLocation.TypeOffLineLocation
                try {
                    getAuthParams().putOpt("longitude", "" + location.getLongitude());
                    getAuthParams().putOpt("latitude", "" + location.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendSignInByLocation();
            }
            locationClient.stop();
        }
    }

    class InputTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimmed length decides which button shows; the send button is looked up on the
            // activity on each change.
            int contextLen = s.toString().trim().length();
            if (contextLen > 0) {
                moreButton.setVisibility(View.GONE);
                circleActivity.findViewById(R.id.editor_send).setVisibility(View.VISIBLE);
            } else if (contextLen == 0) {
                moreButton.setVisibility(View.VISIBLE);
                circleActivity.findViewById(R.id.editor_send).setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Maps a body type to the file extension used in its object key. Voice, video and image have
     * their own suffixes, and the JSON-backed types share one; any other type gives null.
     */
    private String getMediaFileSuffix(String messageType) {

        String fileSuffix = null;
        if (messageType.equals("SOUND"))
            fileSuffix = CacheDirs.voiceSuffix;
        else if (messageType.equals("VIDEO"))
            fileSuffix = CacheDirs.videoSuffix;
        else if (messageType.equals("IMG"))
            fileSuffix = CacheDirs.imageSuffix;
        else if (messageType.equals("COOKBOOK"))
            fileSuffix = CacheDirs.jsonSuffix;
        else if (messageType.equals("SCHOOLTABLE"))
            fileSuffix = CacheDirs.jsonSuffix;
        else if (messageType.equals("HOMEWORK"))
            fileSuffix = CacheDirs.jsonSuffix;
        else if (messageType.equals("NOTICE")) {
            fileSuffix = CacheDirs.jsonSuffix;
        }
        return fileSuffix;
    }

    /**
     * Retries a failed media message. The item is set to status 2, and the local file (for NOTICE,
     * the JSON file field) is uploaded under a new timestamped key. On success a copy with the key
     * as content and a fresh time is sent. A missing file, no client or a failed upload writes
     * status 1 back with the original content.
     */
    private void sendMediaMessage(final ContentValues contentValues) {
        final String messageId = contentValues.getAsString("MSG_ID");
        updateMessageStatus(messageId, null, 2);
        final String messageType = contentValues.getAsString("MSG_BODY_TYPE");
        final String msgContent = contentValues.getAsString("MSG_CONTENT");
        JSONObject msgContentJson = null;
        String mediaMsgFilePath = msgContent;
        if (messageType.equals("NOTICE")) {
            try {
                msgContentJson = new JSONObject(mediaMsgFilePath);
                if (msgContentJson.has("file")) {
                    mediaMsgFilePath = msgContentJson.optString("file");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        final JSONObject noticeContentJson = msgContentJson;
        String mediaFilePath = mediaMsgFilePath;
        File mediaFile = new File(mediaFilePath);
        if (TextUtils.isEmpty(mediaFilePath) || !mediaFile.exists()) {
            updateMessageInDb(messageId, msgContent, 1, true);
            return;
        }
        String fileSuffix = getMediaFileSuffix(messageType);
        String mediaFileName = FriendlyDateUtils.currentTimestampFormatted() + fileSuffix;
        // ossChatDir holds the placeholder useId, which is replaced by the numeric user id, so
        // each user's uploads share one prefix. Example: for user 42 the key is that prefix with
        // 42 in place of useId, followed by the timestamp and suffix.
        final String chatOSSDir = CacheDirs.ossChatDir.replace("useId", "" + getUserId());
        final String objectKey = chatOSSDir + mediaFileName;

        OSS ossClientService = OssClientManager.getOssClient();

        PutObjectRequest putObjectRequest = new PutObjectRequest(OssClientManager.bucketName, objectKey, mediaFilePath);
        if (ossClientService != null) {
            ossClientService.asyncPutObject(putObjectRequest, new OSSCompletedCallback() {
                @Override
                public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                    onUploadFailed((PutObjectRequest) request, clientException, serviceException);
                }

                @Override
                public void onSuccess(OSSRequest request, OSSResult result) {
                    onUploadSucceeded((PutObjectRequest) request, (PutObjectResult) result);
                }

                public void onUploadSucceeded(PutObjectRequest request, PutObjectResult result) {
                    final ContentValues message = new ContentValues(contentValues);
                    message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
                    if (noticeContentJson != null) {
                        try {
                            noticeContentJson.put("file", objectKey);
                            message.put("MSG_CONTENT", noticeContentJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        message.put("MSG_CONTENT", objectKey);
                    }
                    sendMessage(message);
                }

                public void onUploadFailed(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    updateMessageInDb(messageId, msgContent, 1, true);
                }
            });
        } else {
            updateMessageInDb(messageId, msgContent, 1, true);
        }
    }

    /**
     * Sends a new media message. It is saved and shown with status 2 and the local path as
     * content, then uploaded. On success the row's content is rewritten with the same local path
     * and no status change; only if that update finds the row is a copy carrying the object key
     * sent, and otherwise status 0 is written. A failed upload or a missing client writes status
     * 1.
     */
    private void sendFileMessage(final String mediaFilePath, String messageType, String superId) {
        File mediaFile = new File(mediaFilePath);
        if (!mediaFile.exists()) {
            Toast.makeText(circleActivity, R.string.fileNotFind,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        int userId = getUserId();
        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        final String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        final ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("SUPER_ID", superId);
        message.put("MSG_FROM", getUserId());
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", messageType);
        message.put("MSG_CONTENT", mediaFilePath);
        int duration = 0;
        if (messageType == "SOUND") {
            duration = MediaUtils.getAudioDurationSeconds(circleActivity, mediaFilePath);
        }
        message.put("VOICE_DURATION", duration);
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        // The row starts at status 2, the same status the retry path sets before uploading.
        message.put("STATUS", 2);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        final boolean saved = saveMessage(message, true, false);

        final String fileSuffix = getMediaFileSuffix(messageType);
        final String mediaFileName = FriendlyDateUtils.currentTimestampFormatted() + fileSuffix;
        final String chatOSSDir = CacheDirs.ossChatDir.replace("useId", "" + getUserId());
        final String objectKey = chatOSSDir + mediaFileName;
        OSS ossClientService = OssClientManager.getOssClient();


        PutObjectRequest putObjectRequest = new PutObjectRequest(OssClientManager.bucketName, objectKey, mediaFilePath);
        // Nothing is uploaded when the insert failed; the status 1 update below then matches no
        // row, and only the snackbar appears.
        if (ossClientService != null && saved) {
            ossClientService.asyncPutObject(putObjectRequest, new OSSCompletedCallback() {
                @Override
                public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                    onUploadFailed((PutObjectRequest) request, clientException, serviceException);
                }

                @Override
                public void onSuccess(OSSRequest request, OSSResult result) {
                    onUploadSucceeded((PutObjectRequest) request, (PutObjectResult) result);
                }

                public void onUploadSucceeded(PutObjectRequest request, PutObjectResult result) {
                    boolean result2 = updateMessageInDb(messageId, mediaFilePath, -1, false);
                    if (result2) {
                        ContentValues message2 = new ContentValues(message);
                        message2.put("MSG_CONTENT", objectKey);
                        sendMessage(message2);
                    } else {
                        updateMessageInDb(messageId, mediaFilePath, 0, true);
                    }
                }

                public void onUploadFailed(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    updateMessageInDb(messageId, mediaFilePath, 1, true); // 发送失败显示错误图标
                }
            });
        } else {
            updateMessageInDb(messageId, mediaFilePath, 1, true);
        }
    }

    //  Json’s content  对应media
    private void sendJsonMediaMessage(final String noticeMsgJsonStr, final String messageType) {
        // Works like sendFileMessage for JSON whose file field names a local file. The JSON is
        // stored and shown as given and the file is uploaded; afterwards the row keeps the local
        // path in file, while the sent copy carries the object key there.
        JSONObject noticeJson = null;
        try {
            noticeJson = new JSONObject(noticeMsgJsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final String mediaFilePath = noticeJson.optString("file");
        // JSON without a file field returns quietly; a file path that does not exist shows a
        // toast.
        if (TextUtils.isEmpty(mediaFilePath)) {
            return;
        }
        final File mediaFile = new File(mediaFilePath);
        if (!mediaFile.exists()) {
            Toast.makeText(circleActivity, R.string.fileNotFind, Toast.LENGTH_SHORT).show();
            return;
        }
        String sendDate = FriendlyDateUtils.nowShortTimestamp();
        int userId = getUserId();
        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        final String messageId = userId + "_" + sendDate + "_" + messageSeq++;
        final ContentValues message = new ContentValues();
        message.put("MSG_ID", messageId);
        message.put("SUPER_ID", "");
        message.put("MSG_FROM", getUserId());
        message.put("TO_ID", 0);
        message.put("CIRCLE_ID", getCircleId());
        message.put("MSG_TYPE", "GROUP");
        message.put("MSG_BODY_TYPE", messageType);
        message.put("MSG_CONTENT", noticeMsgJsonStr);
        int duration = 0;
        message.put("VOICE_DURATION", duration);
        message.put("IS_HEARD", 0);
        message.put("IS_READ", 0);
        message.put("STATUS", 2);
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        final boolean saved = saveMessage(message, true, false);

        final String fileSuffix = getMediaFileSuffix(messageType);
        final String mediaFileName = FriendlyDateUtils.currentTimestampFormatted() + fileSuffix;
        final String chatOSSDir = CacheDirs.ossChatDir.replace("useId", "" + getUserId());
        final String objectKey = chatOSSDir + mediaFileName;
        final JSONObject finalNoticeJson = noticeJson;
        OSS ossClientService = OssClientManager.getOssClient();

        PutObjectRequest putObjectRequest = new PutObjectRequest(OssClientManager.bucketName, objectKey, mediaFilePath);
        if (ossClientService != null && saved) {
            ossClientService.asyncPutObject(putObjectRequest, new OSSCompletedCallback() {
                @Override
                public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                    onUploadFailed((PutObjectRequest) request, clientException, serviceException);
                }

                @Override
                public void onSuccess(OSSRequest request, OSSResult result) {
                    onUploadSucceeded((PutObjectRequest) request, (PutObjectResult) result);
                }

                public void onUploadSucceeded(PutObjectRequest request, PutObjectResult result) {
                    try {
                        finalNoticeJson.put("file", mediaFilePath);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    boolean result2 = updateMessageInDb(messageId, finalNoticeJson.toString(), -1, false);
                    if (result2) {
                        ContentValues message2 = new ContentValues(message);
                        try {
                            finalNoticeJson.put("file", objectKey);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        message2.put("MSG_CONTENT", finalNoticeJson.toString());
                        sendMessage(message2);
                    } else {
                        updateMessageInDb(messageId, noticeMsgJsonStr, 0, true);
                    }
                }

                public void onUploadFailed(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    updateMessageInDb(messageId, noticeMsgJsonStr, 1, true);
                }
            });
        } else {
            updateMessageInDb(messageId, noticeMsgJsonStr, 1, true);
        }
    }


    /**
     * Updates the in-memory item for a message id on the UI thread: a non-empty path replaces its
     * content, and any status except -1 is stored. Status 1 waits ACK_TIMEOUT_MILLIS before the
     * item changes, and every other status is applied at once. -1 only redraws the item, which the
     * WATCHNOTICE path uses for the notice it names.
     */
    private void updateMessageStatus(final String messageId, final String mediaFilePath, int status) {
        long delayTime = status == 1 ? ACK_TIMEOUT_MILLIS : IMMEDIATE_DELAY_MILLIS;
        List<ContentValues> list = messageAdapter.getMessages();
        for (int i = 0; i < list.size(); i++) {
            String itemMessageId = list.get(i).getAsString("MSG_ID");
            if (itemMessageId.equals(messageId)) {
                final ContentValues object = list.get(i);
                if (object != null) {
                    final int finalI = i;
                    final int finalStatus = status;
                    messageList.postDelayed((new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(mediaFilePath))
                                object.put("MSG_CONTENT", mediaFilePath);
                            if (finalStatus != -1)
                                object.put("STATUS", finalStatus);
                            messageAdapter.notifyItemChanged(finalI);
                        }
                    }), delayTime);
                }
            }
        }
    }

    /**
     * Writes content and status for one message id and returns false when no row matched. Status 1
     * always shows a failure snackbar, with the no-network text when offline, even if no row
     * matches. The list item is updated only when changeAdapter is true and a row matched.
     */
    private boolean updateMessageInDb(String messageId, final String mediaFilePath, int status, boolean changeAdapter) {
        boolean result = true;
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(mediaFilePath))
            values.put("MSG_CONTENT", mediaFilePath);
        if (status != -1)
            values.put("STATUS", status);
        if (status == 1) {
            int failMessageId = R.string.messageReceived_fail;
            if (!NetworkStateManager.isNetworkAvailable())
                failMessageId = R.string.noNetwork;
            circleActivity.showSnackbar(failMessageId, STATE_DONE);
        }
        int index = database.update(tableName, values, "MSG_ID =? ", new String[]{messageId});
        if (index == 0)
            result = false;
        else if (changeAdapter)
            updateMessageStatus(messageId, mediaFilePath, status);
        return result;
    }

    public ChatPlusFragment getPlusFragment() {
        return plusFragment != null ? plusFragment : null;
    }

    /**
     * Compresses the picked image to at most the screen's pixel count before sending, and sends
     * nothing when compression returns null. Example: a 1080 by 1920 screen caps images at
     * 2,073,600 pixels.
     */
    public void sendImageMessage(String strIamgePath) {
        if (!TextUtils.isEmpty(strIamgePath)) {
            int maxNumOfPixels = getResources().getDisplayMetrics().widthPixels
                    * getResources().getDisplayMetrics().heightPixels;
            String compressedPath = BitmapCompressor.compressImage(strIamgePath, -1, maxNumOfPixels);
            if (compressedPath != null)
                sendFileMessage(compressedPath, "IMG", "");
        }
    }

    public void sendVideoMessage(String strVideoPath) {
        if (!TextUtils.isEmpty(strVideoPath)) {
            sendFileMessage(strVideoPath, "VIDEO", "");
        }
    }

    public void sendCookbookMessage(String strCookbookFile) {
        if (!TextUtils.isEmpty(strCookbookFile)) {
            sendFileMessage(strCookbookFile, "COOKBOOK", "");
        }
    }

    public void sendScheduleMessage(String scheduleFile) {
        if (!TextUtils.isEmpty(scheduleFile)) {
            sendFileMessage(scheduleFile, "SCHOOLTABLE", "");
        }
    }

    public void sendHomeworkFileMessage(String scheduleFile) {
        if (!TextUtils.isEmpty(scheduleFile)) {
            sendFileMessage(scheduleFile, "HOMEWORK", "");
        }
    }

    public void sendNoticeMessage(String noticeJson) {
        sendJsonMediaMessage(noticeJson, "NOTICE");
    }

    public void sendHomeworkMessage(String homeworkJson, String linkId) {
        if (!TextUtils.isEmpty(homeworkJson)) {
            // The link id becomes SUPER_ID of the homework file message.
            sendFileMessage(homeworkJson, "HOMEWORK", linkId);
        }
    }

    /**
     * With true it toggles the expression panel: a hidden panel is shown, closing the plus panel
     * and the keyboard and keeping the last visible message in view, while a shown panel is hidden
     * and the keyboard raised. With false it only hides the panel. commitAllowingStateLoss lets
     * this run even after the state has been saved.
     */
    private void switchToExpression(boolean isVisible) {
        android.support.v4.app.FragmentTransaction mFragmentTransaction = childFragmentManager
                .beginTransaction();
        int transit = 4097;
        if (isVisible) {
            mFragmentTransaction.setTransition(transit);
            if (expressionFragment.isHidden()) {
                if (plusFragment.isVisible()) {
                    mFragmentTransaction.hide(plusFragment);
                }
                hideKeyboard(contentEditText);
                mFragmentTransaction.show(expressionFragment);
                messageList.scrollToPosition(((LinearLayoutManager) messageList.getLayoutManager()).findLastVisibleItemPosition());
            } else {
                mFragmentTransaction.setTransition(8194);
                mFragmentTransaction.hide(expressionFragment);
                showKeyboard(contentEditText);
            }

        } else if (!isVisible) {
            mFragmentTransaction.setTransition(8194);
            mFragmentTransaction.hide(expressionFragment);

        }
        mFragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Same toggle for the plus panel. When the panel is shown, its layout is set by whether the
     * activity reports a preschool circle.
     */
    private void switchToPlus(boolean isVisible) {
        android.support.v4.app.FragmentTransaction mFragmentTransaction = childFragmentManager
                .beginTransaction();
        int transit = 4097;
        if (isVisible) {
            mFragmentTransaction.setTransition(transit);
            if (plusFragment.isHidden()) {
                if (expressionFragment.isVisible()) {
                    mFragmentTransaction.hide(expressionFragment);
                }
                hideKeyboard(contentEditText);
                mFragmentTransaction.show(plusFragment);
                plusFragment
                        .setPreschoolLayout(circleActivity
                                .isPreschool());
            } else {
                mFragmentTransaction.setTransition(8194);
                mFragmentTransaction.hide(plusFragment);
                showKeyboard(contentEditText);
            }

        } else if (!isVisible) {
            mFragmentTransaction.setTransition(8194);
            mFragmentTransaction.hide(plusFragment);

        }
        mFragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Skipped until the field has a window token, that is, until it is attached to a window; any
     * exception is swallowed.
     */
    private void showKeyboard(View edt) {
        try {
            IBinder ibinder = edt.getWindowToken();
            if (ibinder != null) {
                KeyboardUtil.showKeyboard(edt);
            }

        } catch (Exception ignored) {

        }

    }

    private void hideKeyboard(View edt) {
        try {
            IBinder ibinder = edt.getWindowToken();
            if (ibinder != null) {
                inputMethodManager.hideSoftInputFromWindow(ibinder,
                        0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tells the service the room is no longer on screen and saves the scroll position for onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            updateChatRoomStatus(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        saveListState();
    }

    private void saveListState() {
        listState = layoutManager.onSaveInstanceState();
    }

    /**
     * Unregisters the receiver, clears the push listener on the service before unbinding, releases
     * the player and the location listener, then sets this circle's IS_READ flags and broadcasts
     * the circle id.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (actionReceiver != null)
            circleActivity.unregisterReceiver(actionReceiver);

        try {
            if (chatService != null)
                chatService.setChatMsgPushListener(null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (chatServiceConnection != null) {
            circleActivity.unbindService(chatServiceConnection);
        }
        if (chatMsgPushListener != null) {
            chatMsgPushListener = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (locationClient != null && locationListener != null) {
            locationClient.unRegisterLocationListener(locationListener);
        }
        try {
            updateChatRoomStatus(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        markMessagesRead();
        broadcastMarkUnread(getCircleId());
    }

    /**
     * Receives events from the chat service. onMessageReceived drops messages for other circles (a
     * missing or 0 circle id passes), then dispatches by message type: acknowledgements cancel
     * timeouts and update rows, GROUP messages download media or apply system events, and revokes
     * update the list.
     */
    ChatMsgPushListener chatMsgPushListener = new ChatMsgPushListener.ChatMsgPushCallback() {
        @Override
        public void onConnected() {
            try {
                updateChatRoomStatus(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onReconnecting() {

        }

        @Override
        public void onMessageReceived(ContentValues message) throws RemoteException {
            if (circleActivity == null) {
                return;
            }
            if (message == null) {
                return;
            }
            Integer circleId = message.getAsInteger("CIRCLE_ID");
            if (circleId != null && circleId != 0 && circleId != getCircleId()) {
                return; // another circle's: not for this screen
            }
            String messageType = message.getAsString("MSG_TYPE");
            String bodyType = message.getAsString("MSG_BODY_TYPE");
            if (messageType.equals("GROUP_RESP")) {
                // Cancels the timeout queued by sendMessage for this id before the row is marked
                // sent.
                messageHandler.sendMessage(Message.obtain(messageHandler, 0, message.getAsString("MSG_ID").intern()));
                synchronized (message) {
                    // Writes status 0 for the acknowledged message, then checks whether it earns
                    // points.
                    markMessageSent(message);
                    final String messageId = message.getAsString("MSG_ID");
                    reportScoreMessage(messageType, messageId);
                }
            } else if (messageType.equals("GROUP")) {
                if (ChatDbHelper.isMediaBodyType(bodyType)) {
                    // Media arrives with an object key as content; it is downloaded and rewritten
                    // to a local path before being shown.
                    downloadMessageMedia(message);
                } else if (ChatDbHelper.isSystemBodyType(bodyType)) {
                    // Read-notice records are not shown as items; they only redraw the notice they
                    // refer to.
                    if (!bodyType.equals("WATCHNOTICE")) {
                        final ContentValues received = message;
                        messageList.post(new Runnable() { // the list changes on the UI thread only
                            @Override
                            public void run() {
                                messageAdapter.appendMessage(received);
                                refreshListAndScroll(false);
                            }
                        });
                    }
                    // A welcome means a new member: a refresh broadcast goes out and the activity
                    // reloads its member list.
                    if (bodyType.equals("WELCOME")) {
                        circleActivity.sendBroadcast(new Intent("ACTION_ONREFRESH"));
                        circleActivity.fetchMembers();
                    } else if (bodyType.equals("KICK")) {
                        String msgContent = message.getAsString("MSG_CONTENT");
                        // If the kick target is the current user, the circle is left on the server
                        // and the screen closed; otherwise only that member is removed locally.
                        if (msgContent.equals(String.valueOf(getUserId()))) {
                            quitCircle();
                            circleActivity.finish();
                        } else {
                            circleActivity.removeMember(Integer.valueOf(msgContent));
                        }
                    } else if (bodyType.equals("MUTE")) {
                        // While all-mute is on, personal mute and unmute messages only appear in
                        // the list and change no state.
                        boolean isAllMuted = ChatDbHelper.isAllMuted(circleActivity, getCircleId());
                        if (!isAllMuted) {
                            String msgContent = message.getAsString("MSG_CONTENT");
                            if (!TextUtils.isEmpty(msgContent)) {
                                try {
                                    JSONObject muteContentJson = new JSONObject(msgContent);
                                    int muteMemberId = muteContentJson.optInt("target");
                                    String muteDuration = muteContentJson.optString("duration");
                                    sendMemberMuteStatus(muteMemberId, true);
                                    if (muteMemberId == getUserId()) {
                                        // The countdown length is the span between the message's
                                        // send time and the end time in its content.
                                        long millisMuteInFuture = FriendlyDateUtils.elapsedMillis(message.getAsString("MSG_TIME"), muteContentJson.optString("cutOfTime"));
                                        // The countdown starts only when the activity reports the
                                        // circle as not enabled.
                                        if (!circleActivity.isCircleEnabled())
                                            startMuteCountdown(millisMuteInFuture, muteDuration);
                                    }
                                    circleActivity.fetchMembers();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else if (bodyType.equals("UNMUTE")) {
                        boolean isAllMuted = ChatDbHelper.isAllMuted(circleActivity, getCircleId());
                        if (!isAllMuted) {
                            // The unmute content is an integer member id, matching what
                            // sendUnmuteMessage puts there.
                            int muteCircleMemberId = message.getAsInteger("MSG_CONTENT");
                            sendMemberMuteStatus(muteCircleMemberId, false);
                            // hide muteLabel & enable inputEditor
                            if (muteCircleMemberId == getUserId()) {
                                // Cancelling the timer and enabling input run on the UI thread,
                                // where startMuteCountdown created the timer.
                                circleActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (muteCountdownTimer != null) {
                                            muteCountdownTimer.cancel();
                                            muteCountdownTimer = null;
                                        }
                                        if (!circleActivity.isCircleEnabled())
                                            setInputEnabled(false, 0);
                                    }
                                });

                            }
                            circleActivity.fetchMembers();
                        }
                    } else if (bodyType.equals("QUIT")) {
                        String leaveId = message.getAsString("MSG_CONTENT");
                        circleActivity.removeMember(Integer.valueOf(leaveId));
                    } else if (bodyType.equals("ALLMUTE")) {
                        // All-mute and unall-mute both stop any personal countdown. Admins keep
                        // their input, and the flag is stored per circle so that later isAllMuted
                        // checks see it.
                        if (muteCountdownTimer != null) {
                            muteCountdownTimer.cancel();
                            muteCountdownTimer = null;
                        }
                        if (!circleActivity.isAdmin())
                            setAllMuted(true);
                        if (circleActivity != null)
                            ChatDbHelper.setAllMuted(circleActivity, getCircleId(), true);
                    } else if (bodyType.equals("UNALLMUTE")) {
                        if (muteCountdownTimer != null) {
                            muteCountdownTimer.cancel();
                            muteCountdownTimer = null;
                        }
                        if (!circleActivity.isAdmin())
                            setAllMuted(false);
                        if (circleActivity != null) {
                            ChatDbHelper.setAllMuted(circleActivity, getCircleId(), false);
                            // After all-mute ends, the activity's circle status is set to 0 and
                            // applied again, so the input area follows the activity's state.
                            circleActivity.setCircleStatus(0);
                            circleActivity.handleCircleStatusChange();
                        }
                    } else if (bodyType.equals("WATCHNOTICE")) {
                        String chatMessageId = message.getAsString("MSG_CONTENT");
                        // The content is the notice's id; -1 redraws that item without changing
                        // its status.
                        updateMessageStatus(chatMessageId, null, -1);
                    }
                }
            } else if (messageType.equals("REVOKE_RESP")) {
                // A revoke acknowledgement also cancels its timeout; the stored request row is
                // then looked up by this id and applied locally.
                messageHandler.sendMessage(Message.obtain(messageHandler, 0, message.getAsString("MSG_ID").intern()));
                final String messageId = message.getAsString("MSG_ID");
                ContentValues oldMessage = ChatDbHelper.queryMessage(database, messageId, getCircleId());
                if (oldMessage != null) {
                    synchronized (message) {
                        revokeLocalMessage(oldMessage, messageId);
                        final String messageId1 = oldMessage.getAsString("MSG_CONTENT");
                        // Points are reported against the revoked target's id, not the request's
                        // id.
                        reportScoreMessage(messageType, messageId1);
                    }
                }
            } else if (ChatDbHelper.isRevokeType(messageType)) {
                // Revokes from other members, for whichever types ChatDbHelper.isRevokeType
                // accepts.
                revokeRemoteMessage(message);
            } else if (messageType.equals("SINGLE_RESP")) {
                // With a null obj, removeMessages for what 1 matches every message with that what,
                // so this cancels all pending send timeouts.
                messageHandler.sendMessage(Message.obtain(messageHandler, 0));
            } else if (messageType.equals("JOIN")) {
            }
        }

        @Override
        public void onClosed() {

        }
    };

    /**
     * Copies the auth params into a new object before adding the circle id, then posts the quit
     * request. The callback holds the application context, which outlives the activity that is
     * finished right after this call.
     */
    private void quitCircle() {
        try {
            JSONObject params = new JSONObject(getAuthParams().toString());
            params.put("circleId", getCircleId());
            HttpClient.send("https://api.example/circle/quitCircle.jspx", params, new HttpClient.HttpCallback(circleActivity.getApplicationContext()) {
                @Override
                public void onResponse(Object response) {
                    handleResponse((JSONObject) response);
                }

                public void handleResponse(JSONObject object) {
                    circleActivity.sendBroadcast(new Intent("ACTION_ONREFRESH")); // the circles tab reloads without this circle
                }

                @Override
                public void onError(Request request, Exception exception) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts a member's id and muted flag under a fixed action string.
     */
    private void sendMemberMuteStatus(int muteMemberId, boolean status) {
        Intent intent = new Intent("ACTION_UPDATE_MEMEBER_MUTE_STATUS");
        intent.putExtra("MEMBER_ID", muteMemberId);
        intent.putExtra("MEMBER_ISMUTING", status);
        circleActivity.sendBroadcast(intent);
    }

    /**
     * On connect, stores the service interface, registers the push listener and reports the room
     * as on screen.
     */
    ServiceConnection chatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatService = ChatClient.Stub
                    .asInterface(service);
            try {
                chatService.setChatMsgPushListener(chatMsgPushListener);
                try {
                    updateChatRoomStatus(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Skipped when this circle's do-not-disturb flag is set; that flag's key is the circle id
     * followed by a resource string. A new SoundPool is built on each call, and the sound plays
     * once loading completes.
     */
    private void playNotificationSound() {
        String disturbKey = getCircleId() + getResources().getString(R.string.disturb);
        boolean disturb = getGlobalCache().getBoolean(disturbKey);
        if (!disturb) {
            SoundPool soundPool = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundPool = new SoundPool.Builder().build();
            } else {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            }
            soundPool.load(circleActivity, R.raw.wechat_ring, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId,
                                           int status) {
                    soundPool.play(1, 1, 1, 0, 0, 1);
                }
            });
        }
    }

}
