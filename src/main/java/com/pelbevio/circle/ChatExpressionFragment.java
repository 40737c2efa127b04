/*
 * Hosts an expression panel: a ViewPager filled by ExpressionPagerAdapter, a snapping page
 * indicator tied to it, and a send button. The button forwards to an OnSendListener found at
 * attach time, taken from the host activity first and the parent fragment second.
 */
package com.pelbevio.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseFragment;
import com.pelbevio.common.widgets.indicator.CirclePageIndicator;

public class ChatExpressionFragment extends BaseFragment {
	private View rootView;
	private ExpressionPagerAdapter adapter;
	private ViewPager pager;
	private CirclePageIndicator indicator;
	private OnSendListener listener;

	private String tag3 = getClass().getSimpleName();
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The activity takes precedence over the parent fragment. If neither implements
		// OnSendListener, attaching throws IllegalArgumentException, so once attachment succeeds
		// the listener is set for the send button.
		if (activity instanceof OnSendListener) {
			listener = (OnSendListener) activity;
		} else if (getParentFragment() instanceof OnSendListener) {
			listener = (OnSendListener) getParentFragment();
		} else {
			throw new IllegalArgumentException(activity
					+ " must implement interface "
					+ OnSendListener.class.getSimpleName());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.im__chat_expression, container, false);
		return view;
	}

	@Override
    public void initViews() {
		// initViews reads getView, so it relies on onCreateView having returned the inflated
		// layout. The adapter gets the child fragment manager, so its pages are managed inside
		// this fragment.
		rootView = getView();
		adapter = new ExpressionPagerAdapter(getChildFragmentManager(), getActivity());
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		pager.setAdapter(adapter);

		indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setSnap(true);

		Button sendBtn = (Button) rootView.findViewById(R.id.send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is passed straight on; sending itself happens in whichever host
				// implements OnSendListener.
				listener.onSend();
			}
		});
	}
    @Override
    public void initData() {}
    @Override
    public void releaseResources() {}
    @Override
    public void onClick(View t) {
        t.getId();
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
 
	public static interface OnSendListener {
		void onSend();
	}

	/**
	 * Implemented by the fragment that hosts this panel; the panel's send button reaches it
	 * through onSend.
	 */
	public static interface ExpressionListener extends OnSendListener {
	}


}
