/*
 * Lists children for one chosen date, each with a status button, between an optional header view
 * and footer view. getItemCount adds one slot for each of the header and footer, and
 * getItemViewType marks them so onCreateViewHolder reuses the supplied views for those slots and
 * inflates a data row otherwise. For a data row, onBindViewHolder compares the date given to
 * setDate with today and labels the button 代签, 补签 or 已签. Taps on a button not yet labelled 已签 go
 * to the listener. setData and setDate each rebind everything, and binding data rows expects
 * setDate to have been called with a yyyy-MM-dd string.
 */
package com.pelbevio.index.sigin;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 补签管理
 */
public class SigninManageAdapter extends RecyclerView.Adapter<SigninManageAdapter.SigninManageViewHolder> {

    private String tag = getClass().getSimpleName();

    private Context context;
    private ItemClickListener listener;

    private JSONArray datas;
    /**
     * The date being managed, as yyyy-MM-dd text; it is parsed again on every data-row bind.
     */
    private String dateTime;

    private View headerView;
    private View footerView;


    public SigninManageAdapter(Context context, ItemClickListener CircleSigninManageItemClickListener) {
        this.context = context;
        this.listener = CircleSigninManageItemClickListener;
        this.datas = new JSONArray();
    }

    // 获取头部
    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View view) {
        this.headerView = view;
        // The insert at 0 matches the extra slot getItemCount reports once headerView is set.
        notifyItemInserted(0);
    }

    // 获取底部
    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View view) {
        this.footerView = view;
        // getItemCount already counts the new footer here, so this is the footer's own position:
        // with a header and 5 records the footer is at 6.
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Position 0 gets type 0 when a header is set, and the last position gets type 2 when a
     * footer is set. All other rows get type 1.
     */
    @Override
    public int getItemViewType(int position) {
        int res = 1;
        if (headerView != null && position == 0) {
            res = 0;
        } else if (footerView != null && position == getItemCount() - 1) {
            res = 2;
        }
        return res;
    }

    public void setData(JSONArray mDatas) {
        this.datas = mDatas;
        this.notifyDataSetChanged();
    }

    public void setDate(String mDate) {
        this.dateTime = mDate;
        this.notifyDataSetChanged();
    }

    @Override
    public SigninManageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SigninManageViewHolder viewHolder;

        // Each view check is paired with a null check, so a cleared header or footer falls through
        // to a freshly inflated row.
        if (headerView != null && viewType == 0) {
            viewHolder = new SigninManageViewHolder(headerView);
        } else if (footerView != null && viewType == 2) {
            viewHolder = new SigninManageViewHolder(footerView);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.circle_sign_manage_item, parent, false);
            viewHolder = new SigninManageViewHolder(view);
        }

        return viewHolder;
    }

    /**
     * Maps a layout position to an index in datas. With a header it subtracts two; without one the
     * position is used unchanged. Example: with a header, layout position 3 reads record 1.
     */
    public int getPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        if (headerView != null) {
            position = position - 2;
        }
        return position;
    }

    @Override
    public void onBindViewHolder(SigninManageViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            // headerView
        } else if (getItemViewType(position) == 1) {
            int pos = getPosition(holder);        //判断头部的操作

            JSONObject object = datas.optJSONObject(pos);
            // optJSONObject returns null for an index outside the array, including a negative one,
            // and such rows are left unbound.
            if (object != null) {
                String name = object.optString("childName");
                String signTime = object.optString("signTime");
                holder.nameText.setText(name);

                String dateFormat = "yyyy-MM-dd";    //设置时间格式

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);

                try {
                    // Formatting today and parsing it back drops the time of day, so currentDate
                    // is today at midnight and can equal a parsed yyyy-MM-dd date.
                    String currentDateTime = simpleDateFormat.format(new Date()); //系统当前时间
                    Date currentDate = simpleDateFormat.parse(currentDateTime); //将当前时间转化为date型
                    Date itemDate = simpleDateFormat.parse(this.dateTime); //将数据传入的日期转化为date型
                    // Color and text are reset because holders are recycled; otherwise a row could
                    // keep the gray color or label of the record it showed before.
                    holder.totalText.setTextColor(ContextCompat.getColor(context, R.color.colorAccent)); //先设置TextView的颜色，如果没有签到，默认为accent。
                    holder.totalText.setText("");
                    // Later checks overwrite earlier ones: today gives 代签, an earlier date gives
                    // 补签, and any non-empty signTime gives 已签 in gray whatever the date. A future
                    // date without signTime keeps the empty label.
                    if (itemDate.equals(currentDate)) {
                        holder.totalText.setText("代签");
                    }
                    if (itemDate.before(currentDate)) {
                        holder.totalText.setText("补签");
                    }
                    if (!TextUtils.isEmpty(signTime)) {
                        holder.totalText.setText("已签");
                        holder.totalText.setTextColor(ContextCompat.getColor(context, R.color.gray));
                    }
                } catch (ParseException e) {
                    // A date that does not match the pattern fails before the reset, so the row
                    // keeps the label and color it had before.
                    e.printStackTrace();
                }
            }
        } else {
            // footerView
        }
    }

    @Override
    public int getItemCount() {
        // Example: 4 records with both a header and a footer give 6.
        int count = 0;

        if (headerView == null && footerView == null) {
            count = datas.length();
        } else if (headerView == null && footerView != null) {
            count = datas.length() + 1;
        } else if (headerView != null && footerView == null) {
            count = datas.length() + 1;
        } else { // headerView != null && footerView != null
            count = datas.length() + 2;
        }

        return count;
    }

    public JSONObject getItem(int position) {
        return datas.optJSONObject(position);
    }

    class SigninManageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameText;
        private TextView totalText;

        public SigninManageViewHolder(View view) {
            super(view);
            // Header and footer views are used as given; only inflated rows get their views looked
            // up and a tap listener on the status text.
            if (view != headerView && view != footerView) {
                nameText = (TextView) view.findViewById(R.id.id_name);
                totalText = (TextView) view.findViewById(R.id.id_total);
                totalText.setOnClickListener(this);

                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // Two columns, each half the display width, e.g. 540 pixels on a 1080-pixel
                // display.
                int width = metrics.widthPixels / 2;
                nameText.setWidth(width);
                totalText.setWidth(width);
            }
        }

        @Override
        public void onClick(View view) {
            // The cast holds because only totalText registers this listener.
            TextView textView = (TextView) view;
            Object object = textView.getText();
            // Tapping a row already labelled 已签 does nothing. Other rows pass getAdapterPosition() minus one to the
            // listener.
            if ("已签".equals(object)) {

            } else {
                listener.onItemClick2(view, this.getAdapterPosition() - 1);
            }
        }
    }
}
