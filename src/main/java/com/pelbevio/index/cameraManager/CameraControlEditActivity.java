/*
 * Edits one camera's name, morning and afternoon play-time ranges, working days and on/off status.
 * The original values come from the launching intent's extras: a camera JSON under INFO_KEY plus
 * separate name, work-date and status keys. After the views are filled, one shared watcher
 * re-checks all five fields on every change. Each changed field is written into the shared
 * getUserParams() JSON and each unchanged one is removed, and the action view is enabled only
 * while something differs. The action posts those params and closes with RESULT_OK on success.
 * Work days are edited in CameraWorkDateEditActivity and come back through onActivityResult.
 */
package com.pelbevio.index.cameraManager;

import okhttp3.Request;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.PlayTimePicker;
import com.pelbevio.common.widget.CustomExitDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraControlEditActivity extends BaseActivity {
    public static String INFO_KEY = "CAMERA_INFO_KEY";
    public static String NAME_KEY = "CAMERA_NAME_KEY";
    public static String WORKDATE_KEY = "CAMERA_WORKDATE_KEY";
    public static String STATUS_KEY = "CAMERA_STATUS_KEY";
    /**
     * Marks the work-date editor's result so onActivityResult can pick it out.
     */
    public static int REQUEST_CODE = 0;
    /**
     * The parsed INFO_KEY JSON. It is the baseline for the time ranges and stays null when the key
     * is missing or the JSON does not parse.
     */
    private JSONObject cameraInfo;
    private TextView cameraNameView;
    private TextView amTimeView;
    private TextView pmTimeView;
    private TextView workDateView;
    /**
     * The last result intent from the work-date editor. Its raw work-date value is what gets
     * submitted.
     */
    private Intent workDateIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_control_edit);
        super.initActivity();
    }

    private SwitchCompat statusSwitch;
    /**
     * The launch extras. The name, work date and status are compared against them on every change.
     */
    private Bundle extras;


    /**
     * Parses the camera JSON and copies its id into the shared params as "cameraId", so every
     * submission carries it. optInt gives 0 when "id" is absent. The activity must be started with
     * extras, since getExtras is used without a null check.
     */
    private void loadCameraInfo() {
        Intent intent = getIntent();
        extras = intent.getExtras();
        if (extras.containsKey(INFO_KEY)) {
            String cameraInfoJson = extras.getString(INFO_KEY);
            try {
                cameraInfo = new JSONObject(cameraInfoJson);
                if (cameraInfo != null) {
                    getUserParams().putOpt("cameraId", cameraInfo.optInt("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initViews() {
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        actionView = (TextView) findViewById(R.id.action);
        actionView.setOnClickListener(this);
        // 摄像头名称
        cameraNameView = (TextView) findViewById(R.id.cameraName);
        cameraNameView.setOnClickListener(this);
        findViewById(R.id.cameraNameLayout).setOnClickListener(this);

        // 上午播放时间范围
        amTimeView = (TextView) findViewById(R.id.amPlayTimeRange);
        amTimeView.setOnClickListener(this);
        findViewById(R.id.amPlayTimeRangeLayout).setOnClickListener(this);

        // 下午播放时间范围
        pmTimeView = (TextView) findViewById(R.id.pmPlayTimeRange);
        pmTimeView.setOnClickListener(this);
        findViewById(R.id.pmPlayTimeRangeLayout).setOnClickListener(this);

        // 工作日期
        workDateView = (TextView) findViewById(R.id.workDate);
        workDateView.setOnClickListener(this);
        findViewById(R.id.workDateLayout).setOnClickListener(this);

        // 摄像头状态
        statusSwitch = (SwitchCompat) findViewById(R.id.status);

        // The views are filled before the listeners are bound, so loading the original values does
        // not trigger the change checks.
        refreshViews();
        // 绑定信息修改监听器
        bindChangeListeners();

    }


    private void refreshViews() {

        loadCameraInfo();

        // The time ranges are shown only when the camera JSON parsed; otherwise the views keep
        // their layout text.
        if (cameraInfo != null) {
            // 上午播放时间范围
            amTimeView.setText(getAmTimeRange());

            // 下午播放时间范围
            pmTimeView.setText(getPmTimeRange());
        }

        // 摄像头名称
        String cameraName = getCameraName();
        if (!TextUtils.isEmpty(cameraName)) {
            cameraNameView.setText(cameraName);
        }

        // 工作日期
        if (extras.containsKey(WORKDATE_KEY)) {
            workDateView.setText(extras.getString(WORKDATE_KEY));
        }

        // 摄像头状态
        if (extras.containsKey(STATUS_KEY)) {
            statusSwitch.setChecked(extras.getBoolean(STATUS_KEY));
        }
    }

    /**
     * Returns null when no name was passed. In that case isCameraNameChanged counts any text, even
     * an empty one, as changed.
     */
    private String getCameraName() {
        if (extras.containsKey(NAME_KEY)) {
            return extras.getString(NAME_KEY);
        } else {
            return null;
        }
    }

    /**
     * One watcher instance serves all four text views and the switch.
     */
    private void bindChangeListeners() {
        CameraInfoWatcher cameraInfoChangeListener = new CameraInfoWatcher();
        cameraNameView.addTextChangedListener(cameraInfoChangeListener);
        amTimeView.addTextChangedListener(cameraInfoChangeListener);
        pmTimeView.addTextChangedListener(cameraInfoChangeListener);
        workDateView.addTextChangedListener(cameraInfoChangeListener);
        statusSwitch.setOnCheckedChangeListener(cameraInfoChangeListener);
    }

    /**
     * Builds the morning range as "begin-end", e.g. "08:00" and "11:30" give "08:00-11:30". Only a
     * begin gives "08:00-", only an end gives "11:30", and neither gives "". This string is the
     * baseline isAmTimeChanged compares against.
     */
    private String getAmTimeRange() {
        StringBuffer am = new StringBuffer();
        if (cameraInfo.has("amBeginTime")) {
            String amBeginTime = cameraInfo.optString("amBeginTime");
            if (!TextUtils.isEmpty(amBeginTime)) {
                am.append(amBeginTime);
                am.append("-");
            }
        }
        if (cameraInfo.has("amEndTime")) {
            String amEndTime = cameraInfo.optString("amEndTime");
            if (!TextUtils.isEmpty(amEndTime)) {
                am.append(amEndTime);
            }
        }
        return am.toString();
    }

    /**
     * Same construction as getAmTimeRange, for the afternoon keys. It is the baseline for
     * isPmTimeChanged.
     */
    private String getPmTimeRange() {
        StringBuffer pm = new StringBuffer();
        if (cameraInfo.has("pmBeginTime")) {
            String pmBeginTime = cameraInfo.optString("pmBeginTime");
            if (!TextUtils.isEmpty(pmBeginTime)) {
                pm.append(pmBeginTime);
                pm.append("-");
            }
        }
        if (cameraInfo.has("pmEndTime")) {
            String pmEndTime = cameraInfo.optString("pmEndTime");
            if (!TextUtils.isEmpty(pmEndTime)) {
                pm.append(pmEndTime);
            }
        }
        return pm.toString();
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.amRightFlag), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.pmRightFlag), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.weekRightFlag), "iconfont_pelbevio.ttf");
    }

    private void setActionEnabled(boolean isChange) {
        actionView.setEnabled(isChange);
    }

    /**
     * 更新操作状态
     */
    private void updateActionState() {
        // All five checks are stored in variables before the test, so each one runs every time.
        // This matters because each check also recolors its view and adds or removes its key in
        // the shared params.
        boolean isCameraNameChange = isCameraNameChanged();
        boolean isCameraAMplayTimeRangeChang = isAmTimeChanged();
        boolean isCameraPMplayTimeRangeChang = isPmTimeChanged();
        boolean isCameraWorkDateChang = isWorkDateChanged();
        boolean isameraStatusChang = isStatusChanged();
        if (isCameraNameChange || isCameraAMplayTimeRangeChang
                || isCameraPMplayTimeRangeChang || isCameraWorkDateChang
                || isameraStatusChang) {
            setActionEnabled(true);
        } else {
            setActionEnabled(false);
        }
    }

    /**
     * If the shown name differs from the original, the view turns the accent color and "name" is
     * put into the params. Otherwise it turns black and "name" is removed.
     */
    private boolean isCameraNameChanged() {
        boolean flag = false;
        JSONObject cameraInfoSaveParames = getUserParams();
        String cameraName = cameraNameView.getText().toString();
        if (!cameraName.equals(getCameraName())) {
            cameraNameView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.colorAccent));
            try {
                cameraInfoSaveParames.putOpt("name", cameraName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            flag = true;
        } else {
            cameraNameView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.black));
            cameraInfoSaveParames.remove("name");
        }
        return flag;
    }

    /**
     * Splits the shown range on "-", e.g. "08:00-11:30" gives begin "08:00" and end "11:30". It
     * requires text on both sides of the hyphen, since times[1] is read without a length check.
     */
    private boolean isAmTimeChanged() {
        boolean flag = false;
        JSONObject cameraInfoSaveParames = getUserParams();
        String cameraAMplayTimeRange = amTimeView.getText().toString();
        if (!cameraAMplayTimeRange.equals(getAmTimeRange())) {
            amTimeView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.colorAccent));
            try {
                String[] times = cameraAMplayTimeRange.split("-");
                String beginTime = times[0];
                String endTime = times[1];
                cameraInfoSaveParames.putOpt("amBeginTime", beginTime);
                cameraInfoSaveParames.putOpt("amEndTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            flag = true;
        } else {
            amTimeView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.black));
            cameraInfoSaveParames.remove("amBeginTime");
            cameraInfoSaveParames.remove("amEndTime");
        }
        return flag;
    }

    /**
     * Same rule as isAmTimeChanged, for the afternoon view and the pm keys.
     */
    private boolean isPmTimeChanged() {
        boolean flag = false;
        JSONObject cameraInfoSaveParames = getUserParams();
        String cameraPMplayTimeRange = pmTimeView.getText().toString();
        if (!cameraPMplayTimeRange.equals(getPmTimeRange())) {
            pmTimeView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.colorAccent));
            try {
                String[] times = cameraPMplayTimeRange.split("-");
                String beginTime = times[0];
                String endTime = times[1];
                cameraInfoSaveParames.putOpt("pmBeginTime", beginTime);
                cameraInfoSaveParames.putOpt("pmEndTime", endTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            flag = true;
        } else {
            pmTimeView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.black));
            cameraInfoSaveParames.remove("pmBeginTime");
            cameraInfoSaveParames.remove("pmEndTime");
        }
        return flag;
    }

    /**
     * Compares the shown text with the original work-date extra. The submitted "workDate" is the
     * raw value from the editor's result, not the weekday names shown. handleWorkDateResult stores
     * that intent before changing the text, so it is set whenever this branch is reached.
     */
    private boolean isWorkDateChanged() {
        boolean flag = false;
        JSONObject cameraInfoSaveParames = getUserParams();
        String cameraWorkDate = workDateView.getText().toString();
        if (!cameraWorkDate.equals(extras.getString(WORKDATE_KEY))) {
            workDateView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.colorAccent));
            try {
                cameraInfoSaveParames.putOpt("workDate", getWorkDateFromIntent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            flag = true;
        } else {
            workDateView.setTextColor(ContextCompat.getColor(CameraControlEditActivity.this, R.color.black));
            cameraInfoSaveParames.remove("workDate");
        }
        return flag;
    }

    /**
     * Puts 1 or 0 under "cameraStatus" only when the switch differs from the original. getBoolean
     * yields false when STATUS_KEY was not passed.
     */
    private boolean isStatusChanged() {
        boolean flag = false;
        JSONObject cameraInfoSaveParames = getUserParams();
        boolean isChecked = statusSwitch.isChecked();
        try {
            if (isChecked != extras.getBoolean(STATUS_KEY)) {
                cameraInfoSaveParames.putOpt("cameraStatus", isChecked ? 1 : 0);
                flag = true;
            } else {
                cameraInfoSaveParames.remove("cameraStatus");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 提交摄像头信息
     */
    private void submitCameraInfo() {
        // Sends the whole shared params: cameraId plus only the fields currently marked as
        // changed.
        HttpClient.send("https://app.example/circle/updateCameraInfo.jspx",
                getUserParams(), new HttpClient.HttpCallback(this) {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {
                        if (response.has("status")) {
                            int status = response.optInt("status");
                            // Success needs both status 0 and a msg field. Any other reply leaves
                            // the screen open with no message.
                            if (status == 0 && response.has("msg")) {
                                String msg = response.optString("msg");
                                Toast.makeText(getApplicationContext(), msg,
                                        Toast.LENGTH_SHORT).show();
                                // Lets the launching screen know the camera was updated before
                                // this one closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                    }
                });
    }

    private TextView actionView;

    /**
     * 弹出对话框修改摄像头名称
     */
    private void showNameDialog() {
        final CustomExitDialog.Builder builder = new CustomExitDialog.Builder(this);
        builder.setTitle("摄像头名称");
        View view = View.inflate(this, R.layout.nickname_edit_item, null);
        final EditText nameEdit = (EditText) view
                .findViewById(R.id.message_edit_id);
        // 显示原昵称
        nameEdit.setHint(getCameraName());
        builder.setContentView(view);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CharSequence nameStr = nameEdit.getText();
                        if (!TextUtils.isEmpty(nameStr)) {
                            cameraNameView.setText(nameStr);
                        } else {
                            cameraNameView.setText(getCameraName());
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancle,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 弹出时间选择对话框
     *
     * @param type             [0：上午;1：下午]
     */
    private void showTimePicker(int type, TextView currentDiplayComp) {
        PlayTimePicker cameraPlayTimePickDialogUtil = new PlayTimePicker(
                CameraControlEditActivity.this, type, currentDiplayComp);
        cameraPlayTimePickDialogUtil.show2();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Value views and their enclosing layouts map to the same case, so both open the same
        // editor.
        switch (view.getId()) {
            case R.id.id_fa_back:
                finish();
                break;
            case R.id.action:
                submitCameraInfo();
                break;
            case R.id.cameraNameLayout:
            case R.id.cameraName:
                showNameDialog();
                break;
            case R.id.amPlayTimeRangeLayout:
            case R.id.amPlayTimeRange:
                /**
                 * 0：上午
                 */
                showTimePicker(0, amTimeView);
                break;
            case R.id.pmPlayTimeRangeLayout:
            case R.id.pmPlayTimeRange:
                /**
                 * 1：下午
                 */
                showTimePicker(1, pmTimeView);
                break;
            case R.id.workDateLayout:
            case R.id.workDate: {
                Intent intent = new Intent(getApplicationContext(),
                        CameraWorkDateEditActivity.class);
                // Sends the raw "workDate" from the camera JSON, so this case needs cameraInfo to
                // be non-null.
                intent.putExtra(WORKDATE_KEY, cameraInfo.optString("workDate"));
                startActivityForResult(intent, REQUEST_CODE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理工作日期
     */
    private void handleWorkDateResult(Intent data) {
        // Storing the intent before setText is required: the text change runs the watcher straight
        // away, and isWorkDateChanged reads this intent.
        workDateIntent = data;
        String workDate = data.getStringExtra(WORKDATE_KEY);
        // The view shows the weekday names made by FriendlyDateUtils, while the raw string stays
        // in the stored intent for submission.
        workDateView.setText(FriendlyDateUtils.toWeekdayNames(workDate));
    }

    private String getWorkDateFromIntent() {
        return workDateIntent.getStringExtra(WORKDATE_KEY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results and other request codes are ignored, and only a result
        // carrying WORKDATE_KEY is handled.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                if (intent.hasExtra(WORKDATE_KEY)) {
                    handleWorkDateResult(intent);
                }
            }
        }
    }

    /**
     * Sends both text edits and switch toggles to updateActionState. The before and after text
     * hooks do nothing.
     */
    class CameraInfoWatcher implements TextWatcher, CompoundButton.OnCheckedChangeListener {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            updateActionState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            updateActionState();
        }
    }
}
