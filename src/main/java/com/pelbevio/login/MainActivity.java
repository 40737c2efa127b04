package com.pelbevio.login;

import okhttp3.Request;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.common.ahbottomnavigation.AHBottomNavigation;
import com.pelbevio.common.ahbottomnavigation.AHBottomNavigationItem;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.TabPagerAdapter;
import com.pelbevio.common.citypicker.CityPickerActivity;
import com.pelbevio.common.citypicker.db.CityDbManager;
import com.pelbevio.common.citypicker.model.City;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.service.ChatClientService;
import com.pelbevio.common.service.ChatMsgPushManager;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.NetworkStateManager;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.util.oss.OssClientManager;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.widget.CustomUpgradeDialog;
import com.pelbevio.index.ModuleFragment;
import com.pelbevio.me.MeFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with three tabs (index, circle, me) paged by a ViewPager. It also starts the chat
 * service and listens for unread-badge, connectivity and exit broadcasts.
 */
public class MainActivity extends BaseActivity {

    private CustomUpgradeDialog upgradeDialog;
    private AppDatabaseHelper dataManager;
    private AHBottomNavigation bottomNavigation;
    private City currentCity;

    private CircleFragment circleFragment;
    private MeFragment meFragment;
    private ModuleFragment indexFragment;

    private SQLiteDatabase database;
    private Intent serviceIntent;
    private final String className = getClass().getSimpleName();
    /**
     * Starts true. onSaveInstanceState sets it to false, and from then on showUpgradeDialog does
     * nothing.
     */
    private boolean isStateSaved = true;
    private ArrayList<AHBottomNavigationItem> bottomItems = new ArrayList<>();
    /**
     * Compared with requestCode in onRequestPermissionsResult. The location branch is tested
     * first, so this branch only runs when the code differs from CityPickerActivity.LOCATION_PERMISSION_REQUEST_CODE.
     */
    private int upgradePermissionRequestCode = 0;

    /**
     * The service is stopped first because killProcess ends this process and nothing after it
     * runs.
     */
    public void killApp() {
        stopService(serviceIntent);

        android.os.Process.killProcess(android.os.Process.myPid());/** 结束进成 */
    }


    private void startChatService() {
        serviceIntent = new Intent(MainActivity.this, ChatClientService.class);
        startService(serviceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tables are migrated and the chat service started before the layout is set.
        // initUserData reads dataManager, and killApp and the exit dialog read serviceIntent.
        dataManager = AppDatabaseHelper.getInstance();
        dataManager.migrateTables();
        startChatService();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        super.initActivity();
    }

    @Override
    public void initUserData() {
        super.initUserData();
        UserSession.loadThirdParams();
        OssClientManager.initialize(this);
        // This one handle serves both the unread query and the circle and member writes in
        // saveMyCircles and loadCircleMembers.
        database = dataManager.getReadableDatabase();
        // A single receiver covers all three actions. Both receivers registered here are
        // unregistered in onDestroy.
        IntentFilter r = new IntentFilter("ACTION_MARK_UNREADMESSAGE");
        r.addAction("ACTION_MARK_UNREADLOGMESSAGE");
        r.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(actionReceiver, r);
        registerReceiver(exitReceiver, new IntentFilter("ACTION_EXIT_APP"));
        initCurrentCity();
    }

    /**
     * Routes each broadcast by its action. Unknown actions are ignored.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("ACTION_MARK_UNREADMESSAGE")) {
                refreshUnreadCount();
                // A circleId of 0, which is also the default when the extra is absent, updates the
                // notice badge instead of a circle badge.
                int circleId = intent.getIntExtra("circleId", 0);
                if (circleId != 0) {
                    circleFragment.updateCircleBadge(circleId);
                } else {
                    circleFragment.updateNoticeBadge();
                }
            } else if (action.equals("ACTION_MARK_UNREADLOGMESSAGE")) {
                String messageBodyType = intent.getStringExtra("messageBodyType");
                indexFragment.onMessageBadgeUpdate(messageBodyType);
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") && NetworkStateManager.isNetworkAvailable()) {
                ChatMsgPushManager.connect();
            }
        }
    };
    BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            killApp();
        }
    };

    /**
     * The count is shown on tab 1, which is the circle tab given the order the items are added in
     * initViews.
     */
    public void refreshUnreadCount() {
        Cursor c = database.rawQuery("select * from " + UserSession.getChatMessageTable() + " where IS_READ=? ", new String[]{"1"});
        int unReadMessageCount = c.getCount();
        bottomNavigation.setNotification(unReadMessageCount, 1);
    }

    @Override
    public void initViews() {
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.bottom_navigation);
        // The tab order index, circle, me must match the fragment order below. Pager positions and
        // tab positions are used as the same number in both directions.
        AHBottomNavigationItem bottomItem1 = new AHBottomNavigationItem(R.string.index, R.drawable.pelbevio_index, R.drawable.pelbevio_index_o, R.color.colorAccent);
        AHBottomNavigationItem bottomItem2 = new AHBottomNavigationItem(R.string.circle, R.drawable.pelbevio_circle, R.drawable.pelbevio_circle_o, R.color.colorAccent);
        AHBottomNavigationItem bottomItem3 = new AHBottomNavigationItem(R.string.me, R.drawable.pelbevio_me, R.drawable.pelbevio_me_o, R.color.colorAccent);
        bottomItems.add(bottomItem1);
        bottomItems.add(bottomItem2);
        bottomItems.add(bottomItem3);
        bottomNavigation.addItems(bottomItems);
        bottomNavigation.setBehaviorTranslationEnabled(false);
        bottomNavigation.setAccentColor(Color.parseColor("#72bb38"));
        bottomNavigation.setInactiveColor(Color.parseColor("#747474"));
        bottomNavigation.setNotificationBackgroundColorResource(R.color.badgeColor);

        bottomNavigation.setColored(false);
        bottomNavigation.setForceTitlesDisplay(true);
        bottomNavigation.setForceTint(true);
        indexFragment = new ModuleFragment();
        circleFragment = new CircleFragment();
        meFragment = new MeFragment();

        ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(indexFragment);
        fragments.add(circleFragment);
        fragments.add(meFragment);
        TabPagerAdapter mSectionsPagerAdapter = new TabPagerAdapter(fragments, getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // When the pager reports a position through onPageSelected, the bottom tab is moved to match.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                bottomNavigation.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position, boolean wasSelected) {
                // Only a change of tab moves the pager. Tapping the current tab again leaves it
                // where it is.
                if (!wasSelected) {
                    mViewPager.setCurrentItem(position);
                }
            }
        });
        // Needs bottomNavigation, set above, and database, set in initUserData.
        refreshUnreadCount();

        checkVersion();

        // loadCircles runs once, 2000 ms later, on the Timer's own thread rather than the main
        // thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                loadCircles();
            }
        }, 2000);
    }

    @Override
    public void initTitleBar() {

    }

    /**
     * Back never finishes the activity directly. It either closes the visible head image pager
     * after its exit animation or asks whether to quit.
     */
    @Override
    public void onBackPressed() {
        ImagePagerFragment f = meFragment.getHeadImagePager();
        if (f != null && f.isVisible()) {
            f.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            showExitDialog();
        }

    }

    /**
     * Confirming does the same as killApp: it stops the service, then kills the process.
     */
    private void showExitDialog() {

        CustomExitDialog.Builder alert = new CustomExitDialog.Builder(MainActivity.this);
        alert.setTitle("退出");
        alert.setMessage("您确定要退出吗？");
        alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopService(serviceIntent);

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        alert.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // close dialog
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    private void showLocationDialog() {
        boolean neededLocationPermissions = false;
        // On API 23 and up this only requests permissions, and neededLocationPermissions stays
        // false. The settings dialog therefore appears only below API 23, and only when the
        // network, GPS and passive providers are all off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0才用动态权限
            requestLocationPermissions();
        } else {
            LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean statusOfGPS = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);//是否打开网络定位
            boolean isEnable = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isUsePassive = locManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);// 被动式

            neededLocationPermissions = !isEnable && !statusOfGPS && !isUsePassive;
        }


        if (neededLocationPermissions) {
            CustomExitDialog.Builder alert = new CustomExitDialog.Builder(MainActivity.this);
            alert.setTitle("提示");
            alert.setMessage(R.string.need_location_message);
            alert.setPositiveButton("配合", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        intent.setAction(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                }
            });

            alert.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                    dialog.dismiss();
                }
            });

            alert.create().show();
        }
    }

    /**
     * Requests only the permissions not yet granted, and requests nothing when all four are
     * granted. The request code CityPickerActivity.LOCATION_PERMISSION_REQUEST_CODE routes the result to startLocating.
     */
    private void requestLocationPermissions() {
        final int hasACCESS_COARSE_LOCATIONPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        final int hasACCESS_FINE_LOCATIONPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        final int hasCHANGE_WIFI_STATEPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE);
        final int hasACCESS_WIFI_STATEPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        List<String> permissions = new ArrayList<>();
        if (hasACCESS_COARSE_LOCATIONPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (hasACCESS_FINE_LOCATIONPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (hasCHANGE_WIFI_STATEPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if (hasACCESS_WIFI_STATEPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (!permissions.isEmpty()) {
            if (permissions != null && permissions.size() > 0) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), CityPickerActivity.LOCATION_PERMISSION_REQUEST_CODE);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        if (requestCode == CityPickerActivity.LOCATION_PERMISSION_REQUEST_CODE) {
            // Only grantResults[0] decides. With several permissions requested, that is the first
            // missing one in the order coarse, fine, change wifi state, wifi state.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationHelper.getInstance(this).startLocating();
            }
        } else if (requestCode == upgradePermissionRequestCode) {
            // A grant hands the APK target file to the dialog. A denial disables the upgrade and
            // tells the user why.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                upgradeDialog.setApkFile(CacheDirs.getApkFile());
            } else {
                upgradeDialog.disableUpgrade();
                Toast.makeText(this, R.string.upgrade_apk_write_permissionDenied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }

        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
        }

    }


    public CircleFragment getCircleFragment() {
        return circleFragment;
    }


    public City getCurrentCity() {
        return currentCity;
    }

    public void setCurrentCity(City mCity) {
        this.currentCity = mCity;
    }

    /**
     * Resolves the city in this order: the first city matching the user's city code, then the
     * first matching the stored local city name, then a placeholder City with empty code fields.
     * An empty user city code skips straight to the name lookup.
     */
    private void initCurrentCity() {
        CityDbManager dbManager = new CityDbManager(this);
        String userCityCode = getUserInfo().optString("city");
        String initLocalCity = getAppDelegate().getString("city");
        if (!TextUtils.isEmpty(userCityCode)) {
            City city = null;
            List<City> cities = dbManager.findCitiesByCode(userCityCode);
            if (cities.size() > 0) {
                city = cities.get(0);
            }
            if (city != null) {
                setCurrentCity(city);
            } else {
                City localCity = null;
                cities = dbManager.findCitiesByName(initLocalCity);
                if (cities.size() > 0) {
                    localCity = cities.get(0);
                }
                if (localCity != null) { // 防空
                    setCurrentCity(localCity);
                } else {
                    setCurrentCity(new City("未推广城市", "", ""));
                }
            }

        } else {
            City city = null;
            List<City> cities = dbManager.findCitiesByName(initLocalCity);
            if (cities.size() > 0) {
                city = cities.get(0);
            }

            if (city != null) {
                setCurrentCity(city);
            } else {
                setCurrentCity(new City("未推广城市", "", ""));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStateSaved = false;
    }

    /**
     * Whatever the outcome, the location prompt follows. It is shown directly when the response
     * has no "version", or after the upgrade dialog is closed with the negative button.
     */
    private void showUpgradeDialog(JSONObject jsonObject) {
        if (isStateSaved) {
            if (jsonObject.has("version")) {
                JSONObject versionMsg = jsonObject.optJSONObject("version");
                String updateDesc = versionMsg.optString("updateDesc");
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                fm.popBackStack(CustomUpgradeDialog.class.getSimpleName(), 0);

                upgradeDialog = CustomUpgradeDialog.getInstance(versionMsg);
                upgradeDialog.setMessage(updateDesc);
                upgradeDialog.setDialogOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            showLocationDialog();
                        }
                    }
                });
                if (!upgradeDialog.isVisible()) {
                    upgradeDialog.show(ft, "CustomUpgradeDialog_tag");
                } else if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                }
            } else {
                showLocationDialog();
            }
        }
    }

    // 检查版本更新
    private void checkVersion() {
        JSONObject params = new JSONObject();
        String url = "https://app.example/user/version.jspx";
        HttpClient.send(url, params, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject jsonObject) {
                showUpgradeDialog(jsonObject);
            }

            // Server error bodies also go through showUpgradeDialog, so the location prompt still
            // appears. Transport failures in onError only print and show no prompt.
            @Override
            public void handleError(Request request, JSONObject jsonError) {
                super.handleError(request, jsonError);
                showUpgradeDialog(jsonError);
            }

            @Override
            public void onError(Request request, Exception error) {
                error.printStackTrace();
            }
        });
    }

    private void loadCircleMembers(final int circleId) {
        try {
            // circleId is written into the object getUserParams returns, and that same object is
            // then sent.
            getUserParams().put("circleId", circleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://app.example/circle/member.jspx";
        HttpClient.send(url, getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject jsonObject) {
                if (jsonObject != null && jsonObject.has("members")) {
                    JSONArray members = jsonObject.optJSONArray("members");
                    if (members != null && members.length() > 0) {
                        for (int i = 0; i < members.length(); i++) {
                            JSONObject member = members.optJSONObject(i);
                            // Every member is stored under the circleId passed to this call, not
                            // one read from the response.
                            ChatDbHelper.saveCircleMember(database, member, circleId);
                        }
                    }
                }
            }

            @Override
            public void onError(Request request, Exception error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Saves each circle, then issues one member request per circle. A null or empty array does
     * nothing.
     */
    private void saveMyCircles(JSONArray mMyCircleList) {
        if (mMyCircleList != null && mMyCircleList.length() > 0) {
            int myCircleListLenght = mMyCircleList.length();
            for (int k = 0; k < myCircleListLenght; k++) {
                JSONObject circle = mMyCircleList.optJSONObject(k);
                ChatDbHelper.saveCircleInfo(database, circle);

                int circleId = circle.optInt("circleId");
                loadCircleMembers(circleId);
            }
        }
    }

    /**
     * Works from the circles circleFragment already holds and does nothing when that is null.
     */
    private void loadCircles() {
        JSONArray mCircles = circleFragment.getMyCircles();
        if (mCircles != null) {
            saveMyCircles(mCircles);
        }

    }
}
