/*
 * Plays one video Uri on repeat in a TextureVideoView sized to the screen width in a 4:3 frame.
 * The Uri travels in the fragment arguments and is read back in onCreate. The view is set up and
 * playback started in onActivityCreated, using the host as context when it is a
 * ChattingAndCameraListActivity. Each teardown callback turns looping off and stops playback.
 */
package com.pelbevio.common.base;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelbevio.R;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.common.widget.TextureVideoView;

public class VideoPlayFragment extends Fragment {

    private ChattingAndCameraListActivity activity;
    private TextureVideoView videoView;
    private View rootView;
    private Uri videoUri;

    /**
     * The Uri is kept in the fragment arguments and read back into a field in onCreate.
     */
    public static VideoPlayFragment newInstance(Uri videoUri) {
        VideoPlayFragment fragment = new VideoPlayFragment();
        Bundle args = new Bundle();
        args.putParcelable("videoUri", videoUri);
        fragment.setArguments(args);
        // onCreate reads the arguments again, which also covers a fragment recreated by the system
        // through the no-argument constructor.
        fragment.videoUri = videoUri;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For any other host, activity stays null and is passed as the context to setDataSource.
        if (context instanceof ChattingAndCameraListActivity) {
            this.activity = (ChattingAndCameraListActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        videoView.setLooping(false);
        videoView.stop();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        videoView.setLooping(false);
        videoView.stop();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        videoView.setLooping(false);
        videoView.stop();
        super.onDetach();
    }

    @Override
    public void onStop() {
        // onStop is the first of these four stop points to run; the later ones repeat the stop.
        videoView.setLooping(false);
        videoView.stop();
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoUri = getArguments().getParcelable("videoUri");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_play, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView = getView();
        videoView = (TextureVideoView) rootView.findViewById(com.pelbevio.common.R.id.id_video_message);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        int width = getResources().getDisplayMetrics().widthPixels;
        params.width = width;
        // 4:3 frame: a 1080-pixel width gives 810; the cast drops any fraction.
        params.height = (int) (width * 0.75f);
        videoView.setLayoutParams(params);
        videoView.setDataSource(activity, videoUri);
        videoView.setLooping(true);
        videoView.setScaleType(TextureVideoView.ScaleType.BOTTOM);
        videoView.play();
    }
}
