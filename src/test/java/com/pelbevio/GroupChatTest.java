/*
 * Drives group-chat scenarios end to end. The app is logged in and its circle chat screen opened,
 * while Member objects act as other circle members over raw sockets to the chat server, exchanging
 * newline-delimited JSON frames. Each test has the app send something (voice, photos, video, text,
 * a sign-in, a revoke) and checks what the member receives and what the storage server holds. It
 * then has the member send something and checks the chat table, the list rows and the screens they
 * open. Waits are polling loops that keep running the app between checks, and closeMembers closes
 * every listed member's socket after each test.
 */
package com.pelbevio;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbevio.circle.ChatMessageAdapter;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.circle.GroupchatFragment;
import com.pelbevio.common.base.VideoPlayFragment;
import com.pelbevio.common.base.VideoRecordFragment;
import com.pelbevio.common.photopicker.PhotoPickerActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.videoRecorder.wxlikevideo.recorder.WXLikeVideoRecorder;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Group chat": each job between the app's user and a second member of the circle, through the real screens and the stand-ins. */
public class GroupChatTest extends AppTest {
    /**
     * Login phone of the app's user; upload keys under "chat/9001/" show that this login is user
     * 9001.
     */
    private static final String ME = "13809000001"; // 圆圆妈妈, 9001
    /**
     * Default destination of Member.say. Tests that address circle 902 pass its id explicitly.
     */
    private static final int CIRCLE = 901;
    /**
     * Filled by each Member constructor only after its heartbeat is answered, so a member whose
     * sign-in times out is never listed and its socket is not closed here.
     */
    private final List<Member> members = new ArrayList<>();

    @After
    public void closeMembers() throws Exception {
        // Closing the socket ends the member's reader thread, because its readLine then fails or
        // returns null.
        for (Member m : members) m.socket.close();
    }

    /** A second member: a plain socket client of the chat stand-in, signed in by a heartbeat with its seeded token. */
    private final class Member {
        /**
         * Sent as MSG_FROM in every frame, and used to build the token and the message ids.
         */
        final int id;
        final Socket socket;
        /**
         * Shared by the reader thread, which writes acknowledgements, and the test thread, which
         * writes messages; both go through the synchronized write.
         */
        final Writer out;
        /**
         * Filled by the reader thread and drained by next. Frames that next skips are discarded,
         * not put back.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        /**
         * Pre-incremented, so member 9002's first message id is "9002_test_1".
         */
        private int seq;

        /**
         * Connects, starts the reader, then signs in with a heartbeat and blocks until HEART_RESP
         * arrives. The reader must be running first, because only it moves incoming lines into
         * received, where next looks for the response.
         */
        Member(int id) throws Exception {
            this.id = id;
            // Opens a plain TCP connection to the chat server's port.
            socket = new Socket("chat.example", 9123);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Reads one line per server write. Each line is either a JSON array of frames or one
            // frame object, and every frame is queued.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        // A line "[{...},{...}]" yields two frames, and a line "{...}" is wrapped
                        // into a one-element array, so both shapes go through the same loop.
                        JSONArray frames = line.startsWith("[") ? new JSONArray(line) : new JSONArray().put(new JSONObject(line));
                        for (int i = 0; i < frames.length(); i++) {
                            JSONObject frame = frames.getJSONObject(i);
                            received.add(frame);
                            String type = frame.optString("MSG_TYPE");
                            // Only GROUP and REVOKE frames get a client acknowledgement. It is
                            // "<type>_RESP" with the frame's MSG_ID and MSG_TO and this member as
                            // sender; *_RESP frames are only queued.
                            if (type.equals("GROUP") || type.equals("REVOKE")) {
                                write(new JSONObject().put("MSG_ID", frame.getString("MSG_ID")).put("MSG_TO", frame.optInt("MSG_TO"))
                                        .put("MSG_FROM", id).put("MSG_TYPE", type + "_RESP"));
                            }
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            // A daemon thread left blocked in readLine does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // The heartbeat carries the token "seed-token-<id>"; the server answers it with
            // HEART_RESP, which signs the member in.
            write(new JSONObject().put("MSG_ID", id + "_hb").put("MSG_TYPE", "HEART").put("MSG_FROM", id)
                    .put("MSG_TOKEN", "seed-token-" + id).put("MSG_TIME", "2026-01-01 00:00:00.000"));
            // A null id accepts HEART_RESP with any MSG_ID. After 8 s without one, next throws and
            // the member is not added to members.
            next("HEART_RESP", null);
            members.add(this);
        }

        /**
         * Synchronized on the member, so an acknowledgement and a message never interleave on the
         * stream. The trailing newline ends the frame for line-based readers, and flush sends it
         * at once.
         */
        synchronized void write(JSONObject frame) throws Exception {
            out.write(frame.toString() + "\n");
            out.flush();
        }

        /** Says something in the circle; returns the message id. */
        String say(String type, String bodyType, String body) throws Exception {
            // Addresses the default circle.
            return say(CIRCLE, type, bodyType, body);
        }

        /**
         * Sends the frame with MSG_TO_USER 0, MSG_TO set to the circle and a BODY of BODY_TYPE and
         * BODY_STR. It then waits for "<type>_RESP" with the same MSG_ID, so returning means the
         * server acknowledged it. For example, member 9002's third GROUP message gets id
         * "9002_test_3" and waits for a GROUP_RESP with that id.
         */
        String say(int circle, String type, String bodyType, String body) throws Exception {
            String msgId = id + "_test_" + (++seq);
            write(new JSONObject().put("MSG_ID", msgId).put("MSG_FROM", id).put("MSG_TO_USER", 0).put("MSG_TO", circle)
                    .put("MSG_TIME", now()).put("MSG_TYPE", type)
                    .put("BODY", new JSONObject().put("BODY_TYPE", bodyType).put("BODY_STR", body)));
            next(type + "_RESP", msgId);
            return msgId;
        }

        /** The next frame of the type (and id, if given) this member received, waiting while the app runs. */
        JSONObject next(String type, String msgId) throws Exception {
            // A wall-clock deadline of 8 s per call.
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end) {
                // Polls in 50 ms slices, so the loop can run the app between polls.
                JSONObject frame = received.poll(50, TimeUnit.MILLISECONDS);
                // Matches the type exactly, and the id only when one is given. Non-matching frames
                // are dropped here, so callers must ask for frames in the order they arrive.
                if (frame != null && frame.optString("MSG_TYPE").equals(type) && (msgId == null || msgId.equals(frame.optString("MSG_ID")))) {
                    return frame;
                }
                // Runs the app for 20 ms only when host exists and the caller is on the main
                // looper's thread; on any other thread the loop just waits on the queue.
                if (host != null && Thread.currentThread() == Looper.getMainLooper().getThread()) host.run(20);
            }
            throw new AssertionError("member " + id + " got no " + type + " " + msgId);
        }

        /** The next GROUP frame of the body type. */
        JSONObject heard(String bodyType) throws Exception {
            // Every GROUP frame of another body type is consumed and lost. Each next call has its
            // own 8 s, so the wait ends 8 s after the last unrelated GROUP frame.
            for (JSONObject frame; ; ) {
                if ((frame = next("GROUP", null)).getJSONObject("BODY").optString("BODY_TYPE").equals(bodyType)) return frame;
            }
        }
    }

    private static String now() {
        // Same millisecond pattern as the heartbeat's MSG_TIME, in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /** Logs in, opens the circles tab and the circle's chat screen. */
    private ChattingAndCameraListActivity openCircle(String phone, String name) {
        // All seeded users share this password, and the app gets 1.5 s after login before the tab
        // at index 1 is opened.
        MainActivity main = logIn(phone, "123456");
        host.run(1500);
        tab(main, 1);
        host.run(500);
        return openCircleFromTab(main, name);
    }

    /**
     * Depth-first text of every TextView under the view, one line each. Callers use contains, so a
     * check for "2" matches any text with that digit.
     */
    private static String texts(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView) s.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static RecyclerView messageList(ChattingAndCameraListActivity chat) {
        // Looks up the group-chat fragment's list inside the chat activity.
        return (RecyclerView) chat.getSupportFragmentManager().findFragmentById(R.id.id_fragment_groupchat).getView()
                .findViewById(R.id.xrecyclerView);
    }

    private static List<ContentValues> shown(ChattingAndCameraListActivity chat) {
        // The rows the adapter binds, as ContentValues with columns such as MSG_ID, MSG_CONTENT
        // and STATUS.
        return ((ChatMessageAdapter) messageList(chat).getAdapter()).getMessages();
    }

    /** The row of the message as the list shows it. */
    private static View row(ChattingAndCameraListActivity chat, String msgId) {
        RecyclerView list = messageList(chat);
        List<ContentValues> messages = shown(chat);
        for (int i = 0; i < messages.size(); i++) {
            if (msgId.equals(messages.get(i).getAsString("MSG_ID"))) {
                // scrollToPosition alone creates no view holder. The measure and layout below bind
                // the row so findViewHolderForAdapterPosition can return it.
                list.scrollToPosition(i);
                // A fixed 480 by 800 exact size, so layout does not depend on any window.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                assertNotNull("row " + msgId + " not laid out", holder);
                return holder.itemView;
            }
        }
        // Lists the shown rows to make a missing id easy to spot.
        throw new AssertionError("no row " + msgId + " in " + messages);
    }

    /** The stored row of the message in the chat table, or null. */
    private static ContentValues stored(String msgId) {
        // Reads the logged-in user's chat table with the id as a bound argument. Only the first
        // matching row is returned, and try-with-resources closes the cursor.
        try (Cursor c = AppDatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "select * from " + UserSession.getChatMessageTable() + " where MSG_ID = ?", new String[]{msgId})) {
            if (!c.moveToFirst()) return null;
            ContentValues row = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    /** My own last message row in the list. */
    private static ContentValues lastShown(ChattingAndCameraListActivity chat) {
        List<ContentValues> messages = shown(chat);
        // Throws when the list is empty.
        return messages.get(messages.size() - 1);
    }

    /** Lets the app's clock (its timers and delayed posts) run ahead. */
    private void elapse(long millis) {
        // idleFor advances the main looper's clock by millis and runs the delayed tasks that fall
        // due. The following 300 ms of host.run lets the work they start finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(300);
    }


    /** Puts a file into the storage stand-in as the member's app does (the OSS SDK's PUT); returns the object key. */
    private static String upload(int userId, String name, byte[] data) throws Exception {
        // The key is "chat/<userId>/<name>", so upload(9002, "hello.wav", ...) stores
        // "chat/9002/hello.wav" in the pelbevio bucket path.
        String key = "chat/" + userId + "/" + name;
        HttpURLConnection put = (HttpURLConnection) new URL("http://oss.example:8090/pelbevio/" + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(data);
        // Asking for the response code completes the request; anything but 200 fails the test.
        assertEquals(200, put.getResponseCode());
        return key;
    }

    /** The object the storage stand-in holds under the key. */
    private static byte[] download(String key) throws Exception {
        // A plain GET of the same bucket path that upload writes to.
        try (InputStream in = new URL("http://oss.example:8090/pelbevio/" + key).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies byte by byte until read returns -1.
            for (int b; (b = in.read()) >= 0; ) out.write(b);
            return out.toByteArray();
        }
    }

    private static byte[] jpeg(int color) {
        // A solid 64 by 48 image. The camera check later expects this width back.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90, so BitmapFactory can decode it after a round trip through storage.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] data) throws Exception {
        // Creates missing directories, then overwrites any existing file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void grant(String... permissions) {
        // Grants the permissions to the application, so the app's runtime checks pass without a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Waits until the list shows a message with the id (the receiver has it, media downloaded). */
    private ContentValues waitShown(ChattingAndCameraListActivity chat, String msgId) {
        // A one-element array, because the lambda cannot assign a local variable.
        ContentValues[] found = new ContentValues[1];
        until(() -> {
            // Iterates over a copy, so the adapter's list can change while it is checked. If the
            // id appears twice, the last match wins.
            for (ContentValues m : new ArrayList<>(shown(chat))) if (msgId.equals(m.getAsString("MSG_ID"))) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    private static void touch(View view, int action) {
        // Touch at (5, 5) with zero down and event times. The same view can be pressed and
        // released in separate calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    /** The chat screen's fragment of the type (pager, recorder, player), or null. */
    private static <T extends Fragment> T fragment(ChattingAndCameraListActivity chat, Class<T> type) {
        // Searches only the activity's top-level fragments, not child fragments, and returns the
        // first instance of the type.
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    private static String text(View view, int id) {
        // Throws if the view with the id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the plus panel and taps one of its items. */
    private void plus(ChattingAndCameraListActivity chat, int item) {
        // The panel must be open before its items can be found, hence the 300 ms pause between the
        // two clicks.
        click(chat, R.id.editor_more);
        host.run(300);
        chat.findViewById(item).performClick();
        host.run(300);
    }

    @Test
    public void voiceIsRecordedUploadedSentAndTheReceivedOnePlayedAndMarkedHeard() throws Exception {
        // Granted before the screen opens, so the voice key shows the record button instead of
        // asking.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The member signs in before the app logs in, so it is connected when the app starts
        // sending.
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        click(chat, R.id.editor_voice);
        View record = chat.findViewById(R.id.editor_voiceRecord);
        assertEquals(View.VISIBLE, record.getVisibility());
        touch(record, MotionEvent.ACTION_DOWN);
        // A release right after the press is refused as too short, as the refusal test shows.
        host.run(1200); // held for more than a second
        touch(record, MotionEvent.ACTION_UP);
        JSONObject sound = teacher.heard("SOUND");
        String key = sound.getJSONObject("BODY").getString("BODY_STR");
        // The app uploads under its own user's prefix with a .wav name.
        assertTrue(key, key.startsWith("chat/9001/") && key.endsWith(".wav"));
        // The uploaded clip starts with the WAV container tag.
        assertEquals("RIFF", new String(download(key), 0, 4, StandardCharsets.US_ASCII)); // the clip, uploaded

        List<String> played = new ArrayList<>();
        String[] local = new String[1];
        // Records, for each source the player opens, whether it is the received message's local
        // file. local[0] is set later, so the comparison uses the path known at play time. A 2000
        // ms clip is reported.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.equals(DataSource.toDataSource(Uri.parse(local[0]).toString())) ? "the clip" : "other");
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        // The member stores the same bytes under its own key and announces that key.
        String theirs = teacher.say("GROUP", "SOUND", upload(9002, "hello.wav", download(key)));
        ContentValues received = waitShown(chat, theirs);
        // For a received voice message, MSG_CONTENT holds the local path it was downloaded to.
        local[0] = received.getAsString("MSG_CONTENT");
        assertTrue(local[0], new File(local[0]).exists()); // downloaded before it is shown
        // Before playing, the stored IS_HEARD is 1; after the tap it must be 0.
        assertEquals(1, (int) stored(theirs).getAsInteger("IS_HEARD"));
        // Tapping the voice body plays it.
        row(chat, theirs).findViewById(R.id.voiceMessageBody_layout).performClick();
        host.run(300);
        assertTrue(played.toString(), played.contains("the clip"));
        assertEquals(0, (int) stored(theirs).getAsInteger("IS_HEARD"));
    }

    @Test
    public void photosArePickedOrTakenCompressedUploadedAndTheReceivedOnesOpenFullScreen() throws Exception {
        devicePhotos("park0.jpg", "park1.jpg");
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        plus(chat, R.id.picture);
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 3000);
        GridView grid = (GridView) picker.findViewById(R.id.photopicker_grid);
        // Selects the first two cells; the done button then sends both.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        click(picker, R.id.photopicker_done);
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        // Each selection arrives as its own IMG frame, a decodable JPEG under the app user's
        // prefix.
        for (int i = 0; i < 2; i++) {
            String key = teacher.heard("IMG").getJSONObject("BODY").getString("BODY_STR");
            assertTrue(key, key.startsWith("chat/9001/") && key.endsWith(".jpg"));
            byte[] image = download(key);
            assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
        }

        plus(chat, R.id.camera);
        // The camera item starts an image-capture request with an output URI instead of taking a
        // photo itself.
        Intent camera = host.outsideRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // what the camera app writes into the file behind the app's FileProvider URI
        write(new File(chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()),
                jpeg(Color.GREEN));
        // RESULT_OK with no data. The app reads the file it named in EXTRA_OUTPUT.
        host.outsideResult(Activity.RESULT_OK, null);
        byte[] taken = download(teacher.heard("IMG").getJSONObject("BODY").getString("BODY_STR"));
        // The taken photo arrives decodable and 64 px wide, the width written.
        assertEquals(64, BitmapFactory.decodeByteArray(taken, 0, taken.length).getWidth());

        String theirs = teacher.say("GROUP", "IMG", upload(9002, "class.jpg", jpeg(Color.YELLOW)));
        ContentValues received = waitShown(chat, theirs);
        // A received image is stored as a local file before its row is shown.
        assertTrue(new File(received.getAsString("MSG_CONTENT")).exists());
        row(chat, theirs).findViewById(R.id.id_img_message).performClick();
        host.run(500);
        Fragment pager = fragment(chat, ImagePagerFragment.class);
        assertTrue(pager.isVisible());
        // The full-screen pager is opened with a path list that includes this message's local
        // file.
        assertTrue(pager.getArguments().getStringArrayList(ImagePagerFragment.ARG_PATHS)
                .contains(received.getAsString("MSG_CONTENT")));
    }

    @Test
    public void videoIsRecordedAndSentAndTheReceivedOnePlays() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Registers a back-facing camera at index 0 so the recorder has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back); // the device's camera
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        plus(chat, R.id.video);
        VideoRecordFragment recorder = fragment(chat, VideoRecordFragment.class);
        assertTrue(recorder.isVisible());
        View button = chat.findViewById(R.id.begin);
        // With storage removed, the first press records nothing, and it is then cancelled rather
        // than released.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // no card: nothing is recorded
        touch(button, MotionEvent.ACTION_DOWN);
        elapse(400);
        touch(button, MotionEvent.ACTION_CANCEL); // and the press is cancelled
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        touch(button, MotionEvent.ACTION_DOWN);
        // With storage mounted again, a 400 ms hold on the clock starts recording.
        elapse(400); // held: recording starts
        // Reads the fragment's private field "recorder" to learn the output path; a renamed field
        // fails here.
        Field field = recorder.getClass().getDeclaredField("recorder");
        field.setAccessible(true);
        String clip = ((WXLikeVideoRecorder) field.get(recorder)).getFilePath();
        // Known bytes written to that path let the upload be compared byte for byte below.
        write(new File(clip), "ftyp-mp4-clip".getBytes(StandardCharsets.US_ASCII)); // what the camera records
        touch(button, MotionEvent.ACTION_UP);
        host.run(300);
        String key = teacher.heard("VIDEO").getJSONObject("BODY").getString("BODY_STR");
        assertTrue(key, key.endsWith(".mp4"));
        assertEquals("ftyp-mp4-clip", new String(download(key), StandardCharsets.US_ASCII));
        // The recorder fragment is removed once the clip is sent.
        assertTrue(!recorder.isAdded());

        String theirs = teacher.say("GROUP", "VIDEO", upload(9002, "dance.mp4", "dance-clip".getBytes(StandardCharsets.US_ASCII)));
        ContentValues received = waitShown(chat, theirs);
        row(chat, theirs).findViewById(R.id.id_video_message).performClick();
        host.run(500);
        VideoPlayFragment player = fragment(chat, VideoPlayFragment.class);
        assertTrue(player.isVisible());
        List<DataSource> played = new ArrayList<>();
        // Installed after the player is shown but before its surface exists, so it sees the source
        // opened on surface setup.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        TextureView video = (TextureView) player.getView().findViewById(com.pelbevio.common.R.id.id_video_message);
        // Calling the listener by hand with a new SurfaceTexture stands for the screen becoming
        // ready. The first source opened must be the received message's local file.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240); // the screen is ready
        assertEquals(DataSource.toDataSource(received.getAsString("MSG_CONTENT")), played.get(0));
    }

    /** Long-presses the message's body and returns the popup's view. */
    private View longPress(ChattingAndCameraListActivity chat, String msgId) {
        // A long click on the text body opens the message menu as a popup.
        row(chat, msgId).findViewById(R.id.textMessageBody_layout).performLongClick();
        host.run(200);
        // The latest popup the application has shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test
    public void revokedMessagesShowRevokedOnBothSidesAndDeleteIsMineAlone() throws Exception {
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        String[] mine = new String[2];
        // Sends two texts. Each id is taken from the last row, and the member's copy is consumed
        // so later waits don't pass over it.
        for (int i = 0; i < 2; i++) {
            type(chat, R.id.editor_content, "说错了" + i);
            click(chat, R.id.editor_send);
            host.run(300);
            mine[i] = lastShown(chat).getAsString("MSG_ID");
            teacher.heard("TXT");
        }
        host.run(500);
        View menu = longPress(chat, mine[0]);
        // Revoke is offered on the user's own message.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.revoke).getVisibility());
        menu.findViewById(R.id.revoke).performClick();
        // A REVOKE frame carries the revoked message's id as BODY_STR.
        JSONObject revoke = teacher.next("REVOKE", null);
        assertEquals(mine[0], revoke.getJSONObject("BODY").getString("BODY_STR"));
        host.run(500);
        // The revoked row stays in the table with MSG_TYPE changed to REVOKE.
        assertEquals("REVOKE", stored(mine[0]).getAsString("MSG_TYPE"));
        assertEquals("您撤回了一条消息", text(row(chat, mine[0]), R.id.comment));

        // A REVOKE from another member, aimed at the app user's second message.
        teacher.say("REVOKE", "TXT", mine[1]); // the admin revokes my other one
        host.run(800);
        assertEquals("REVOKE", stored(mine[1]).getAsString("MSG_TYPE"));
        // The row names the revoking member, taken from the circle's member data.
        assertEquals("\"李老师\"撤回了您一条消息", text(row(chat, mine[1]), R.id.comment));

        String theirs = teacher.say("GROUP", "TXT", "通知：周五放假");
        waitShown(chat, theirs);
        menu = longPress(chat, theirs);
        // Revoke is hidden on another member's message when the user has no admin role.
        assertEquals(View.GONE, menu.findViewById(R.id.revoke).getVisibility()); // not mine, and I am no admin
        menu.findViewById(R.id.remove).performClick();
        host.run(300);
        // Remove deletes the row from the chat table and from the list.
        assertEquals(null, stored(theirs));
        for (ContentValues m : shown(chat)) assertTrue(!theirs.equals(m.getAsString("MSG_ID")));
    }


    /** Runs the app until the condition holds, or fails after 10 s. */
    private void until(BooleanSupplier condition) {
        // Checks first, so a condition that already holds returns without running the app. Each
        // miss runs the app 50 ms until the 10 s wall-clock deadline, and the failure shows
        // host.screen().
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); host.run(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not so in time; on screen:\n" + host.screen());
        }
    }

    /** Waits until the chat table holds the message. */
    private ContentValues waitStored(String msgId) {
        until(() -> stored(msgId) != null);
        // Queries again, so the row returned is read after the wait.
        return stored(msgId);
    }

    @Test
    public void awayMessagesAreQueuedStoredAndCountedAndTheAppReconnects() throws Exception {
        // User 9003 has not logged in yet; the member's messages are acknowledged and must wait at
        // the server for him.
        Member teacher = new Member(9002);
        // 朵朵爸爸 has not been online: what the circle says waits for him, a photo too
        String text = teacher.say("GROUP", "TXT", "欢迎新同学");
        String photo = teacher.say("GROUP", "IMG", upload(9002, "welcome.jpg", jpeg(Color.CYAN)));
        // Logs in as user 9003, the user cut off and checked online below.
        MainActivity main = logIn("13809000003", "123456");
        assertEquals("欢迎新同学", waitStored(text).getAsString("MSG_CONTENT"));
        // Nested wait, because the photo row must exist before its file can be checked.
        until(() -> new File(waitStored(photo).getAsString("MSG_CONTENT")).exists()); // downloaded

        // with the chat screen closed, a new message is stored unread and counted on the circles tab and the circle's row
        tab(main, 1);
        host.run(500);
        String later = teacher.say("GROUP", "TXT", "明天春游");
        // In this table IS_READ 1 marks an unread row, as the count below uses it.
        assertEquals(1, (int) waitStored(later).getAsInteger("IS_READ"));
        host.run(500);
        int unread = 0;
        // Counts unread rows across all circles. The same number is expected on the tab and on
        // this circle's row, which holds only while every unread row is this circle's.
        try (Cursor c = AppDatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "select count(*) from " + UserSession.getChatMessageTable() + " where IS_READ = 1", null)) {
            c.moveToFirst();
            unread = c.getInt(0);
        }
        String count = String.valueOf(unread);
        // The second child of the bottom navigation is the circles tab opened by tab(main, 1).
        View tab = ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(1);
        until(() -> texts(tab).contains(count));
        assertTrue(texts(circleRow(main, "向日葵幼儿园小二班")).contains(count)); // all of them are this circle's

        // the network breaks; what is said meanwhile comes when it is back
        ChatServer.start().cutOff(9003);
        ShadowConnectivityManager network = shadowOf((ConnectivityManager)
                main.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Kept so the network can be restored after reporting none.
        NetworkInfo active = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        String meanwhile = teacher.say("GROUP", "TXT", "春游改到周六");
        host.run(500);
        network.setActiveNetworkInfo(active);
        // After the connectivity broadcast, the message sent while offline must be stored and the
        // server must show user 9003 online.
        main.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals("春游改到周六", waitStored(meanwhile).getAsString("MSG_CONTENT"));
        assertTrue(ChatServer.start().isOnline(9003));
    }


    /** The seeded circle as the backend stand-in holds it. */
    /** My sign-ins of this month in the circles, as the backend's sign path answers them. */
    private JSONArray mySigns() throws Exception {
        // Asks for user 9001's signs of the current month, as yyyyMM, with its seeded token.
        JSONObject req = new JSONObject().put("userId", 9001).put("token", seedUser(9001).getString("token"))
                .put("month", new SimpleDateFormat("yyyyMM").format(new Date()));
        return ((JSONObject) backend.post("/circle/getCircleSign.jspx", req)).getJSONArray("signs");
    }

    private JSONObject circle(int id) throws Exception {
        // Returns the seed's own JSON object, so tests that change it change what the backend
        // holds.
        JSONArray circles = backend.seed.getJSONArray("circles");
        for (int i = 0; i < circles.length(); i++) {
            if (circles.getJSONObject(i).getInt("circleId") == id) return circles.getJSONObject(i);
        }
        throw new AssertionError("no circle " + id);
    }

    /** The user's entry among the circle's members at the backend, or null. */
    private JSONObject memberEntry(int circleId, int userId) throws Exception {
        // Returns null when the user is not listed, as after a kick.
        JSONArray members = circle(circleId).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getInt("id") == userId) return members.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void locationSignInIsPostedThenAnnouncedAndASecondOneTheSameDayRefused() throws Exception {
        // Location and Wi-Fi permissions, so the sign-in item can get a position without a dialog.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        plus(chat, R.id.locaiton);
        // The sign-in is announced to the circle as a SIGNIN body with the user's name.
        assertEquals("圆圆妈妈签到", teacher.heard("SIGNIN").getJSONObject("BODY").getString("BODY_STR"));
        host.run(300);
        ContentValues mine = lastShown(chat);
        assertEquals("SIGNIN", mine.getAsString("MSG_BODY_TYPE"));
        assertEquals("圆圆妈妈签到", text(row(chat, mine.getAsString("MSG_ID")), R.id.signin));
        JSONArray signs = mySigns();
        // The backend stores the position text with the latest sign.
        assertEquals("经度 116.4039，纬度 39.9151", signs.getJSONObject(signs.length() - 1).getString("address"));

        plus(chat, R.id.locaiton);
        host.run(1000);
        // A second sign-in the same day shows a toast instead.
        assertEquals("今天已签到", toast());
        assertEquals(mine.getAsString("MSG_ID"), lastShown(chat).getAsString("MSG_ID")); // no second announcement
        // No sign is added at the backend either.
        assertEquals(signs.length(), mySigns().length());
    }

    @Test
    public void theEndOfMyMuteEnablesInputAndAKickClosesTheChatAndTheCircleLeavesTheTab() throws Exception {
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "周末亲子游");
        // Second precision, one minute from now.
        String inAMinute = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        // Mutes user 9001 in circle 902's seeded entry in place before the MUTE message announces
        // it.
        memberEntry(902, 9001).put("status", 2).put("muteEndTime", inAMinute); // the admin mutes me at the backend, then says so
        try {
            // The MUTE body is a JSON string with the end time, the target user and a duration
            // label.
            teacher.say(902, "GROUP", "MUTE", new JSONObject().put("cutOfTime", inAMinute).put("target", 9001).put("duration", "1分钟").toString());
            TextView muteLabel = (TextView) chat.findViewById(R.id.mute_label);
            until(() -> muteLabel.getVisibility() == View.VISIBLE);
            // While muted, the input bar is hidden and the mute label shows instead.
            assertEquals(View.GONE, chat.findViewById(R.id.editorContent_layout).getVisibility());
            assertTrue(muteLabel.getText().toString(), muteLabel.getText().toString().startsWith("禁言中"));
            // The backend's end is set to now before the app's clock passes the minute.
            memberEntry(902, 9001).put("muteEndTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())); // the minute is over at the backend too
            // 61 s on the clock passes the one-minute mute.
            elapse(61000);
            assertEquals(View.GONE, muteLabel.getVisibility());
            assertEquals(View.VISIBLE, chat.findViewById(R.id.editorContent_layout).getVisibility());
            // Waits until the backend entry no longer has muteEndTime.
            until(() -> !memberEntry902HasMute());

            // KICK names the kicked user as the body.
            teacher.say(902, "GROUP", "KICK", "9001");
            MainActivity main = host.waitFor(MainActivity.class, 5000);
            // The kicked circle's row leaves the tab, and the other circle stays.
            until(() -> circleRow(main, "周末亲子游") == null);
            assertNotNull(circleRow(main, "向日葵幼儿园小二班"));
            assertEquals(null, memberEntry(902, 9001));
        } finally {
            // Restores circle 902's entry for 9001 with role 0 if the kick removed it, then drops
            // the mute fields, so later tests start without them.
            if (memberEntry(902, 9001) == null) circle(902).getJSONArray("members").put(new JSONObject().put("id", 9001).put("role", 0));
            memberEntry(902, 9001).remove("status");
            memberEntry(902, 9001).remove("muteEndTime");
        }
    }

    private boolean memberEntry902HasMute() {
        try {
            // Wraps the checked exception so the lambda in until can call it.
            return memberEntry(902, 9001).has("muteEndTime");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anEkeySignInShowsAsASignInRowAndAnotherCirclesAllMuteLeavesAClosedChatAlone() throws Exception {
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        String ekey = teacher.say("GROUP", "EKEYSIGNIN", "李老师一键签到");
        waitShown(chat, ekey);
        // EKEYSIGNIN rows use the sign-in view.
        assertEquals("李老师一键签到", text(row(chat, ekey), R.id.signin));

        click(chat, R.id.id_fa_back);
        // Back to the main screen, so circle 901's chat is closed.
        MainActivity main = host.waitFor(MainActivity.class, 3000);
        String allMute = teacher.say(902, "GROUP", "ALLMUTE", "李老师  开启了  全员禁言");
        // The ALLMUTE message is stored under circle 902.
        assertEquals(902, (int) waitStored(allMute).getAsInteger("CIRCLE_ID"));
        host.run(500);
        assertTrue(!ChatDbHelper.isAllMuted(main, CIRCLE)); // the closed chat of 901 was not muted
        // UNALLMUTE undoes the all-mute on 902.
        teacher.say(902, "GROUP", "UNALLMUTE", "李老师  关闭了  全员禁言"); // 902 as it was, for the next tests
    }


    @Test
    public void refusedMicrophoneTooShortClipAndEmptyTextSendNothing() throws Exception {
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        // Row count before the three attempts; none may add a row.
        int before = shown(chat).size();
        click(chat, R.id.editor_voice); // asks for the microphone; the user refuses
        // Delivers the refusal directly with the fragment's request code.
        chat.onRequestPermissionsResult(GroupchatFragment.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(chat.getString(R.string.record_audio_permissionDenied), toast());
        // The record button stays hidden after the refusal.
        assertEquals(View.GONE, chat.findViewById(R.id.editor_voiceRecord).getVisibility());

        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(chat, R.id.editor_voice);
        View record = chat.findViewById(R.id.editor_voiceRecord);
        touch(record, MotionEvent.ACTION_DOWN);
        // Release with no time between press and release.
        touch(record, MotionEvent.ACTION_UP); // let go at once
        assertEquals(chat.getString(R.string.voiceRecord_tooShort), toast());

        click(chat, R.id.editor_voice); // back to the keyboard
        click(chat, R.id.editor_expression);
        // Presses the emoji panel's own send key inside the group-chat fragment's child fragment.
        chat.getSupportFragmentManager().findFragmentById(R.id.id_fragment_groupchat).getChildFragmentManager()
                .findFragmentById(R.id.emojicons).getView().findViewById(R.id.send).performClick(); // the panel's send, nothing typed
        host.run(500);
        assertEquals(before, shown(chat).size());
    }

    @Test
    public void openingACircleShowsItsMembersAndStoredHistory() throws Exception {
        Member teacher = new Member(9002);
        // Logged in but the chat not opened, so the next message arrives while away.
        MainActivity main = logIn(ME, "123456");
        host.run(1500);
        String said = teacher.say("GROUP", "TXT", "明天带水杯");
        host.run(1000);
        assertEquals("明天带水杯", stored(said).getAsString("MSG_CONTENT")); // stored while away

        tab(main, 1);
        host.run(500);
        ChattingAndCameraListActivity chat = openCircleFromTab(main, "向日葵幼儿园小二班");
        // The member list holds 3 entries.
        assertEquals(3, chat.getMemberList().length()); // /circle/member.jspx
        View row = row(chat, said);
        assertEquals("明天带水杯", text(row, R.id.id_text_message));
        // The row shows the sender's nickname from the member data.
        assertEquals("李老师", text(row, R.id.id_text_nickname));
    }

    private ChattingAndCameraListActivity openCircleFromTab(MainActivity main, String name) {
        // Clicks the row and waits up to 3 s for the chat activity, then 1 s more for it to load.
        circleRow(main, name).performClick();
        ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 3000);
        host.run(1000);
        return chat;
    }

    /** The circle's row on the circles tab. */
    private View circleRow(MainActivity main, String name) {
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The circle list is the second child of the circle fragment's root view.
            if (f instanceof CircleFragment) list = (RecyclerView) ((ViewGroup) f.getView()).getChildAt(1); // under the shop types
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and running 20 ms binds the row at i, so its holder can be read.
            list.scrollToPosition(i);
            host.run(20);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(name)) return holder.itemView;
        }
        // Null when no bound row's text contains the name; the kick test waits for that.
        return null;
    }

    @Test
    public void textWithEmojiFromEveryPageIsSentAckedAndResentAfterATimeout() throws Exception {
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        click(chat, R.id.editor_expression);
        host.run(300);
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
        // The expression pager has 5 pages.
        assertEquals(5, pager.getAdapter().getCount());
        StringBuilder expected = new StringBuilder("早上好");
        type(chat, R.id.editor_content, "早上好");
        ((EditText) chat.findViewById(R.id.editor_content)).setSelection(3);
        String[] names = chat.getResources().getStringArray(R.array.expression_name);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            host.run(200);
            currentGrid(pager).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expression).performClick();
            // Each page starts 20 names later, so page 2's first cell is names[40].
            expected.append(names[page * 20]);
        }
        // Expressions are inserted as their name text after the typed text.
        assertEquals(expected.toString(), text(chat.getWindow().getDecorView(), R.id.editor_content));
        click(chat, R.id.editor_send);
        host.run(300);
        ContentValues mine = lastShown(chat);
        JSONObject heard = teacher.heard("TXT");
        assertEquals(expected.toString(), heard.getJSONObject("BODY").getString("BODY_STR"));
        // The list row and the sent frame carry the same message id.
        assertEquals(mine.getAsString("MSG_ID"), heard.getString("MSG_ID"));
        host.run(500);
        // STATUS 0 marks an acknowledged message.
        assertEquals(0, (int) stored(mine.getAsString("MSG_ID")).getAsInteger("STATUS")); // acknowledged

        ShadowChoreographer.setPaused(true); // frames wait for the clock rather than run the spinner to its end at once
        ChatServer.start().loseFrames(true); // the next frames get lost on the way: no acknowledgement comes
        try {
            type(chat, R.id.editor_content, "收到");
            click(chat, R.id.editor_send);
            host.run(300);
        } finally {
            // Reset in finally, so later frames arrive even if sending throws.
            ChatServer.start().loseFrames(false);
        }
        String lost = lastShown(chat).getAsString("MSG_ID");
        elapse(2000);
        ImageView waiting = (ImageView) row(chat, lost).findViewById(R.id.spinner); // turns until the row shows failed
        // Two seconds in, the lost row still shows the spinner drawable.
        assertEquals(R.drawable.spinner, shadowOf(waiting.getDrawable()).getCreatedFromResId());
        type(chat, R.id.editor_content, "好的"); // acknowledged, while the lost one still waits
        click(chat, R.id.editor_send);
        String ok = lastShown(chat).getAsString("MSG_ID");
        // A later message is acknowledged while the lost one still waits.
        until(() -> stored(ok).getAsInteger("STATUS") == 0);
        host.run(200);
        ShadowChoreographer.setPaused(false); // the spinner turns on to its end, and the clock with it
        host.run(300);
        // Once the clock runs on, the lost row shows STATUS 1.
        assertEquals(1, (int) waitShown(chat, lost).getAsInteger("STATUS")); // its resend icon comes with the failed status
        ShadowChoreographer.setPaused(true); // the resend waits for its acknowledgement
        View status = row(chat, lost).findViewById(R.id.spinner);
        // The same view now shows the resend action.
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick(); // resend
        // Frames come in order and next drops what it skips, so the earlier acknowledged text must
        // be consumed first.
        teacher.heard("TXT"); // 好的
        assertEquals("收到", teacher.heard("TXT").getJSONObject("BODY").getString("BODY_STR"));
        host.run(500);
        assertEquals(0, (int) stored(lost).getAsInteger("STATUS"));
        // Ten more seconds change nothing: the resent message stays acknowledged.
        elapse(10000);
        assertEquals(0, (int) waitShown(chat, lost).getAsInteger("STATUS")); // still delivered
    }

    private static RecyclerView currentGrid(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The page on screen is the child whose left edge equals the pager's scroll offset.
            // With pages of width w, page 2 is at 2w and is current when scrollX is 2w.
            if (child instanceof RecyclerView && child.getLeft() - pager.getScrollX() == 0) return (RecyclerView) child;
        }
        throw new AssertionError("no page shown");
    }
}
