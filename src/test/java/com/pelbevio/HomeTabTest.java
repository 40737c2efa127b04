package com.pelbevio;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.daimajia.slider.library.SliderLayout;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.common.widget.BadgeView;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.ArticleContentActivity;
import com.pelbevio.index.ArticleTypePicker;
import com.pelbevio.index.ClassCircleActivity;
import com.pelbevio.index.EncyclopediaActivity;
import com.pelbevio.index.FavoriteActivity;
import com.pelbevio.index.FoodActivity;
import com.pelbevio.index.FoodDetailActivity;
import com.pelbevio.index.FoodListActivity;
import com.pelbevio.index.ModuleFragment;
import com.pelbevio.index.StoryActivity;
import com.pelbevio.index.kindergarten.KindergartenProfileActivity;
import com.pelbevio.index.sigin.TeacherAttendanceActivity;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import cn.sharesdk.framework.Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Home tab": each job from the launcher, logged in, through the real screens and the stand-ins. */
public class HomeTabTest extends AppTest {

    private MainActivity logIn(int user) {
        MainActivity main = logIn("138120000" + (user - 12000 < 10 ? "0" : "") + (user - 12000), "123456");
        host.run(500);
        return main;
    }

    private static XRecyclerView grid(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModuleFragment) return (XRecyclerView) f.getView().findViewById(R.id.xrecyclerView);
        }
        throw new AssertionError("no home tab");
    }

    /** Scrolls the list to the row (position counted with the header rows) and returns its view. */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        host.run(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the home tile with the name and returns the screen it opens. */
    private <T extends Activity> T tile(MainActivity main, String name, Class<T> screen) throws Exception {
        JSONArray modules = backend.seed.getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            if (modules.getJSONObject(i).getString("name").equals(name)) {
                XRecyclerView grid = grid(main);
                row(grid, grid.getHeaderViewsCount() + i).performClick();
                return host.waitFor(screen, 6000);
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The banner's slide at the index: the article it opens. */
    private JSONObject banner(XRecyclerView grid, int index) throws Exception {
        SliderLayout slider = (SliderLayout) row(grid, 1).findViewById(R.id.slider);
        slider.setCurrentPosition(index, false);
        return new JSONObject(slider.getCurrentSlider().getBundle().getString("article"));
    }

    private void back(Activity screen) {
        screen.finish();
        host.run(200);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the rows the list holds (its adapter's items), read through its rows' title view. */
    private String titles(RecyclerView list, int titleId) {
        StringBuilder out = new StringBuilder();
        int headers = ((XRecyclerView) list).getHeaderViewsCount();
        for (int p = headers; p < list.getAdapter().getItemCount() - 1; p++) {
            out.append(out.length() == 0 ? "" : ",").append(((TextView) row(list, p).findViewById(titleId)).getText());
        }
        return out.toString();
    }

    /** Pulls the list down past the refresh height and lets go, as a finger does. */
    private void pull(View list) {
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
        host.run(800);
    }

    /** Scrolls the list to its end and lets it come to rest, which loads the next page. */
    private void scrollToEnd(RecyclerView list) {
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(1000);
    }

    /** The page the article screen shows: Robolectric's WebView loads nothing, so its page is finished here. */
    private String page(ArticleContentActivity article) {
        WebView web = (WebView) article.findViewById(R.id.webView);
        shadowOf(web).getWebViewClient().onPageFinished(web, null);
        host.run(100);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void homeGridShowsTilesBannerBadgeAndEachTileOpensItsScreen() throws Exception {
        MainActivity main = logIn(12001);
        XRecyclerView grid = grid(main);
        JSONArray modules = backend.seed.getJSONArray("modules");
        assertEquals(modules.length() + 3, grid.getAdapter().getItemCount()); // refresh header, banner, tiles, footer
        assertEquals("新生儿喂养指南,睡前故事：小熊的月亮", banner(grid, 0).getString("title") + "," + banner(grid, 1).getString("title"));

        // A letter comes for the user: the letter box's tile counts it.
        int letterBox = grid.getHeaderViewsCount() + 5;
        assertEquals("信件箱", ((TextView) row(grid, letterBox).findViewById(R.id.moduleTitle)).getText());
        try (Socket chat = new Socket("chat.example", 9123)) {
            OutputStream out = chat.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(chat.getInputStream(), StandardCharsets.UTF_8));
            out.write(("{\"MSG_TYPE\":\"HEART\",\"MSG_ID\":\"h1\",\"MSG_FROM\":12005,\"MSG_TOKEN\":\"seed-token-12005\"}\n"
                    + "{\"MSG_TYPE\":\"SINGLE\",\"MSG_ID\":\"m1\",\"SUPER_ID\":\"\",\"MSG_FROM\":12005,\"MSG_TO_USER\":12001,\"MSG_TO\":0,"
                    + "\"MSG_TIME\":\"2026-12-16 09:00:00\",\"BODY\":{\"BODY_TYPE\":\"NEWMAIL\",\"BODY_STR\":\"新信件\"}}\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(in.readLine().contains("HEART_RESP"));
            assertTrue(in.readLine().contains("SINGLE_RESP"));
        }
        host.run(1500);
        assertEquals("1", ((BadgeView) ((ViewGroup) row(grid, letterBox).findViewById(R.id.moduleImage).getParent())
                .getChildAt(1)).getText().toString());

        String[][] opens = {{"班级圈", "ClassCircleActivity"}, {"考勤统计", "sigin.TeacherAttendanceActivity"},
                {"园区介绍", "kindergarten.KindergartenProfileActivity"}};
        for (int i = 0; i < modules.length(); i++) {
            String name = modules.getJSONObject(i).getString("name"), screen = modules.getJSONObject(i).getString("androidParam");
            if (screen.equals("SignManagerActivity")) continue; // a teacher's tile (issue of the sign paths)
            for (String[] o : opens) if (o[0].equals(name)) screen = o[1];
            Activity opened = tile(main, name, Class.forName("com.pelbevio.index." + screen).asSubclass(Activity.class));
            back(opened);
            host.waitFor(MainActivity.class, 3000);
        }
        assertEquals("彩虹幼儿园", new JSONObject(tile(main, "园区介绍", KindergartenProfileActivity.class).getIntent()
                .getStringExtra("INTRODUCTIONINFO_KEY")).getString("name"));
    }
}
