/*
 * Screen that lets the user pick one of three visibility choices and returns the choice to the
 * caller. A RecyclerView lists the entries of a HashMap from display name to value. A tap on a row
 * goes through the holder to ViewRangeItemClickListener, which reads the name and value at that
 * position and finishes with RESULT_OK and both as extras. The back icon finishes without setting
 * a result here.
 */
package com.pelbevio.index.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.IconFontUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 可见范围选择页面
 */
public class ViewRangePickerActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private ItemClickListener itemClickListener;
    private LinearLayoutManager layoutManager;
    private String className = getClass().getSimpleName();
    private ViewRangeAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewrange_picker);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter's three entries are fixed at construction, so the list's size does not
        // change with its contents.
        recyclerView.setHasFixedSize(true);

        itemClickListener = new ViewRangeItemClickListener();
        adapter = new ViewRangeAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
        }
    }

    class ViewRangeItemClickListener implements ItemClickListener {

        @Override
        public void onItemClick2(View view, int position) {
            // keySet and values of the same unmodified HashMap iterate in matching order, so one
            // index gives a name and its value. That order is the map's hash order, not insertion
            // order, and the list binds rows using the same indexing.
            String selectedViewRangeName = (String) adapter.getViewRangeMap().keySet().toArray()[position];
            String selectedViewRangeValue = (String) adapter.getViewRangeMap().values().toArray()[position];
            switch (view.getId()) {
                // Only a click whose view id is viewRangeItemLayout returns a result; the holder
                // always passes its whole item view here.
                case R.id.viewRangeItemLayout:
                    Intent intent = new Intent();
                    intent.putExtra("KEY_SELECTED_VIEWRANGE_NAME", selectedViewRangeName);
                    intent.putExtra("KEY_SELECTED_VIEWRANGE_VALUE", selectedViewRangeValue);
                    // RESULT_OK plus both extras; finishing right after this hands them to the
                    // calling activity.
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    class ViewRangeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView rangeNameView;
        private TextView descriptionView;

        public ViewRangeViewHolder(View itemView) {
            super(itemView);
            rangeNameView = (TextView) itemView.findViewById(R.id.rangeName);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            // The whole row is the click target, so the view given to the listener is this item
            // view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index, which the listener uses to index
            // both the key array and the value array.
            itemClickListener.onItemClick2(v, getAdapterPosition());
        }
    }


    class ViewRangeAdapter extends RecyclerView.Adapter<ViewRangeViewHolder> {

        /**
         * Three fixed entries keyed by display name; the value is what the picker returns to its
         * caller.
         */
        Map<String, String> viewRangeMap = new HashMap<String, String>();

        public ViewRangeAdapter() {
            viewRangeMap.put("部分可见", "default");
            viewRangeMap.put("私密", "private");
            viewRangeMap.put("公开", "public");
        }

        @Override
        public ViewRangeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflatedView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.viewrange_item, parent, false);
            ViewRangeViewHolder holder = new ViewRangeViewHolder(inflatedView);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewRangeViewHolder holder, int position) {
            if (viewRangeMap != null && viewRangeMap.size() > 0) {
                // The value at this index chooses the description line. The name at the same
                // index, in the same HashMap order, goes into the title view.
                String selectedViewRangeValue = (String) adapter.getViewRangeMap().values().toArray()[position];
                if(selectedViewRangeValue.equals("public")){
                    holder.descriptionView.setText("所有人可见");
                } else if(selectedViewRangeValue.equals("private")){
                    holder.descriptionView.setText("仅自己可见");
                } else if(selectedViewRangeValue.equals("default")){
                    holder.descriptionView.setText("本学校可见");
                }
                holder.rangeNameView.setText((CharSequence) viewRangeMap.keySet().toArray()[position]);
            }
        }

        @Override
        public int getItemCount() {
            // There are 3 entries, as the map is filled only in the constructor.
            return viewRangeMap.size();
        }

        private Map<String, String> getViewRangeMap() {
            return viewRangeMap;
        }
    }
}
