/*
 * A list of sort choices whose labels come from the order_option string array and whose codes come
 * from the fixed values array, paired by index. Rows are shown through a ChooseAdapter. When a
 * SelectListener is set, a click passes the code and label at that index to it and stores the
 * label for getShowText, which returns item1 before any choice. getType and getMatrixScale report
 * 0, and show and hide do nothing.
 */
package com.pelbevio.common.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelbevio.R;
import com.pelbevio.common.widget.ViewBaseAction;

public class OrderView extends RelativeLayout implements ViewBaseAction {


    private ListView listView;
    private ChooseAdapter adapter;
    private String selectedText = "item1";
    private String initialValue;

    private Context context;

    /**
     * A clicked position indexes both this array and the labels, so order_option must not have
     * more entries than this array.
     */
    private final String values[] = {"1", "2", "3", "4", "5", "6"};

    public String getShowText() {
        return selectedText;
    }

    public OrderView(Context context) {
        super(context);

        initView(context);
    }

    private void initView(Context context) {

        final String[] items = getResources().getStringArray(R.array.order_option);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must contain a ListView with the id listView, which the next line
        // looks up.
        inflater.inflate(R.layout.view_distance, this, true);
        listView = (ListView) findViewById(R.id.listView);

        adapter = new ChooseAdapter(context, items,
                R.drawable.area_bg_sel,
                R.drawable.area_bg_nor);

        // Finds the index whose code matches and preselects it before the adapter is attached to
        // the list.
        if (initialValue != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(initialValue)) {
                    adapter.setSelectedPosition(i);
                    selectedText = items[i];
                    break;
                }
            }
        }

        listView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ChooseAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (selectListener != null) {
                    // The label is stored only when a listener is set.
                    selectedText = items[position];
                    selectListener.onSelect(values[position], items[position]);
                }
            }
        });

    }

    public interface SelectListener {
        void onSelect(String value, String text);
    }

    private SelectListener selectListener;

    public void setOnSelectListener(SelectListener onSelectListener) {
        selectListener = onSelectListener;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public float getMatrixScale() {
        return 0;
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }
}
