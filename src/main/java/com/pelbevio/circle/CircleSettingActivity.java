/*
 * Shows and edits the settings of one chat circle, which arrives as a JSON string in the
 * CIRCLE_INFO extra. The screen covers the circle's image, name and description, a preview grid of
 * members, the user's nickname in the circle, and per-circle switches. onCreate sets the layout
 * and hands over to the base class; initViews parses the circle JSON first, because nearly every
 * later step reads circleInfo or the id and role taken from it. It then wires the views and starts
 * two network requests whose callbacks fill the member grid and the nickname. Admin-only rows are
 * hidden unless the circle's role is 1. Clearing history and the all-mute switch tell the chat
 * screen by broadcast, and a registered receiver reloads the members when asked.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.index.adapter.CircleLessMemberAdapter;
import com.pelbevio.index.sigin.CircleSignManageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleSettingActivity extends BaseActivity {

    private LinearLayout memberLayout;
    private TextView memberView;
    private RecyclerView memberRecycler;
    private CollapsingToolbarLayout collapsingToolbar;
    private android.support.v7.app.ActionBar actionBar;
    private String simpleName = getClass().getSimpleName();
    /**
     * Stays null until parseCircleInfo succeeds; many methods call optString or optInt on it
     * directly, so the activity needs a valid CIRCLE_INFO extra to work.
     */
    private JSONObject circleInfo = null;
    private Intent launchIntent;
    private TextView nameView;
    private String nickName;
    private TextView memberCountView;
    /**
     * Full member array from the last successful member response, not the trimmed copy given to
     * the adapter; the item click listener searches it for a member's mute state.
     */
    private JSONArray members;
    private SwitchCompat disturbSwitch;
    private SwitchCompat clearMsgSwitch;
    private SwitchCompat allMuteSwitch;
    /**
     * Shared by loadNickName and the nickname dialog, each of which reassigns it from
     * getUserParams before adding its own keys.
     */
    private JSONObject requestParams;
    private CircleLessMemberAdapter memberAdapter;
    /**
     * Writable database from the shared helper singleton; used only to delete this circle's chat
     * rows.
     */
    private android.database.sqlite.SQLiteDatabase database;

    /**
     * Lets other screens ask for a fresh member list by broadcasting the same action string this
     * receiver is registered for in initViews.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_UPDATE_MEMBER_LIST")) {
                loadMembers();
            }
        }
    };
    private TextView circleNameView;
    private TextView circleDescView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_member);
        super.initActivity();
    }

    @Override
    public void initViews() {
        // Paired with unregisterReceiver in onDestroy; registering here ties the receiver's
        // lifetime to this activity.
        registerReceiver(receiver, new IntentFilter("ACTION_UPDATE_MEMBER_LIST"));
        AppDatabaseHelper dbOpenHelper = AppDatabaseHelper.getInstance();
        database = dbOpenHelper.getWritableDatabase();
        launchIntent = getIntent();
        // Must run before anything that reads circleInfo, including getCircleId, isAdmin, the
        // image load and the name and description texts below.
        parseCircleInfo();
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        memberLayout = (LinearLayout) findViewById(R.id.id_layout_member);
        memberView = (TextView) findViewById(R.id.id_view_member);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.black));
        // The response callback writes to memberRecycler, memberAdapter and memberCountView, which
        // are assigned further down, so the result has to be handled after this method has
        // finished.
        loadMembers();

        memberRecycler = (RecyclerView) findViewById(R.id.id_recycler_user);
        // Four members per row; together with the cap of eight in loadMembers, this gives at most
        // two rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        memberRecycler.setLayoutManager(gridLayoutManager);
        // The grid does not scroll on its own, so it moves with the surrounding collapsing layout.
        memberRecycler.setNestedScrollingEnabled(false);
        memberRecycler.setHasFixedSize(true);
        memberAdapter = new CircleLessMemberAdapter(this, new MemberItemClickListener());
        memberRecycler.setAdapter(memberAdapter);

        ImageView circleImage = (ImageView) findViewById(R.id.circle_image);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Header height is half the screen width plus the toolbar height; for example, a 1080 px
        // wide screen with a 168 px toolbar gives 540 + 168 = 708 px.
        int height = screenWidth / 2 + (int) getResources().getDimension(R.dimen.toolbar_height);
        CollapsingToolbarLayout.LayoutParams params = new CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, height);
        circleImage.setLayoutParams(params);
        // optString returns an empty string when the JSON has no image key, so Glide is then given
        // an empty path.
        Glide.with(this).load(circleInfo.optString("image")).crossFade().into(circleImage);

        nameView = (TextView) findViewById(R.id.id_name_view);
        memberCountView = (TextView) findViewById(R.id.id_circle_member);

        findViewById(R.id.circleJoin_log_layout).setOnClickListener(this);
        findViewById(R.id.member_info_layout).setOnClickListener(this);
        findViewById(R.id.id_myCircleName_layout).setOnClickListener(this);
        findViewById(R.id.id_myCircleName_view).setOnClickListener(this);
        findViewById(R.id.clearHistoryMsg_layout).setOnClickListener(this);
        findViewById(R.id.clearHistoryMsg).setOnClickListener(this);
        findViewById(R.id.circle_sign_layout).setOnClickListener(this);
        findViewById(R.id.sign_total).setOnClickListener(this);

        disturbSwitch = (SwitchCompat) findViewById(R.id.disturb_switch);
        // Each switch is set up only after its view is found, because the setup methods read the
        // field directly.
        setupDisturbSwitch();
        clearMsgSwitch = (SwitchCompat) findViewById(R.id.clearMsg_switch);
        setupClearMessageSwitch();
        allMuteSwitch = (SwitchCompat) findViewById(R.id.allMute_switch);
        setupAllMuteSwitch();

        circleNameView = (TextView) findViewById(R.id.id_circleName_view);
        circleNameView.setText(circleInfo.optString("name"));
        circleDescView = (TextView) findViewById(R.id.id_circle_decription);
        circleDescView.setText(circleInfo.optString("description"));

        loadNickName();

        // Members who are not admins lose the join-request, all-mute and sign-in rows, along with
        // their dividers.
        if (!isAdmin()) {
            findViewById(R.id.circleJoin_log_layout).setVisibility(View.GONE);
            findViewById(R.id.joinLog_divider).setVisibility(View.GONE);
            findViewById(R.id.allMute_layout).setVisibility(View.GONE);
            findViewById(R.id.allMute_divider).setVisibility(View.GONE);

            findViewById(R.id.circle_sign_layout).setVisibility(View.GONE);
            findViewById(R.id.circleSign_divider).setVisibility(View.GONE);
        }
    }

    /**
     * The key is the circle id followed by a string resource, so each circle keeps its own flag;
     * for circle 42 it is "42" plus the resource text.
     */
    private void setupClearMessageSwitch() {
        final String clearMessagesKey = getCircleId() + getResources().getString(R.string.clearMessages);
        boolean clearMessages = getAppDelegate().getBoolean(clearMessagesKey);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write the value back.
        clearMsgSwitch.setChecked(clearMessages);
        clearMsgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getAppDelegate().put(clearMessagesKey, isChecked);
            }
        });
    }


    /**
     * Reads the all-mute state from the chat database rather than from the app delegate used by
     * the other two switches.
     */
    private void setupAllMuteSwitch() {
        boolean allMute = ChatDbHelper.isAllMuted(this, getCircleId());
        // Set before the listener is attached, so opening the screen does not send a mute or
        // unmute broadcast.
        allMuteSwitch.setChecked(allMute);
        allMuteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The chat fragment is told first, and then the new state is stored for this
                // circle id.
                if (isChecked) {
                    sendBroadcast(new Intent(GroupchatFragment.ACTION_ADMIN_ALL_MUTE));
                } else {
                    sendBroadcast(new Intent(GroupchatFragment.ACTION_ADMIN_UNALL_MUTE));
                }
                ChatDbHelper.setAllMuted(CircleSettingActivity.this, getCircleId(), isChecked);
            }
        });
    }

    /**
     * Same pattern as the clear-messages switch, with its own resource suffix in the key.
     */
    private void setupDisturbSwitch() {
        final String disturbKey = getCircleId() + getResources().getString(R.string.disturb);
        boolean disturb = getAppDelegate().getBoolean(disturbKey);
        disturbSwitch.setChecked(disturb);
        disturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getAppDelegate().put(disturbKey, isChecked);
            }
        });
    }

    /**
     * If the extra is missing or is not valid JSON, circleInfo keeps its null value and the stack
     * trace is printed.
     */
    private void parseCircleInfo() {
        if (launchIntent.hasExtra("CIRCLE_INFO")) {
            try {
                circleInfo = new JSONObject(launchIntent.getStringExtra("CIRCLE_INFO"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when there is no circle info or no circleId key; optInt also gives 0 for a value
     * that is not numeric.
     */
    private int getCircleId() {
        int circleId = 0;
        if (circleInfo != null && circleInfo.has("circleId")) {
            circleId = circleInfo.optInt("circleId");
            if (circleId == 0) circleId = 0;
        }
        return circleId;
    }

    /**
     * Posts the user parameters with the circle id. On status 0 it keeps the full array, hands at
     * most eight members to the grid and shows the total count. For example, with 10 members the
     * adapter gets entries 0 to 7 and the label reads 10. Any failure replaces the grid with the
     * fallback text view.
     */
    public void loadMembers() {
        try {
            getUserParams().putOpt("circleId", circleInfo.optInt("circleId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.parenting.example/circle/member.jspx", getUserParams(), new HttpClient.HttpCallback(CircleSettingActivity.this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                if (response != null) {
                    int status = response.optInt("status");
                    if (status == 0) {
                        // A fresh array on every load, so a reload replaces the adapter's data
                        // instead of adding to it.
                        JSONArray members2 = new JSONArray();
                        members = response.optJSONArray("members");
                        if (members != null) {
                            // Four or fewer members fill a single grid row, so the grid is shrunk
                            // to one image-row height; larger lists keep the layout's own height.
                            if (members.length() <= 4) {
                                int height = (int) getResources().getDimension(R.dimen.content_img_size);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                                memberRecycler.setLayoutParams(layoutParams);
                            }

                            for (int i = 0; i < members.length(); i++) {
                                JSONObject member = members.optJSONObject(i);
                                // The break comes before put, so only indices 0 to 7 are copied,
                                // which is at most eight members.
                                if (i == 8) {
                                    break;
                                }
                                members2.put(member);
                            }

                            memberCountView.setText("圈子成员(" + members.length() +")");
                        }
                        // When the response has no members array, the adapter gets an empty array
                        // and the grid is still shown.
                        memberAdapter.setData(members2);
                        // A successful load swaps the fallback text for the grid; the error
                        // callbacks below do the reverse.
                        memberRecycler.setVisibility(View.VISIBLE);
                        memberView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void handleError(Request request, JSONObject result) {
                super.handleError(request, result);
                memberRecycler.setVisibility(View.GONE);
                memberView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Request request, Exception exception) {
                exception.printStackTrace();
                memberRecycler.setVisibility(View.GONE);
                memberView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Applies the icon font from assets to the five icon views, including the back arrow.
     */
    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.fa_member), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.fa_name), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.fa_joinLog), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.fa_circleSign), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    /**
     * Only role 1 counts as admin; a missing role key or any other value gives false.
     */
    private boolean isAdmin() {
        boolean isAdmin = false;
        if (circleInfo != null && circleInfo.has("role")) {
            int role = circleInfo.optInt("role");
            if (role == 1) isAdmin = true;
        }
        return isAdmin;
    }

    /**
     * Deletes the rows in the current user's chat table whose CIRCLE_ID matches the given id. The
     * toast and the broadcast to the chat fragment happen only if at least one row was removed, so
     * clearing an empty history does nothing visible.
     */
    private void clearChatHistory(String circleId) {
        int rows = database.delete(UserSession.getChatMessageTable(), "CIRCLE_ID =? ", new String[]{circleId});
        if (rows > 0) {
            Toast.makeText(this, R.string.circle_messages_clear_success, Toast.LENGTH_SHORT).show();
            Intent clearBroadcast = new Intent(GroupchatFragment.ACTION_CLEAR_HISTORY_MESSAGE);
            sendBroadcast(clearBroadcast);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button acts like the back key; the call still falls through to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // A new intent for each click; the member and sign-in branches fill it with the admin flag
        // and the numeric circle id.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.member_info_layout:
                intent.setClass(this, CircleMemberListActivity.class);
                intent.putExtra("USER_IS_ADMIN", isAdmin());
                intent.putExtra("circleId", getCircleId());
                startActivity(intent);
                break;
            case R.id.id_myCircleName_layout:
            case R.id.id_myCircleName_view:
                showNicknameDialog();
                break;
            case R.id.circleJoin_log_layout:

                launchIntent.setClass(this, JoinCircleRequestListActivity.class);
                intent.putExtra("CIRCLE_INFO", circleInfo.toString());
                startActivity(launchIntent);
                break;
            case R.id.circle_sign_layout:
            case R.id.sign_total:
                intent.setClass(this, CircleSignManageActivity.class);
                intent.putExtra("USER_IS_ADMIN", isAdmin());
                intent.putExtra("circleId", getCircleId());
                startActivity(intent);
                break;
            case R.id.clearHistoryMsg_layout:
            case R.id.clearHistoryMsg:
                // The id is passed as a string because the delete's selection argument is a
                // string; optString gives an empty string when the key is absent.
                clearChatHistory(circleInfo.optString("circleId"));
                break;
        }
    }


    /**
     * Fetches the user's nickname in this circle. On status 0 it shows the server value. A null
     * response, or a network error, falls back to the nickname in the session's user info. A
     * non-zero status leaves the view unchanged.
     */
    public void loadNickName() {
        try {
            requestParams = getUserParams();
            requestParams.putOpt("circleId", circleInfo.optInt("circleId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.parenting.example/circle/getNickName.jspx", requestParams, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                if (response != null) {
                    int status = response.optInt("status");
                    if (status == 0) {
                        nickName = response.optString("nickName");
                        nameView.setText(nickName);
                    }
                } else {
                    nickName = UserSession.getUserInfo().optString("nickName");
                    nameView.setText(nickName);
                }
            }

            @Override
            public void handleError(Request request, JSONObject results) {
                // Only the base error handling runs, so the name view keeps whatever it showed
                // before.
                super.handleError(request, results);
            }

            @Override
            public void onError(Request request, Exception exception) {
                nickName = UserSession.getUserInfo().optString("nickName");
                nameView.setText(nickName);
                exception.printStackTrace();
                // Shown after the session fallback has been applied, so the user still sees a
                // name.
                Toast.makeText(CircleSettingActivity.this, "当前无网络连接!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The current name, or a placeholder if it is empty, becomes the edit field's hint. Confirming
     * with an empty field sends that hint, so an empty edit resubmits the current name or the
     * placeholder.
     */
    protected void showNicknameDialog() {
        CharSequence cs = nameView.getText();
        String text;
        if (TextUtils.isEmpty(cs)) {
            text = "未知";
        } else {
            text = cs.toString();
        }
        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(this);
        builder.setTitle("修改昵称");
        View view = View.inflate(this, R.layout.nickname_edit_item, null);
        final TextView messageEdit = (TextView) view.findViewById(R.id.message_edit_id);
        messageEdit.setHint(text);
        builder.setContentView(view);
        // The dialog is dismissed only when the server returns status 0; on any other status or
        // error it stays open, so the user can retry.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                CharSequence charSequenceSL = messageEdit.getText();
                String nickName;
                if (TextUtils.isEmpty(charSequenceSL)) {
                    nickName = messageEdit.getHint().toString();
                } else {
                    nickName = charSequenceSL.toString();
                }
                try {
                    requestParams = getUserParams();
                    requestParams.putOpt("nickName", nickName);
                    // Circle id and nickname are added to a fresh copy of the user parameters
                    // taken just above.
                    requestParams.putOpt("circleId", circleInfo.optInt("circleId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HttpClient.send("https://api.parenting.example/circle/updateNickName.jspx", requestParams, new HttpClient.HttpCallback(CircleSettingActivity.this) {
                    @Override
                    public void onResponse(Object result) {
                        handleResponse((JSONObject) result);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response != null) {
                            int status = response.optInt("status");
                            if (status == 0) {
                                dialog.dismiss();
                                // The view shows the name returned by the server under
                                // newNickName, not the text the user typed.
                                String newNickName = response.optString("newNickName");
                                nameView.setText(newNickName);

                                // 更新成员列表昵称
                                JSONArray memberLs = memberAdapter.getItems();
                                for (int i = 0; i < memberLs.length(); i++) {
                                    JSONObject objItem = memberLs.optJSONObject(i);
                                    int id = objItem.optInt("id");
                                    int userId = UserSession.getUserInfo().optInt("userId");
                                    // A member matches when its id equals the session's userId,
                                    // which identifies the current user's own entry.
                                    if (id == userId) {
                                        try {
                                            objItem.putOpt("nickName", newNickName);
                                            memberAdapter.notifyItemChanged(i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The server's msg text is shown as the success message.
                                Toast.makeText(CircleSettingActivity.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void handleError(Request request, JSONObject results) {
                        super.handleError(request, results);
                    }

                    @Override
                    public void onError(Request request, Exception exception) {
                        exception.printStackTrace();
                        Toast.makeText(CircleSettingActivity.this, "当前无网络连接!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Cancel only closes the dialog; no request is sent.
        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initViews.
        if (receiver != null) unregisterReceiver(receiver);
    }

    /**
     * Handles taps on the member grid. Position 7, the last of the eight preview slots, opens the
     * full member list. Any other position opens that member's profile with the circle id, the
     * admin flag and the member's mute state.
     */
    private class MemberItemClickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            if (position == 7) {
                Intent intent = new Intent(CircleSettingActivity.this, CircleMemberListActivity.class);
                intent.putExtra("USER_IS_ADMIN", isAdmin());
                intent.putExtra("circleId", getCircleId());
                startActivity(intent);
            } else {
                // Positions 0 to 6 map directly onto the adapter's trimmed array.
                JSONObject item = memberAdapter.getItem(position);
                int id = item.optInt("id");
                Intent intent = new Intent();
                intent.setClass(CircleSettingActivity.this, MeActivity.class);
                intent.putExtra("MEMBER_NICKNAME_INCIRCLE", item.optString("nickName"));
                intent.putExtra("MEMBER_CURRENT_CIRCLEID", getCircleId());
                intent.putExtra("USER_IS_ADMIN", isAdmin());
                // The mute state is looked up in the full member array kept from the last load,
                // not in the adapter's copy.
                intent.putExtra("MEMBER_ISMUTING", ChatDbHelper.isMemberMuted(members, id));
                intent.putExtra("MEMBER_ID", id);
                startActivity(intent);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }
}
