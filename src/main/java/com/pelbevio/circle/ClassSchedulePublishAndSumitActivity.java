/*
 * Lets a user fill in morning and afternoon schedule text, with picked images inserted at the
 * cursor, then saves it as a JSON file and returns the file's path under
 * CLASSSCHEDULE_PUBLISH_CONTENT. A picked image goes from openPhotoPicker through onActivityResult
 * with request 1 into insertImage, into whichever field has focus. publish calls
 * buildScheduleHtml, which walks subLayout's rows and writes the JSON through writeHtmlToFile; a
 * null path stops publishing with a toast. The JSON keys are the same morning and afternoon
 * strings the list screen reads back.
 */
package com.pelbevio.circle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widgets.ExpressionImageSpan;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建课表，并把结果返回给调用方发布。 与{@link ClassScheduleListActivity}:群内的课表列表
 * 
 */
public class ClassSchedulePublishAndSumitActivity extends BaseActivity implements View.OnClickListener {

	private final String tag = getClass().getSimpleName();
	private TextView backView;
	private TextView actionView;
	private LinearLayout subLayout;
	private EditText morningEdit;
	private EditText afternoonEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_and_submit_classschedule);
		super.initActivity();
	}

	@Override
	public void initViews() {
		backView = (TextView) findViewById(R.id.id_fa_back);
		backView.setOnClickListener(this);
		actionView = (TextView) findViewById(R.id.action);
		actionView.setOnClickListener(this);
		findViewById(R.id.imagePicker).setOnClickListener(this);
		morningEdit= (EditText) findViewById(R.id.morning);
		afternoonEdit =  (EditText) findViewById(R.id.afternoon);
		subLayout = (LinearLayout) findViewById(R.id.classScheduleSub_layout);

	}

	@Override
	public void initTitleBar() {
		IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
		IconFontUtil.setIconFont(this, findViewById(R.id.imagePicker), "iconfont_pelbevio.ttf");
	}

	private void openPhotoPicker() {
		PhotoPickerIntent intent = new PhotoPickerIntent(this);
		intent.setShowCamera(true);
		intent.setShowGif(true);
		startActivityForResult(intent, 1);
	}

	private EditText getFocusedEditText() {
		if (morningEdit.findFocus() != null
				&& morningEdit.findFocus().getId() == R.id.morning) {
			return morningEdit;
		} else if (afternoonEdit.findFocus() != null
				&& afternoonEdit.findFocus().getId() == R.id.afternoon) {
			return afternoonEdit;
		} else {
			return null;
		}
	}

	/**
	 * Returns the localized key used in the JSON, or null for any other view id.
	 */
	private String getEditTextKey(EditText editText) {
		String key = null;
		switch (editText.getId()) {
		case R.id.morning:
			key = getResources().getString(R.string.morning);
			break;
		case R.id.afternoon:
			key = getResources().getString(R.string.afternoon);
			break;

		default:
			break;
		}
		return key;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches openPhotoPicker; only the first selected photo is inserted.
		if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
			ArrayList<String> images = data
					.getStringArrayListExtra("SELECTED_PHOTOS");
			String path = images.get(0);
			insertImage(path, getFocusedEditText());
		}
	}

	private SpannableString buildImageSpan(Bitmap bitmap, String path) {
		// The span covers the whole path text, so the field's text, and later its JSON value,
		// holds the path while the bitmap is what is drawn.
		SpannableString spannableString = new SpannableString(path);
		ExpressionImageSpan imageSpan = new ExpressionImageSpan(this, bitmap,
				path);
		spannableString.setSpan(imageSpan, 0, spannableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	private void insertImage(String path, EditText edit) {
		// 没有获得焦点的输入框时不插入图片
		if (edit == null) {
			return;
		}
		// The bitmap is scaled to the chat head image width dimension.
		Bitmap bitmap = BitmapCompressor
				.compress(path,
						(int) getResources().getDimension(
										R.dimen.chat_headImage_width), false);
		SpannableString ss = buildImageSpan(bitmap, path);
		// 将选择的图片追加到EditText中光标所在的位置
		Editable et = edit.getText();
		int start = edit.getSelectionStart();
		// Inserted at the selection start, before any selected text rather than replacing it.
		et.insert(start, ss); // 设置ss要添加的位置

		// setText moves the cursor, so it is put back after the inserted path: cursor 5 with a
		// 20-character path ends at 25.
		edit.setText(et);
		edit.setSelection(start + ss.length());
	}

	/**
	 * 发布课表
	 */
	private void publish() {
		String htmlPath = buildScheduleHtml();
		if (TextUtils.isEmpty(htmlPath)) {
			Toast.makeText(this, "您没有编辑任何课表信息,请编辑后再发布",
					Toast.LENGTH_SHORT).show();
		} else {
			// The keyboard is hidden before finish so it does not stay over the calling screen.
			hideKeyboard(afternoonEdit);
			Intent data = new Intent();
			data.putExtra("CLASSSCHEDULE_PUBLISH_CONTENT", htmlPath);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	// 布局内容转JSON并写入文件，全部为空时返回null
	private String buildScheduleHtml() {
		boolean empty = true;
		JSONObject json = new JSONObject();
		// Expects each row to be a LinearLayout whose second child is the EditText; other children
		// are skipped.
		for (int i = 0; i < subLayout.getChildCount(); i++) {
			View view = subLayout.getChildAt(i);
			if (view instanceof LinearLayout) {
				View v = ((LinearLayout) view).getChildAt(1);
				EditText et = null;
				if (v instanceof EditText) {
					et = (EditText) v;
					// Blank fields are still written as "" so both keys exist; only a non-empty
					// field clears empty. Morning filled and afternoon blank gives the morning
					// text plus an empty afternoon value.
					if (et != null && et.length() > 0) {
						try {
							json.put(getEditTextKey(et), et.getText()
									.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						empty = false;
					} else {
						try {
							json.put(getEditTextKey(et), "");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
		// Returns null when every field is empty or the file cannot be written, which publish
		// reports with a toast.
		return empty ? null : writeHtmlToFile(json.toString());
	}

	/**
	 * 把课表JSON写入文件,并返回文件路径
	 * 
	 * @return 保存文件的绝对路径
	 */
	private String writeHtmlToFile(String json) {
		File jsonFile = CacheDirs.getJsonFile();
		try {
			// FileOutputStream truncates the file from getJsonFile, so only this schedule's JSON
			// remains in it.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(
					jsonFile));
			try {
				// getBytes uses the default charset, matching the list screen's new String(bytes)
				// decode.
				byte[] html = json.getBytes();
				dos.write(html);
				dos.flush();
			} finally {
				dos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any write failure returns null, which publish reports with the same toast as an
			// empty schedule.
			return null;
		}
		return jsonFile.getAbsolutePath();
	}

	/**
	 * 隐藏键盘
	 * 
	 * @param edt 当前窗口中的视图
	 */
	private void hideKeyboard(View edt) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		try {
			IBinder ib = edt.getWindowToken();
			// With no window token there is no keyboard to hide, so nothing is done.
			if (ib != null) {
				imm.hideSoftInputFromWindow(ib, 0);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_fa_back:
			onBackPressed();
			break;
		case R.id.action:
			publish();
			break;
		case R.id.imagePicker:
			openPhotoPicker();
			break;
		}
	}

}
