/*
 * Renders a teacher's sign-in history as a mixed list whose row layout depends on each JSON
 * object. Records with way 0 show an address, records with another way value show a card image
 * loaded with Glide, and objects carrying SIGN_TYPE_KEY 2 or 3 become a title row or an empty
 * placeholder. getItemViewType picks the type, onCreateViewHolder inflates the matching layout and
 * hands the type to the holder so it looks up only that layout's views, and onBindViewHolder fills
 * them. An optional listener receives card-image taps, and getDatas exposes the live array so
 * callers can inspect the current records.
 */
package com.pelbevio.index.sigin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 签到记录
 */
public class SignRecordAdapter extends RecyclerView.Adapter<SignRecordAdapter.SignRecordViewHolder> {

    private String tag = getClass().getSimpleName();

    private Context context;
    private ItemClickListener listener;

    private JSONArray datas;

    /**
     * Leaves listener null; the holder checks for null before forwarding card-image taps.
     */
    public SignRecordAdapter(Context context) {
        this.context = context;
        this.datas = new JSONArray();
    }

    public SignRecordAdapter(Context mContext, ItemClickListener iItemClickListener) {
        this(mContext);
        this.listener = iItemClickListener;
    }

    /**
     * Returns the adapter's own array, so changes made through it show up at the next bind.
     */
    public JSONArray getDatas(){
        return datas;
    }

    public void setData(JSONArray mDatas) {
        this.datas = mDatas;
        this.notifyDataSetChanged();
    }

    /**
     * A way key wins over SIGN_TYPE_KEY: way 0 gives type 0 and any other number gives 1.
     * Otherwise SIGN_TYPE_KEY is used as-is, and objects with neither key get 0. Example:
     * {"way":2} gives 1, {"SIGN_TYPE_KEY":3} gives 3.
     */
    @Override
    public int getItemViewType(int position) {
        int type;

        // The cast expects every entry to be a JSONObject.
        JSONObject object = (JSONObject) getItem(position);
        if (object.has("way")){
            int way = object.optInt("way");
            if (way == 0){
                type = 0;
            }else {
                type = 1;
            }
        }else if (object.has("SIGN_TYPE_KEY")){ // 签到、非签到状态
            // Any integer passes straight through, so values outside 0 to 3 reach the default
            // branch of onCreateViewHolder.
            type = object.optInt("SIGN_TYPE_KEY");
        }else {
            type = 0;
        }

        return type;
    }

    @Override
    public SignRecordAdapter.SignRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Types 0 and 1 are sign-in records, 2 is the title row and 3 the empty placeholder; any
        // other type is inflated as a phone sign-in layout and then bound with nothing.
        switch (viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sign_record_item, parent, false);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ekey_sign_record_item, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_nothing, parent, false);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sign_record_item, parent, false);
        }
        // The type is passed on because which fields the holder can fill depends on the inflated
        // layout.
        return new SignRecordViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(SignRecordAdapter.SignRecordViewHolder holder, int position) {
        // The type is recomputed from the data, not taken from the holder, so the object at this
        // position must still map to the type the holder was built for.
        int viewType = getItemViewType(position);
        JSONObject object = datas.optJSONObject(position);
        switch (viewType){
            case 2:
                // Title rows ignore their JSON object and always show the signRecord string
                // resource.
                holder.titleText.setText(R.string.signRecord);
                break;
            case 0:
            case 1:
                String time = object.optString("signTime");
                holder.timeText.setText(time);
                // Matches getItemViewType: only way 0 is labelled as phone sign-in, and every
                // other value as card-reader sign-in.
                String way = object.optInt("way") == 0 ? "手机签到" : "刷卡机签到";
                holder.wayText.setText(way);
                if (getItemViewType(position) == 0){
                    String addressString = object.optString("address");
                    holder.addressText.setText(addressString);
                }else if (getItemViewType(position) == 1){
                    String url = object.optString("cardImg");
                    // When the image fails to load, Glide shows the error drawable in the card
                    // view.
                    Glide.with(context).load(url).error(R.drawable.pelbevio_video).into(holder.cardImage);
                }
                break;
            // Placeholder rows have nothing to bind.
            case 3:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return datas.length();
    }

    /**
     * Returns the raw entry, or null when the position is out of range.
     */
    public Object getItem(int position) {
        return datas.opt(position);
    }

    class SignRecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView locationIcon;
        public TextView addressText;
        public TextView wayText;
        public TextView timeText;
        private ImageView cardImage;
        public TextView titleText;

        public SignRecordViewHolder(View view, int type) {
            super(view);

            // Only sign-in record layouts have way, time and icon views; any other type reads only
            // the title view.
            if (type == 0 || type == 1){
                wayText = (TextView) view.findViewById(R.id.id_way);
                timeText = (TextView) view.findViewById(R.id.id_signTime);
                // 初始化图标
                IconFontUtil.setIconFont(context, view.findViewById(R.id.id_fa_riqi), "iconfont_pelbevio.ttf");
                IconFontUtil.setIconFont(context, view.findViewById(R.id.id_fa_check_square), "iconfont_pelbevio.ttf");
            } else {// 标题或无记录
                titleText = (TextView) view.findViewById(R.id.id_text_title);
            }

            switch (type){
                case 0:
                    initAddressViews(view);
                    break;
                case 1:
                    cardImage = (ImageView) view.findViewById(R.id.cardImage);
                    // Only card sign-in rows are tappable, and only through the card image.
                    cardImage.setOnClickListener(this);
                    break;
                case 3:
                case 2:
                    break;
            }
        }

        // 初始化定位签到视图
        private void initAddressViews(View view) {
            locationIcon = (TextView) view.findViewById(R.id.id_fa_dingwei);
            addressText = (TextView) view.findViewById(R.id.id_address);
            IconFontUtil.setIconFont(context, view.findViewById(R.id.id_fa_dingwei), "iconfont_pelbevio.ttf");
        }

        @Override
        public void onClick(View view) {
            // The one-argument constructor leaves listener null; TeacherAttendanceActivity builds
            // the adapter that way, so card taps do nothing there.
            if (listener != null){
                listener.onItemClick2(view, this.getAdapterPosition());
            }
        }
    }
}
