/*
 * Lets the user pick the father's and mother's blood types from two drop-down popups and shows
 * which types a child can and cannot have. Each popup item writes a fixed label such as "A型" into
 * the matching spinner TextView and closes its popup. The result button then passes both labels to
 * updateCompatibility, which looks up the pair and fills the possible and impossible fields. The
 * analysis button opens BloodContentActivity. The activity is the click listener for the back,
 * result and analysis buttons and all ten popup items, and onClick tells them apart by view id.
 */
package com.pelbevio.index;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.IconFontUtil;

/**
 *
 * 血型测试
 * ===============
 *
 *
 */
public class BloodActivity extends BaseActivity {

    private String simpleName = getClass().getSimpleName();

    /**
     * Both popups are created once in initViews and toggled by taps on their spinner rows.
     */
    private PopupWindow fatherPopup;
    private PopupWindow motherPopup;
    private View fatherPopupView;
    private View motherPopupView;

    private TextView resultButton;
    private TextView analysisButton;

    /**
     * Items a to e stand for A, B, O, AB and other, in that order; the father's fields follow the
     * same mapping.
     */
    private TextView motherTypeA;
    private TextView motherTypeB;
    private TextView motherTypeC;
    private TextView motherTypeD;
    private TextView motherTypeE;

    private TextView fatherTypeA;
    private TextView fatherTypeB;
    private TextView fatherTypeC;
    private TextView fatherTypeD;
    private TextView fatherTypeE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood);
        super.initActivity();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void initViews() {
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent, so the popup size comes from the PopupWindow constructor:
        // blood_list width and wrap-content height.
        fatherPopupView = inflater.inflate(R.layout.father_blood, null);
        motherPopupView = inflater.inflate(R.layout.mother_blood, null);
        int marginwight = (int) getResources().getDimension(R.dimen.blood_list);
        // The last argument false makes the popup non-focusable at creation; setFocusable(true)
        // below turns focus on.
        fatherPopup = new PopupWindow(fatherPopupView, marginwight, LinearLayout.LayoutParams.WRAP_CONTENT, false);
        motherPopup = new PopupWindow(motherPopupView, marginwight, LinearLayout.LayoutParams.WRAP_CONTENT,  false);
        LinearLayout btn = (LinearLayout) findViewById(R.id.spinner_liner_id);
        LinearLayout mother = (LinearLayout) findViewById(R.id.mother_spinner_liner_id);

        // A background drawable together with outside-touchable lets a tap outside the popup close
        // it, and being focusable lets it receive key events such as back.
        fatherPopup.setBackgroundDrawable(new BitmapDrawable());
        fatherPopup.setOutsideTouchable(true);
        fatherPopup.setFocusable(true);

        motherPopup.setBackgroundDrawable(new BitmapDrawable());
        motherPopup.setOutsideTouchable(true);
        motherPopup.setFocusable(true);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Tapping the row again while the popup is open closes it instead of showing it a
                // second time.
                if (fatherPopup.isShowing()){
                    fatherPopup.dismiss();
                }else {
                    fatherPopup.showAsDropDown(v);
                }
            }
        });

        mother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                if (motherPopup.isShowing()){
                    motherPopup.dismiss();
                }else {
                    motherPopup.showAsDropDown(v);
                }
            }
        });

        resultButton = (TextView) findViewById(R.id.result_id);
        resultButton.setOnClickListener(this);

        analysisButton = (TextView) findViewById(R.id.analysis_id);
        analysisButton.setOnClickListener(this);

        //Father pop view init
        fatherTypeA = (TextView) fatherPopupView.findViewById(R.id.pop_view_a);
        fatherTypeA.setOnClickListener( this );
        fatherTypeB = (TextView) fatherPopupView.findViewById(R.id.pop_view_b);
        fatherTypeB.setOnClickListener(this);
        fatherTypeC = (TextView) fatherPopupView.findViewById(R.id.pop_view_c);
        fatherTypeC.setOnClickListener(this);
        fatherTypeD = (TextView) fatherPopupView.findViewById(R.id.pop_view_d);
        fatherTypeD.setOnClickListener(this);
        fatherTypeE = (TextView) fatherPopupView.findViewById(R.id.pop_view_e);
        fatherTypeE.setOnClickListener(this);

        motherTypeA = (TextView) motherPopupView.findViewById( R.id.pop_mother_view_a );
        motherTypeA.setOnClickListener( this );
        motherTypeB = (TextView) motherPopupView.findViewById( R.id.pop_mother_view_b )  ;
        motherTypeB.setOnClickListener(this);
        motherTypeC = (TextView) motherPopupView.findViewById(R.id.pop_mother_view_c);
        motherTypeC.setOnClickListener(this);
        motherTypeD = (TextView) motherPopupView.findViewById(R.id.pop_mother_view_d);
        motherTypeD.setOnClickListener(this);
        motherTypeE = (TextView) motherPopupView.findViewById(R.id.pop_mother_view_e);
        motherTypeE.setOnClickListener(this);


    }

    @Override
    public void onClick(View v){
        // Both spinner views are looked up on every click, because the popup item cases write
        // their labels into them.
        TextView view = (TextView) findViewById(R.id.spinner_id);
        TextView motherView = (TextView) findViewById(R.id.mother_spinner_id);
        switch (v.getId()){
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.result_id:
                TextView b1 = (TextView) findViewById(R.id.spinner_id);
                TextView b2 = (TextView) findViewById(R.id.mother_spinner_id);
                // Passes the current labels; text that matches none of the pairs in
                // updateCompatibility leaves the result fields unchanged.
                updateCompatibility(b1.getText().toString(), b2.getText().toString());
                break;
            case R.id.analysis_id:
                // Opens BloodContentActivity with no extras.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), BloodContentActivity.class);
                startActivity( intent );
                break;
            case R.id.pop_view_a:
                fatherPopup.dismiss();
                view.setText("A型");
                break;
            case R.id.pop_view_b:
                fatherPopup.dismiss();
                view.setText("B型");
                break;
            // Ids c and d map to O and AB; updateCompatibility compares the label text, not the
            // id.
            case R.id.pop_view_c:
                fatherPopup.dismiss();
                view.setText("O型");
                break;
            case R.id.pop_view_d:
                fatherPopup.dismiss();
                view.setText("AB型");
                break;
            // "其他" is a valid choice but matches no pair in updateCompatibility.
            case R.id.pop_view_e:
                fatherPopup.dismiss();
                view.setText("其他");
                break;
            case R.id.pop_mother_view_a:
                motherPopup.dismiss();
                motherView.setText("A型");
                break;
            case R.id.pop_mother_view_b:
                motherPopup.dismiss();
                motherView.setText("B型");
                break;
            case R.id.pop_mother_view_c:
                motherPopup.dismiss();
                motherView.setText("O型");
                break;
            case R.id.pop_mother_view_d:
                motherPopup.dismiss();
                motherView.setText("AB型");
                break;
            case R.id.pop_mother_view_e:
                motherPopup.dismiss();
                motherView.setText("其他");
                break;
        }

    }

    @Override
    public void initTitleBar() {
        /// 字体
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.unit_id), "iconfont_pelbevio.ttf");
        // The unit icons beside both spinners use the icon font, as does the back button.
        IconFontUtil.setIconFont(this, findViewById(R.id.mother_unit_id), "iconfont_pelbevio.ttf");
    }


    /**
     * Sets the possible and impossible child types for the exact labels written by onClick, such
     * as "A型" with no space, while the texts it shows use a space, as in "A 型". All 16 pairs of A,
     * B, O and AB have their own branch and no two overlap, so at most one applies. Each mixed
     * pair is listed both ways with the same result. Example: father "A型" and mother "O型" give "A
     * 型或 O 型" and impossible "B 型 和 AB 型". A pair that includes "其他" changes neither field.
     */
    public void updateCompatibility( String mfather, String mother){

        TextView able = (TextView) findViewById(R.id.a_spinner_id);
        TextView notAble = (TextView) findViewById(R.id.b_spinner_id);
        // A with B in either order: the child can have any of the four types, so the impossible
        // field is cleared.
        if( mfather.equals( "A型" ) && mother.equals("B型")){
           able.setText( "A 型、B 型、AB 型、O 型");
           notAble.setText("");
        }
        if ( mfather.equals("B型") && mother.equals("A型")){
            able.setText( "A 型、B 型、AB 型、O 型");
            notAble.setText("");
        }
        // A with A, or A with O in either order: A or O is possible, B and AB are not.
        if( mfather.equals( "A型" ) && mother.equals("A型")){
            able.setText( "A 型或 O 型");
            notAble.setText("B 型 和 AB 型");
        }
        if( mfather.equals( "A型" ) && mother.equals("O型")){
            able.setText( "A 型或 O 型");
            notAble.setText("B 型 和 AB 型");
        }
        if( mfather.equals( "O型" ) && mother.equals("A型")){
            able.setText( "A 型或 O 型" );
            notAble.setText("B 型 和 AB 型");
        }
        // A with AB in either order: A, B or AB is possible, never O; B with AB gives the same
        // result.
        if( mfather.equals( "A型" ) && mother.equals("AB型")){
            able.setText( "A 型 、B型 及 AB型之一");
            notAble.setText("O 型");
        }
        if( mfather.equals( "AB型" ) && mother.equals("A型")){
            able.setText( "A 型 、B型 及 AB型之一");
            notAble.setText("O 型");
        }
        if( mfather.equals( "B型" ) && mother.equals("B型")){
            able.setText( "B 型或 O 型");
            notAble.setText( "A 型 和 AB 型" );
        }
        if( mfather.equals( "B型" ) && mother.equals("O型")){
            able.setText( "B 型或 O 型" );
            notAble.setText( "A 型 和 AB 型" );
        }
        if( mfather.equals( "O型" ) && mother.equals("B型")){
            able.setText( "B 型或 O 型" );
            notAble.setText( "A 型 和 AB 型" );
        }
        if( mfather.equals( "B型" ) && mother.equals("AB型")){
            able.setText( "A 型 、B型 及 AB型之一");
            notAble.setText("O 型");
        }
        if( mfather.equals( "AB型" ) && mother.equals("B型")){
            able.setText( "A 型 、B型 及 AB型之一");
            notAble.setText("O 型");
        }
        // O with O: only O is possible.
        if( mfather.equals( "O型" ) && mother.equals("O型")){
            able.setText( "O 型" );
            notAble.setText( "A 型、B 型和 AB 型" );
        }
        // O with AB in either order: the child takes A or B, never O or AB.
        if( mfather.equals( "O型" ) && mother.equals("AB型")){
            able.setText( "A 型或 B 型" );
            notAble.setText("O 型 和 AB 型");
        }
        if( mfather.equals( "AB型" ) && mother.equals("O型")){
            able.setText( "A 型或 B 型" );
            notAble.setText("O 型 和 AB 型");
        }
        if( mfather.equals( "AB型" ) && mother.equals("AB型")){
            able.setText( " A 型 、B型 及 AB型之一");
            notAble.setText( "O 型" );
        }

    }
}
