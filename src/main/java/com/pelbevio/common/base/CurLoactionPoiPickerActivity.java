/*
 * Screen that lists points of interest around the device's current position and returns the one
 * picked. initViews sets up a pull-to-refresh list and calls onRefresh. onRefresh asks for
 * location and Wi-Fi permissions on Android 6.0 and later, then starts the location client from
 * LocationHelper. LocationReceiver fills the adapter with the POIs of a result that has any, puts
 * a fixed entry in front, and stops the client. Tapping a row returns that Poi and the BDLocation
 * it came from with RESULT_OK.
 */
package com.pelbevio.common.base;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.Poi;
import com.pelbevio.R;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.util.ArrayList;
import java.util.List;

/***
 *当前位置POI选择
 */
public class CurLoactionPoiPickerActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    private String tag = getClass().getSimpleName();
    private ItemClickListener itemClickListener;
    private PoiAdapter poiAdapter;
    private LinearLayoutManager layoutManager;
    private XRecyclerView recyclerView;
    private LocationClient locationClient;
    private LocationReceiver locationReceiver;
    /**
     * Request code that onRequestPermissionsResult matches to recognise its own request.
     */
    private int permissionRequestCode = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cur_loaction_poi_picker);
        super.initActivity();
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(com.pelbevio.common.R.id.id_text_title);
        title.setText(getTitle());
        findViewById(com.pelbevio.common.R.id.id_fa_back).setOnClickListener(this);
        recyclerView = (XRecyclerView) findViewById(com.pelbevio.common.R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(false);//不需要允许加载更多
        recyclerView.setHasFixedSize(true);
        itemClickListener = new PoiPickListener();
        poiAdapter = new PoiAdapter();
        recyclerView.setAdapter(poiAdapter);
        // Starts the first location request as soon as the list exists; pull-to-refresh later runs
        // the same path.
        onRefresh();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(com.pelbevio.common.R.id.id_fa_back), "iconfont_pelbevio.ttf");//图标字体
    }

    private void requestLocationPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {//android 6.0之前不需要动态申请权限
            int accessCoarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int accessFineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int accessCHANGEWIFISTATELocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);
            int accessACCESSWIFISTATELocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
            List<String> permissions = new ArrayList<>();
            if (accessCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (accessFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (accessCHANGEWIFISTATELocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
            }
            if (accessACCESSWIFISTATELocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
            }
            // Only permissions not yet granted are requested. When all four are already granted,
            // location starts straight away.
            if (!permissions.isEmpty() && permissions.size() > 0) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            } else {
                startLocation();
            }
        } else {
            startLocation();
        }
    }

    /**
     * Registers one LocationReceiver on the client from LocationHelper and starts it.
     */
    private void startLocation() {
        // Detaches the receiver from the previous client first, so repeated refreshes do not stack
        // registrations on it.
        if (locationClient != null && locationReceiver != null) {
            locationClient.unRegisterLocationListener(locationReceiver);
        }
        //初始化实例
        LocationHelper.getInstance(this);
        //获取定位客户端
        locationClient = LocationHelper.getClient();
        // Created once and reused on every refresh.
        if (locationReceiver == null) {
            locationReceiver = new LocationReceiver();
        }
        //注册监听函数
        locationClient.registerLocationListener(locationReceiver);
        //开始定位
        locationClient.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.pelbevio.common.R.id.id_fa_back:
                finish();
                break;

        }
    }

    @Override
    public void onRefresh() {
        requestLocationPermissions();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location starts only when every requested permission was granted. A denial or an empty,
        // cancelled result starts nothing.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && allGranted(grantResults)) {
            startLocation();
        }
    }

    /**
     * Returns true for an empty array, which is why the caller also checks the length.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the listener and stops the client, which may still be running if no result with
        // POIs arrived.
        if (locationClient != null) {
            if (locationReceiver != null) {
                locationClient.unRegisterLocationListener(locationReceiver);
            }
            locationClient.stop();
        }
        super.onDestroy();
    }

    class PoiPickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            // Layout positions include the list's header views. For example, with one header,
            // layout position 1 maps to pois index 0, which is the fixed first entry.
            Poi selectedPoi = poiAdapter.getPois().get(position - recyclerView.getHeaderViewsCount());
            switch (view.getId()) {
                // Matches only when the tapped row's root view carries the poiItemLayout id, since
                // the holder passes its item view.
                case R.id.poiItemLayout:
                    Intent intent = new Intent();
                    intent.putExtra("KEY_SELECTED_VIEWRANGE_VALUE", selectedPoi);
                    intent.putExtra("KEY_SELECTED_BDLOCATION", poiAdapter.getLocation());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {}
    }

    class PoiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView poiNameView;

        public PoiViewHolder(View itemView) {
            super(itemView);
            poiNameView = (TextView) itemView.findViewById(R.id.poiName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition counts header views; the listener subtracts them.
            itemClickListener.onItemClick2(v, getLayoutPosition());
        }
    }

    class PoiAdapter extends RecyclerView.Adapter<PoiViewHolder> {
        List<Poi> pois = new ArrayList<>();
        BDLocation location;

        public PoiAdapter() {
        }

        @Override
        public PoiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.poi_item, parent, false);
            PoiViewHolder holder = new PoiViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(PoiViewHolder holder, int position) {
            if (pois != null && pois.size() > 0) {
                holder.poiNameView.setText(pois.get(position).getName());
            }
        }

        private List<Poi> getPois() {
            return pois;
        }

        /**
         * Keeps the given list itself, not a copy, and redraws every row.
         */
        public void setPois(List<Poi> mData) {
            this.pois = mData;
            notifyDataSetChanged();
        }

        public BDLocation getLocation() {
            return location;
        }

        public void setLocation(BDLocation mBdLocation) {
            this.location = mBdLocation;
        }

        @Override
        public int getItemCount() {
            // The only caller of setPois passes non-empty lists, so pois is never null here.
            return pois.size();
        }
    }

    private class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            List<Poi> list = bdLocation.getPoiList();
            // Results with no POIs leave the list and location as they were; only the refresh
            // indicator is cleared and the client keeps running.
            if (list != null && list.size() > 0) {
                // The added entry sits at index 0, so it is always the first row and is returned
                // like any real POI.
                list.add(0, new Poi("不显示位置", "不显示位置", 0.0d));
                poiAdapter.setLocation(bdLocation);
                poiAdapter.setPois(list);
                recyclerView.refreshComplete();
                // Stops after the first result with POIs; a later pull-to-refresh starts the
                // client again through onRefresh.
                locationClient.stop();
            } else {
                recyclerView.refreshComplete();
            }
        }
    }
}
