/*
 * Shows a list of ContentValues rows in a RecyclerView and picks one of three layouts from each
 * row's TYPE value. onCreateViewHolder inflates the layout for a type, and ScheduleViewHolder
 * looks up only that layout's views. onBindViewHolder then fills them: a type 2 row is filled from
 * a JSON file whose path is in MSG_CONTENT, and a type 1 row from its name. getItemCount,
 * getItemViewType and binding all read the same row list, which setData replaces as a whole, and
 * row clicks go to the ItemClickListener with the row's adapter position.
 */
package com.pelbevio.index.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String tag = getClass().getSimpleName();
    private Context context;
    private List dataList;
    private ItemClickListener itemClickListener;
    private JSONArray circleMembers;

    //填充Item的数据，通过holder返回使用
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder is the only source of holders here, and it
        // always builds a ScheduleViewHolder.
        bindHolder((ScheduleViewHolder) holder,position);
    }

    //绘制item的View，并初始化ItemView，返回holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    //自定义构造函数
    public ClassScheduleAdapter(Context context,List mData, ItemClickListener mHomeworkItemClickListener) {
        this.context = context;
        this.itemClickListener = mHomeworkItemClickListener;
        this.dataList = mData;
    }


    @Override
    public int getItemViewType(int position) {
        // TYPE is unboxed from Integer, so a row without TYPE throws NullPointerException, and a
        // list element that is not ContentValues throws ClassCastException.
        int type = ((ContentValues)this.dataList.get(position)).getAsInteger("TYPE");
        return type;
    }

    //多Item类型处理方式
    public ScheduleViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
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
                itemView = LayoutInflater.from(context).inflate(R.layout.children_classschedule_detail_item, parent, false);
                break;
            case 3:
                itemView = LayoutInflater.from(context).inflate(R.layout.view_nothing, parent, false);
                break;
        }
        ScheduleViewHolder holder = new ScheduleViewHolder(itemView,viewType);
        return holder;
    }

    public void setData(List mDatas){
        this.dataList = mDatas;
        this.notifyDataSetChanged();
    }


    public void bindHolder(ScheduleViewHolder holder, int position) {
        ContentValues contentValues = this.getItem(position);
        if(getItemViewType(position) == 2) {
            // For type 2, MSG_CONTENT must hold a file path, and that file must contain one JSON
            // object. If the file does not exist, both schedule views are left empty.
            String contentPath = contentValues.getAsString("MSG_CONTENT");
            // These are cleared before the file check so a recycled holder never keeps the
            // previous row's text when this row's file is missing or unreadable.
            holder.morningView.setText("");
            holder.afternoonView.setText("");
            // A null MSG_CONTENT makes the File constructor throw NullPointerException, and the
            // catches below do not handle it.
            File file = new File(contentPath);
            FileInputStream fis = null;
            if(file.exists()){
                try {
                    fis = new FileInputStream(file);
                    // For a FileInputStream that has just been opened, available() gives the
                    // file's size, so the buffer is sized to hold the whole file in the one read.
                    ByteBuffer buffer = ByteBuffer.allocate(fis.available());
                    FileChannel fc = fis.getChannel();
                    fc.read(buffer);
                    // 将字节数组转换为字母等字符
                    byte[] buf = buffer.array();
                    // The bytes are decoded with the platform default charset; text that is not a
                    // JSON object throws JSONException here, before either view is set, so both
                    // stay empty.
                    JSONObject objItem = new JSONObject(new String(buf));

                    // The JSON keys are the texts of these string resources in the current locale,
                    // so a file written with other key texts fills nothing.
                    String moringKey = context.getResources().getString(R.string.morning);
                    String afternoonKey = context.getResources().getString(R.string.afternoon);
                    if(objItem.has(moringKey)) {
                        holder.morningView.setText(objItem.optString(moringKey));
                    }
                    if(objItem.has(afternoonKey)) {
                        holder.afternoonView.setText(objItem.optString(afternoonKey));
                    }
                    fc.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // This runs on every path, including errors, so the stream gets closed; a
                    // failure while closing is ignored.
                    if(fis != null){
                        try {
                            fis.close();
                        } catch (Exception e) {

                        }
                    }
                }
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


    public void setCircleMembers(JSONArray mCircleMember) {
        circleMembers = mCircleMember;
    }


    //ViewHolder内部类，负责持有，初始化Item布局中的View控件，以及Item的点击事件处理。
    class ScheduleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView morningView;
        TextView afternoonView;
        TextView circleNameView;
        TextView dateView;//日期


        //初始化布局的View
        public ScheduleViewHolder(View itemView,int viewType) {
            super(itemView);
            // The listener is on the whole row view, so rows of every type report clicks.
            itemView.setOnClickListener(this);
            if(viewType==2){
                morningView = (TextView) itemView.findViewById(R.id.morning);
                afternoonView = (TextView) itemView.findViewById(R.id.afternoon);
                dateView = (TextView) itemView.findViewById(R.id.date);
            }else if(viewType==1){
                circleNameView = (TextView) itemView.findViewById(R.id.circleName);
            }
        }

        //事件点击
        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter has
            // pending updates, and the listener gets that value unchanged.
            itemClickListener.onItemClick2(v,this.getAdapterPosition());
        }
    }
}
