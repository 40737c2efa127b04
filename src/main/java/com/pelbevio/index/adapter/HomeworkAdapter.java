/*
 * Shows a list of ContentValues rows in a RecyclerView and picks one of three layouts from each
 * row's TYPE value. A type 2 row is a homework entry: its sender id from MSG_FROM is looked up in
 * the member array given through setCircleMembers to get an avatar URL and a nickname, and its
 * MSG_TIME is formatted for the date view. A type 1 row shows its name. Only the homework layout
 * inside a type 2 row is clickable, and a click goes to the ItemClickListener with the adapter
 * position.
 */
package com.pelbevio.index.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;

import java.util.List;

import org.json.JSONArray;

public class HomeworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String tag = getClass().getSimpleName();
    private Context context;
    private List dataList;
    private ItemClickListener itemClickListener;
    private JSONArray circleMembers;

    //填充Item的数据，通过holder返回使用
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder always builds a HomeworkViewHolder.
        bindHolder((HomeworkViewHolder) holder,position);
    }

    //绘制item的View，并初始化ItemView以及监听事件，返回holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    //自定义构造函数
    public HomeworkAdapter(Context context,List mData, ItemClickListener mHomeworkItemClickListener) {
        this.context = context;
        this.itemClickListener = mHomeworkItemClickListener;
        this.dataList = mData;
    }

    public void setData(List mDatas){
        this.dataList = mDatas;
        this.notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        // TYPE is unboxed from Integer, so a row without it throws NullPointerException, and an
        // element that is not ContentValues throws ClassCastException.
        int type = ((ContentValues)this.dataList.get(position)).getAsInteger("TYPE");
        return type;
    }

    //多Item类型处理方式
    public HomeworkViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // 根据不同类型的item渲染不同的view
        View itemView= null;
        // Only types 1 to 3 get a layout; any other TYPE leaves itemView null, and the
        // RecyclerView.ViewHolder constructor rejects that with IllegalArgumentException.
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R
                    .layout.homework_my_cricle_tag, parent, false);
                break;
            case 2:
                itemView = LayoutInflater.from(context).inflate(R.layout.children_homework_detail_item, parent, false);
                break;
            case 3:
                itemView = LayoutInflater.from(context).inflate(R.layout.view_nothing, parent, false);
                break;
        }
        HomeworkViewHolder holder = new HomeworkViewHolder(itemView,viewType);
        return holder;
    }


    public void bindHolder(HomeworkViewHolder holder, int position) {
        ContentValues contentValues = this.getItem(position);
        if(getItemViewType(position) == 2) {
            // MSG_FROM is unboxed to int, so a type 2 row without it throws NullPointerException.
            int fromId = contentValues.getAsInteger("MSG_FROM");
            String msgSendDate = contentValues.getAsString("MSG_TIME");
            holder.dateView.setText(FriendlyDateUtils.formatChineseDateTime(msgSendDate));
            // Both lookups read circleMembers, so setCircleMembers has to be called before rows
            // are bound for the sender's details to appear.
            String headImgUrl = ChatDbHelper.getMemberHeadImg(circleMembers, fromId);
            String nickName = ChatDbHelper.getMemberNickName(circleMembers, fromId);

            // TextUtils.isEmpty is true for both null and "", so a missing URL falls through to
            // the default avatar.
            if (!TextUtils.isEmpty(headImgUrl)) {
                Glide.with(context).load(headImgUrl)
                        .placeholder(R.drawable.fade_logo)
                        .into(holder.headImageView);
            } else {
                // The else branch sets an image explicitly so a recycled holder does not keep the
                // previous row's avatar.
                holder.headImageView.setImageResource(R.drawable.fade_user_headimg);
            }
            if (!TextUtils.isEmpty(nickName)) {
                // The nickname is wrapped in double quotes ahead of the fixed suffix; when it is
                // empty, a fixed quoted name is used in its place.
                holder.titleView.setText("\"" + nickName + "\"布置了作业");
            } else {
                holder.titleView.setText("\"示例应用\"布置了作业");
            }
        }else{
            // Type 3 rows use a layout with no looked-up views, so nothing is bound for them.
            if(getItemViewType(position)==1){
                holder.circleNameView.setText(contentValues.getAsString("name"));
            }
        }
    }

    //根据数据源的长度来返回ItemView的个数
    @Override
    public int getItemCount() {
        return dataList.size();
    }

    //得到指定位置的数据源，即实体类
    public ContentValues getItem(int position) {
        return (ContentValues) dataList.get(position);
    }


    /**
     * This only stores the array and does not refresh, so rows that are already bound keep their
     * old sender details until they are bound again.
     */
    public void setCircleMembers(JSONArray mCircleMember) {
        circleMembers = mCircleMember;
    }


    //ViewHolder内部类，负责持有，初始化Item布局中的View控件，以及Item的点击事件处理。
    class HomeworkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView headImageView;//头像
        TextView titleView;//标题
        TextView circleNameView;
        TextView dateView;//日期
        View homeWorkLayout;

        //初始化布局的View
        public HomeworkViewHolder(View itemView,int viewType) {
            super(itemView);
            if(viewType==2){
                homeWorkLayout = itemView.findViewById(R.id.homeWork_layout);
                // The listener is set only on this inner layout of type 2 rows, so type 1 and type
                // 3 rows never report clicks.
                homeWorkLayout.setOnClickListener(this);
                headImageView = (ImageView) itemView.findViewById(R.id.headImage);
                titleView = (TextView) itemView.findViewById(R.id.title);
                dateView = (TextView) itemView.findViewById(R.id.date);
            }else if(viewType==1){
                circleNameView = (TextView) itemView.findViewById(R.id.circleName);
            }

        }

        //事件点击
        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has
            // pending updates, and the listener receives it unchanged.
            itemClickListener.onItemClick2(v,this.getAdapterPosition());
        }
    }
}
