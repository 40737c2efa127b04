/*
 * Exercises the me tab end to end as seeded users. It covers the profile shown, edits to sex,
 * relation, birthday, city, names, phone and head image, and third-party binding. It also covers
 * settings (cache, feedback, about page), family members with invitations, and the upgrade dialog.
 * Before each test, restoreUser puts the user's record back to its first-seen state, so one test's
 * edits don't leak into the next. Most checks look in three places: the views, UserSession, and
 * the backend record from seedUser. Pictures answers MediaStore queries for the photo picker, and
 * helpers read the latest dialog, the backend log and started intents.
 */
package com.pelbevio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.common.base.CropHeadImageActivity;
import com.pelbevio.common.citypicker.CityPickerActivity;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.photopicker.PhotoPickerActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.widget.CustomUpgradeDialog;
import com.pelbevio.common.widgets.NumberProgressBar;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.login.MainActivity;
import com.pelbevio.me.ChildNameActivity;
import com.pelbevio.me.MeFragment;
import com.pelbevio.me.NickNameActivity;
import com.pelbevio.me.PhoneActivity;
import com.pelbevio.me.UserInfoActivity;
import com.pelbevio.me.aboutme.AboutUsActivity;
import com.pelbevio.me.aboutme.MySettingActivity;
import com.pelbevio.me.aboutme.OpinionActivity;
import com.pelbevio.me.familyMembers.FamilyMemberProfile;
import com.pelbevio.me.familyMembers.FamilyMembersActivity;
import com.pelbevio.me.familyMembers.InviteFamilyMemberActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "The me tab": each job from the launcher, logged in, through the real screens and the stand-ins. */
public class MeTabTest extends AppTest {
    private static final String PHONE = "13800000007";
    /** The seeded record of the user these tests sign in as, restored before each test. */
    private static String seeded;

    @Before
    public void restoreUser() throws Exception {
        // seedUser returns the record the backend serves, so putting values into it changes what
        // the app loads next.
        JSONObject user = seedUser(1007);
        // The first call saves the record as text. Parsing that text again each time gives fresh
        // nested objects, so restoring never shares arrays such as thirdUser with the live record.
        if (seeded == null) seeded = user.toString();
        JSONObject original = new JSONObject(seeded);
        for (Iterator<String> keys = original.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Writes back every key of the snapshot except the token, which stays as the current
            // one. Keys added after the snapshot are not removed.
            if (!key.equals("token")) user.put(key, original.get(key));
        }
    }

    private MainActivity logIn(String phone) {
        return logIn(phone, "123456");
    }

    /** Opens the me tab and returns its view. */
    private View meTab(MainActivity main) {
        // Tab index 2 is the me tab, and the 300 ms run lets its fragment create its view.
        tab(main, 2);
        host.run(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) return f.getView();
        }
        throw new AssertionError("no me tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** Taps the list's row with the text. */
    private static void pickRow(ListView list, String label) {
        // Compares String.valueOf of each adapter item, so any item whose toString is the label
        // matches. The click passes a null view, with position and id both equal to the index.
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void meTabShowsStoredProfile() {
        View me = meTab(logIn(PHONE));
        assertEquals("小树妈妈", text(me, R.id.id_text_nickname));
        assertEquals("小树妈妈", text(me, R.id.id_nickname));
        assertEquals(PHONE, text(me, R.id.id_edit_phonNo));
        assertEquals("小树", text(me, R.id.id_childName));
        assertEquals("男", text(me, R.id.id_edit_sex));
        assertEquals("妈妈", text(me, R.id.id_edit_relation));
        assertEquals("2019-03-08", text(me, R.id.id_text_birthdate));
        assertEquals("上海市", text(me, R.id.city_text));
    }

    @Test
    public void sexRelationBirthdayAndCityShowAtOnceAndAfterANewStart() throws Exception {
        MainActivity main = logIn(PHONE);
        View me = meTab(main);
        // Choosing the radio button is enough to save. The 800 ms run covers the request and its
        // toast.
        me.findViewById(R.id.sex_layout).performClick();
        dialog().findViewById(R.id.radioGroupButtonWomen).performClick();
        host.run(800);
        assertEquals(main.getString(R.string.sexUpdateSucess), toast());

        me.findViewById(R.id.relation_layout).performClick();
        pickRow(find(dialog(), ListView.class), "外婆");
        host.run(800);
        assertEquals(main.getString(R.string.relationUpdateSucess), toast());

        me.findViewById(R.id.id_text_birthdate).performClick();
        host.run(200);
        // Month 5 is June because DatePicker months are zero-based, hence 06 in the expected text.
        find(dialog(), DatePicker.class).updateDate(2018, 5, 1);
        button(dialog(), main.getString(R.string.slide_date_time_ok)).performClick();
        host.run(800);
        assertEquals(main.getString(R.string.birthdayUpdateSucess), toast());

        me.findViewById(R.id.cityPicker).performClick();
        CityPickerActivity picker = host.waitFor(CityPickerActivity.class, 3000);
        // Types the search text and takes result row 0, after which the picker returns to
        // MainActivity.
        type(picker, R.id.citypicker_search, "beijing");
        ((ListView) picker.findViewById(R.id.citypicker_list)).performItemClick(null, 0, 0);
        host.waitFor(MainActivity.class, 3000);
        host.run(800);

        String[] shown = {"女", "外婆", "2018-06-01", "北京市"};
        int[] ids = {R.id.id_edit_sex, R.id.id_edit_relation, R.id.id_text_birthdate, R.id.city_text};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(me, ids[i]));
        JSONObject stored = seedUser(1007);
        // The backend keeps the city as its code, 110100, while the tab shows the name.
        assertEquals("女 外婆 2018-06-01 110100", stored.getString("sex") + " " + stored.getString("relation") + " "
                + stored.getString("birthday") + " " + stored.getString("city"));

        // A new host starts from the launcher without signing in, so all four values must come
        // back from what was saved.
        host = new stub.AppHost();
        me = meTab(host.launch().waitFor(MainActivity.class, 6000));
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(me, ids[i]));
    }

    @Test
    public void nickNameAndChildNameAreEditedAndAnEmptyOneRefused() throws Exception {
        MainActivity main = logIn(PHONE);
        View me = meTab(main);
        me.findViewById(R.id.nickName_layout).performClick();
        NickNameActivity nick = host.waitFor(NickNameActivity.class, 3000);
        // An empty nickname is refused with a toast, and the screen stays open.
        type(nick, R.id.nickName, "");
        click(nick, R.id.saveText);
        host.run(800);
        assertEquals("昵称不能为空", toast());
        assertTrue(host.current() == nick);
        type(nick, R.id.nickName, "树妈");
        click(nick, R.id.saveText);
        // Saving closes the screen back to MainActivity, and the tab already shows the new name
        // without being reopened.
        host.waitFor(MainActivity.class, 3000);
        assertEquals(main.getString(R.string.nickName_modify_hint), toast());

        me.findViewById(R.id.childName_layout).performClick();
        ChildNameActivity child = host.waitFor(ChildNameActivity.class, 3000);
        type(child, R.id.childName, "小树苗");
        click(child, R.id.saveText);
        host.waitFor(MainActivity.class, 3000);
        assertEquals(main.getString(R.string.childName_modify_hint), toast());
        assertEquals("树妈 树妈 小树苗", text(me, R.id.id_text_nickname) + " " + text(me, R.id.id_nickname) + " "
                + text(me, R.id.id_childName));
        // The change shows in the views, in UserSession's cached info, and in the backend record
        // alike.
        assertEquals("树妈 小树苗", UserSession.getUserInfo().getString("nickName") + " " + UserSession.getUserInfo().getString("childName"));
        assertEquals("树妈 小树苗", seedUser(1007).getString("nickName") + " " + seedUser(1007).getString("childName"));
    }

    /** The code the SMS gateway stand-in last sent to the phone. */
    private String smsCode(String phone) {
        // Scans the backend log from the newest entry back, so a number that got two codes yields
        // the later one. Returns what follows the "SMS to <phone>: " prefix.
        for (int i = backend.log.size() - 1; i >= 0; i--) {
            if (backend.log.get(i).startsWith("SMS to " + phone + ": ")) return backend.log.get(i).substring(("SMS to " + phone + ": ").length());
        }
        throw new AssertionError("no SMS to " + phone);
    }

    @Test
    public void phoneIsChangedWithTheSmsCode() throws Exception {
        MainActivity main = logIn("13800000008"); // the family member, whom no other test signs in as
        View me = meTab(main);
        me.findViewById(R.id.phone_layout).performClick();
        PhoneActivity phone = host.waitFor(PhoneActivity.class, 3000);
        type(phone, R.id.phoneNew, "13900000008");
        // Asking for a code makes the backend log an SMS to the new number, which smsCode then
        // reads back.
        click(phone, R.id.id_text_authBtn);
        host.run(800);
        type(phone, R.id.authenticode, smsCode("13900000008"));
        click(phone, R.id.saveBtn);
        host.waitFor(MainActivity.class, 3000);
        assertEquals(main.getString(R.string.loginUser_modify_hint), toast());
        assertEquals("13900000008", text(me, R.id.id_edit_phonNo));
        // User 1008's backend record now carries the new phone.
        assertEquals("13900000008", seedUser(1008).getString("phone"));
    }

    @Test
    public void phoneChangeWithoutOrWithAWrongCodeIsRefused() {
        MainActivity main = logIn(PHONE);
        meTab(main).findViewById(R.id.phone_layout).performClick();
        PhoneActivity phone = host.waitFor(PhoneActivity.class, 3000);
        type(phone, R.id.phoneNew, "13900000003");
        // Saving before any code was asked for gives the authenticode_alter toast.
        click(phone, R.id.saveBtn);
        assertEquals(main.getString(R.string.authenticode_alter), toast());
        click(phone, R.id.id_text_authBtn);
        host.run(800);
        // The typed code always differs from the one sent: 111111 if the sent code is 000000,
        // otherwise 000000.
        type(phone, R.id.authenticode, "000000".equals(smsCode("13900000003")) ? "111111" : "000000"); // not the one sent
        click(phone, R.id.saveBtn);
        host.run(800);
        assertEquals("验证码错误", toast());
        assertTrue(host.current() == phone);
        // The session still holds the old phone.
        assertEquals(PHONE, UserSession.getUserInfo().optString("phone"));
    }

    /** The device's pictures as MediaStore answers the photo picker: the rows inserted, newest first. */
    public static class Pictures extends ContentProvider {
        /**
         * Keeps the inserted ContentValues in insertion order. query walks them backward, so the
         * newest comes first.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the projection asked for. Each value is looked up by column name, so
            // a column missing from the ContentValues gives null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) row[j] = rows.get(i).get(projection[j]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert gets 1 and the second 2.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as JPEG.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted or updated here; both methods report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void headImageIsPickedCroppedUploadedAndShownFullScreen() throws Exception {
        // Puts one picture into the gallery the photo picker reads.
        devicePhotos("child.jpg");

        MainActivity main = logIn(PHONE);
        View me = meTab(main);
        me.findViewById(R.id.id_linearlayout_info).performClick();
        UserInfoActivity info = host.waitFor(UserInfoActivity.class, 3000);
        click(info, R.id.id_layout_headimg_upload);
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 3000);
        ((GridView) picker.findViewById(R.id.photopicker_grid)).performItemClick(null, 1, 1);
        click(picker, R.id.photopicker_done);
        CropHeadImageActivity crop = host.waitFor(CropHeadImageActivity.class, 3000);
        host.run(200);
        // Fires the crop screen's done menu item as a tap in the action bar would.
        shadowOf(crop).clickMenuItem(R.id.done);
        host.waitFor(UserInfoActivity.class, 3000);
        // Gives 1.5 s for the upload and the save that follows it.
        host.run(1500);
        assertEquals("头像上传成功", toast());
        // The URL the backend stored is the same one the session now holds.
        String url = seedUser(1007).getString("headImageUrl");
        assertEquals(url, UserSession.getUserInfo().getString("headImageUrl"));
        Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.id_img_headimg)).getDrawable()).getBitmap();
        // The picture shown is the cropped bitmap, 200 by 200 pixels.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());

        click(info, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        me.findViewById(R.id.id_img_head).performClick();
        host.run(1500);
        // The full-screen viewer is an ImagePagerFragment tagged with its class name. Its paths
        // argument holds exactly the head image URL.
        Fragment pager = main.getSupportFragmentManager().findFragmentByTag(ImagePagerFragment.class.getName());
        assertTrue(pager.isVisible());
        assertEquals(Collections.singletonList(url), pager.getArguments().getStringArrayList(ImagePagerFragment.ARG_PATHS));
        assertNotNull(find(pager.getView(), ImageView.class).getDrawable()); // loaded from the storage stand-in
    }

    @Test
    public void thirdPartyAccountIsBoundAndUnbound() throws Exception {
        // The property supplies the third-party account id and name that the bind flow receives.
        // It is cleared in finally, so later tests see no account.
        System.setProperty("stub.share.user.Wechat", "wx1003,树妈微信");
        try {
            meTab(logIn(PHONE)).findViewById(R.id.id_linearlayout_info).performClick();
            UserInfoActivity info = host.waitFor(UserInfoActivity.class, 3000);
            click(info, R.id.weixin_layout);
            host.run(800);
            assertEquals("账号绑定成功", toast());
            assertEquals("树妈微信", text(info, R.id.id_edit_weixin));
            // The stored openId is the account id with a wx- prefix.
            assertEquals("wx-wx1003", seedUser(1007).getJSONArray("thirdUser").getJSONObject(0).getString("openId"));
            click(info, R.id.weixin_layout);
            // Unbinding asks for confirmation first.
            button(dialog(), "确认").performClick();
            host.run(800);
            assertEquals("账号解除成功", toast());
            assertEquals("未绑定", text(info, R.id.id_edit_weixin));
            // The backend list and the session list are both empty after unbinding.
            assertEquals(0, seedUser(1007).getJSONArray("thirdUser").length());
            assertEquals("[]", UserSession.getUserInfo().getJSONArray("thirdUser").toString());
        } finally {
            System.clearProperty("stub.share.user.Wechat");
        }
    }

    @Test
    public void bindingWithoutTheWechatAppSaysSo() throws Exception {
        meTab(logIn(PHONE)).findViewById(R.id.id_linearlayout_info).performClick();
        UserInfoActivity info = host.waitFor(UserInfoActivity.class, 3000);
        click(info, R.id.weixin_layout);
        host.run(300);
        // With no account property set, binding fails with the qqSinaWeboException toast and
        // nothing is stored.
        assertEquals(info.getString(R.string.qqSinaWeboException), toast());
        assertEquals(0, seedUser(1007).getJSONArray("thirdUser").length());
    }

    @Test
    public void settingsShowAndClearTheCacheSendFeedbackAndShowTheAboutPage() throws Exception {
        // Storage permissions are granted up front so the settings screen can measure and delete
        // the cache.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = logIn(PHONE);
        File cached = new File(CacheDirs.imageCacheDir, "cached.jpg");
        try (RandomAccessFile file = new RandomAccessFile(cached, "rw")) {
            // 1572864 bytes is 1.5 × 1048576, which the settings screen shows as 1.5M.
            file.setLength(1572864);
        }
        meTab(main).findViewById(R.id.setting_layout).performClick();
        MySettingActivity settings = host.waitFor(MySettingActivity.class, 3000);
        assertEquals("1.5M", text(settings, R.id.id_edit_cach));
        click(settings, R.id.cach_layout);
        // Confirming clears the cache at once: the size reads 0M and the file is gone.
        button(dialog(), "确认").performClick();
        assertEquals("0M", text(settings, R.id.id_edit_cach));
        assertFalse(cached.exists());

        click(settings, R.id.id_linearlayout_opinion);
        OpinionActivity opinion = host.waitFor(OpinionActivity.class, 3000);
        // The send button stays disabled until some text is typed.
        assertFalse(opinion.findViewById(R.id.id_fa_send).isEnabled());
        type(opinion, R.id.id_editText_opinionContext, "希望增加夜间模式");
        assertTrue(opinion.findViewById(R.id.id_fa_send).isEnabled());
        click(opinion, R.id.id_fa_send);
        host.waitFor(MySettingActivity.class, 3000);
        assertEquals("感谢您的反馈", toast());
        // The backend log records the feedback under the user's id.
        assertTrue(backend.log.contains("feedback from 1007: 希望增加夜间模式"));

        click(settings, R.id.id_linearlayout_aboutme);
        AboutUsActivity about = host.waitFor(AboutUsActivity.class, 3000);
        String url = shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("http://http.childcare-app.example/aboutUs.jspx?version=1.0", url);
        // Fetches the loaded URL and reads it whole: the \A delimiter matches only at the start of
        // input, so next() returns everything.
        try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>关于我们</h1>"));
        }
    }

    /** The last intent with the action that the app started (outside apps' intents are not run by the host). */
    private static Intent started(String action) {
        Intent found = null;
        // Drains Robolectric's queue of started activity intents and keeps the last one whose
        // action matches. Since the queue is drained, a later call sees only intents started after
        // this one, and null comes back when none matched.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    @Test
    public void familyMembersAreListedShownAndInvitedByTextMessage() throws Exception {
        // SEND_SMS is granted so the invite can go out as a text message.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        meTab(logIn(PHONE)).findViewById(R.id.familyLayout).performClick();
        FamilyMembersActivity family = host.waitFor(FamilyMembersActivity.class, 3000);
        host.run(800);
        RecyclerView list = (RecyclerView) family.findViewById(R.id.xRecyclerView);
        // The first child is the one member on record.
        assertEquals("小树爸爸", text(list.getChildAt(0), R.id.id_text_nickname));
        list.getChildAt(0).findViewById(R.id.familyMemberLayout).performClick();
        FamilyMemberProfile profile = host.waitFor(FamilyMemberProfile.class, 3000);
        host.run(800);
        assertEquals("小树爸爸 爸爸 小树 上海市", text(profile, R.id.id_nickname) + " " + text(profile, R.id.id_edit_relation) + " "
                + text(profile, R.id.id_childName) + " " + text(profile, R.id.city_text));
        click(profile, R.id.id_fa_back);
        host.waitFor(FamilyMembersActivity.class, 3000);

        click(family, R.id.action);
        InviteFamilyMemberActivity invite = host.waitFor(InviteFamilyMemberActivity.class, 3000);
        type(invite, R.id.nickName, "小树奶奶");
        type(invite, R.id.phoneNo, "13800000009");
        // Nickname and phone alone leave the button disabled; a relation must be picked as well.
        assertFalse(invite.findViewById(R.id.action).isEnabled());
        click(invite, R.id.relation);
        pickRow(find(dialog(), ListView.class), "奶奶");
        assertTrue(invite.findViewById(R.id.action).isEnabled());
        click(invite, R.id.action);
        host.run(800);
        // The dialog's message option starts an ACTION_SENDTO intent, which the host does not run.
        dialog().findViewById(R.id.id_fa_message).performClick();
        host.waitFor(FamilyMembersActivity.class, 3000);
        Intent sms = started(Intent.ACTION_SENDTO);
        assertEquals("smsto:13800000009", sms.getDataString());
        // The message body includes the new account.
        assertTrue(sms.getStringExtra("sms_body").contains("账号:13800000009"));
        host.run(800);
        // Back on the list, the new member appears as a second row.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("小树奶奶", text(list.getChildAt(1), R.id.id_text_nickname));
    }

    /** Logs in while the version check offers a newer version; returns the upgrade dialog shown. */
    private CustomUpgradeDialog upgradeOffered() throws Exception {
        // Raising the backend's versionName above 1.0 makes the version check after login offer an
        // update. The 3 s run lets the dialog show. The finally block puts back 1.0 even if log-in
        // throws, so later tests see no offer.
        backend.seed.getJSONObject("version").put("versionName", "9.9");
        try {
            MainActivity main = logIn(PHONE);
            host.run(3000);
            return (CustomUpgradeDialog) main.getSupportFragmentManager().findFragmentByTag(CustomUpgradeDialog.TAG);
        } finally {
            backend.seed.getJSONObject("version").put("versionName", "1.0");
        }
    }

    @Test
    public void upgradeDownloadsThePackageWithProgressThenStartsTheInstaller() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CustomUpgradeDialog upgrade = upgradeOffered();
        View view = upgrade.getView();
        view.findViewById(R.id.positiveButton).performClick();
        // After 2 s the dialog shows a NumberProgressBar, and the install intent is already in the
        // queue. Its data uses the app's FileProvider authority.
        host.run(2000);
        assertNotNull(find(view, NumberProgressBar.class)); // in place of the message
        Intent install = started(Intent.ACTION_VIEW); // started when the progress reaches 100
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.pelbevio.fileprovider", install.getData().getAuthority());
        // The saved file holds the 65536 bytes the backend served.
        assertEquals(65536, upgrade.getApkFile().length()); // the stand-in's package
    }

    @Test
    public void upgradeIsDisabledWhenStorageIsRefused() throws Exception {
        CustomUpgradeDialog upgrade = upgradeOffered();
        View upgradeButton = upgrade.getView().findViewById(R.id.positiveButton);
        upgradeButton.performClick(); // before the storage request is answered
        host.run(2000);
        assertTrue(upgradeButton.isEnabled()); // nothing to save to: the download fails and may be asked again
        MainActivity main = (MainActivity) upgrade.getActivity();
        // The denial is delivered by calling onRequestPermissionsResult directly, with request
        // code 0.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED}); // the user's answer to the dialog's request
        assertEquals(main.getString(R.string.upgrade_apk_write_permissionDenied), toast());
        // After the denial the button stays disabled.
        assertFalse(upgrade.getView().findViewById(R.id.positiveButton).isEnabled());
    }

    @Test
    public void familyListWithoutMembersSaysSo() {
        // This user has no family members, so the error tips show the nothing text in place of a
        // list.
        meTab(logIn("13800000001")).findViewById(R.id.familyLayout).performClick();
        FamilyMembersActivity family = host.waitFor(FamilyMembersActivity.class, 3000);
        host.run(800);
        assertTrue(family.findViewById(R.id.errorTips).isShown());
        assertEquals(family.getString(R.string.nothing), text(family, R.id.errorText));
    }
}
