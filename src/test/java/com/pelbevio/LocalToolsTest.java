/*
 * Drives the home grid's local tools through their real screens under Robolectric: the vaccine
 * schedule, the check-up schedule, ultrasound values by week, blood types from the parents, and
 * the meal plan. The vaccine and check-up tests also set reminders, and one vaccine test waits for
 * the notification. Each test signs in as a seeded user with logIn and opens a tool with tile. It
 * reads list rows through row, which scrolls until a holder is bound. Pickers are driven through
 * dialog, pick and setReminder, and stored reads the app's SQLite files. Swapping host for a fresh
 * AppHost simulates a new start, after which saved state is checked again.
 */
package com.pelbevio;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.BchaoActivity;
import com.pelbevio.index.BchaoContentActivity;
import com.pelbevio.index.BloodActivity;
import com.pelbevio.index.BloodContentActivity;
import com.pelbevio.index.CheckTimeActivity;
import com.pelbevio.index.CheckTimeContentActivity;
import com.pelbevio.index.CheckTimeRemindActivity;
import com.pelbevio.index.ModuleFragment;
import com.pelbevio.index.MonthOfMealsActivity;
import com.pelbevio.index.RemindActivity;
import com.pelbevio.index.VaccineActivity;
import com.pelbevio.index.VaccineContentActivity;
import com.pelbevio.login.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Local tools": each tool from the home grid, reading and writing the app's own databases. */
public class LocalToolsTest extends AppTest {

    /**
     * Builds the sign-in phone by appending user minus 12000 to a fixed prefix, so 12006 signs in
     * with a number ending in 6. It then runs the host 500 ms so the home screen and its tile grid
     * can load before any tile is looked for.
     */
    private MainActivity logIn(int user) {
        MainActivity main = logIn("1381200000" + (user - 12000), "123456");
        host.run(500);
        return main;
    }

    /** Scrolls the list to the row once it is there and returns its view. */
    private View row(RecyclerView list, int position) {
        // Each pass scrolls toward the position and runs the host 100 ms, so the wait lasts at
        // most 60 passes, about 6 s. The loop stops as soon as a holder is bound at that adapter
        // position.
        for (int i = 0; i < 60 && list.findViewHolderForAdapterPosition(position) == null; i++) { // rows may still be loading
            list.scrollToPosition(position);
            host.run(100);
        }
        // A row that never binds leaves the holder null, so this line throws and the test fails
        // here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the home tile with the name and returns the screen it opens. */
    private <T extends Activity> T tile(MainActivity main, String name, Class<T> screen) {
        // Only a ModuleFragment holds the tile grid, so any other fragment is skipped. If no grid
        // has a tile with the name, the loops fall through to the AssertionError below.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof ModuleFragment)) continue;
            XRecyclerView grid = (XRecyclerView) f.getView().findViewById(R.id.xrecyclerView);
            // Waits up to about 6 s for the adapter to report at least three items, so the tiles
            // have loaded before they are scanned.
            for (int i = 0; i < 60 && grid.getAdapter().getItemCount() < 3; i++) host.run(100); // the tiles are there
            // Positions start past the grid's header rows and stop before its last adapter item.
            // row() scrolls each one into view, because an off-screen tile has no bound holder to
            // read.
            for (int p = grid.getHeaderViewsCount(); p < grid.getAdapter().getItemCount() - 1; p++) {
                View tile = row(grid, p);
                // contentEquals compares the shown CharSequence with the name without turning it
                // into a String first.
                if (name.contentEquals(((TextView) tile.findViewById(R.id.moduleTitle)).getText())) {
                    tile.performClick();
                    // The opened screen gets up to 6 s to start, plus another 300 ms of host time,
                    // so its views and first data are in place before the caller reads them.
                    T opened = host.waitFor(screen, 6000);
                    host.run(300);
                    return opened;
                }
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private void back(Activity screen) {
        // Finishing the screen directly skips any back-key handling it has. The 200 ms run lets
        // the screen below resume.
        screen.finish();
        host.run(200);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The texts shown under the view, joined by spaces. */
    private static String texts(View view) {
        // Walks the tree depth first and appends each TextView's text followed by a space. The
        // result therefore ends in a space whenever any text was found, which is why expected
        // strings such as the age row end in one.
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View dialog() {
        // ShadowDialog.getLatestDialog returns the most recently created dialog. Asserting that it
        // still shows makes a dismissed dialog fail here instead of being driven unseen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Turns the dialog's picker to the value, as a finger does. */
    private static void pick(int pickerId, int value) {
        // NumberPicker.setValue does not call the OnValueChangeListener. So the listener recorded
        // by the shadow is called by hand with the old and new values, which is what a user's
        // scroll would trigger.
        NumberPicker picker = (NumberPicker) dialog().findViewById(pickerId);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Sets the reminder's period, hour and minute in the picker dialog and confirms. */
    private void setReminder(Activity remind, int period, int hour, int minute) {
        // Tapping the reminder's time row opens the picker dialog. The period is set first, then
        // hour and minute, and the positive button applies them. The 300 ms run lets the screen
        // show and store the result.
        click(remind, R.id.remind_second_id);
        host.run(200);
        pick(R.id.value_picker_id, period);
        pick(R.id.hour_picker_id, hour);
        pick(R.id.minute_picker_id, minute);
        dialog().findViewById(R.id.positiveButton).performClick();
        host.run(300);
    }

    /** One column of the app's database table (the rows of the signed-in user). */
    private static String stored(String db, String sql, String userId) {
        // Opens the database file read-only at the path the app itself uses, with userId bound as
        // the one query argument. Try-with-resources closes the cursor before the database.
        Context app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, new String[]{userId})) {
            // Joins the first column of each row with commas: two rows give "a,b", one row gives
            // just its value, and no rows give an empty string.
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) out.append(out.length() == 0 ? "" : ",").append(c.getString(0));
            return out.toString();
        }
    }

    /** The vaccine screen's countdown for a birthday: days to the next age in months of the schedule. */
    private static String countdown(LocalDate birthday) {
        // Scans the schedule's ages in months in rising order and returns the days to the first
        // due date strictly after today. For a child born 40 days ago, the 0- and 1-month dates
        // are past, so the 2-month date, about 20 days ahead, gives the answer.
        LocalDate today = LocalDate.now();
        for (int months : new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 18, 24, 36, 48, 72}) {
            LocalDate due = birthday.plusMonths(months);
            if (today.isBefore(due) && today.isAfter(birthday)) return "距离下次疫苗还有" + ChronoUnit.DAYS.between(today, due) + "天";
        }
        // Null when today is not after the birthday, or when every age on the list is already
        // past.
        return null;
    }

    @Test
    public void vaccineScheduleFromTheBirthdayTickDescriptionAndReminderKeptAfterANewStart() throws Exception {
        // The expected countdown is worked out at run time from the birthday the first row shows,
        // so it follows the current date.
        VaccineActivity vaccines = tile(logIn(12006), "疫苗提醒", VaccineActivity.class);
        assertEquals(countdown(LocalDate.parse("2026-10-10")), text(vaccines, R.id.text_view_id));
        // Rows follow the schedule's ages, so position 0 is the birth-day entry and position 2 the
        // two-month one.
        View birth = row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 0);
        assertEquals("2026年10月10日 出生当天 ", texts(birth.findViewById(R.id.date_age_id)));
        assertEquals("2026年12月10日 2月龄 ", texts(row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 2)
                .findViewById(R.id.date_age_id)));
        // Row 0 is looked up again because scrolling to row 2 may have recycled the holder fetched
        // before.
        birth = row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 0);
        LinearLayout list = (LinearLayout) birth.findViewById(R.id.vaccine_obj_id);
        // Each child of vaccine_obj_id is one vaccine's TableLayout. The first cell of its first
        // row is the tick, while tapping the whole child opens that vaccine's description.
        TextView check = (TextView) ((TableRow) ((TableLayout) list.getChildAt(0)).getChildAt(0)).getChildAt(0);
        check.performClick();
        assertEquals("完成一个疫苗,棒棒哒!", toast());
        // Once ticked, the cell's text becomes the fa_check glyph string.
        assertEquals(vaccines.getString(R.string.fa_check), check.getText().toString());

        list.getChildAt(1).performClick(); // 卡介苗
        VaccineContentActivity content = host.waitFor(VaccineContentActivity.class, 3000);
        assertEquals("卡介苗", text(content, R.id.id_text_title));
        // getLastLoadData exposes the HTML handed to loadData, which is where the description text
        // lands.
        assertTrue(shadowOf((WebView) content.findViewById(R.id.web_view_id)).getLastLoadData().data.contains("预防结核病"));
        back(content);

        // Waiting for the vaccine screen again makes sure it is back in front after the
        // description closed.
        click(host.waitFor(VaccineActivity.class, 3000), R.id.remind_id);
        RemindActivity remind = host.waitFor(RemindActivity.class, 3000);
        // The label names the action the switch offers, so it reads as "open" while the reminder
        // is off and flips after the tap.
        assertEquals("开启提醒", text(remind, R.id.open_close_id));
        click(remind, R.id.on_off_btn_id);
        assertEquals("关闭提醒", text(remind, R.id.open_close_id));
        // These are the defaults: three days before the due date, at 09:00.
        assertEquals("疫苗前三天 09:00", text(remind, R.id.time_slot_id) + " " + text(remind, R.id.hours_id) + ":" + text(remind, R.id.minute_id));
        setReminder(remind, 1, 8, 30);
        assertEquals("疫苗前一天 08:30", text(remind, R.id.time_slot_id) + " " + text(remind, R.id.hours_id) + ":" + text(remind, R.id.minute_id));
        // Reads the user's row as switch, type, hour and minute: 1 for on, 1 for the
        // one-day-before period just picked, then 8 and 30.
        assertEquals("1 1 8 30", stored("vaccine.db", "select switch || ' ' || type || ' ' || hour || ' ' || minute from vaccine_alarm where userid = ?", "12006"));

        // The fresh AppHost is launched straight to MainActivity without signing in. So the
        // session, and the ticks and reminder kept in vaccine.db, must all have survived.
        host = new stub.AppHost(); // a new start: what was ticked and set is kept
        vaccines = tile(host.launch().waitFor(MainActivity.class, 6000), "疫苗提醒", VaccineActivity.class);
        list = (LinearLayout) row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 0).findViewById(R.id.vaccine_obj_id);
        assertEquals(vaccines.getString(R.string.fa_check), texts(((TableRow) ((TableLayout) list.getChildAt(0)).getChildAt(0)).getChildAt(0)).trim());
        // The second vaccine was never ticked, so it must still show the unticked glyph.
        assertEquals(vaccines.getString(R.string.fa_nocheck), texts(((TableRow) ((TableLayout) list.getChildAt(1)).getChildAt(0)).getChildAt(0)).trim());
        click(vaccines, R.id.remind_id);
        remind = host.waitFor(RemindActivity.class, 3000);
        assertEquals("关闭提醒 疫苗前一天 08:30", text(remind, R.id.open_close_id) + " " + text(remind, R.id.time_slot_id) + " "
                + text(remind, R.id.hours_id) + ":" + text(remind, R.id.minute_id));
        click(remind, R.id.on_off_btn_id); // and off again
        assertEquals("开启提醒", text(remind, R.id.open_close_id));
        // Turning the reminder off hides the time row and stores switch as 0.
        assertEquals(View.INVISIBLE, remind.findViewById(R.id.remind_second_id).getVisibility());
        assertEquals("0", stored("vaccine.db", "select switch from vaccine_alarm where userid = ?", "12006"));
    }

    @Test
    public void vaccineScheduleWithoutABirthdayAsksForOne() throws Exception {
        seedUser(12008).put("birthday", ""); // none on record
        // tile is told to wait for MainActivity because the vaccine screen closes on finding no
        // birthday. The toast and the current screen then confirm the way back.
        MainActivity main = tile(logIn(12008), "疫苗提醒", MainActivity.class); // the screen closes at once
        assertEquals(main.getString(R.string.bindStatus_hint), toast());
        assertTrue(host.current() == main);
    }

    @Test
    public void vaccineReminderNotifiesAtTheTimeSetAndNotForATimePassed() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // In a day's last two minutes, the minute chosen below could fall after midnight, on
        // another date than the due date. Sleeping until one second past midnight avoids that.
        if (now.getHour() == 23 && now.getMinute() >= 58) { // the reminder is for today: wait for the next one
            Thread.sleep(ChronoUnit.MILLIS.between(now, now.toLocalDate().plusDays(1).atStartOfDay()) + 1000);
        }
        seedUser(12008).put("birthday", LocalDate.now().toString()); // born today, as set on the me tab
        VaccineActivity vaccines = tile(logIn(12008), "疫苗提醒", VaccineActivity.class);
        // A child born today has the first dose due today, so the countdown reads 0 days.
        assertEquals("距离下次疫苗还有0天", text(vaccines, R.id.text_view_id));
        click(vaccines, R.id.remind_id);
        RemindActivity remind = host.waitFor(RemindActivity.class, 3000);
        NotificationManager notifications = (NotificationManager) remind.getSystemService(Context.NOTIFICATION_SERVICE);

        // The default three-days-before at 09:00 is already past for a due date of today. So after
        // a second of host time no notification may exist.
        click(remind, R.id.on_off_btn_id); // three days before today, at 09:00: passed
        host.run(1000);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Aims one minute ahead, or two once 55 s or more of the current minute are gone, which
        // keeps at least 5 s before the target minute. At 10:15:57 the target is 10:17.
        LocalDateTime at = LocalDateTime.now().plusMinutes(LocalDateTime.now().getSecond() < 55 ? 1 : 2);
        // Period 2 is the due day itself.
        setReminder(remind, 2, at.getHour(), at.getMinute()); // the day itself, at the next whole minute still ahead
        // Polls in 500 ms host runs for up to 130 s of wall-clock time, which covers even the
        // two-minute target.
        long end = System.currentTimeMillis() + 130000;
        while (shadowOf(notifications).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) host.run(500);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's channel must exist in the manager.
        assertNotNull(notifications.getNotificationChannel(posted.get(0).getChannelId())); // shown from Android 8 on
        // The notification must not come before the chosen minute starts.
        assertTrue(LocalDateTime.now().isAfter(at.withSecond(0).withNano(0)));
        // The text carries today's ISO date, which is the due date for a child born today.
        assertEquals("成长伴侣疫苗提醒 宝宝疫苗时间到了,日期为：" + LocalDate.now() + "~~!",
                shadowOf(posted.get(0)).getContentTitle() + " " + shadowOf(posted.get(0)).getContentText());
    }

    @Test
    @Config(qualifiers = "en-rGB") // a device that shows 24-hour time
    public void checkUpScheduleFromTheDueDateTickedRedatedTipsAndReminder() throws Exception {
        CheckTimeActivity checks = tile(logIn(12007), "产检提醒", CheckTimeActivity.class);
        RecyclerView rows = (RecyclerView) checks.findViewById(R.id.recycler_view_id);
        // Thirteen visits are listed, from weeks 6-8 to week 40.
        assertEquals(13, rows.getAdapter().getItemCount());
        View first = row(rows, 0);
        assertEquals("第1次产检 孕6-8周 2026-11-11", text(first, R.id.p_examinecount_id) + " " + text(first, R.id.p_space_id)); // 33 weeks before
        assertEquals("第13次产检 孕40周 2027-06-30", text(row(rows, 12), R.id.p_examinecount_id) + " " + text(row(rows, 12), R.id.p_space_id));
        // The overdue marker is INVISIBLE rather than GONE while the date is ahead, so the
        // expected visibility is picked by today's date.
        assertEquals(LocalDate.parse("2027-06-30").isBefore(LocalDate.now()) ? View.VISIBLE : View.INVISIBLE,
                row(rows, 12).findViewById(R.id.p_outoftime_id).getVisibility()); // overdue only once passed

        View second = row(rows, 1);
        // Ticking the second visit sets its status to 1, which the query below reads back.
        second.findViewById(R.id.id_fa_check).performClick();
        assertEquals("完成一次产检,棒棒哒!", toast());
        second.findViewById(R.id.p_edit_id).performClick();
        host.run(300);
        // The dialog's TimePicker comes up in 24-hour mode from the locale. DatePicker months are
        // zero-based, so month 0 on the next line is January.
        assertTrue(((TimePicker) find(dialog(), TimePicker.class)).is24HourView());
        ((DatePicker) find(dialog(), DatePicker.class)).updateDate(2027, 0, 20);
        button(dialog(), checks.getString(R.string.slide_date_time_ok)).performClick();
        host.run(300);
        // The row shows the new date in ISO form right away, without being reloaded.
        assertEquals("2027-01-20", text(second, R.id.p_space_id));
        // The like pattern picks the second visit by the start of its label. Status 1 and the new
        // date show that both the tick and the redating were stored.
        assertEquals("1 2027-01-20", stored("pregnancycare.db",
                "select p_status || ' ' || p_date from pregnancy_care where userid = ? and p_examinecount like '第2次%'", "12007"));

        row(rows, 0).findViewById(R.id.checkTimeId).performClick();
        CheckTimeContentActivity tips = host.waitFor(CheckTimeContentActivity.class, 3000);
        assertEquals("第1次产检小贴士", text(tips, R.id.id_text_title));
        assertTrue(shadowOf((WebView) tips.findViewById(R.id.web_view_id)).getLastLoadData().data.contains("确认宫内妊娠"));
        back(tips);

        click(host.waitFor(CheckTimeActivity.class, 3000), R.id.remind_id);
        CheckTimeRemindActivity remind = host.waitFor(CheckTimeRemindActivity.class, 3000);
        // Switches the reminder on and picks one day before at 07:05. Leaving and reopening the
        // screen then shows it reads the stored settings, not just its own views.
        click(remind, R.id.on_off_btn_id);
        setReminder(remind, 1, 7, 5);
        back(remind);
        click(host.waitFor(CheckTimeActivity.class, 3000), R.id.remind_id);
        remind = host.waitFor(CheckTimeRemindActivity.class, 3000);
        assertEquals("关闭提醒 产检前一天 07:05", text(remind, R.id.open_close_id) + " " + text(remind, R.id.time_slot_id) + " "
                + text(remind, R.id.hours_id) + ":" + text(remind, R.id.minute_id));
    }

    /** Picks the pregnancy week in the ultrasound screen's week dialog. */
    private void week(BchaoActivity bchao, int week) {
        // The week list puts week 1 at position 0, hence week - 1. row() scrolls the dialog's list
        // because late weeks are off screen.
        click(bchao, R.id.spinner_liner_id);
        host.run(200);
        row((RecyclerView) dialog().findViewById(R.id.recycler_view_id), week - 1).findViewById(R.id.id_num).performClick();
        host.run(200);
    }

    @Test
    public void ultrasoundValuesOfAPickedWeekAndAnItemsExplanation() throws Exception {
        BchaoActivity bchao = tile(logIn(12007), "B超单", BchaoActivity.class);
        String table = texts(bchao.findViewById(R.id.bchao_data_id));
        // The screen opens on week 40 and its values.
        assertEquals("40", text(bchao, R.id.spinner_id));
        assertTrue(table, table.contains("BPD双顶径 (厘米) 9.3 ") && table.contains("H胎心 (次) 140 "));
        week(bchao, 20);
        table = texts(bchao.findViewById(R.id.bchao_data_id));
        assertEquals("20", text(bchao, R.id.spinner_id));
        // The week-20 table has no CRL line.
        assertTrue(table, table.contains("BPD双顶径 (厘米) 4.8 ") && table.contains("AFI羊水指数 (厘米) 12.0 ") && !table.contains("CRL"));
        week(bchao, 3); // too early for values
        assertTrue(texts(bchao.findViewById(R.id.bchao_data_id)).contains("您现在是孕早期"));

        // Position 4 of the item list is FL, whose explanation page this opens.
        row((RecyclerView) bchao.findViewById(R.id.recycler_b_id), 4).findViewById(R.id.bchao_detail_id).performClick();
        BchaoContentActivity explanation = host.waitFor(BchaoContentActivity.class, 3000);
        assertEquals("FL", text(explanation, R.id.id_text_title));
        assertTrue(shadowOf((WebView) explanation.findViewById(R.id.web_view_id)).getLastLoadData().data.contains("股骨长"));
    }

    /** Picks a blood type in the popup the spinner opens. */
    private void bloodType(BloodActivity blood, int spinner, int type) {
        // Tapping the spinner row opens a PopupWindow. The option is found by id in the latest
        // popup's content view and tapped.
        click(blood, spinner);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(type).performClick();
    }

    @Test
    public void bloodTypesOfTheParentsGiveTheChildsAndTheArticleIsRead() throws Exception {
        BloodActivity blood = tile(logIn(12007), "血型", BloodActivity.class);
        // Sets the father to A (pop_view_a) and the mother to O (pop_mother_view_c); the result
        // button then shows which types the child can and cannot have.
        bloodType(blood, R.id.spinner_liner_id, R.id.pop_view_a);
        bloodType(blood, R.id.mother_spinner_liner_id, R.id.pop_mother_view_c);
        click(blood, R.id.result_id);
        assertEquals("A型 O型: A 型或 O 型 / B 型 和 AB 型", text(blood, R.id.spinner_id) + " " + text(blood, R.id.mother_spinner_id)
                + ": " + text(blood, R.id.a_spinner_id) + " / " + text(blood, R.id.b_spinner_id));
        bloodType(blood, R.id.spinner_liner_id, R.id.pop_view_e); // unknown: the answer stays
        click(blood, R.id.result_id);
        assertEquals("其他: A 型或 O 型", text(blood, R.id.spinner_id) + ": " + text(blood, R.id.a_spinner_id));

        click(blood, R.id.analysis_id);
        BloodContentActivity article = host.waitFor(BloodContentActivity.class, 3000);
        // The article arrives from the backend, so the host runs 500 ms before the WebView's data
        // is compared word for word with the seed's bloodArticle.
        host.run(500);
        assertEquals(backend.seed.getString("bloodArticle"),
                shadowOf((WebView) article.findViewById(R.id.web_view_id)).getLastLoadData().data);
    }

    @Test
    public void mealPlanShowsADaysMealsAndTheirRecipes() throws Exception {
        MonthOfMealsActivity meals = tile(logIn(12007), "月子餐", MonthOfMealsActivity.class);
        assertEquals("鲫鱼豆腐汤 南瓜小米糊", text(meals, R.id.id_breakfast_content) + " " + text(meals, R.id.id_evening_content)); // day 42
        // Banner positions are zero-based, so position 14 is day 15. The 300 ms run lets that
        // day's meals load.
        row((RecyclerView) meals.findViewById(R.id.id_rec_banner), 14).findViewById(R.id.id_item_day).performClick(); // day 15
        host.run(300);
        assertEquals("小米粥 蒸蛋羹 清蒸鲈鱼 青菜面", text(meals, R.id.id_breakfast_content) + " " + text(meals, R.id.id_middle_content)
                + " " + text(meals, R.id.id_daytime_content) + " " + text(meals, R.id.id_evening_content));
        assertTrue(text(meals, R.id.id_dinner_content).contains("红枣银耳汤"));
        WebView week = (WebView) meals.findViewById(R.id.web_view_id);
        assertEquals(View.VISIBLE, week.getVisibility());
        // Day 15 shows its week's note in the WebView.
        assertTrue(shadowOf(week).getLastLoadData().data.contains("产后第三周"));
        RecyclerView recipes = (RecyclerView) meals.findViewById(R.id.recycler_view_id);
        assertEquals(3, recipes.getAdapter().getItemCount()); // the day's two recommended meals below the day
        View recipe = row(recipes, 1);
        // The recipe rows show each dish's method title and ingredients.
        assertEquals("小米粥的做法 小米50克", text(recipe, R.id.id_practice) + " " + text(recipe, R.id.id_material));
        assertTrue(text(recipe, R.id.id_method).contains("转小火煮30分钟"));
        // Position 29 is day 30, whose week has no note, so the WebView goes GONE, not merely
        // INVISIBLE.
        row((RecyclerView) meals.findViewById(R.id.id_rec_banner), 29).findViewById(R.id.id_item_day).performClick(); // day 30
        host.run(300);
        assertEquals(View.GONE, week.getVisibility()); // no note of its own
    }
}
