/*
 * Shows a list of ContentValues rows in a RecyclerView and picks one of three layouts from each
 * row's TYPE value. onCreateViewHolder inflates the layout for a type, and CookbookViewHolder
 * looks up only that layout's views. onBindViewHolder then fills them: a type 2 row gets five meal
 * texts read from a JSON file whose path is in MSG_CONTENT, and a type 1 row gets its name.
 * getItemCount, getItemViewType and binding all read the same row list, which setData replaces as
 * a whole, and clicks on any row go to the ItemClickListener with the row's adapter position.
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

public class CookbookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String tag = getClass().getSimpleName();
    private Context context;
    private List dataList;
    private ItemClickListener itemClickListener;
    private JSONArray circleMembers;

    //填充Item的数据，通过holder返回使用
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder always builds a CookbookViewHolder, whatever
        // the type.
        bindHolder((CookbookViewHolder) holder,position);
    }

    //绘制item的View，并初始化ItemView，返回holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    //自定义构造函数
    public CookbookAdapter(Context context,List mData, ItemClickListener mHomeworkItemClickListener) {
        this.context = context;
        this.itemClickListener = mHomeworkItemClickListener;
        this.dataList = mData;
    }

    /**
     * This swaps the list reference and redraws every row, because no finer change is reported to
     * the RecyclerView.
     */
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
    public CookbookViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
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
                itemView = LayoutInflater.from(context).inflate(R.layout.children_cookbook_detail_item, parent, false);
                break;
            case 3:
                itemView = LayoutInflater.from(context).inflate(R.layout.view_nothing, parent, false);
                break;
        }
        CookbookViewHolder holder = new CookbookViewHolder(itemView,viewType);
        return holder;
    }

    public void bindHolder(CookbookViewHolder holder, int position) {
        ContentValues contentValues = this.getItem(position);
        if(getItemViewType(position) == 2) {
            // MSG_CONTENT is the path of a file holding one JSON object whose keys are meal names.
            // When no file exists at that path, the meal views are left empty.
            String contentPath = contentValues.getAsString("MSG_CONTENT");
            // A null MSG_CONTENT makes this constructor throw NullPointerException, and none of
            // the catches below handle it.
            File file = new File(contentPath);
            FileInputStream fis = null;
            // All five views are cleared first so a recycled holder never shows the previous row's
            // meals when this row's file is unreadable or lacks some keys.
            holder.breakfastView.setText("");
            holder.bigBreakfastView.setText("");
            holder.lunchView.setText("");
            holder.afternoonSnackView.setText("");
            holder.dinnerView.setText("");
            if(file.exists()) {
                try {
                    fis = new FileInputStream(file);
                    // For a freshly opened FileInputStream, available() gives the file's size, so
                    // one read into this buffer takes the whole file.
                    ByteBuffer buffer = ByteBuffer.allocate(fis.available());
                    FileChannel fc = fis.getChannel();
                    fc.read(buffer);
                    // 将字节数组转换为字母等字符
                    byte[] buf = buffer.array();
                    // The bytes are decoded with the platform default charset; a JSONException
                    // here comes before any view is set, so a malformed file leaves all five views
                    // empty.
                    JSONObject objItem = new JSONObject(new String(buf));

                    // The five keys come from string resources, so the file's keys must match
                    // those texts exactly in the active locale. A key that is absent just leaves
                    // its view empty.
                    String breakfastKey = context.getResources().getString(R.string.breakfast);
                    String bigBreakfastKey = context.getResources().getString(R.string.bigBreakfast);
                    String lunchKey = context.getResources().getString(R.string.lunch);
                    String afternoonSnackKey = context.getResources().getString(R.string.afternooSnack);
                    String dinnerKey = context.getResources().getString(R.string.dinner);

                    // Each key is checked on its own; for example, a file holding only the lunch
                    // and dinner keys fills those two views, and the other three keep the empty
                    // text set above.
                    if (objItem.has(breakfastKey)) {
                        holder.breakfastView.setText(objItem.optString(breakfastKey));
                    }
                    if (objItem.has(bigBreakfastKey)) {
                        holder.bigBreakfastView.setText(objItem.optString(bigBreakfastKey));
                    }
                    if (objItem.has(lunchKey)) {
                        holder.lunchView.setText(objItem.optString(lunchKey));
                    }
                    if (objItem.has(afternoonSnackKey)) {
                        holder.afternoonSnackView.setText(objItem.optString(afternoonSnackKey));
                    }
                    if (objItem.has(dinnerKey)) {
                        holder.dinnerView.setText(objItem.optString(dinnerKey));
                    }
                    // Closing the channel here covers only the successful path; the finally block
                    // closes the stream on error paths too.
                    fc.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // A failure while closing is ignored, so it never reaches the caller.
                    if (fis != null) {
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
    class CookbookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView breakfastView;//早餐
        TextView bigBreakfastView;
        TextView lunchView;//午餐
        TextView afternoonSnackView;//下午茶
        TextView dinnerView;//晚餐
        TextView circleNameView;
        TextView dateView;//日期


        //初始化布局的View
        public CookbookViewHolder(View itemView,int viewType) {
            super(itemView);
            // The listener is on the whole row view, so rows of all three types report clicks.
            itemView.setOnClickListener(this);
            if(viewType==2){
                breakfastView = (TextView) itemView.findViewById(R.id.breakfast);
                bigBreakfastView = (TextView) itemView.findViewById(R.id.bigBreakfast);
                lunchView = (TextView) itemView.findViewById(R.id.lunch);
                afternoonSnackView = (TextView) itemView.findViewById(R.id.afternoonSnack);
                dinnerView = (TextView) itemView.findViewById(R.id.dinner);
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
