/*
 * Lays out a vaccination schedule as a RecyclerView list. Each adapter item is a map from an age
 * in months to the vaccine rows due at that age. Binding builds every view in code. For each age
 * it adds a date label (birthDate plus that many months) and an age label. For each vaccine it
 * adds a row whose check glyph toggles `v_status` in the SQLite "vaccine" table, and a tap
 * elsewhere on the row opens VaccineContentActivity. setData must run before any bind, since the
 * dates and the day offset used in binding come only from it.
 */
package com.pelbevio.index.adapter;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbevio.R;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.DatabaseHelper;
import com.pelbevio.index.VaccineContentActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VaccineAdapter extends RecyclerView.Adapter<VaccineAdapter.VaccineViewHolder> {
    private final Context context;
    /**
     * One element per adapter item. Map keys are ages in months since birth. Values are the rows
     * for that age, read by the keys "id", "v_status", "v_name", "v_num", "v_type" and "v_intro".
     */
    private final List<Map<Integer,List<ContentValues>>> vaccineGroups;
    private Date currentDate;
    private Date birthDate;
    /**
     * Day offset added to currentDate to pick the date whose labels get the highlight color. It is
     * unboxed during binding, so setData must supply a non-null value.
     */
    private Integer minDay;
    public VaccineAdapter(Context context) {
        this.context = context;
        vaccineGroups = new ArrayList<>();
    }
    /**
     * Returns startDate itself when it is null or number is 0; otherwise returns a new Date moved
     * by number calendar months. Calendar clamps the day to the target month's end, so Jan 31 plus
     * 1 month gives the last day of February.
     */
    private static Date addMonths(Date startDate,int number){
        Date endData=startDate;
        if(startDate!=null&&number!=0){
            Calendar calendar= toCalendar(startDate);
            calendar.add(Calendar.MONTH,number);
            endData = calendar.getTime();
        }
        return endData;
    }
    private static Calendar toCalendar(Date d){
        Calendar calendar= Calendar.getInstance();
        calendar.setTime(d);
        return calendar;
    }
    /**
     * Same rule as addMonths but in days. Calendar.DATE rolls over month and year ends, so Dec 30
     * plus 3 days gives Jan 2.
     */
    private static Date addDays(Date from,int days){
        Date to=from;
        if(from!=null&&days!=0){
            Calendar fromCal= Calendar.getInstance();
            fromCal.setTime(from);
            fromCal.add(Calendar.DATE,days);
            to=fromCal.getTime();
        }
        return to;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public VaccineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vaccine_item, parent, false);
        return new VaccineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VaccineViewHolder holder, int position) {
        // One helper per bind, shared by every check listener created below. Each click opens the
        // database through it and closes it again after its single update.
        final DatabaseHelper dbHelper=new DatabaseHelper(context);
        Map<Integer,List<ContentValues>> map = vaccineGroups.get(position);
        // Each entry appends its date and age labels to dateAgeLayout, then one TableLayout per
        // vaccine to vaccineList. With several entries in one map, all their labels collect in the
        // same dateAgeLayout.
        for(Map.Entry<Integer,List<ContentValues>> entry:map.entrySet()){
            TextView dateTextView=new TextView(context);
            dateTextView.setPadding(25,0,0,0);
            dateTextView.setTextSize(18);
            dateTextView.setTextColor(ContextCompat.getColor(context,R.color.vaccine_time_color));
            TextView ageTextView=new TextView(context);
            ageTextView.setTextColor(ContextCompat.getColor(context,R.color.vaccine_time_color));
            ageTextView.setTextSize(18);
            ageTextView.setPadding(10,0,0,0);
            final Integer vTime=entry.getKey();
            final Date vaccineDate=addMonths(birthDate,vTime);
            final Date minDayVDate=addDays(currentDate,minDay);
            // Compares exact timestamps, including time of day. Example: birth 2020-01-15 00:00
            // with vTime 6 gives 2020-07-15 00:00. Current 2020-07-10 00:00 with minDay 5 gives
            // the same instant, so both labels turn the highlight color.
            if(minDayVDate.equals(vaccineDate)){
                dateTextView.setTextColor(ContextCompat.getColor(context,R.color.vaccine_lately_color));
                ageTextView.setTextColor(ContextCompat.getColor(context,R.color.vaccine_lately_color));
            }
            DateFormat dateFormat=new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
            dateTextView.setText(dateFormat.format(vaccineDate));
            holder.dateAgeLayout.addView(dateTextView);
            String ageTextContent;
            // 0 gives the birth-day text and 1 to 11 give a month count. Exact multiples of 12
            // give whole years, e.g. 24 gives 2. Anything else gives fractional years, e.g. 18
            // gives 1.5 and 30 gives 2.5.
            if(vTime==0){
                ageTextContent="出生当天";
            }else if(vTime>=1&&vTime<12){
                ageTextContent=vTime+"月龄";
            }else if(vTime%12==0){
                Integer years=vTime/12;
                ageTextContent=years+"岁";
            }else{
                float years=vTime/12f;
                ageTextContent=years+"岁";
            }
            ageTextView.setText(ageTextContent);
            holder.dateAgeLayout.addView(ageTextView);
            final List<ContentValues> list=entry.getValue();
            // The index i is kept so the divider can be left out after the last vaccine of this
            // age.
            for(int i=0, len =list.size();i< len;i++){
                final ContentValues contentValues=list.get(i);
                final Integer id=contentValues.getAsInteger("id");
                Integer status=contentValues.getAsInteger("v_status");
                TableRow tableRow=new TableRow(context);
                final TextView checkView=new TextView(context);
                checkView.setTextSize(16);
                checkView.setText(R.string.fa_nocheck);
                IconFontUtil.setIconFont(context,checkView,"iconfont_pelbevio.ttf");
                checkView.setTextColor(ContextCompat.getColor(context,R.color.colorControlNormal));
                /*勾选框的宽高度和边距*/
                TableRow.LayoutParams lp1=new TableRow.LayoutParams(50,50);
                lp1.setMargins(25,20,30,0);/*4个参数按顺序分别是左上右下*/
                checkView.setLayoutParams(lp1);
                // A status of 1 means the vaccine is done. The value is unboxed here, so each row
                // needs a non-null `v_status`.
                if(status==1){
                    checkView.setText(R.string.fa_check);
                }else{
                    checkView.setText(R.string.fa_nocheck);
                }
                checkView.setClickable(true);
                // The toggle is decided by the glyph currently shown, not by the stored status. It
                // updates the database row with this id and also the in-memory ContentValues, so a
                // later bind from the same list shows the new state.
                checkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SQLiteDatabase db=dbHelper.getDatabase(R.raw.vaccine,"vaccine.db");
                        String fa_check=context.getResources().getString(R.string.fa_check);
                        if(TextUtils.equals(checkView.getText(),fa_check)){
                            checkView.setText(R.string.fa_nocheck);
                            ContentValues cv=new ContentValues();
                            cv.put("v_status",0);
                            db.update("vaccine",cv,"id=?",new String[]{String.valueOf(id)});
                            contentValues.put("v_status",0);
                            dbHelper.close();
                        }else{
                            checkView.setText(R.string.fa_check);
                            ContentValues cv=new ContentValues();
                            cv.put("v_status",1);
                            db.update("vaccine",cv,"id=?",new String[]{String.valueOf(id)});
                            contentValues.put("v_status",1);
                            // The toast is shown only when a vaccine is marked done, not when it
                            // is unmarked.
                            Toast toast=Toast.makeText(context,"完成一个疫苗,棒棒哒!",Toast.LENGTH_SHORT);
                            toast.show();
                            dbHelper.close();
                        }
                    }
                });
                final TextView v_name=new TextView(context);
                v_name.setTextColor(ContextCompat.getColor(context,R.color.vaccine_content_color));
                v_name.setTextSize(16);

                final String name=contentValues.getAsString("v_name");
                v_name.setText(name);
                final TextView v_num=new TextView(context);
                v_num.setTextColor(ContextCompat.getColor(context,R.color.vaccine_content_color));
                v_num.setPadding(20,0,0,0);
                v_num.setTextSize(10);
                v_num.setText(contentValues.getAsString("v_num"));

                final Integer v_type=contentValues.getAsInteger("v_type");

                ImageView type_view=new ImageView(context);
                type_view.setPadding(0,0,20,0);
                type_view.setImageResource(R.drawable.vaccine_type);

                TextView intro_view=new TextView(context);
                intro_view.setPadding(0,10,0,30);
                intro_view.setTextSize(12);
                intro_view.setTextColor(ContextCompat.getColor(context,R.color.vaccine_content_color));
                final Integer v_id=contentValues.getAsInteger("id");
                intro_view.setText(contentValues.getAsString("v_intro"));
                //此处为分界线
                TextView vaccineBarView=new TextView(context);
                vaccineBarView.setPadding(60,0,0,0);
                TableLayout.LayoutParams layoutParams=new TableLayout.LayoutParams(100,1);
                vaccineBarView.setLayoutParams(layoutParams);

                vaccineBarView.setBackgroundColor(ContextCompat.getColor(context,R.color.gray_dividing_color));

                LinearLayout linearInner=new LinearLayout(context);
                linearInner.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
                linearInner.setOrientation(LinearLayout.VERTICAL);

                // Column 0, holding name and number, stretches, so the optional type icon in
                // column 1 sits at the right edge.
                TableLayout tableLayoutOutterLevel=new TableLayout(context);
                tableLayoutOutterLevel.setPadding(0,10,0,15);
                tableLayoutOutterLevel.setColumnStretchable(0,true);
                TableRow tableRow2Inner=new TableRow(context);
                LinearLayout secondLinearInner=new LinearLayout(context);
                secondLinearInner.setGravity(Gravity.CENTER_VERTICAL);
                secondLinearInner.setOrientation(LinearLayout.HORIZONTAL);

                secondLinearInner.addView(v_name);
                secondLinearInner.addView(v_num);
                tableRow2Inner.addView(secondLinearInner);
                // The type icon appears only for rows whose `v_type` is 1.
                if(v_type==1){
                    tableRow2Inner.addView(type_view);
                }
                tableLayoutOutterLevel.addView(tableRow2Inner);

                linearInner.addView(tableLayoutOutterLevel);

                linearInner.addView(intro_view);
                if(list.size()-1!=i){
                    linearInner.addView(vaccineBarView);
                }
                tableRow.addView(checkView);
                tableRow.addView(linearInner);
                // Column 1, the text block, takes the spare width while the 50x50 check box stays
                // fixed.
                TableLayout tableLayout= new TableLayout(context);
                tableLayout.setColumnStretchable(1,true);
                tableLayout.addView(tableRow);

                /*点击事件，转向activity*/
                tableLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ComponentName componentName = new ComponentName(context, VaccineContentActivity.class);
                        final Intent i_content = new Intent();
                        i_content.setComponent(componentName);
                        i_content.putExtra("v_id",v_id);
                        i_content.putExtra("v_name",name);
                        context.startActivity(i_content);
                    }
                });
                holder.vaccineList.addView(tableLayout);
            }
        }
    }

    @Override
    public int getItemCount() {
        return vaccineGroups.size();
    }

    /**
     * The raw List is stored unchecked. Every element must be a Map<Integer,List<ContentValues>>,
     * or the cast in onBindViewHolder fails. It replaces all groups and redraws the whole list.
     */
    public void setData(List vaccineList,Date birthDate,Integer minDay,Date currentDate) {
        this.currentDate=currentDate;
        this.minDay=minDay;
        this.birthDate=birthDate;
        vaccineGroups.clear();
        vaccineGroups.addAll(vaccineList);
        notifyDataSetChanged();
    }

    class VaccineViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout vaccineList;
        final LinearLayout dateAgeLayout;
        public VaccineViewHolder(View itemView) {
            super(itemView);
            vaccineList=(LinearLayout)itemView.findViewById(R.id.vaccine_obj_id);
            dateAgeLayout=(LinearLayout) itemView.findViewById(R.id.date_age_id);
            // Each holder is bound once and never reused. Binding only appends views with addView,
            // so a reused holder would show its old rows as well.
            setIsRecyclable(false);
        }

    }
}
