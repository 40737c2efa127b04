/*
 * A RelativeLayout holding a list of areas for the given city, shown through an AreaAdapter and
 * filled by a network request. The list starts with an empty array. loadAreas sends the user id
 * and token from UserSession together with the city name. A response carrying a result array
 * replaces both the areas field and the adapter's data. When a SelectListener is set, a row click
 * passes that area's JSON object and name to it and stores the name. getShowText returns that
 * name, or item1 before any choice.
 */
package com.pelbevio.common.filter;

import okhttp3.Request;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelbevio.R;
import com.pelbevio.common.citypicker.model.City;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.ViewBaseAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaView extends RelativeLayout implements ViewBaseAction {

    private final String className = this.getClass().getSimpleName();
    private String selectedName = "item1";
    private ListView listView;
    private com.pelbevio.common.filter.AreaAdapter adapter;
    private Context context;

    /**
     * Returned by getMatrixScale; nothing in this class changes it.
     */
    private float matrixScale = 0.7f;
    private String initialName;
    /**
     * After a load, this field and the adapter hold the same array, so click positions index the
     * element that was shown.
     */
    private JSONArray areas;

    private City city;

    public AreaView(Context context, City city) {
        super(context);
        this.city = city;
        initView(context);

    }

    public String getShowText() {
        return selectedName;
    }

    private void initView(Context context) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_distance, this, true);
        listView = (ListView) findViewById(R.id.listView);

        // The empty array gives the adapter something to count before loadAreas answers.
        adapter = new com.pelbevio.common.filter.AreaAdapter(context, new JSONArray(),
                R.drawable.area_bg_sel,
                R.drawable.area_bg_nor);

        // Picks the first entry whose name matches and preselects it without a refresh, since the
        // adapter is not attached yet.
        if (initialName != null) {

            // find the selected position from the given name
            for (int i = 0; i < areas.length(); i++) {
                JSONObject areaItem = areas.optJSONObject(i);
                String name = areaItem.optString("name");
                if (name.equals(initialName)) {
                    adapter.setSelectedPosition(i);
                    selectedName = name;
                    break;
                }
            }
        }
        listView.setAdapter(adapter);

        adapter.setOnItemClickListener(new com.pelbevio.common.filter.AreaAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (selectListener != null) {
                    JSONObject areaItem = areas.optJSONObject(position);
                    String name = areaItem.optString("name");
                    // selectedName changes only when a listener is set.
                    selectedName = name;
                    selectListener.onSelect(areaItem, name);
                }
            }
        });
    }

    public void loadAreas() {

        // just load areas
        JSONObject user = UserSession.getUserInfo();
        JSONObject params = new JSONObject();
        // A JSONException from put is only printed, and the request is still sent with whatever
        // fields were already added.
        try {
            params.put("userId", user.optString("userId"));
            params.put("token", user.optString("token"));
            params.put("city", city.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response arrives through the callback below. On error no state changes, so the list
        // keeps its previous data.
        HttpClient.send("https://api.example/circle/area.jspx",
                params, new HttpClient.HttpCallback(context) {
                    @Override
                    public void onResponse(Object result) {
                        JSONObject jsonResult = (JSONObject) result;
                        handleResult(jsonResult);
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void handleError(Request request, JSONObject jsonError) {
                        super.handleError(request, jsonError);

                    }

                    public void handleResult(JSONObject result) {

                        // handle the area list
                        if (result != null && result.has("result")) {
                            JSONArray newAreas = result.optJSONArray("result");
                            if (newAreas != null) {
                                areas = newAreas;
                                // setData refreshes the list and keeps the adapter's selected
                                // name, so an area with the same name stays highlighted.
                                adapter.setData(areas);
                            }

                        }

                    }
                });
    }

    public interface SelectListener {
        void onSelect(JSONObject area, String name);
    }

    private SelectListener selectListener;

    public void setOnSelectListener(SelectListener onSelectListener) {
        selectListener = onSelectListener;
    }

    @Override
    public int getType() {
        // getType reports 0, and show and hide below do nothing.
        return 0;
    }

    @Override
    public float getMatrixScale() {
        return matrixScale;
    }

    @Override
    public void show() {

    }

    @Override
    public void hide() {

    }
}
