package com.pelbevio.circle;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelbevio.ChatClient;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.citypicker.model.City;
import com.pelbevio.common.service.ChatClientService;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

/**
 * Circle tab of MainActivity: the shop types (four a page, from the "shopTypes" of /circle/circleList.jspx),
 * the notice entry, the user's circles (from the same reply, each with its unread count) and the way to more
 * circles. It also turns the circle broadcasts of other screens (join, refuse, agree, read notice, sign-in by
 * the admin, mail, likes and comments) into chat messages sent through ChatClientService.
 */
public class CircleFragment extends BaseFragment {
    public static String actionSendJoinCircleMessage = "ACTION_SEND_JOIN_CIRCLE_MESSAGE";
    public static String actionSendRefuseJoinCircleMessage = "ACTION_SEND_REFUSE_JOIN_CIRCLE_MESSAGE";
    public static String actionSendAgreeJoinCircleMessage = "ACTION_SEND_AGREE_JOIN_CIRCLE_MESSAGE";
    public static String actionReadNotice = "ACTION_SEND_READ_NOTICE_MESSAGE";
    public static String actionNewMail = "ACTION_SEND_NEW_MAIL_MESSAGE";
    public static String actionAdminSignMember = "ACTION_SEND_ADMIN_SIGN_MEMBER_MESSAGE";
    public static String actionCampusActivity = "ACTION_SEND_CAMPUS_ACTIVITY_MESSAGE";
    public static String actionGrowthRecord = "ACTION_SEND_GROWTH_RECORD_MESSAGE";

    /** int circle id */
    public static String circleIdKey = "CIRCLE_ID";
    /** String text of the message */
    public static String contextKey = "CONTEXT";
    /** String chat message id */
    public static String messageIdKey = "MESSAGE_ID";
    /** int user id the message goes to */
    public static String toIdKey = "TO_ID";
    /** int member (or sign) id */
    public static String memberIdExtra = "MEMBER_ID";
    /** String of comma-joined user ids */
    public static String recipientsExtra = "RECIPIENTS";
    /** String body type of the message */
    public static String bodyTypeKey = "BODY_TYPE";

    private static final String ACTION_ONREFRESH = "ACTION_ONREFRESH";

    private ViewPager shopTypePager;
    private RecyclerView circleList;
    private CircleAdapter adapter;
    private JSONArray rows = new JSONArray();
    private volatile JSONArray myCircles;

    private SQLiteDatabase database;
    private ChatClient chatService;
    private boolean serviceBound;
    private boolean receiverRegistered;
    private int messageSeq = 0;
    /** Messages asked for before the chat service was bound; sent once it is. */
    private final List<ContentValues> unsent = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        shopTypePager = new ViewPager(inflater.getContext());
        shopTypePager.setId(R.id.pager);
        shopTypePager.setVisibility(View.GONE);
        int pagerHeight = (int) (96 * getResources().getDisplayMetrics().density);
        root.addView(shopTypePager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pagerHeight));
        circleList = new RecyclerView(inflater.getContext());
        root.addView(circleList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    @Override
    public void initViews() {
        database = AppDatabaseHelper.getInstance().getWritableDatabase();
        circleList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CircleAdapter(getActivity(), rows, new CircleClickListener());
        circleList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter(ACTION_ONREFRESH);
        filter.addAction(actionSendJoinCircleMessage);
        filter.addAction(actionSendRefuseJoinCircleMessage);
        filter.addAction(actionSendAgreeJoinCircleMessage);
        filter.addAction(actionReadNotice);
        filter.addAction(actionNewMail);
        filter.addAction(actionAdminSignMember);
        filter.addAction(actionCampusActivity);
        filter.addAction(actionGrowthRecord);
        getActivity().registerReceiver(actionReceiver, filter);
        receiverRegistered = true;

        Intent intent = new Intent(getActivity(), ChatClientService.class);
        serviceBound = getActivity().bindService(intent, chatServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void initData() {
        showCircles();
        loadCircles();
    }

    @Override
    public void releaseResources() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (receiverRegistered) {
            activity.unregisterReceiver(actionReceiver);
            receiverRegistered = false;
        }
        if (serviceBound) {
            activity.unbindService(chatServiceConnection);
            serviceBound = false;
            chatService = null;
        }
    }

    /**
     * The circles of the last successful load, or null before the first one.
     */
    public JSONArray getMyCircles() {
        return myCircles;
    }

    /**
     * The city picked on the me tab becomes the host's current city, which the shop types hand to the shop list.
     */
    public void setCity(City city) {
        ((MainActivity) getActivity()).setCurrentCity(city);
    }

    /**
     * Recounts the unread messages of one circle and refreshes its row; a circle not listed yet (one
     * just joined) reloads the list.
     */
    public void updateCircleBadge(int circleId) {
        boolean listed = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optInt("type") == 2 && row.optInt("circleId") == circleId) {
                putQuietly(row, "badgeCount", countUnreadOfCircle(circleId));
                adapter.notifyItemChanged(i);
                listed = true;
            }
        }
        if (!listed) {
            loadCircles();
        }
    }

    /**
     * Recounts the unread join requests and refusals and refreshes the notice row.
     */
    public void updateNoticeBadge() {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optInt("type") == 5) {
                putQuietly(row, "badgeCount", countUnreadNotices());
                adapter.notifyItemChanged(i);
            }
        }
    }

    private void loadCircles() {
        HttpClient.send("https://app.example/circle/circleList.jspx", getAuthParams(), new HttpClient.HttpCallback(getActivity()) {
            @Override
            public void onResponse(Object result) {
                JSONObject response = (JSONObject) result;
                if (response.optInt("status") == 0) {
                    JSONArray circles = response.optJSONArray("myCircle");
                    myCircles = circles != null ? circles : new JSONArray();
                    JSONArray shopTypes = response.optJSONArray("shopTypes");
                    if (shopTypePager.getAdapter() == null && shopTypes != null && shopTypes.length() > 0) {
                        shopTypePager.setAdapter(new CircleBannerPagerAdapter(getChildFragmentManager(), shopTypes));
                        shopTypePager.setVisibility(View.VISIBLE);
                    }
                    if (database != null) {
                        for (int i = 0; i < myCircles.length(); i++) {
                            JSONObject circle = myCircles.optJSONObject(i);
                            if (circle != null) {
                                ChatDbHelper.saveCircleInfo(database, circle);
                            }
                        }
                    }
                    showCircles();
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Rebuilds the rows: notice entry (type 5), header with the count (type 1), one row per circle
     * (type 2) and the hint leading to more circles (type 3).
     */
    private void showCircles() {
        if (adapter == null) {
            return;
        }
        JSONArray newRows = new JSONArray();
        JSONObject notice = new JSONObject();
        putQuietly(notice, "type", 5);
        putQuietly(notice, "badgeCount", countUnreadNotices());
        newRows.put(notice);

        JSONArray circles = myCircles != null ? myCircles : new JSONArray();
        JSONObject header = new JSONObject();
        putQuietly(header, "type", 1);
        putQuietly(header, "count", circles.length());
        newRows.put(header);
        for (int i = 0; i < circles.length(); i++) {
            JSONObject circle = circles.optJSONObject(i);
            if (circle == null) {
                continue;
            }
            try {
                JSONObject row = new JSONObject(circle.toString());
                row.put("type", 2);
                row.put("badgeCount", countUnreadOfCircle(circle.optInt("circleId")));
                newRows.put(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject joinHint = new JSONObject();
        putQuietly(joinHint, "type", 3);
        newRows.put(joinHint);

        rows = newRows;
        adapter.setData(rows);
    }

    private int countUnreadOfCircle(int circleId) {
        return count("CIRCLE_ID =? AND IS_READ =? AND (MSG_TYPE =? OR MSG_TYPE =? )",
                new String[]{String.valueOf(circleId), "1", "GROUP", "REVOKE"});
    }

    private int countUnreadNotices() {
        return count("IS_READ =? AND (MSG_TYPE =? OR MSG_TYPE =? )", new String[]{"1", "JOIN", "SINGLE"});
    }

    private int count(String selection, String[] args) {
        if (database == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select count(*) from " + UserSession.getChatMessageTable() + " where " + selection, args);
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void putQuietly(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class CircleClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View v, int position) {
            JSONObject row = rows.optJSONObject(position);
            if (row == null || getActivity() == null) {
                return;
            }
            Intent intent = null;
            switch (row.optInt("type")) {
                case 5:
                    intent = new Intent(getActivity(), CircleNoticeListActivity.class);
                    break;
                case 2:
                    intent = new Intent(getActivity(), ChattingAndCameraListActivity.class);
                    JSONObject circle = new JSONObject();
                    try {
                        circle = new JSONObject(row.toString());
                        circle.remove("type");
                        circle.remove("badgeCount");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    intent.putExtra("circleJsonStr", circle.toString());
                    break;
                case 3:
                    intent = new Intent(getActivity(), MoreCircleActivity.class);
                    break;
                default:
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(View v, int position) {
        }
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            int circleId = intent.getIntExtra(circleIdKey, 0);
            if (action.equals(ACTION_ONREFRESH)) {
                loadCircles();
            } else if (action.equals(actionSendJoinCircleMessage)) {
                sendChatMessage("JOIN", "TXT", circleId, 0, null, intent.getStringExtra(contextKey));
            } else if (action.equals(actionSendRefuseJoinCircleMessage)) {
                sendChatMessage("SINGLE", "REFUSE", circleId, intent.getIntExtra(toIdKey, 0),
                        intent.getStringExtra(messageIdKey), intent.getStringExtra(contextKey));
            } else if (action.equals(actionSendAgreeJoinCircleMessage)) {
                sendChatMessage("GROUP", "WELCOME", circleId, 0, null, String.valueOf(intent.getIntExtra(toIdKey, 0)));
                loadCircles();
            } else if (action.equals(actionReadNotice)) {
                String noticeId = intent.getStringExtra(messageIdKey);
                if (!TextUtils.isEmpty(noticeId)) {
                    ContentValues message = buildMessage("GROUP", "WATCHNOTICE", circleId, 0, noticeId, noticeId);
                    if (ChatDbHelper.saveReadNoticeRecord(database, message)) {
                        sendChatMessage(message);
                    }
                }
            } else if (action.equals(actionAdminSignMember)) {
                sendChatMessage("GROUP", "AGENTSIGNIN", circleId, 0, null, String.valueOf(intent.getIntExtra(memberIdExtra, 0)));
            } else if (action.equals(actionNewMail)) {
                String recipients = intent.getStringExtra(recipientsExtra);
                if (!TextUtils.isEmpty(recipients)) {
                    for (String recipient : recipients.split(",")) {
                        try {
                            sendChatMessage("SINGLE", "NEWMAIL", 0, Integer.parseInt(recipient.trim()), null, "");
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (action.equals(actionCampusActivity) || action.equals(actionGrowthRecord)) {
                String bodyType = intent.getStringExtra(bodyTypeKey);
                int toId = intent.getIntExtra(memberIdExtra, 0);
                if (!TextUtils.isEmpty(bodyType) && toId != 0) {
                    sendChatMessage("SINGLE", bodyType, 0, toId, null, intent.getStringExtra(contextKey));
                }
            }
        }
    };

    private ContentValues buildMessage(String messageType, String bodyType, int circleId, int toId,
                                       String superId, String content) {
        JSONObject userInfo = UserSession.getUserInfo();
        int userId = userInfo != null ? userInfo.optInt("userId") : 0;
        messageSeq = messageSeq > 1000 ? 0 : messageSeq;
        ContentValues message = new ContentValues();
        message.put("MSG_ID", userId + "_" + FriendlyDateUtils.nowShortTimestamp() + "_" + messageSeq++);
        if (superId != null) {
            message.put("SUPER_ID", superId);
        }
        message.put("MSG_FROM", userId);
        message.put("TO_ID", toId);
        message.put("CIRCLE_ID", circleId);
        message.put("MSG_TYPE", messageType);
        message.put("MSG_BODY_TYPE", bodyType);
        message.put("MSG_CONTENT", content != null ? content : "");
        message.put("MSG_TIME", FriendlyDateUtils.nowDateTimeString());
        return message;
    }

    private boolean sendChatMessage(String messageType, String bodyType, int circleId, int toId,
                                    String superId, String content) {
        return sendChatMessage(buildMessage(messageType, bodyType, circleId, toId, superId, content));
    }

    private boolean sendChatMessage(ContentValues message) {
        if (chatService == null) {
            unsent.add(message);
            return false;
        }
        try {
            return chatService.sendMessage(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    private ServiceConnection chatServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatService = ChatClient.Stub.asInterface(service);
            if (chatService != null) {
                for (ContentValues message : unsent) {
                    sendChatMessage(message);
                }
                unsent.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            chatService = null;
        }
    };
}
