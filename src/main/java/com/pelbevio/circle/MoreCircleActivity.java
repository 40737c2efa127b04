/*
 * Shows a list of circle types and a paged list of circles, both filled from the same moreCircle
 * endpoint. onRefresh asks for page 1 and replaces both lists. A type click asks for page 1 with
 * that type's typeId and replaces only the circles. onLoadMore raises the static pageNumber and
 * appends the next page, rolling the counter back if the request fails. A tap on a circle's join
 * button either opens a verification dialog that broadcasts the message, or posts a join request
 * and then reloads everything.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.widgets.LoadingDialog;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreCircleActivity extends BaseActivity implements View.OnClickListener, XRecyclerView.LoadingListener {
	
	private ListView typeListView;
	private XRecyclerView circleList;
	private TypeAdapter typeAdapter;
	private CircleListAdapter circleAdapter;
	/**
	 * Static, so one counter is shared by every instance of this activity and outlives it. It
	 * mirrors the "page" value last put into the user params; onRefresh and type clicks reset it
	 * to 1, and onLoadMore raises it.
	 */
	private static int pageNumber = 1;
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morecircles);
		super.initActivity();
	}
	
	@Override
	public void initViews() {
		findViewById(R.id.id_fa_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.id_text_title);
		title.setText(getTitle());
		
		findViewById(R.id.errorTips).setOnClickListener(this);
		
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setTitle("加载中...");
		
		typeListView = (ListView) findViewById(R.id.id_listview_circletype);
		typeAdapter = new TypeAdapter(this);
		typeListView.setAdapter(typeAdapter);
		typeListView.setOnItemClickListener(new TypeClickListener());
		
		circleList = (XRecyclerView) findViewById(R.id.xrecyclerView);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		circleList.setLayoutManager(layoutManager);
		circleList.setLoadingListener(this);
		// Starts empty; the onRefresh call below fills it once the first response arrives.
		circleAdapter = new CircleListAdapter(this, new JSONArray(), new CircleJoinListener());
		
		circleList.setAdapter(circleAdapter);
		onRefresh();
	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setTypeface(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_fa_back:
			onBackPressed();
			break;
		// Tapping the error tips retries the page-1 load.
		case R.id.errorTips:
			onRefresh();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Adapter for the type rows. selectedPosition starts at 0, so the first row is highlighted
	 * until a type is clicked.
	 */
	class TypeAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private JSONArray types;
		private int selectedPosition;
		
		@Override
		public Object getItem(int i) {
			// Returns null for an out-of-range position or a non-object entry, because
			// optJSONObject never throws; TypeClickListener reads items through here via
			// getItemAtPosition.
			return getType(i);
		}
		
		public TypeAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			types = new JSONArray();
		}

		@Override
		public int getCount() {
			return types.length();
		}

		public JSONObject getType(int position) {
			return types.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setTypes(JSONArray types){
			this.types = types;
			notifyDataSetChanged();
		}
		
		public void setSelectedPosition(int mSelectPosition){
			selectedPosition = mSelectPosition;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are recycled, so the inflated views are looked up once and cached in the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.circle_type_item, null);
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.id_text_name);
				viewHolder.stopView = convertView.findViewById(R.id.id_view_stop);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			JSONObject type = (JSONObject) types.opt(position);
			
			// The name is written when non-empty; an empty name clears the text the row
			// already had.
			if (!TextUtils.isEmpty(type.optString("name"))) {
				viewHolder.nameText.setText(type.optString("name"));
			} else {
				viewHolder.nameText.setText("");
			}
			
			// Both branches set the background and the marker, because a recycled row may still
			// show the selection state of the row it was before. INVISIBLE keeps the marker's
			// space so the row layout does not shift.
			if (position == selectedPosition) {
				convertView.setBackgroundColor(getResources().getColor(R.color.whitesmoke));
				viewHolder.stopView.setVisibility(View.VISIBLE);
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
				viewHolder.stopView.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
		final class ViewHolder{
			TextView nameText;
			View stopView;
		}
	} 
	
	
	class TypeClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// The highlight moves before the request is sent, even if the type item turns out to
			// be null.
			typeAdapter.setSelectedPosition(position);
			
			JSONObject circleType = (JSONObject) parent.getItemAtPosition(position);
			
			if (circleType != null) {
				try {
					// onRefresh and onLoadMore write only "page", never typeId.
					getUserParams().putOpt("typeId", circleType.optString("typeId"));
					getUserParams().put("page", 1);
					pageNumber = 1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				HttpClient.send("https://api.example/circle/moreCircle.jspx", getUserParams(), new HttpClient.HttpCallback(MoreCircleActivity.this) {

					@Override
					public void onResponse(Object o) {
						handleResponse((JSONObject) o);
					}

					public void handleResponse(JSONObject response) {
						if (response != null) {
							JSONArray recommendCircles = new JSONArray();
							// optString returns the JSON text of an array value as well as a plain
							// string, so either form parses below. A missing key yields an empty
							// string, which leaves the empty array in place.
							String recommendCirclesStr = response.optString("circles");
							if (!TextUtils.isEmpty(recommendCirclesStr)) {
								try {
									// If parsing fails, the empty array stays, and the list is
									// cleared below.
									recommendCircles = new JSONArray(recommendCirclesStr);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// A non-empty result replaces the list and an empty one clears it, so
							// the list never keeps circles from the previous type. Types are left
							// as they are; pageNumber was reset to 1 before the request.
							if (recommendCircles != null) {
								if (recommendCircles.length() > 0) {
									circleAdapter.setCircles(recommendCircles);
								}else {
									circleAdapter.setCircles(new JSONArray());
								}
							}
						}
					}

					@Override
					public void handleError(Request request, JSONObject error) {
						super.handleError(request, error);
					}

					@Override
					public void onError(Request request, Exception e) {
						e.printStackTrace();
						showErrorView(true, circleList, e);
					}
				});
			}
		}
		
	}

	@Override
	public void onRefresh() {
		try {
			// Only the page is reset here; any typeId put by a type click is not removed.
			getUserParams().put("page", 1);
			pageNumber = 1;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpClient.send("https://api.example/circle/moreCircle.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

			@Override
			public void onResponse(Object o) {
				handleResponse((JSONObject) o);
			}

			public void handleResponse(JSONObject response) {
				// The error view is hidden for any response, before the null check can show it
				// again.
				toggleErrorView(false, circleList);
				if (response != null) {
					JSONArray types = response.optJSONArray("types");
					JSONArray recommendCircles = new JSONArray();
					String recommendCirclesStr = response.optString("circles");
					if (!TextUtils.isEmpty(recommendCirclesStr)) {
						try {
							recommendCircles = new JSONArray(recommendCirclesStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// When the response has no types array, the types already shown are kept.
					if (types != null) {
						typeAdapter.setTypes(types);
					}
					// recommendCircles is never null here, so each non-null response replaces the
					// whole circle list.
					circleAdapter.setCircles(recommendCircles);
				}else {
					toggleErrorView(true, circleList);
				}
				// Runs on both branches, so pull-to-refresh always ends after a response.
				circleList.refreshComplete();
			}

			@Override
			public void handleError(Request request, JSONObject error) {
				super.handleError(request, error);
			}

			@Override
			public void onError(Request request, Exception e) {
				circleList.refreshComplete();
				showErrorView(true, circleList, e);
			}
		});
	}

	@Override
	public void onLoadMore() {
		try {
			// Pre-increment, so after page 1 the request asks for page 2.
			getUserParams().putOpt("page", ++pageNumber);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// Captured so that a failed load rolls the counter back only if nothing else has changed
		// it since. For example, page 3 fails while pageNumber is still 3, so it goes back to 2.
		// If a refresh reset it to 1 in the meantime, 1 != 3 and it is left alone.
		final int requestedPage = pageNumber;
		HttpClient.send("https://api.example/circle/moreCircle.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

			@Override
			public void onResponse(Object o) {
				handleResponse((JSONObject) o);
			}

			public void handleResponse(JSONObject response) {
				if (response != null) {
					JSONArray types = response.optJSONArray("types");
					JSONArray recommendCircles = new JSONArray();
					String recommendCirclesStr = response.optString("circles");
					if (!TextUtils.isEmpty(recommendCirclesStr)) {
						try {
							recommendCircles = new JSONArray(recommendCirclesStr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (types != null) {
						typeAdapter.setTypes(types);
					}
					if (recommendCircles != null) {
						// An empty or unparsable page appends nothing.
						circleAdapter.appendCircles(recommendCircles);
					}
				}
				// Reached for every response; onError also ends the load-more state.
				circleList.loadMoreComplete();
			}

			@Override
			public void handleError(Request request, JSONObject error) {
				// On a server error the counter steps back, so the next scroll asks for the same
				// page again.
				if (pageNumber == requestedPage) {
					pageNumber--;
				}
				circleList.loadMoreComplete();
			}

			@Override
			public void onError(Request request, Exception e) {
				if (pageNumber == requestedPage) {
					pageNumber--;
				}
				showErrorView(true, circleList, e);
				circleList.loadMoreComplete();
			}
		});
	}
	
	/**
	 * Handles taps inside circle rows; only the join button is acted on.
	 */
	class CircleJoinListener implements ItemClickListener{

		@Override
		public void onItemClick2(View view, int position) {
			// Positions include the list's header views
			position = position - circleList.getHeaderViewsCount();
			// For example, with one header view, raw position 1 becomes adapter item 0.
			final JSONObject circleInfo = (JSONObject) circleAdapter.getItem(position);
			switch (view.getId()) {
			case R.id.fa_join_circle:
				// With the circle's ifCheck flag set, a message is collected first; otherwise the
				// join request is sent at once.
				boolean ifCheck = circleInfo.optBoolean("ifCheck");
				if (ifCheck) {
					showVerifyDialog(view, circleInfo);
				}else {
					// Passes the header-adjusted position; joinCircle looks up the same item
					// again.
					joinCircle(view , position);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onItemLongClick(View view, int position) {
			
		}
		
	}
	
	/**
	 * Builds the dialog for a join that needs verification. It does not send the join request
	 * itself; it broadcasts the circle id and message to CircleFragment's join action.
	 */
	protected void showVerifyDialog(View v , final JSONObject circleInfo) {
		CustomExitDialog.Builder builder = new CustomExitDialog.Builder(MoreCircleActivity.this);
		builder.setTitle("请输入验证信息");
		View view = View.inflate(MoreCircleActivity.this, R.layout.edit_item, null);
		final TextView messageEdit = (TextView) view.findViewById(R.id.message_edit_id);
		String userName = getNickName();
		if (!TextUtils.isEmpty(userName)) {
			// Pre-fills a greeting containing the nickname only when one is set; otherwise the
			// field starts empty.
			messageEdit.setText("我是"+userName);
		}
		builder.setContentView(view);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CharSequence message = messageEdit.getText();
						// A blank or whitespace-only message sends nothing, and dismiss is not
						// called on that path.
						if(message.toString().trim().length()>0){
						Intent intent = new Intent(CircleFragment.actionSendJoinCircleMessage);
						// Read with optInt, so a missing or non-numeric circleId is sent as 0.
						intent.putExtra(CircleFragment.circleIdKey, circleInfo.optInt("circleId"));
						intent.putExtra(CircleFragment.contextKey, message.toString());
						sendBroadcast(intent);
						dialog.dismiss();
						}

					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		
		builder.create().show();
	
		
	}
	
	/**
	 * Sends a direct join request for the circle at the header-adjusted position. The circleId is
	 * written into the user params as a string before the send.
	 */
	private void joinCircle(View v , final int position){
		try {
			JSONObject circle = (JSONObject) circleAdapter.getItem(position);
			getUserParams().putOpt("circleId", circle.optString("circleId"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HttpClient.send("https://api.example/circle/joinCircle.jspx", getUserParams(), new HttpClient.HttpCallback(this) {

			@Override
			public void onResponse(Object o) {
				handleResponse((JSONObject) o);
			}

			// After a successful join, the whole list is reloaded from page 1 so the joined state
			// shows, and the circles tab reloads the user's circles.
			public void handleResponse(JSONObject response) {
				// Runs for any response, whatever its content. onError below only logs, so a
				// failed join leaves the list as it is.
				onRefresh();
				sendBroadcast(new Intent("ACTION_ONREFRESH"));
			}

			@Override
			public void onError(Request request, Exception e) {
				e.printStackTrace();
			}
			});
		
	}


}
