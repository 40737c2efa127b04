/*
 * Edits a five-meal baby meal plan and hands it back as the path of a JSON file. The publish
 * action walks the meal layout, maps each EditText to a localized meal-name key, writes the JSON
 * to a cache file and returns its path as COOKBOOK_PUBLISH_CONTENT in the activity result. The
 * image button opens a photo picker, and the chosen photo is inserted as an image span at the
 * cursor of whichever meal field has focus, with the photo path as the span's text.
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
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widgets.ExpressionImageSpan;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CookBookPublishAndSumitActivity extends BaseActivity implements View.OnClickListener{
	private TextView backView;
	private TextView actionView;
	
	private EditText breakfastEdit;
	private EditText bigBreakfastEdit;
	private EditText lunchEdit;
	private EditText afternoonSnackEdit;
	private EditText dinnerEdit;
	
	private LinearLayout cookBookLayout;
	private final String className = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_and_submit_cookbook);
		super.initActivity();
	}
   
	@Override
	public void initViews() {
		backView = (TextView) findViewById(R.id.id_fa_back);
		backView.setOnClickListener(this);
        actionView = (TextView) findViewById(R.id.action);
        actionView.setOnClickListener(this);
        findViewById(R.id.imagePicker).setOnClickListener(this);
        breakfastEdit = (EditText) findViewById(R.id.breakfast);
        bigBreakfastEdit = (EditText) findViewById(R.id.bigBreakfast);
        lunchEdit = (EditText) findViewById(R.id.lunch);
        afternoonSnackEdit = (EditText) findViewById(R.id.afternoonSnack);
        dinnerEdit = (EditText) findViewById(R.id.dinner);
        
        cookBookLayout = (LinearLayout)findViewById(R.id.cookbookSub_layout);
	}
	
	@Override
	public void initTitleBar() {
		IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back),"iconfont_pelbevio.ttf");
		IconFontUtil.applyIconFont(this, findViewById(R.id.imagePicker),"iconfont_pelbevio.ttf");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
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
	
	private void openPhotoPicker() {
		PhotoPickerIntent imagePicker = new PhotoPickerIntent(this);
		imagePicker.setShowCamera(true);
		imagePicker.setPreviewEnabled(true);
		startActivityForResult(imagePicker, 1);
	}
	
	/**
	 * Returns the meal field holding focus, checked in layout order from breakfast to dinner. It
	 * returns null when none has focus, and insertImage then drops the picked photo.
	 */
	private EditText getFocusedEditText() {
		EditText focusedEditText = null;
		if((breakfastEdit.findFocus() != null) && (breakfastEdit.findFocus().getId() == R.id.breakfast)) {
			focusedEditText = breakfastEdit;
		} else if((bigBreakfastEdit.findFocus() != null) && (bigBreakfastEdit.findFocus().getId() == R.id.bigBreakfast)) {
			focusedEditText = bigBreakfastEdit;
		} else if((lunchEdit.findFocus() != null) && (lunchEdit.findFocus().getId() == R.id.lunch)) {
			focusedEditText = lunchEdit;
		} else if((afternoonSnackEdit.findFocus() != null) && (afternoonSnackEdit.findFocus().getId() == R.id.afternoonSnack)) {
			focusedEditText = afternoonSnackEdit;
		} else if((dinnerEdit.findFocus() != null) && (dinnerEdit.findFocus().getId() == R.id.dinner)) {
			focusedEditText = dinnerEdit;
		}
		return focusedEditText;
	}
	
	/**
	 * These keys must match the ones the list screen reads; an EditText outside the five meal ids
	 * gets a null key.
	 */
	private String getMealKey(EditText editText) {
		String key = null;
		switch(editText.getId()) {
		case R.id.breakfast:
			key = getResources().getString(R.string.breakfast);
			break;
		case R.id.bigBreakfast:
			key = getResources().getString(R.string.bigBreakfast);
			break;
		case R.id.lunch:
			key = getResources().getString(R.string.lunch);
			break;
		case R.id.afternoonSnack:
			key = getResources().getString(R.string.afternooSnack);
			break;
		case R.id.dinner:
			key = getResources().getString(R.string.dinner);
			break;
		}
		return key;
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Request code 1 is the photo picker; only the first selected path is used.
		if((resultCode == RESULT_OK) && (reqCode == 1)) {
         if(data != null) {
        	ArrayList<String> images = data.getStringArrayListExtra("SELECTED_PHOTOS");
            final String imagePath = images.get(0);
            insertImage(imagePath, getFocusedEditText());
         }
		}
	}
	
	private SpannableString createImageSpan(Bitmap realImage, final String imagePath) {
		// The span's underlying text is the image path itself, so the field's plain text, and with
		// it the saved JSON, carries the path where the image sits.
		final SpannableString span = new SpannableString(imagePath);
		ExpressionImageSpan imgSpan = new ExpressionImageSpan(this, realImage, imagePath);
		span.setSpan(imgSpan, 0, imagePath.length(),
				 Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return span;
	}
	
	
	private void insertImage(final String imagePath, EditText cookBookSub) {
		if (cookBookSub == null) {
			return;
		}
		Bitmap realImage = null;
		SpannableString span = null;
		// The bitmap is scaled by BitmapCompressor against the chat head image width dimension
		// before it is shown inline.
		realImage = BitmapCompressor.compress(imagePath, (int)getResources().getDimension(R.dimen.chat_headImage_width), false);
		span = createImageSpan(realImage, imagePath);
				Editable et = cookBookSub.getText();  
				int start = cookBookSub.getSelectionStart(); 
				et.insert(start, span);  //插入并显示 
				cookBookSub.setText(et);
				// The cursor moves past the inserted text: with the cursor at 3 and a 20-character
				// path, the new selection is 23.
				cookBookSub.setSelection(start+span.length());
	}
	
	private void publish() {
		String filePath = buildCookBookJson();
		// A null path means either that every field was empty or that writing the file failed;
		// both cases show the same toast.
		if(TextUtils.isEmpty(filePath)) {
			Toast.makeText(this, "您没有编辑任何食谱信息,请编辑后再发布", Toast.LENGTH_SHORT).show();
		} else {
			// hideKeyboard uses breakfastEdit only for its window token, so this closes the
			// keyboard whichever field had it.
			hideKeyboard(breakfastEdit);
			Intent intent = new Intent();
			intent.putExtra("COOKBOOK_PUBLISH_CONTENT", filePath);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	private String buildCookBookJson() {
		boolean isEmpty = true;
        final int childViewCount = cookBookLayout.getChildCount();
        final JSONObject cookBookJson = new JSONObject();
        LinearLayout subGridLayout;
        View lineraLayouChildView;
        EditText mealPlanEdit;
        // Expects cookBookLayout to hold LinearLayout rows whose LinearLayout children each have
        // the meal EditText at index 1. Views in any other shape are skipped silently.
        for(int i=0;i<childViewCount;i++) {
        	View childView = cookBookLayout.getChildAt(i);
        	
        	if(childView instanceof LinearLayout) {
        		subGridLayout = (LinearLayout)childView;
           	 	int linerLayouChildViewsCount = subGridLayout.getChildCount();
            	for(int f=0;f<linerLayouChildViewsCount;f++) {
            		lineraLayouChildView = subGridLayout.getChildAt(f);
            		if(lineraLayouChildView instanceof LinearLayout) {
            			View editView= ((LinearLayout) lineraLayouChildView).getChildAt(1);
            			if(editView instanceof EditText) {
            				mealPlanEdit = (EditText) editView;
            				// A filled field sets isEmpty to false. An empty field is still stored
            				// with an empty string, so empty meals still appear as keys.
            				if((mealPlanEdit != null) && (mealPlanEdit.length() > 0)) {
            					try {
            						cookBookJson.put(getMealKey(mealPlanEdit), mealPlanEdit.getText().toString());
            					} catch (JSONException e) {
            						e.printStackTrace();
            					}
            					isEmpty = false;
            				} else {
            					try {
            						cookBookJson.put(getMealKey(mealPlanEdit), "");
            					} catch (JSONException e) {
            						e.printStackTrace();
            					}
            				}
            			}
            		}
            	}
            }
         }
		// isEmpty stays true only when every field found is empty, and in that case no file is
		// written.
		return isEmpty ? null : saveHtmlToFile(cookBookJson.toString());
	}
	
	private String saveHtmlToFile(String buildCookBookJson) {
		final File phoneInfoJsonFile = CacheDirs.getJsonFile();
        try{
         DataOutputStream dos = new DataOutputStream(new FileOutputStream(phoneInfoJsonFile));
         try {
         // getBytes() uses the platform default charset, which the list screen's reader also uses.
         byte[] bytes = buildCookBookJson.getBytes();
         dos.write(bytes);
         dos.flush();
         } finally {
          dos.close();
         }
        } catch (Exception e) {
         e.printStackTrace();
         // Any failure, including one on close, returns null, which publish treats like an empty
         // plan.
         return null;
        }
       return phoneInfoJsonFile.getAbsolutePath();
	}
	
	private void hideKeyboard(View edt){
        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
          try {
           IBinder windowToken = edt.getWindowToken();
           // Without a window token the view is not attached, so nothing is hidden; exceptions are
           // ignored.
           if (windowToken != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
           }
          } catch (Exception e) {}
       }
}
