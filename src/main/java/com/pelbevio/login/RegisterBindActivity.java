/*
 * Hosts two binding screens in R.id.id_content and switches between them with a SegmentView:
 * position 0 shows PhoneBindFragment, and position 1 shows ThirdBindPhoneFragment. Each fragment
 * is created on first need and cached in its field, and each switch replaces whatever the
 * container holds. ThirdBindPhoneFragment is shown at startup.
 */
package com.pelbevio.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.pelbevio.R;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.widget.SegmentView;

public class RegisterBindActivity extends FragmentActivity implements View.OnClickListener {


    /**
     * Created on the first tap of segment 0 and reused afterwards.
     */
    private Fragment phoneFragment;
    /**
     * Set by initDefaultFragment at startup, so segment 1 reuses that instance instead of building
     * a new one.
     */
    private Fragment accountFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_bind);
        SegmentView segmentView= (SegmentView) findViewById(R.id.id_segment_view);
        segmentView.setOnSegmentViewClickListener(new SegmentView.onSegmentViewClickListener() {
            @Override
            public void onSegmentViewClick(View v, int position) {
                // Positions other than 0 and 1 change nothing.
                if(position==0){
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (null==phoneFragment){
                        phoneFragment=new PhoneBindFragment();
                    }
                    transaction.replace(R.id.id_content,phoneFragment);
                    transaction.commit();
                }
                if(position==1){
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (null==accountFragment){
                        accountFragment=new ThirdBindPhoneFragment();
                    }
                    transaction.replace(R.id.id_content,accountFragment);
                    transaction.commit();
                }
            }
        });
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        initDefaultFragment();
    }

    /**
     * Shows the account fragment at once so the container has content before any segment tap.
     */
    private void initDefaultFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        accountFragment=new ThirdBindPhoneFragment();
        transaction.replace(R.id.id_content,accountFragment);
        transaction.commit();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.id_fa_back){
            onBackPressed();
        }

    }
}
