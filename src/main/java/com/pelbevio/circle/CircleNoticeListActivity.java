/*
 * An Android screen that lists circle notices for the current user, taken from the user's chat
 * message table in SQLite. Rows are loaded in pages of 15, newest first, by queryNoticeList.
 * refreshNotices starts again at page 0 and replaces the adapter's list, while loadMoreNotices
 * moves to the next page and appends it. A broadcast receiver, registered in initUserData and
 * unregistered in onDestroy, either updates rows in the adapter's list in place or reloads the
 * list. Tapping a notice opens a detail screen chosen by the row's view type, and Clear deletes
 * every row that matches the list's selection.
 */
package com.pelbevio.circle;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CircleNoticeListActivity extends BaseActivity implements XRecyclerView.LoadingListener
{
	private XRecyclerView	recyclerView;

	/** 系统通知list Adapter */
	private CircleNoticeAdapter		noticeAdapter;

	private AppDatabaseHelper		databaseManager;
	private SQLiteDatabase			database;

	/**
	 * Every query and the delete in clearNotices use this name, so it must be set in initUserData
	 * before any refresh runs.
	 */
	private String tableName;

	/**
	 * Used together with pageIndex to build LIMIT and OFFSET; for example, pageIndex 2 gives LIMIT
	 * 15 OFFSET 30.
	 */
	private final int					pageSize	= 15;

	private String						className	= getClass().getSimpleName();

	/**
	 * A zero-based page counter that refreshNotices resets and loadMoreNotices increments.
	 */
	private int							pageIndex	= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_notice_list);
		super.initActivity();
	}

	@Override
	public void initUserData()
	{
		super.initUserData();
		tableName = UserSession.getChatMessageTable();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_REFRESH_LIST");
		intentFilter.addAction("ACTION_MARK_NOTICE_MESSAGE_STATUS");
		intentFilter.addAction("ACTION_MARK_UNREAD_NOTICE_MESSAGE");
		this.registerReceiver(noticeReceiver, intentFilter);

	}

	@Override
	public void initViews()
	{
		((TextView) findViewById(R.id.id_text_title)).setText(getTitle());
		databaseManager = AppDatabaseHelper.getInstance();
		// The adapter receives this same handle, and clearNotices also deletes through it.
		database = databaseManager.getReadableDatabase();
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		recyclerView = (XRecyclerView) findViewById(R.id.xrecyclerView);

		findViewById(R.id.id_fa_back).setOnClickListener(this);
		findViewById(R.id.errorTips).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);

		LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(mlinearLayoutManager);
		recyclerView.setLoadingListener(this);
		// Pull-to-refresh is off, so the list is reloaded by tapping errorTips or by the
		// ACTION_REFRESH_LIST broadcast; load-more still reaches onLoadMore.
		recyclerView.setPullRefreshEnabled(false);
		recyclerView.setHasFixedSize(true);

		noticeAdapter = new CircleNoticeAdapter(this, new NoticeItemClickListener(), database);
		recyclerView.setAdapter(noticeAdapter);

		refreshNotices();
	}

	@Override
	public void initTitleBar()
	{
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
	}

	@Override
	public void onClick(View v)
	{
		int vid = v.getId();
		switch (vid)
		{
			case R.id.id_fa_back:
				finish();
				break;
			case R.id.clear:
				clearNotices();
				break;
			case R.id.errorTips:
				refreshNotices();
				break;
			default:
				break;
		}
	}

	private void clearNotices()
	{
		String userId = getCurrentUserId();
		// The delete runs only when the adapter holds at least one row; with an empty list, Clear
		// does nothing.
		List data = noticeAdapter.getMessages();

		if (data != null && data.size() > 0)
		{
			// same selection as queryNoticeList()
			int r = database
					.delete(tableName,
									"MSG_FROM !=? AND (MSG_TYPE =? OR MSG_TYPE =? OR (MSG_TYPE =? AND MSG_BODY_TYPE =? AND MSG_CONTENT =? )) OR (MSG_FROM =? AND MSG_BODY_TYPE =? ) ",
									new String[]
											{ userId, "JOIN", "SINGLE", "GROUP",
													"KICK", userId, userId, "EKEYSIGNIN" });
			// r counts every matching row deleted from the table, not only the rows on the pages
			// already loaded.
			if (r > 0)
			{
				Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
			}
			// Reloads from page 0; if nothing matches any more, the error view is shown.
			refreshNotices();
		}
	}

	private String getCurrentUserId()
	{
		// The numeric user id is turned into a string because SQLite selection arguments are
		// strings.
		return String.valueOf(getUserId());
	}

	/**
	 * Loads one page of notices: join and single messages from others, group messages
	 * kicking the current user, and the current user's own e-key sign-ins.
	 */
	private List queryNoticeList()
	{
		String userId = getCurrentUserId();
		List list = new ArrayList();

		// AND binds tighter than OR, so a row matches when it is from someone else and is JOIN,
		// SINGLE, or a GROUP KICK whose content is the user's id, or when it is from the user with
		// body type EKEYSIGNIN. With pageIndex 1 the query uses LIMIT 15 OFFSET 15.
		Cursor mursor = database
				.rawQuery(
						"select * from "
								+ tableName
								+ " where MSG_FROM !=? AND (MSG_TYPE =? OR MSG_TYPE =? OR (MSG_TYPE =? AND MSG_BODY_TYPE =? AND MSG_CONTENT =? )) OR (MSG_FROM =? AND MSG_BODY_TYPE =? ) ORDER BY MSG_TIME DESC LIMIT "
								+ pageSize + " OFFSET " + pageIndex * pageSize,
						new String[]
								{ userId, "JOIN", "SINGLE", "GROUP",
										"KICK", userId, userId,
										"EKEYSIGNIN" });

		// Columns are read by position 0 to 13 and stored under names, so this mapping depends on
		// the table's column order.
		while (mursor.moveToNext())
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("ID", mursor.getInt(0));
			contentValues.put("MSG_ID", mursor.getString(1));
			contentValues.put("SUPER_ID", mursor.getString(2));
			contentValues.put("MSG_FROM", mursor.getInt(3));
			contentValues.put("TO_ID", mursor.getInt(4));
			contentValues.put("CIRCLE_ID", mursor.getInt(5));
			contentValues.put("MSG_TYPE", mursor.getString(6));
			contentValues.put("MSG_BODY_TYPE", mursor.getString(7));
			contentValues.put("MSG_CONTENT", mursor.getString(8));
			contentValues.put("VOICE_DURATION", mursor.getString(9));
			contentValues.put("IS_HEARD", mursor.getString(10));
			contentValues.put("IS_READ", mursor.getString(11));
			contentValues.put("STATUS", mursor.getString(12));
			contentValues.put("MSG_TIME", mursor.getString(13));

			list.add(contentValues);
		}
		mursor.close();

		return list;
	}

	@Override
	public void onRefresh()
	{
		refreshNotices();
	}

	@Override
	public void onLoadMore()
	{
		loadMoreNotices();
	}

	public void refreshNotices()
	{
		pageIndex = 0;
		List list = queryNoticeList();
		// When the first page is empty, setMessages is not called and the adapter keeps whatever
		// list it held before.
		if (list != null && list.size() > 0)
		{
			noticeAdapter.setMessages(list);
			recyclerView.refreshComplete();
		}
		else
		{
			toggleErrorView(true, recyclerView);
			recyclerView.refreshComplete();
		}
	}

	public void loadMoreNotices()
	{
		// The counter moves forward even when the new page comes back empty, so each later
		// load-more asks for a larger offset.
		this.pageIndex++;
		List data = queryNoticeList();
		noticeAdapter.appendMessages(data);
		recyclerView.loadMoreComplete();
	}

	class NoticeItemClickListener implements ItemClickListener {
		@Override
		public void onItemClick2(View v, int pos)
		{
			// Copies the intent that started this screen, so its extras are passed on to the
			// detail screen as well.
			Intent intent = new Intent(getIntent());

			// The view holder is looked up with the raw adapter position, before the header count
			// is taken off.
			CircleNoticeAdapter.NoticeViewHolder noticeViewHolder = (CircleNoticeAdapter.NoticeViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
			// Header rows come before the data, so with one header a tap at position 3 maps to
			// data index 2.
			pos = pos - recyclerView.getHeaderViewsCount();
			int msgType = noticeAdapter.getItemViewType(pos);
			ContentValues msgItem = noticeAdapter.getMessage(pos);

			intent.putExtra("SELECTED_NOTICE_MESSAGE", msgItem);
			intent.putExtra("SELECTED_NOTICE_MESSAGE_TYPE", msgType);
			intent.putExtra("SELECTED_NOTICE_MESSAGE_CIRCLE_ID", msgItem.getAsInteger("CIRCLE_ID"));
			// The circle name is added only when the holder has a joinCircle view.
			if (noticeViewHolder.joinCircle != null)
			{
				intent.putExtra("SELECTED_NOTICE_MESSAGE_CIRCLE_NAME", noticeViewHolder.joinCircle.getText()
						.toString());
			}
			int eid = v.getId();
			// Only taps on the notice layout start a screen; other views, and view types other
			// than 0 to 3, are ignored.
			if (eid == R.id.circleNotice_layout)
			{
				if (msgType == 0 || msgType == 1)
				{
					intent.setClass(getApplicationContext(), CircleNoticeDetailActivity.class);
					startActivity(intent);
				}
				else if (msgType == 2)
				{
					intent.setClass(getApplicationContext(), KickDetailActivity.class);
					startActivity(intent);
				}
				else if (msgType == 3)
				{
					intent.setClass(getApplicationContext(), EkeySigninDetailActivity.class);
					startActivity(intent);
				}
			}

		}

		@Override
		public void onItemLongClick(View view, int position)
		{
		}
	}

	BroadcastReceiver			noticeReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Both marking branches change only the adapter's in-memory rows; the table is not
			// written here.
			if (action.equals("ACTION_MARK_UNREAD_NOTICE_MESSAGE"))
			{
				String messageId = null;
				if (intent.hasExtra("SELECTED_NOTICE_MESSAGEID_KEY"))
				{
					messageId = intent.getStringExtra("SELECTED_NOTICE_MESSAGEID_KEY");
					markMessageRead(messageId);
				}

				// Sent on every unread-mark action, whether or not a message id came with it.
				sendBroadcast(new Intent("ACTION_MARK_UNREADMESSAGE"));

			}
			else if (action.equals("ACTION_MARK_NOTICE_MESSAGE_STATUS"))
			{
				String messageId = null;
				int status = 0;
				if (intent.hasExtra("SELECTED_NOTICE_MESSAGEID_KEY"))
				{
					messageId = intent.getStringExtra("SELECTED_NOTICE_MESSAGEID_KEY");
				}
				if (intent.hasExtra("NOTICE_MESSAGE_ACTION_STATUS_KEY"))
				{
					status = intent.getIntExtra("NOTICE_MESSAGE_ACTION_STATUS_KEY", 0);
				}

				// A status of 0 is the default when the extra is missing, so it is treated as
				// meaning no update.
				if (messageId != null && status != 0) updateNoticeStatus(messageId, status);

			}
			else if (action.equals("ACTION_REFRESH_LIST"))
			{
				refreshNotices();
			}
		}

	};

	private void markMessageRead(String messageId)
	{
		if (noticeAdapter != null)
		{
			List data = noticeAdapter.getMessages();
			if (data != null)
			{
				int count = data.size();
				if (count > 0)
				{
					for (int i = 0; i < count; i++)
					{
						ContentValues contentValues = (ContentValues) data.get(i);
						String msgId = contentValues.getAsString("MSG_ID");
						// The loop does not stop at the first match, so every loaded row with this
						// MSG_ID is changed.
						if (msgId.equals(messageId))
						{
							contentValues.put("IS_READ", 0);
							// Adds the header count so that the notified position lines up with
							// the adapter position of data index i.
							noticeAdapter.notifyItemChanged(recyclerView.getHeaderViewsCount() + i);
						}
					}
				}
			}
		}
	}

	private void updateNoticeStatus(String messageId, int status)
	{
		if (noticeAdapter != null)
		{
			List data = noticeAdapter.getMessages();
			if (data != null)
			{
				int count = data.size();
				if (count > 0)
				{
					for (int i = 0; i < count; i++)
					{
						ContentValues contentValues = (ContentValues) data.get(i);
						String msgId = contentValues.getAsString("MSG_ID");
						if (msgId.equals(messageId))
						{
							// Stores the broadcast status on the matching row and redraws it at
							// the header-adjusted position, the same way markMessageRead does.
							contentValues.put("STATUS", status);
							noticeAdapter.notifyItemChanged(recyclerView.getHeaderViewsCount() + i);
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Matches the registration in initUserData; the field is set when the activity is created,
		// so the null check always passes.
		if (noticeReceiver != null) unregisterReceiver(noticeReceiver);
	}

}
