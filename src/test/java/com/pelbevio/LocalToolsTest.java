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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Local tools": each tool from the home grid, reading and writing the app's own databases. */
public class LocalToolsTest extends AppTest {

    private MainActivity logIn(int user) {
        MainActivity main = logIn("1381200000" + (user - 12000), "123456");
        host.run(500);
        return main;
    }

    /** Scrolls the list to the row and returns its view. */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.run(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the home tile with the name and returns the screen it opens. */
    private <T extends Activity> T tile(MainActivity main, String name, Class<T> screen) throws Exception {
        JSONArray modules = backend.seed.getJSONArray("modules");
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (int i = 0; f instanceof ModuleFragment && i < modules.length(); i++) {
                if (modules.getJSONObject(i).getString("name").equals(name)) {
                    XRecyclerView grid = (XRecyclerView) f.getView().findViewById(R.id.xrecyclerView);
                    row(grid, grid.getHeaderViewsCount() + i).performClick();
                    T opened = host.waitFor(screen, 6000);
                    host.run(300);
                    return opened;
                }
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private void back(Activity screen) {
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
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Turns the dialog's picker to the value, as a finger does. */
    private static void pick(int pickerId, int value) {
        NumberPicker picker = (NumberPicker) dialog().findViewById(pickerId);
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Sets the reminder's period, hour and minute in the picker dialog and confirms. */
    private void setReminder(Activity remind, int period, int hour, int minute) {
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
        Context app = RuntimeEnvironment.getApplication();
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = d.rawQuery(sql, new String[]{userId})) {
            StringBuilder out = new StringBuilder();
            while (c.moveToNext()) out.append(out.length() == 0 ? "" : ",").append(c.getString(0));
            return out.toString();
        }
    }

    /** The vaccine screen's countdown for a birthday: days to the next age in months of the schedule. */
    private static String countdown(LocalDate birthday) {
        LocalDate today = LocalDate.now();
        for (int months : new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 18, 24, 36, 48, 72}) {
            LocalDate due = birthday.plusMonths(months);
            if (today.isBefore(due) && today.isAfter(birthday)) return "距离下次疫苗还有" + ChronoUnit.DAYS.between(today, due) + "天";
        }
        return null;
    }

    @Test
    public void vaccineScheduleFromTheBirthdayTickDescriptionAndReminderKeptAfterANewStart() throws Exception {
        VaccineActivity vaccines = tile(logIn(12006), "疫苗提醒", VaccineActivity.class);
        assertEquals(countdown(LocalDate.parse("2026-10-10")), text(vaccines, R.id.text_view_id));
        View birth = row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 0);
        assertEquals("2026年10月10日 出生当天 ", texts(birth.findViewById(R.id.date_age_id)));
        assertEquals("2026年12月10日 2月龄 ", texts(row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 2)
                .findViewById(R.id.date_age_id)));
        birth = row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 0);
        LinearLayout list = (LinearLayout) birth.findViewById(R.id.vaccine_obj_id);
        TextView check = (TextView) ((TableRow) ((TableLayout) list.getChildAt(0)).getChildAt(0)).getChildAt(0);
        check.performClick();
        assertEquals("完成一个疫苗,棒棒哒!", toast());
        assertEquals(vaccines.getString(R.string.fa_check), check.getText().toString());

        list.getChildAt(1).performClick(); // 卡介苗
        VaccineContentActivity content = host.waitFor(VaccineContentActivity.class, 3000);
        assertEquals("卡介苗", text(content, R.id.id_text_title));
        assertTrue(shadowOf((WebView) content.findViewById(R.id.web_view_id)).getLastLoadData().data.contains("预防结核病"));
        back(content);

        click(host.waitFor(VaccineActivity.class, 3000), R.id.remind_id);
        RemindActivity remind = host.waitFor(RemindActivity.class, 3000);
        assertEquals("开启提醒", text(remind, R.id.open_close_id));
        click(remind, R.id.on_off_btn_id);
        assertEquals("关闭提醒", text(remind, R.id.open_close_id));
        assertEquals("疫苗前三天 09:00", text(remind, R.id.time_slot_id) + " " + text(remind, R.id.hours_id) + ":" + text(remind, R.id.minute_id));
        setReminder(remind, 1, 8, 30);
        assertEquals("疫苗前一天 08:30", text(remind, R.id.time_slot_id) + " " + text(remind, R.id.hours_id) + ":" + text(remind, R.id.minute_id));
        assertEquals("1 1 8 30", stored("vaccine.db", "select switch || ' ' || type || ' ' || hour || ' ' || minute from vaccine_alarm where userid = ?", "12006"));

        host = new stub.AppHost(); // a new start: what was ticked and set is kept
        vaccines = tile(host.launch().waitFor(MainActivity.class, 6000), "疫苗提醒", VaccineActivity.class);
        list = (LinearLayout) row((RecyclerView) vaccines.findViewById(R.id.recycler_view_id), 0).findViewById(R.id.vaccine_obj_id);
        assertEquals(vaccines.getString(R.string.fa_check), texts(((TableRow) ((TableLayout) list.getChildAt(0)).getChildAt(0)).getChildAt(0)).trim());
        assertEquals(vaccines.getString(R.string.fa_nocheck), texts(((TableRow) ((TableLayout) list.getChildAt(1)).getChildAt(0)).getChildAt(0)).trim());
        click(vaccines, R.id.remind_id);
        remind = host.waitFor(RemindActivity.class, 3000);
        assertEquals("关闭提醒 疫苗前一天 08:30", text(remind, R.id.open_close_id) + " " + text(remind, R.id.time_slot_id) + " "
                + text(remind, R.id.hours_id) + ":" + text(remind, R.id.minute_id));
    }

    @Test
    public void vaccineReminderNotifiesAtTheTimeSetAndNotForATimePassed() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        if (now.getHour() == 23 && now.getMinute() >= 58) { // the reminder is for today: wait for the next one
            Thread.sleep(ChronoUnit.MILLIS.between(now, now.toLocalDate().plusDays(1).atStartOfDay()) + 1000);
        }
        JSONObject user = backend.seed.getJSONArray("users").getJSONObject(0);
        for (int i = 0; user.getInt("userId") != 12008; i++) user = backend.seed.getJSONArray("users").getJSONObject(i);
        user.put("birthday", LocalDate.now().toString()); // born today, as set on the me tab
        VaccineActivity vaccines = tile(logIn(12008), "疫苗提醒", VaccineActivity.class);
        assertEquals("距离下次疫苗还有0天", text(vaccines, R.id.text_view_id));
        click(vaccines, R.id.remind_id);
        RemindActivity remind = host.waitFor(RemindActivity.class, 3000);
        NotificationManager notifications = (NotificationManager) remind.getSystemService(Context.NOTIFICATION_SERVICE);

        click(remind, R.id.on_off_btn_id); // three days before today, at 09:00: passed
        host.run(1000);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        LocalDateTime at = LocalDateTime.now().plusMinutes(1);
        setReminder(remind, 2, at.getHour(), at.getMinute()); // the day itself, the next minute
        long end = System.currentTimeMillis() + 65000;
        while (shadowOf(notifications).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) host.run(500);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertTrue(LocalDateTime.now().isAfter(at.withSecond(0).withNano(0)));
        assertEquals("成长伴侣疫苗提醒 宝宝疫苗时间到了,日期为：" + LocalDate.now() + "~~!",
                shadowOf(posted.get(0)).getContentTitle() + " " + shadowOf(posted.get(0)).getContentText());
    }
}
