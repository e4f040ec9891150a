/*
 * Exercises ApplyActivity's sign-up flow against the fake server: the entry checks from
 * MainActivity, the three form steps shown as fragments in R.id.body, the photo and video uploads,
 * and the submitted summary. The form is filled through real widgets: type sets text by view id,
 * pick opens a row's AlertDialog and sets its DatePicker or NumberPicker columns before
 * confirming, and next taps the toolbar item and waits for the expected fragment. The test also
 * plays the other apps' part by answering picker and capture intents, registering image bytes with
 * the content resolver, writing the video file and registering MediaProvider. Several tests skip
 * login and Main by seeding Var through applyOpen.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualemex.app.wsgs.activity.ApplyActivity;
import com.qualemex.app.wsgs.activity.LoginActivity;
import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.activity.MediaRecorderActivity;
import com.qualemex.app.wsgs.core.Core;
import com.qualemex.app.wsgs.core.Var;
import com.qualemex.app.wsgs.fragment.ApplyEnterFragment;
import com.qualemex.app.wsgs.fragment.ApplyStep1Fragment;
import com.qualemex.app.wsgs.fragment.ApplyStep2Fragment;
import com.qualemex.app.wsgs.fragment.ApplyStep3Fragment;
import com.qualemex.app.wsgs.fragment.ApplySubmittedFragment;
import com.qualemex.app.wsgs.models.StageUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ApplyTest extends ApiTestBase {

    /**
     * The Robolectric application, used here for assets and for the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Ages are set relative to the current year, so the cases under and over eighteen hold
     * whenever the test runs.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @Test
    public void applicationRunsFromMainToSummary() throws Exception {
        // Storage is reported as mounted before any screen is built, as in the launch run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh account, so the stage-user record read back at the end holds only this run's
        // application.
        Var.user = freshUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplyActivity a = openApply(main);
        assertTrue(body(a) instanceof ApplyStep1Fragment);

        type(a, R.id.name_edit_text, "林小满", R.id.phone_edit_text, "12345678901", R.id.id_edit_text, "110101200001011234");
        pick(a, R.id.sex_layout, 1);
        // DatePicker months are zero-based, so 0 means January and the birthday is January 1
        // twenty years back; at age 20 the guardian fields stay hidden.
        pick(a, R.id.bith_layout, year - 20, 0, 1);
        assertEquals("20岁", text(a, R.id.age_edit_text));
        assertEquals(View.GONE, a.findViewById(R.id.guardian_layout).getVisibility());
        assertEquals("中国", text(a, R.id.country_edit_text));
        // Column indices into the province and city lists: province 1, then city 2 within it.
        pick(a, R.id.place_layout, 1, 2);
        assertEquals("天津市 河西区", text(a, R.id.place_edit_text));
        pick(a, R.id.id_type_layout, 0);
        pick(a, R.id.live_place_layout, 0, 0);
        next(a, ApplyStep2Fragment.class);

        // Going back from step 2 must bring back step 1 with its fields still filled.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(body(a) instanceof ApplyStep1Fragment);
        assertEquals("林小满", text(a, R.id.name_edit_text));
        assertEquals("天津市 河西区", text(a, R.id.place_edit_text));
        next(a, ApplyStep2Fragment.class);

        // Each filled photo slot reveals the next one: a photo in image1 makes image2 visible, and
        // a photo in image2 makes image3 visible.
        pickPhoto(a, R.id.image1, "p1");
        waitFor("second slot", () -> a.findViewById(R.id.image2).getVisibility() == View.VISIBLE);
        pickPhoto(a, R.id.image2, "p2");
        waitFor("third slot", () -> a.findViewById(R.id.image3).getVisibility() == View.VISIBLE);
        // Registered under the "media" authority just before the video capture that reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        a.findViewById(R.id.video1).performClick();
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The app chooses the output file; the test writes bytes there as a camera app would,
        // creating the parent directories first, and then returns RESULT_OK.
        File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.getParentFile().mkdirs();
        Files.write(out.toPath(), "ftypmp42 video".getBytes());
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        // The play button appears only after the upload has succeeded.
        waitFor("video uploaded", () -> a.findViewById(R.id.video_play).getVisibility() == View.VISIBLE);
        next(a, ApplyStep3Fragment.class);
        // One more frame lets step 3 retitle the toolbar's right-hand item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("提交", ((Toolbar) a.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_right).getTitle());

        type(a, R.id.favourite_singer, "林小雨", R.id.favourite_song, "小幸运", R.id.singer_talent, "高音",
                R.id.singer_appearance, "声音干净", R.id.apply_reason, "热爱唱歌");
        next(a, ApplySubmittedFragment.class);
        assertSummary(a);

        // Reads back what the server stored for this token, so the sent fields are checked and not
        // just the screen.
        JSONObject sent = new JSONObject(call(Core::getRecentStageUserinfo, "token", Var.user.getToken()).getData());
        assertEquals("林小满", sent.getString("cnname"));
        // Index 1 in the sex picker is sent as "2"; in the guardian test, index 0 is stored as
        // "1".
        assertEquals("2", sent.getString("sex"));
        // The birthday is sent as yyyy-MM-dd under the key "age".
        assertEquals((year - 20) + "-01-01", sent.getString("age"));
        assertEquals("天津市 河西区", sent.getString("nativePlace"));
        // Id-type index 0 is sent as card type "1".
        assertEquals("1", sent.getString("cardType"));
        assertEquals("北京市 东城区", sent.getString("address"));
        // An adult's application carries no guardian fields.
        assertFalse(sent.has("guardianName"));
        assertTrue(sent.getString("image1").startsWith("http") && sent.getString("video").endsWith(".mp4"));
        assertEquals("热爱唱歌", sent.getString("signReason"));

        // Opening Apply again after submitting goes straight to the summary.
        assertSummary(openApply(main));
    }

    @Test
    public void applyEntryNeedsLoginAndOpenStage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The per-test reset cleared the token, so a logged-out tap on apply must lead to the
        // login screen.
        main.findViewById(R.id.apply).performClick();
        assertStarted(main, LoginActivity.class);

        Var.user = freshUser();
        // stageStatus is a mutable field on the shared server, so the finally block restores it
        // and other tests see the stage as before.
        String old = server.stageStatus;
        server.stageStatus = "0";
        try {
            main.findViewById(R.id.apply).performClick();
            waitFor("closed toast", () -> "未开始报名，请耐心等待。".equals(ShadowToast.getTextOfLatestToast()));
            // No screen starts for a closed stage; the earlier login intent was already consumed
            // by assertStarted.
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            server.stageStatus = old;
        }
    }

    @Test
    public void stepOneGuardianPlacesAndServerCheck() throws Exception {
        ApplyActivity a = applyOpen();
        // A country other than index 0 reduces the native place to one fixed option, which is the
        // only value in its column.
        pick(a, R.id.country_layout, 3);
        assertEquals("法国", text(a, R.id.country_edit_text));
        assertEquals("其他", text(a, R.id.place_edit_text));
        a.findViewById(R.id.place_layout).performClick();
        assertArrayEquals(new String[]{"其他"}, columns().get(0).getDisplayedValues());
        // Going back to index 0 brings back the province and city lists.
        pick(a, R.id.country_layout, 0);

        JSONArray city;
        try (InputStream in = app.getAssets().open("city.json")) {
            city = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        a.findViewById(R.id.place_layout).performClick();
        // Scrolling the province column must refill the city column with that province's cities,
        // in the order given in city.json.
        NumberPicker provinces = columns().get(0), cities = columns().get(1);
        assertEquals(city.length(), provinces.getDisplayedValues().length);
        for (int i = 0; i < city.length(); i++) {
            assertEquals(city.getJSONObject(i).getString("name"), provinces.getDisplayedValues()[i]);
            scroll(provinces, i);
            JSONArray c = city.getJSONObject(i).getJSONArray("city");
            for (int j = 0; j < c.length(); j++) {
                assertEquals(c.getJSONObject(j).getString("name"), cities.getDisplayedValues()[j]);
            }
        }
        // The place dialog is dismissed without confirming, so the row keeps its previous value.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(a, R.id.name_edit_text, "小雨", R.id.phone_edit_text, "13900000000", R.id.id_edit_text, "11010120150101123X",
                R.id.guardian_name_edit_text, "林大海", R.id.guardian_type_edit_text, "父女");
        pick(a, R.id.sex_layout, 0);
        pick(a, R.id.place_layout, 2, 1);
        pick(a, R.id.live_place_layout, 2, 1);
        // At ten years old, the guardian fields appear.
        pick(a, R.id.bith_layout, year - 10, 0, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.guardian_layout).getVisibility());
        assertEquals("10岁", text(a, R.id.age_edit_text));
        // No step is expected because no guardian id number was typed; the server rejects the step
        // and its message appears as a toast.
        next(a, null);
        waitFor("server message", () -> "请填写监护人身份证号码".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(body(a) instanceof ApplyStep1Fragment);
        // Even though the step was rejected, step 1 has already saved its bundle, and
        // guardianCardType holds "1" without having been picked.
        assertEquals("1", a.mBundle1.getString("sex"));
        assertEquals("林大海", a.mBundle1.getString("guardianName"));
        assertEquals("1", a.mBundle1.getString("guardianCardType"));

        // At thirty the guardian block hides, and the step must then drop the guardian keys it
        // saved earlier.
        pick(a, R.id.bith_layout, year - 30, 0, 1);
        assertEquals(View.GONE, a.findViewById(R.id.guardian_layout).getVisibility());
        next(a, ApplyStep2Fragment.class);
        assertFalse(a.mBundle1.containsKey("guardianName") || a.mBundle1.containsKey("guardianCardNum"));
    }

    @Test
    public void stepTwoKeysAndSamsungRecorder() throws Exception {
        ApplyActivity a = applyOpen();
        // Goes straight to step 2 without filling in step 1.
        a.goToStep2Fragment();
        shadowOf(Looper.getMainLooper()).idle();
        ApplyStep2Fragment step2 = (ApplyStep2Fragment) body(a);
        // With nothing picked, the bundle holds a single entry: an empty image0.
        step2.getBundle();
        assertEquals(1, a.mBundle2.size());
        assertEquals("", a.mBundle2.getString("image0"));

        String maker = Build.MANUFACTURER;
        // Build.MANUFACTURER is static final, so ReflectionHelpers overwrites it for this click,
        // and the finally block puts the real value back for later tests.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        try {
            a.findViewById(R.id.video1).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
        // This time the intent targets MediaRecorderActivity, which the test builds and drives
        // directly.
        Intent own = shadowOf(a).getNextStartedActivityForResult().intent;
        MediaRecorderActivity rec = Robolectric.buildActivity(MediaRecorderActivity.class, own).setup().get();
        // The recorder's content root is expected to hold the SurfaceView as its first child and
        // the record button as its second.
        ViewGroup root = (ViewGroup) ((ViewGroup) rec.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so the test calls surfaceCreated on every
        // registered callback itself.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        TextView button = (TextView) root.getChildAt(1);
        button.performClick();
        assertEquals("停止录制", button.getText().toString());
        button.performClick();
        assertTrue(rec.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        Intent result = shadowOf(rec).getResultIntent();
        assertEquals("file", result.getData().getScheme());

        // Kept so the next check can confirm that the result without a file opened no new dialog.
        Dialog shown = ShadowAlertDialog.getLatestDialog();
        step2.onActivityResult(0, Activity.RESULT_OK, result); // no file yet: nothing is uploaded
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, ShadowAlertDialog.getLatestDialog());
        // With the file written, the result goes through the activity so that it reaches step 2 by
        // the normal route.
        Files.write(new File(result.getData().getPath()).toPath(), "ftypmp42 video".getBytes());
        shadowOf(a).receiveResult(own, Activity.RESULT_OK, result);
        waitFor("video uploaded", () -> a.findViewById(R.id.video_play).getVisibility() == View.VISIBLE);
        step2.getBundle();
        // image0 stays empty because no photo was chosen in this test.
        assertEquals("", a.mBundle2.getString("image0"));
        assertTrue(a.mBundle2.getString("video").endsWith(".mp4"));
    }

    @Test
    public void enterIntroOpensStepOne() {
        ApplyActivity a = applyOpen();
        a.goToEnterFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(body(a) instanceof ApplyEnterFragment);
        assertEquals("我要报名", text(a, R.id.apply_btn));
        // The enter page's button must lead to step 1.
        a.findViewById(R.id.apply_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(body(a) instanceof ApplyStep1Fragment);
    }

    @Test
    public void adultFromEighteenthBirthday() throws Exception {
        // The eighteen-year boundary: a birthday exactly 18 years before today counts as adult at
        // 18, one day later gives 17 and not adult, and one day earlier gives 18.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -18);
        assertTrue(ApplyStep1Fragment.isGrow(c.getTime()));
        assertEquals(18, ApplyStep1Fragment.getAge(c.getTime()));
        c.add(Calendar.DAY_OF_MONTH, 1);
        assertFalse(ApplyStep1Fragment.isGrow(c.getTime()));
        assertEquals(17, ApplyStep1Fragment.getAge(c.getTime()));
        c.add(Calendar.DAY_OF_MONTH, -2);
        assertTrue(ApplyStep1Fragment.isGrow(c.getTime()));
        assertEquals(18, ApplyStep1Fragment.getAge(c.getTime()));
    }

    /** The device's media provider as the platform uses it: it scans a capture intent's file:// output (pre-30 targets), here answering the file's own Uri. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        /**
         * The remaining operations return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void assertSummary(ApplyActivity a) {
        assertTrue(body(a) instanceof ApplySubmittedFragment);
        // The phone number is masked to its first three and last four digits: 12345678901 becomes
        // 123****8901.
        assertEquals("123****8901", text(a, R.id.phone));
        // The stage names and periods shown here come from the fake server's data.
        assertEquals("第一季 海选报名", text(a, R.id.info));
        assertEquals("2024-06-01~2024-07-31", text(a, R.id.time));
        assertEquals("复赛", text(a, R.id.next_info));
        assertEquals("2024-08-10~2024-08-31", text(a, R.id.next_time));
    }

    /** An open stage as Main would have loaded it, with seed user 3 logged in for the server checks. */
    private ApplyActivity applyOpen() {
        Var.user.setToken("seed-token-3");
        Var.stageUserInfo = new Gson().fromJson("{\"applyStatus\":\"1\",\"stageName\":\"海选\"}", StageUserInfo.class);
        return Robolectric.buildActivity(ApplyActivity.class).setup().get();
    }

    private ApplyActivity openApply(MainActivity main) {
        // Drains every intent already recorded on Main so that the one read below comes from the
        // apply click; the empty loop body works through its condition.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // drop intents started earlier, elsewhere
        }
        main.findViewById(R.id.apply).performClick();
        // The click can wait on a server check before starting Apply, so this peeks without
        // consuming until an intent appears.
        waitFor("ApplyActivity", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ApplyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
    }

    /** Taps the toolbar's next/submit item and waits for the given step, if any. */
    private static void next(ApplyActivity a, Class<? extends Fragment> step) {
        ((Toolbar) a.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_right, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, as on a device
        if (step != null) {
            // A null step means only the tap and one frame, which is used where the server is
            // expected to reject the step.
            waitFor(step.getSimpleName(), () -> step.isInstance(body(a)));
        }
    }

    private static Fragment body(ApplyActivity a) {
        // The current step is whichever fragment sits in the body container.
        return a.getSupportFragmentManager().findFragmentById(R.id.body);
    }

    private static void type(Activity a, Object... idsAndTexts) {
        // Arguments alternate between an Integer view id and a String text; an odd count or a
        // wrong type throws.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) a.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** Opens a picker row, sets its columns (a date picker: year, month, day) and confirms. */
    private static void pick(Activity a, int row, int... values) {
        a.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is either a DatePicker or a group of NumberPicker columns.
        View view = shadowOf(dialog).getView();
        if (view instanceof DatePicker) {
            ((DatePicker) view).updateDate(values[0], values[1], values[2]);
        } else {
            for (int i = 0; i < values.length; i++) {
                // values[i] sets column i, and any column without a value keeps its current one.
                scroll(columns().get(i), values[i]);
            }
        }
        // The positive button applies the selection to the row's text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static java.util.List<NumberPicker> columns() {
        ViewGroup view = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        java.util.List<NumberPicker> list = new java.util.ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Every child of the dialog view must be a NumberPicker; any other view throws a
            // ClassCastException.
            list.add((NumberPicker) view.getChildAt(i));
        }
        return list;
    }

    /** Moves a column as a user's fling does, telling its listener. */
    private static void scroll(NumberPicker column, int value) {
        // setValueInternal with notify set to true calls the picker's value-change listener, which
        // the public setValue does not, so dependent columns refill.
        ReflectionHelpers.callInstanceMethod(column, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private void pickPhoto(ApplyActivity a, int slot, String name) throws Exception {
        a.findViewById(slot).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // A content Uri under the media authority, named per slot.
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 8x8 PNG encoded with desktop ImageIO gives real image bytes for the Uri.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Answers the chooser as a gallery app would, with the Uri as the result data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

}
