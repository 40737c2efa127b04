/*
 * Shows the chat's plus panel of attachment actions (picture, camera, video, class schedule,
 * location, cook book, homework, notice) and starts the chosen one. It needs a
 * ChattingAndCameraListActivity host to launch screens and request permissions, and a
 * GroupchatFragment parent to start location and reset the bottom icons. Each tap first hides the
 * panel, then checks free storage, then routes the action. Picture, video and location run runtime
 * permission checks on API 23 and above and request the missing ones; the other actions call the
 * activity directly.
 */
package com.pelbevio.circle;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.base.VideoRecordFragment;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.media.StorageChecker;

import java.util.ArrayList;
import java.util.List;

public class ChatPlusFragment extends BaseFragment {
	/**
	 * These codes go to ActivityCompat.requestPermissions through the host activity, so the
	 * results arrive at that activity's onRequestPermissionsResult, where the values tell the
	 * requests apart.
	 */
	public static int REQUEST_PICTURE = 2;
	public static int REQUEST_CAMERA = 3;
	public static int REQUEST_VIDEO = 4;
	public static int REQUEST_LOCATION = 5;
	private ChattingAndCameraListActivity chattingActivity;
	private View pictureLayout;
	private View cameraLayout;
	private View videoLayout;
	private View locationLayout;
	private View classScheduleLayout;
	private View cookBookLayout;
	private View homeWorkLayout;
	private View noticeLayout;


	private FragmentTransaction transaction;
	private GroupchatFragment groupchatFragment;
	
	private String tag4 = getClass().getSimpleName();
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is any other activity. This reference is used for
		// every launch and every permission request.
		chattingActivity = (ChattingAndCameraListActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.im_fragment_plus, container, false);
		return view;
	}

	@Override
	public void initViews() {
		// The parent is read here, so hideSelf and requestLocationPermission need initViews to
		// have run and this fragment to be nested in a GroupchatFragment.
		groupchatFragment=(GroupchatFragment)getParentFragment();
		View view = getView();
		pictureLayout = view.findViewById(R.id.picture_layout);
		// Both the row layout and its icon get this listener, which is why onClick lists two ids
		// for each action.
		pictureLayout.setOnClickListener(this);
		view.findViewById(R.id.picture).setOnClickListener(this);
		cameraLayout = view.findViewById(R.id.camera_layout);
		cameraLayout.setOnClickListener(this);
		view.findViewById(R.id.camera).setOnClickListener(this);
		videoLayout = view.findViewById(R.id.video_layout);
		videoLayout.setOnClickListener(this);
		view.findViewById(R.id.video).setOnClickListener(this);
		classScheduleLayout = view.findViewById(R.id.classSchedule_layout);
		classScheduleLayout.setOnClickListener(this);
		view.findViewById(R.id.classSchedule).setOnClickListener(this);
		locationLayout = view.findViewById(R.id.location_layout);
		locationLayout.setOnClickListener(this);
		view.findViewById(R.id.locaiton).setOnClickListener(this);
		cookBookLayout = view.findViewById(R.id.cookBook_layout);
		cookBookLayout.setOnClickListener(this);
		view.findViewById(R.id.cookBook).setOnClickListener(this);
		homeWorkLayout = view.findViewById(R.id.homeWork_layout);
		homeWorkLayout.setOnClickListener(this);
		view.findViewById(R.id.homeWork).setOnClickListener(this);
		noticeLayout = view.findViewById(R.id.notice_layout);
		noticeLayout.setOnClickListener(this);
		view.findViewById(R.id.notice).setOnClickListener(this);

	}
	@Override
	public void initData() {}
	@Override
	public void releaseResources() {}

	/**
	 * 加号面板布局
	 * 更新
	 * @param isPreschool
	 */
	public void setPreschoolLayout(boolean isPreschool) {
		// Hides four entries when false. true leaves visibility unchanged, so entries hidden
		// earlier are not restored. The views exist only after initViews, so call this after it.
		if( !isPreschool ) {
			locationLayout.setVisibility( View.GONE );
			classScheduleLayout.setVisibility( View.GONE );
			cookBookLayout.setVisibility( View.GONE );
			homeWorkLayout.setVisibility(View.GONE);
		}
	}

	public void openPicturePicker() {
		PhotoPickerIntent intent = new PhotoPickerIntent(chattingActivity);
		intent.setShowCamera(false);
		intent.setShowGif(true);
		// Allows up to 3 photos and GIFs, with no camera tile. The result uses request code 1,
		// separate from the permission request codes.
		intent.setPhotoCount(3);
		chattingActivity.startActivityForResult(intent, 1);
	}

	@Override
	public void onClick(View view) {
		// The panel hides before the storage check, so a tap refused for lack of space still
		// closes it.
		hideSelf();
		int i = view.getId();
		if(StorageChecker.hasEnoughSpace()) {
			switch (i) {
				case R.id.picture_layout:
				case R.id.picture:
					requestPicturePermission();
					break;
				case R.id.camera_layout:
				case R.id.camera:
					chattingActivity.openCamera();
					break;
				//视频
				case R.id.video_layout:
				case R.id.video:
					requestVideoPermission();
					break;
				//课表
				case R.id.classSchedule_layout:
				case R.id.classSchedule:
					chattingActivity.openClassSchedule();
					break;
				//地址
				case R.id.location_layout:
				case R.id.locaiton:
					requestLocationPermission();
					break;
				//食谱
				case R.id.cookBook_layout:
				case R.id.cookBook:
					chattingActivity.openCookBook();
					break;
				case R.id.homeWork_layout:
				case R.id.homeWork:
					chattingActivity.openHomeWork();
					break;
				case R.id.notice_layout:
				case R.id.notice:
					chattingActivity.openNotice();
				default:
					break;
			}
		} else {
			Toast.makeText(chattingActivity, R.string.notEnoughDiskSpace, Toast.LENGTH_SHORT).show();
		}
	}

	private void requestLocationPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionLocation = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					 Manifest.permission.ACCESS_COARSE_LOCATION);
			int permissionLocation2 = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.ACCESS_FINE_LOCATION);
			int permissionWiFi = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.CHANGE_WIFI_STATE);
			int permissionWiFi2 = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.ACCESS_WIFI_STATE);
			// Only permissions not yet granted are requested. For example, with coarse location
			// granted and the other three missing, the request carries three names. With all four
			// granted, location starts at once.
			List<String> permissions = new ArrayList<>();
			if(permissionLocation != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if(permissionLocation2 != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
			}
			if(permissionWiFi != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
			}
			if(permissionWiFi2 != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
			}

			if(permissions.isEmpty()||permissions.size()<=0) {
				groupchatFragment.startLocation();
			} else {
				ActivityCompat.requestPermissions(chattingActivity, permissions.toArray(new String[permissions.size()]), REQUEST_LOCATION);
			}
		} else {
			groupchatFragment.startLocation();
		}
	}

	private void requestVideoPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionRead = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			int permissionWrite = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int permissionWriteAudio = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.RECORD_AUDIO);
			int permissionCamera = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.CAMERA);
			List<String> permissions = new ArrayList<>();
			if(permissionRead != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if(permissionWrite != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if(permissionWriteAudio != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.RECORD_AUDIO);
			}
			if(permissionCamera != PackageManager.PERMISSION_GRANTED) {
				permissions.add(Manifest.permission.CAMERA);
			}

			// Video needs storage read and write, audio recording and camera. The recorder opens
			// only when all four are already granted; otherwise they are requested with
			// REQUEST_VIDEO.
			if(permissions.isEmpty()||permissions.size()<=0) {
				sendSelection();
			} else {
				ActivityCompat.requestPermissions(chattingActivity, permissions.toArray(new String[permissions.size()]), REQUEST_VIDEO);
			}
		} else {
			try {
				// Below API 23 the code probes camera 0 by opening and immediately releasing it.
				// If open throws, a toast reports the denial and the recorder is not shown. A null
				// camera shows nothing at all.
				Camera mCamera = Camera.open(0);
				if(mCamera!=null) {
					mCamera.release();
					sendSelection();
				}
			} catch (Exception e) {
				Toast.makeText(chattingActivity, R.string.record_video_permissionDenied,Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void requestPicturePermission() {
		// Pictures need only storage read access. When it is granted, or below API 23, the picker
		// opens immediately.
		if (Build.VERSION.SDK_INT >= 23) {
			int permissionRead = android.support.v4.content.ContextCompat.checkSelfPermission(chattingActivity,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			if(permissionRead != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(chattingActivity, new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE
				}, REQUEST_PICTURE);
			} else {
				openPicturePicker();
			}
		}else{
			openPicturePicker();
		}
	}

	private void hideSelf() {
		// The parent's bottom icons are reset before the hide, so they match the closed panel.
		groupchatFragment.resetBottomIcons();
		transaction=getFragmentManager().beginTransaction();
		// commitAllowingStateLoss lets the hide commit even after the host has saved its state.
		// The hide may then be lost when that state is restored.
		transaction.hide(this).commitAllowingStateLoss();
	}

	public void sendSelection() {
		// Each call builds a new VideoRecordFragment and hands it to the activity to show.
		chattingActivity.showVideoRecorder(VideoRecordFragment.newInstance());
	}

}
