/*
 * Drives CampaignsActivity against the local SurveyServer started by TestSupport.signedIn, which
 * also unlocks the app and registers a user before each test; tearDown stops that server. Each
 * test builds the activity, runs the sync service it requested and idles the main looper. It then
 * checks the list, the data stored through Core, alerts, permission requests, the refresh icon's
 * colour or the screens started next. Deep links are followed through SchemeActivity and
 * LauncherActivity to the campaign list, and on to the form.
 */
package com.brisalia.crit.activities;

import static com.brisalia.crit.TestSupport.runSync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.TestSupport;
import com.brisalia.crit.database.config.DBHelper;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.managers.ConfigManager;
import com.brisalia.crit.stub.SurveyServer;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode gives bitmaps real pixels, which refreshPixel reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignsActivityTest {

    private SurveyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.signedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String labelAt(ListView list, int i) {
        return ((Campaign) list.getAdapter().getItem(i)).label;
    }

    /**
     * Samples one pixel of the refresh button's bitmap, centred across and a tenth of the way
     * down, to tell the icon's tint.
     */
    private static int refreshPixel(CampaignsActivity activity) {
        ImageView refresh = activity.findViewById(R.id.fragment_top_menu_btn_refresh);
        Bitmap bitmap = ((BitmapDrawable) refresh.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 10);
    }

    private static void assertRed(int pixel) {
        // The whole ARGB value is compared, alpha included.
        assertEquals(0xFFC62828, pixel);
    }

    @Test
    public void firstOpenDownloadsThenRefreshDropsDeactivatedCampaigns() throws Exception {
        // Visit 1 beside visit 11: reloading it must leave the begun visit 11's form alone.
        TestSupport.addVisit(server, 0, "1");
        CampaignsActivity activity = Robolectric.buildActivity(CampaignsActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.loader_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // runSync handles the service the activity started; the watcher has collected every loader
        // text shown, including the ones formatted with 1 of 5 and with 5 of 5.
        runSync();
        // Idling runs whatever the sync left queued on the main looper before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.contains(activity.getString(R.string.synchronization_campaigns, 1, 5)));
        assertTrue(shown.contains(activity.getString(R.string.synchronization_campaigns, 5, 5)));

        ListView list = activity.findViewById(R.id.activity_campaigns_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Campagne Automne", labelAt(list, 0));
        assertEquals("Campagne Printemps", labelAt(list, 1));
        Core core = Core.getInstance(null);
        // Five visits counts the copy added at the start; the upgrade test, which adds none,
        // counts four.
        assertEquals(5, core.getVisitsCount(true));
        // Stored ids join the campaign id, the visit id and deeper parts, as in 1-11 and
        // 1-11-1-1-6.
        assertEquals(20, core.getVisitById("1-11").getFields().size());
        assertEquals("Boulangerie Martin", core.getVisitById("1-11").store);
        assertEquals("form", core.getNodeById("1-11-1").type);
        assertEquals("list", core.getNodeById("1-11-1-1-6").type);
        assertEquals("REF-0011", core.getFieldValueById("1-11-h1").value);
        // Right after a successful sync the sampled pixel of the refresh icon is white.
        assertEquals(Color.WHITE, refreshPixel(activity));

        ((ObjectNode) server.campaigns().get(1)).put("activated", false);
        // Marking visit 11 as begun lets the assertion on node 1-11-1 show that its form survived
        // the reload.
        core.getVisitById("1-11").updateStatus(Visit.STATUS_FILL_BEGAN);
        activity.findViewById(R.id.fragment_top_menu_btn_refresh).performClick();
        runSync();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(core.getNodeById("1-11-1"));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Campagne Printemps", labelAt(list, 0));
    }

    @Test
    public void serverErrorAlertsAndEmptyListShowsNoResult() throws Exception {
        // Stopping the server before the sync makes the download fail.
        server.stop();
        CampaignsActivity activity = Robolectric.buildActivity(CampaignsActivity.class).setup().get();
        runSync();
        shadowOf(Looper.getMainLooper()).idle();
        // The failure shows as an alert with the bad HTTP code message, the no-result view and a
        // red refresh icon.
        assertEquals(activity.getString(R.string.error_bad_http_code),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_campaigns_no_result).getVisibility());
        assertRed(refreshPixel(activity));

        // Back is consumed and starts LauncherActivity with exit set to true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));
    }

    @Test
    public void locationRefusedForGoodIsNotAskedAgain() throws Exception {
        // Coarse location is revoked here, after signedIn granted it, so the activity has to ask
        // for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        CampaignsActivity activity = Robolectric.buildActivity(CampaignsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so no new request followed the denial.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedBeforeCampaignsAreStored() throws Exception {
        // crit.db as the first version of the app left it, without the columns of versions 2 and 3.
        DBHelper.getInstance(null).close();
        // The file that signedIn created is reopened directly so that its schema can be altered.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        for (String column : new String[]{"visit.openable", "visit.notOpenableText", "visit.timeEnd", "field.resolution",
                "node.openedRows", "fieldvalue.itemId"}) {
            // Each entry table.column becomes ALTER TABLE table DROP COLUMN column; for example,
            // visit.openable gives ALTER TABLE visit DROP COLUMN openable.
            db.execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
        }
        // With version 1 recorded, the app's helper finds an older schema on its next open.
        db.setVersion(1);
        db.close();
        // Singletons are dropped so that the app reopens crit.db as a new process would, and then
        // it is unlocked again.
        TestSupport.resetProcess();
        TestSupport.unlock();
        Robolectric.buildActivity(CampaignsActivity.class).setup();
        runSync();
        shadowOf(Looper.getMainLooper()).idle();
        // Visits are stored and openable is read back, which needs that column to exist again.
        assertEquals(4, Core.getInstance(null).getVisitsCount(true));
        assertEquals(false, Core.getInstance(null).getVisitById("1-12").openable);
    }

    @Test
    public void staleSyncTurnsTheRefreshIconRed() throws Exception {
        // last_synchro is stored in seconds, two days ago: with now at 1,000,000 s it is 827,200,
        // and that age turns the icon red.
        ConfigManager.setConfig("last_synchro", System.currentTimeMillis() / 1000 - 2 * 24 * 3600);
        CampaignsActivity activity = Robolectric.buildActivity(CampaignsActivity.class).setup().get();
        assertRed(refreshPixel(activity));
    }

    /**
     * Follows a crit link through SchemeActivity, LauncherActivity and CampaignsActivity, runs the
     * sync, and returns what the campaign list starts next, or null.
     */
    private Intent followDeepLink(String link) {
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Intent toLauncher = shadowOf(scheme).getNextStartedActivity();
        // LauncherActivity receives SchemeActivity's intent and, already unlocked by signedIn, has
        // to go on to the campaign list.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, toLauncher).setup().get();
        Intent toCampaigns = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CampaignsActivity.class.getName(), toCampaigns.getComponent().getClassName());
        CampaignsActivity campaigns = Robolectric.buildActivity(CampaignsActivity.class, toCampaigns).setup().get();
        runSync();
        shadowOf(Looper.getMainLooper()).idle();
        // What the campaign list starts after the sync shows whether the link could be opened.
        return shadowOf(campaigns).getNextStartedActivity();
    }

    @Test
    public void deepLinkOpensTheVisitFormAtItsPage() throws Exception {
        Intent form = followDeepLink("crit://open?campaign=1&visit=11&page=2");
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        // Campaign 1 and visit 11 become the id 1-11, while the page stays the string 2 taken from
        // the link.
        assertEquals("1-11", form.getStringExtra("visit_id"));
        assertEquals("2", form.getStringExtra("page_nb"));

        // A visit the server does not serve starts nothing, and a toast tells the user instead.
        Intent none = followDeepLink("crit://open?campaign=1&visit=99&page=1");
        assertEquals(null, none);
        assertEquals("La visite n'est pas disponible", ShadowToast.getTextOfLatestToast());
    }
}
