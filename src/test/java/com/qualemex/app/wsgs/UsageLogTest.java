/*
 * Tests the usage log: DBDataCenter writes rows to the app database, and the DataCenter singleton
 * uploads them in batches to the test server, deleting them only after a successful post. The
 * first test uses server.failLog to keep rows local, then checks a successful post, a refused one,
 * and the resend of just the refused batch. The second checks that a batch containing a null entry
 * is not stored while later rows are. Because the singleton and database persist, settle stops
 * posting and waits for any upload in flight. Helpers read DataCenter's private flags by
 * reflection and list the 50 newest rows.
 */
package com.qualemex.app.wsgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ListView;

import com.qualemex.app.wsgs.activity.MainActivity;
import com.qualemex.app.wsgs.application.SingerApplication;
import com.qualemex.app.wsgs.debug.DBDataCenter;
import com.qualemex.app.wsgs.debug.DBHelper;
import com.qualemex.app.wsgs.debug.DataCenter;
import com.qualemex.app.wsgs.models.DCBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest extends ApiTestBase {

    @Test
    public void rowsAreLoggedPostedDeletedAndAFailedBatchIsResent() {
        Application app = RuntimeEnvironment.getApplication();
        DataCenter dc = DataCenter.getInstance();
        settle(dc); // an upload started with this test's app may still be out
        List<String> expected = funcs(app); // the row of this app's own start, when it landed here
        // The rows expected in order are: the app start's own row if it is still stored, then the
        // rows from restarting the app, resuming, clicking a menu item and pausing.
        expected.addAll(Arrays.asList("logActive", "onResume", "click", "onPause"));
        // While the server refuses log posts, rows stay in the database and can be read back in
        // order.
        server.failLog = true;
        try {
            ((SingerApplication) app).onCreate(); // logActive, timer restarted
            settle(dc);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            ListView menu = main.get().findViewById(R.id.menu_list);
            // Position 1 of the side menu is the about entry. Its click row is the second-to-last,
            // just before onPause.
            menu.performItemClick(null, 1, 1); // 关于我们
            main.pause();
            assertEquals(expected, funcs(app));
            assertTrue(rows(app).get(expected.size() - 2).contains("buttonName=help_button_about"));

            int served = server.logRows();
            server.failLog = false;
            dc.startPost();
            waitFor("batch posted and deleted", () -> rows(app).isEmpty());
            // The successful post must deliver exactly the stored rows, for example five new rows
            // if the start row was present, and leave the database empty.
            assertEquals(served + expected.size(), server.logRows());
            int kept = server.logRows();

            server.failLog = true;
            main.resume();
            dc.startPost();
            // Waits until the upload has ended and was marked unsuccessful, so the refused
            // onResume row stays stored.
            waitFor("refused batch", () -> !flag(dc, "mIsLastSuccess") && !flag(dc, "mIsUploading"));
            main.pause(); // a new row after the refusal stays out of the resent batch
            server.failLog = false;
            dc.startPost();
            // Only the refused batch is resent, so the server gains one row. The onPause row
            // written after the refusal remains as the database's only row.
            waitFor("resent batch", () -> server.logRows() == kept + 1 && rows(app).size() == 1);
            assertEquals(Arrays.asList("onPause"), funcs(app));
        } finally {
            server.failLog = false;
        }
    }

    @Test
    public void aBatchWithABadRowIsDroppedAndLaterRowsStillLand() {
        Application app = RuntimeEnvironment.getApplication();
        settle(DataCenter.getInstance());
        // An array containing null counts as a bad batch: its valid row must not be stored either.
        DBDataCenter.add(DBHelper.getInstance(app), new DCBean[]{new DCBean("1", "dropped"), null});
        DBDataCenter.add(DBHelper.getInstance(app), new DCBean("2", "kept"));
        List<String> rows = rows(app);
        assertTrue(rows.toString(), rows.contains("kept") && !rows.contains("dropped"));
    }

    private static void settle(DataCenter dc) {
        // Stops further posts, then waits for any upload already running to finish.
        dc.stopPost();
        waitFor("usage log upload", () -> !flag(dc, "mIsUploading"));
    }

    private static boolean flag(DataCenter dc, String name) {
        try {
            Field f = DataCenter.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(dc);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> rows(Application app) {
        List<String> list = new ArrayList<>();
        // Reads at most the 50 most recent rows, which is enough for the few rows these tests
        // create.
        for (DCBean bean : DBDataCenter.queryRecent(DBHelper.getInstance(app), 50)) {
            list.add(bean.getInfo());
        }
        return list;
    }

    private static List<String> funcs(Application app) {
        List<String> list = new ArrayList<>();
        for (String info : rows(app)) {
            // The function name is the text from index 5 up to the first '&'. For example, a row
            // whose text after its first five characters is "onPause&…" yields "onPause". A row
            // without '&' would throw here.
            list.add(info.substring(5, info.indexOf('&')));
        }
        return list;
    }
}
