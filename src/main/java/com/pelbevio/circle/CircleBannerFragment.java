/*
 * Shows one page of shop-type entries as a four-column grid and opens a shop list for the entry
 * that is tapped. The page's data is set by newInstance, kept across recreation as a JSON string
 * in the saved state, and restored in onCreate. The adapter is built in onActivityCreated from
 * that data field, so the data must be in place by then. The host activity must be a MainActivity,
 * because a tap asks it for the current city to pass along.
 */
package com.pelbevio.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbevio.R;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.citypicker.model.City;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleBannerFragment extends Fragment{
    private JSONArray data;
    private Activity activity;
    private CircleBannerAdapter adapter;
    /**
     * The bundle key under which the page's array is saved as a string.
     */
    private String contentStateKey ="CircleBannerFragment:content";

    public static CircleBannerFragment newInstance(JSONArray data) {
        CircleBannerFragment fragment = new CircleBannerFragment();
        // The array is stored directly in a field and not in the fragment arguments; after
        // recreation it comes back only through the saved-state string.
        fragment.data = data;
        return fragment;
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        activity = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parses the saved string back into an array; if parsing fails the error is logged and
        // data stays as it was.
        if (savedInstanceState != null && savedInstanceState.containsKey(contentStateKey)){
            try {
                data = new JSONArray(savedInstanceState.getString(contentStateKey));
                Log.d("CircleBannerFragment", data.toString()+"数据");
                if (adapter != null){
                    adapter.setData(data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_circle_banner, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needs data to be non-null, as set by newInstance or by restoring from saved state.
        outState.putString(contentStateKey, data.toString());

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView)getView().findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // Four columns match the four items the pager adapter puts on each page.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CircleBannerAdapter(activity, data, new ItemClickListener(){

            @Override
            public void onItemClick2(View view, int position) {
                // This cast is the reason the host must be a MainActivity.
                City city = ((MainActivity)activity).getCurrentCity();
                JSONObject shopType  = (JSONObject) adapter.getItem(position);

                Intent intent = new Intent(getActivity(), ShopListActivity.class);
                // The shop type goes as a JSON string and the City object as an extra.
                intent.putExtra("shopType", shopType.toString());
                intent.putExtra("city", city);

                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


}
