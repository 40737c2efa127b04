/*
 * Drives the home tab of the logged-in app through its real screens, one test per job the tab
 * offers. The private helpers are shared by all tests: logIn and grid reach the home list, row
 * scrolls a recycler list until a row exists, tile finds a tile by its title and waits for the
 * screen it opens, and titles, pull and scrollToEnd read, refresh and page lists the way a user
 * would. Most steps are followed by a host.run call so the app's queued work and its server
 * answers land before the next assertion. Each test starts from its own seeded user, so favorites
 * and votes made in one test are checked only within it.
 */
package com.pelbevio;

import android.app.Activity;
import android.os.Looper;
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
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import cn.sharesdk.framework.Platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Home tab": each job from the launcher, logged in, through the real screens and the stand-ins. */
public class HomeTabTest extends AppTest {

    /**
     * Logs in the seeded user by number and gives the home tab 500 ms to load. The phone number is
     * built from the offset above 12000, so user 12001 logs in as "13812000001" with the shared
     * password.
     */
    private MainActivity logIn(int user) {
        MainActivity main = logIn("1381200000" + (user - 12000), "123456");
        host.run(500);
        return main;
    }

    /**
     * Finds the home tab as the ModuleFragment among the main screen's fragments and returns its
     * tile list. It throws AssertionError if no such fragment is attached.
     */
    private static XRecyclerView grid(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModuleFragment) return (XRecyclerView) f.getView().findViewById(R.id.xrecyclerView);
        }
        throw new AssertionError("no home tab");
    }

    /** Scrolls the list to the row (position counted with the header rows) once it is there and returns its view. */
    private View row(RecyclerView list, int position) {
        // Tries up to 60 times with 100 ms each, so a row gets about six seconds to appear. If it
        // is still missing, the line after the loop throws NullPointerException rather than a
        // clearer failure.
        for (int i = 0; i < 60 && list.findViewHolderForAdapterPosition(position) == null; i++) { // rows may still be loading
            list.scrollToPosition(position);
            host.run(100);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the home tile with the name and returns the screen it opens. */
    private <T extends Activity> T tile(MainActivity main, String name, Class<T> screen) {
        XRecyclerView grid = grid(main);
        // Waits until the adapter holds at least three items before searching for tiles.
        for (int i = 0; i < 60 && grid.getAdapter().getItemCount() < 3; i++) host.run(100); // the tiles are there
        // Tiles sit between the header rows and the footer, which is the adapter's last item. With
        // two headers and six modules, the count is 9 and p runs from 2 to 7.
        for (int p = grid.getHeaderViewsCount(); p < grid.getAdapter().getItemCount() - 1; p++) {
            View tile = row(grid, p);
            // contentEquals compares against the view's CharSequence directly, so no toString is
            // needed.
            if (name.contentEquals(((TextView) tile.findViewById(R.id.moduleTitle)).getText())) {
                tile.performClick();
                return host.waitFor(screen, 6000);
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The banner's slide at the index: the article it opens. */
    private JSONObject banner(XRecyclerView grid, int index) throws Exception {
        // Adapter position 1 is the banner row, because the pull-to-refresh header holds position
        // 0.
        SliderLayout slider = (SliderLayout) row(grid, 1).findViewById(R.id.slider);
        // Jumps to the slide without animation, so getCurrentSlider returns it right away.
        slider.setCurrentPosition(index, false);
        // Each slide carries its article as a JSON string under "article" in its bundle.
        return new JSONObject(slider.getCurrentSlider().getBundle().getString("article"));
    }

    /** Lets the app's clock pass the time (its delayed tasks run), then runs the looper. */
    private void later(long millis) {
        // Advances the main looper's clock, so tasks posted with a delay of up to this time run
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(500);
    }

    private void back(Activity screen) {
        // Finishing the screen and running the looper returns to whatever screen lies beneath it,
        // as the back key would.
        screen.finish();
        host.run(200);
    }

    /**
     * Throws ClassCastException if the view with the id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the rows the list holds (its adapter's items), read through its rows' title view. */
    private String titles(RecyclerView list, int titleId) {
        // Titles are joined by commas with no leading comma, so rows "a" and "b" give "a,b". The
        // header rows and the footer are skipped, and the cast below means the list must be an
        // XRecyclerView.
        StringBuilder out = new StringBuilder();
        int headers = ((XRecyclerView) list).getHeaderViewsCount();
        for (int p = headers; p < list.getAdapter().getItemCount() - 1; p++) {
            out.append(out.length() == 0 ? "" : ",").append(((TextView) row(list, p).findViewById(titleId)).getText());
        }
        return out.toString();
    }

    /** Scrolls the list to its top, pulls it down past the refresh height and lets go, as a finger does. */
    private void pull(RecyclerView list) {
        // The gesture starts at the top; otherwise the drag would only scroll the list instead of
        // pulling it.
        list.scrollToPosition(0);
        host.run(100);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 10 and is dragged to y 600, a drag of 590 pixels. The events
        // go straight to the list's onTouchEvent, and the 800 ms afterwards lets the refresh
        // request be answered.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 600, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 600, 0));
        host.run(800);
    }

    /** Scrolls the list to its end and lets it come to rest, which loads the next page. */
    private void scrollToEnd(RecyclerView list) {
        // Scrolls to the last adapter item, which is the footer.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(200);
        // Reports the idle scroll state by hand so the list's end-of-scroll check runs. Without
        // this call, no next page is requested.
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        host.run(800);
    }

    /** The page the article screen shows: Robolectric's WebView loads nothing, so its page is finished here. */
    private String page(ArticleContentActivity article) {
        WebView web = (WebView) article.findViewById(R.id.webView);
        // Waits up to 40 steps of 50 ms until the screen has set its WebViewClient. The
        // page-finished callbacks would otherwise have no client to reach.
        for (int i = 0; i < 40 && shadowOf(web).getWebViewClient() == null; i++) host.run(50);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        host.run(100);
        // Returns the HTML the screen last passed to loadDataWithBaseURL.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void homeGridShowsTilesBannerBadgeAndEachTileOpensItsScreen() throws Exception {
        // This user gets the new-mail badge below, and is also the user whose class circle tile
        // opens the picker in another test.
        MainActivity main = logIn(12001);
        XRecyclerView grid = grid(main);
        JSONArray modules = backend.seed.getJSONArray("modules");
        // The items are the refresh header, the banner, one tile per module and the footer, so six
        // modules give 9 items.
        assertEquals(modules.length() + 3, grid.getAdapter().getItemCount()); // refresh header, banner, tiles, footer
        // Reads the first two slides: the first is the feeding-guide article and the second is a
        // story.
        assertEquals("新生儿喂养指南,睡前故事：小熊的月亮", banner(grid, 0).getString("title") + "," + banner(grid, 1).getString("title"));

        // A letter comes for the user: the letter box's tile counts it.
        int letterBox = grid.getHeaderViewsCount() + 5;
        // Checks the title first, so the badge check below reads the letter box tile rather than
        // some other tile.
        assertEquals("信件箱", ((TextView) row(grid, letterBox).findViewById(R.id.moduleTitle)).getText());
        try (Socket chat = new Socket("chat.example", 9123)) {
            OutputStream out = chat.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(chat.getInputStream(), StandardCharsets.UTF_8));
            // Sends two newline-terminated JSON lines to the chat server. The first is a heartbeat
            // as user 12005 with that user's token. The second is a single message from 12005 to
            // user 12001 with body type NEWMAIL. The two response lines read below confirm that
            // the server took both.
            out.write(("{\"MSG_TYPE\":\"HEART\",\"MSG_ID\":\"h1\",\"MSG_FROM\":12005,\"MSG_TOKEN\":\"seed-token-12005\"}\n"
                    + "{\"MSG_TYPE\":\"SINGLE\",\"MSG_ID\":\"m1\",\"SUPER_ID\":\"\",\"MSG_FROM\":12005,\"MSG_TO_USER\":12001,\"MSG_TO\":0,"
                    + "\"MSG_TIME\":\"2026-12-16 09:00:00\",\"BODY\":{\"BODY_TYPE\":\"NEWMAIL\",\"BODY_STR\":\"新信件\"}}\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            assertTrue(in.readLine().contains("HEART_RESP"));
            assertTrue(in.readLine().contains("SINGLE_RESP"));
        }
        // Gives the server's push to the logged-in app time to arrive and update the tile.
        host.run(1500);
        // The badge is child 1 of the tile image's parent and shows the count of unread letters,
        // here 1.
        assertEquals("1", ((BadgeView) ((ViewGroup) row(grid, letterBox).findViewById(R.id.moduleImage).getParent())
                .getChildAt(1)).getText().toString());

        // Maps tile names whose screens do not match their androidParam to the class path under
        // com.pelbevio.index. For example, "园区介绍" resolves to
        // com.pelbevio.index.kindergarten.KindergartenProfileActivity.
        String[][] opens = {{"考勤统计", "sigin.TeacherAttendanceActivity"}, {"园区介绍", "kindergarten.KindergartenProfileActivity"}};
        for (int i = 0; i < modules.length(); i++) {
            String name = modules.getJSONObject(i).getString("name"), screen = modules.getJSONObject(i).getString("androidParam");
            if (screen.equals("SignManagerActivity")) continue; // a teacher's tile (issue of the sign paths)
            for (String[] o : opens) if (o[0].equals(name)) screen = o[1];
            // Each tile must open exactly the class built from its name. After that the test
            // returns home before tapping the next tile.
            Activity opened = tile(main, name, Class.forName("com.pelbevio.index." + screen).asSubclass(Activity.class));
            back(opened);
            host.waitFor(MainActivity.class, 3000);
        }
        // The kindergarten screen receives its profile as JSON in the INTRODUCTIONINFO_KEY extra.
        assertEquals("彩虹幼儿园", new JSONObject(tile(main, "园区介绍", KindergartenProfileActivity.class).getIntent()
                .getStringExtra("INTRODUCTIONINFO_KEY")).getString("name"));
        host.run(1000); // the screen's own requests are answered within this test
    }

    /** Taps the banner's slide at the index. */
    private ArticleContentActivity openBanner(MainActivity main, int index) throws Exception {
        // Called only to set the current slide; the returned article is not needed.
        banner(grid(main), index);
        ((SliderLayout) row(grid(main), 1).findViewById(R.id.slider)).getCurrentSlider().getView().performClick();
        ArticleContentActivity article = host.waitFor(ArticleContentActivity.class, 3000);
        host.run(500);
        return article;
    }

    /** Taps the screen's share button; the title and link that the share sent. */
    private String share(Activity screen, int button) {
        // Clearing the recorded shares makes sure that entry 0 is the share this tap sends.
        Platform.SHARED.clear();
        click(screen, button);
        host.run(200);
        // Returns the title and the link separated by one space.
        return Platform.SHARED.get(0).get("title") + " " + Platform.SHARED.get(0).get("url");
    }

    @Test
    public void articleIsReadFavoritedVotedSharedAndARelatedOneOpensInPlace() throws Exception {
        MainActivity main = logIn(12003);
        // Slide 0 opens the feeding-guide article.
        ArticleContentActivity article = openBanner(main, 0);
        assertTrue(page(article).contains("按需喂养"));
        assertEquals("新生儿喂养指南", text(article, R.id.id_text_title));
        // The outline star means the article is not yet favorited.
        assertEquals(main.getString(R.string.fa_star_o), text(article, R.id.id_fa_star));
        ListView related = (ListView) article.findViewById(R.id.list);
        assertEquals(3, related.getCount()); // the other articles of its category

        // Tapping the star favorites the article and turns the icon into the filled star.
        click(article, R.id.id_fa_star);
        host.run(500);
        assertEquals(main.getString(R.string.fa_star), text(article, R.id.id_fa_star));
        // An up vote sets the counts to "1 0". The down vote that follows is refused with a toast,
        // and the counts stay unchanged.
        click(article, R.id.id_layout_up);
        host.run(500);
        assertEquals("已赞", toast());
        assertEquals("1 0", text(article, R.id.id_text_up_count) + " " + text(article, R.id.id_text_down_count));
        click(article, R.id.id_layout_down); // one vote a user
        host.run(500);
        assertEquals("您已经投过票了", toast());
        assertEquals("1 0", text(article, R.id.id_text_up_count) + " " + text(article, R.id.id_text_down_count));

        assertEquals("新生儿喂养指南 https://app.example/share/article.jspx?id=1201", share(article, R.id.id_fa_share));

        // Clicks related row 0 with a null view. The article screen reloads in place with the
        // related article instead of opening a new screen.
        related.performItemClick(null, 0, 0);
        host.run(500);
        assertTrue(host.current() == article);
        assertEquals("辅食添加的顺序", text(article, R.id.id_text_title));
        // The favorite is per article, so the related one shows the outline star.
        assertEquals(main.getString(R.string.fa_star_o), text(article, R.id.id_fa_star));
        assertEquals("辅食添加的顺序 https://app.example/share/article.jspx?id=1202", share(article, R.id.id_fa_share)); // the related one's

        // On reopening, the earlier favorite and up vote still show. The test then unfavorites the
        // article, so the star goes back to its outline.
        back(article); // again from the banner: the favorite and the vote were kept
        article = openBanner(host.waitFor(MainActivity.class, 3000), 0);
        assertEquals(main.getString(R.string.fa_star), text(article, R.id.id_fa_star));
        assertEquals("1", text(article, R.id.id_text_up_count));
        click(article, R.id.id_fa_star);
        host.run(500);
        assertEquals(main.getString(R.string.fa_star_o), text(article, R.id.id_fa_star));

        back(article); // a video article plays its video
        // Slide 1 is a video article. Tapping its surface view adds a VideoView as child 0, and
        // that view holds the video address.
        article = openBanner(host.waitFor(MainActivity.class, 3000), 1);
        article.findViewById(R.id.id_surfaceview).performClick();
        VideoView video = (VideoView) ((ViewGroup) article.findViewById(R.id.id_surfaceview)).getChildAt(0);
        assertEquals("http://oss.example:8090/pelbevio/video/1209.mp4", shadowOf(video).getVideoURIString());
    }

    @Test
    public void encyclopediaAndStoriesArePagedRefreshedAndFilteredByPeriodAndCategory() throws Exception {
        MainActivity main = logIn(12002);
        // The first page holds five articles.
        EncyclopediaActivity list = tile(main, "百科", EncyclopediaActivity.class);
        host.run(500);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.xrecyclerView);
        assertEquals("新生儿喂养指南,辅食添加的顺序,宝宝湿疹护理,如何给宝宝洗澡,宝宝夜醒怎么办", titles(rows, R.id.title));
        scrollToEnd(rows);
        // The item count minus 2 drops the refresh header and the footer. After one page load
        // there are 8 articles, and after the pull below there are 5 again, because a refresh
        // reloads only the first page.
        assertEquals(8, rows.getAdapter().getItemCount() - 2);
        pull(rows);
        assertEquals(5, rows.getAdapter().getItemCount() - 2);

        click(list, R.id.id_menu);
        ArticleTypePicker picker = host.waitFor(ArticleTypePicker.class, 3000);
        // The picker fills its lists after a delay, so the clock is moved on before they are read.
        later(300);
        RecyclerView ages = (RecyclerView) picker.findViewById(R.id.articleType);
        RecyclerView categories = (RecyclerView) picker.findViewById(R.id.articleContent);
        assertEquals("喂养,护理,故事", titles(categories, R.id.text));
        // Choosing another age period replaces the category list: the care category drops out and
        // early education appears.
        row(ages, 1).findViewById(R.id.id_image).performClick(); // 1-3岁
        host.run(500);
        assertEquals("喂养,早教,故事", titles(categories, R.id.text));
        // Choosing a category closes the picker and filters the article list to that period and
        // category, which leaves one article.
        row(categories, 2).performClick(); // 早教
        host.waitFor(EncyclopediaActivity.class, 3000);
        host.run(500);
        assertEquals("一岁宝宝的语言启蒙", titles(rows, R.id.title));

        click(list, R.id.id_menu); // a period without articles
        picker = host.waitFor(ArticleTypePicker.class, 3000);
        later(300);
        // For the pregnancy period, the categories list is hidden and the empty-state text is
        // shown instead.
        row((RecyclerView) picker.findViewById(R.id.articleType), 2).findViewById(R.id.id_image).performClick(); // 孕期
        host.run(500);
        assertEquals(View.GONE, picker.findViewById(R.id.articleContent).getVisibility());
        assertTrue(host.screen().contains(main.getString(R.string.nothing)));
        // Closes the picker and then the article list to return home.
        back(picker);
        back(host.waitFor(EncyclopediaActivity.class, 3000));

        StoryActivity stories = tile(host.waitFor(MainActivity.class, 3000), "故事", StoryActivity.class);
        host.run(500);
        rows = (RecyclerView) stories.findViewById(R.id.xrecyclerView);
        assertEquals("睡前故事：小熊的月亮,睡前故事：三只小猪,儿歌：小星星", titles(rows, R.id.title));
        // Row 2 is the second story. Story articles show the media surface view.
        row(rows, 2).performClick();
        ArticleContentActivity article = host.waitFor(ArticleContentActivity.class, 3000);
        host.run(500);
        assertEquals("睡前故事：三只小猪", text(article, R.id.id_text_title));
        assertEquals(View.VISIBLE, article.findViewById(R.id.id_surfaceview).getVisibility());
    }

    @Test
    public void favoritedArticleIsInMyFavoritesAndGoneOnceUnfavorited() throws Exception {
        MainActivity main = logIn(12004);
        FavoriteActivity favorites = tile(main, "我的收藏", FavoriteActivity.class);
        host.run(500);
        // The empty-state text means this user has no favorites yet.
        assertTrue(host.screen().contains(main.getString(R.string.nothing))); // none yet
        back(favorites);

        EncyclopediaActivity list = tile(host.waitFor(MainActivity.class, 3000), "百科", EncyclopediaActivity.class);
        host.run(500);
        // Row 3 is the third article, because row 1 follows the refresh header.
        row((RecyclerView) list.findViewById(R.id.xrecyclerView), 3).performClick(); // 宝宝湿疹护理
        ArticleContentActivity article = host.waitFor(ArticleContentActivity.class, 3000);
        host.run(500);
        click(article, R.id.id_fa_star);
        host.run(500);
        back(article);
        back(host.waitFor(EncyclopediaActivity.class, 3000));

        favorites = tile(host.waitFor(MainActivity.class, 3000), "我的收藏", FavoriteActivity.class);
        host.run(500);
        RecyclerView rows = (RecyclerView) favorites.findViewById(R.id.recycler_favorite_id);
        // The favorites list now holds just the article favorited above.
        assertEquals("宝宝湿疹护理", titles(rows, R.id.title));
        row(rows, 1).performClick();
        article = host.waitFor(ArticleContentActivity.class, 3000);
        host.run(500);
        assertEquals(main.getString(R.string.fa_star), text(article, R.id.id_fa_star));
        // Unfavoriting from the detail screen does not change the list that is already open. Only
        // after the pull refresh is the list hidden and the empty-state text shown.
        click(article, R.id.id_fa_star);
        host.run(500);
        back(article);
        pull((RecyclerView) host.waitFor(FavoriteActivity.class, 3000).findViewById(R.id.recycler_favorite_id));
        assertEquals(View.GONE, rows.getVisibility());
        assertTrue(host.screen().contains(main.getString(R.string.nothing)));
    }

    /**
     * Types the keyword and fires the keyboard's search action, as the search key on the keyboard
     * would.
     */
    private void search(Activity screen, String keyword) {
        EditText input = (EditText) screen.findViewById(R.id.search_et_input);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void foodsByCategoryPagedByKeywordWithDetailAndShare() throws Exception {
        MainActivity main = logIn(12002);
        FoodActivity food = tile(main, "食物百科", FoodActivity.class);
        host.run(500);
        RecyclerView types = (RecyclerView) food.findViewById(R.id.recycler_eat_id);
        // Three food categories are shown.
        assertEquals(3, types.getAdapter().getItemCount());
        // Tapping the circle of category 0 opens the fruit list, whose first page has five foods.
        // Scrolling to the end adds the next page of two.
        row(types, 0).findViewById(R.id.view_circle_id).performClick();
        FoodListActivity list = host.waitFor(FoodListActivity.class, 3000);
        host.run(500);
        assertEquals("水果", text(list, R.id.id_text_title));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler_eat_id);
        assertEquals("苹果,香蕉,西瓜,榴莲,山楂", titles(rows, R.id.foodListNameId));
        scrollToEnd(rows);
        assertEquals("苹果,香蕉,西瓜,榴莲,山楂,柿子,桂圆", titles(rows, R.id.foodListNameId));

        row(rows, 3).performClick(); // 西瓜
        FoodDetailActivity detail = host.waitFor(FoodDetailActivity.class, 3000);
        host.run(500);
        assertEquals("西瓜", text(detail, R.id.id_text_title));
        // The four eating labels are read in order: pregnancy, confinement, lactation and baby.
        // The expected string joins the same four resources in that order.
        assertEquals(main.getString(R.string.lesseat) + main.getString(R.string.lesseat) + main.getString(R.string.canoteat)
                        + main.getString(R.string.caneat), text(detail, R.id.id_text_pregnantCaneat)
                        + text(detail, R.id.id_text_confinementCaneat) + text(detail, R.id.id_text_lactationCaneat)
                        + text(detail, R.id.id_text_babyCaneat));
        assertEquals("性寒，少吃 不要吃冰镇的", text(detail, R.id.confinement_desc_id) + " " + text(detail, R.id.tips_text_id));
        assertEquals("妈妈和宝宝能不能吃西瓜——安禾告诉你 https://app.example/share/food.jspx?id=1203", share(detail, R.id.id_share));
        back(detail);
        back(host.waitFor(FoodListActivity.class, 3000));

        food = host.waitFor(FoodActivity.class, 3000);
        // A search with a single match opens that food's detail screen directly.
        search(food, "苹果"); // one match: its detail
        host.waitFor(FoodDetailActivity.class, 3000);
        host.run(500);
        assertEquals("苹果", text(host.current(), R.id.id_text_title));
        back(host.current());
        // A search with several matches opens the list screen titled with the search-result
        // string.
        search(host.waitFor(FoodActivity.class, 3000), "瓜"); // more: the list
        list = host.waitFor(FoodListActivity.class, 3000);
        host.run(500);
        assertEquals(main.getString(R.string.searchResult), text(list, R.id.id_text_title));
        assertEquals("西瓜,苦瓜", titles((RecyclerView) list.findViewById(R.id.recycler_eat_id), R.id.foodListNameId));
        back(list);
        // An empty keyword still opens the list, and its error line quotes the empty keyword.
        search(host.waitFor(FoodActivity.class, 3000), ""); // none
        list = host.waitFor(FoodListActivity.class, 3000);
        host.run(300);
        assertEquals("没有找到\"\"的相关结果", text(list, R.id.errorId));
    }

    @Test
    public void classCircleTileWithSeveralCirclesOpensThePickerAndAChat() throws Exception {
        // User 12001 belongs to two circles, so the tile opens the circle picker instead of a
        // chat.
        ClassCircleActivity circles = tile(logIn(12001), "班级圈", ClassCircleActivity.class);
        host.run(500);
        RecyclerView rows = (RecyclerView) circles.findViewById(R.id.xRecyclerView);
        assertEquals("彩虹幼儿园小一班,彩虹幼儿园兴趣班", titles(rows, R.id.title));
        // Row 2 is the second circle, so the chat receives circle 1202 in its JSON extra.
        row(rows, 2).performClick();
        ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 3000);
        assertEquals(1202, new JSONObject(chat.getIntent().getStringExtra("circleJsonStr")).getInt("circleId"));
        host.run(1000); // the chat's own requests are answered within this test
    }

    @Test
    public void classCircleTileWithOneCircleOpensItsChat() throws Exception {
        // A user with one circle skips the picker, and the tile opens that circle's chat directly.
        ChattingAndCameraListActivity chat = tile(logIn(12002), "班级圈", ChattingAndCameraListActivity.class);
        assertEquals(1203, new JSONObject(chat.getIntent().getStringExtra("circleJsonStr")).getInt("circleId"));
        host.run(1000); // the chat's own requests are answered within this test
    }

    @Test
    public void classCircleTileWithoutCirclesSaysNoneJoined() throws Exception {
        // With no circles, the tap stays on the main screen, and the only result is the toast.
        tile(logIn(12004), "班级圈", MainActivity.class);
        host.run(500);
        assertEquals("您还没有加入任何班级圈子", toast());
    }
}
