/*
 * Drives SettingsActivity under Robolectric against a SurveyServer started fresh for each test,
 * after TestSupport.resetProcess has run. Each test builds activities with setup() and clicks
 * their views. It then reads the outcome from four places: the latest AlertDialog, the next intent
 * the activity started, the state held by Core and its DAOs, and the server's devices map.
 * Background work is awaited with waitFor on a visible effect, such as the activity finishing or a
 * new dialog replacing the last one seen. Handlers posted to the main looper are run by idling it.
 */
package com.brisalia.crit.activities;

import static com.brisalia.crit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.TestSupport;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.managers.ConfigManager;
import com.brisalia.crit.stub.SurveyServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Recreated in setUp for each test; its public devices map shows which registrations and
     * logouts actually reached the server.
     */
    private SurveyServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetProcess();
        // Started only after resetProcess, so the reset never runs while this test's server
        // exists.
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Casting to TextView also covers the EditText fields of the form, since EditText extends
     * TextView; an id whose view is not a TextView throws ClassCastException.
     */
    private static String text(SettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the most recently shown dialog of the whole process, not of one activity, so it
     * assumes some dialog has been shown; every caller runs it right after an action that shows
     * one.
     */
    private static String lastAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private SettingsActivity openSettings(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the work of onCreate,
        // including any request it starts, has begun when the activity is returned.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Unlocks, then registers through Core as the login button does, and opens Settings. */
    private SettingsActivity registeredSettings() throws Exception {
        // The user that register stores has the first name "Jean", which the logout, reset and
        // error tests below rely on.
        TestSupport.unlock();
        TestSupport.register();
        return openSettings(new Intent());
    }

    @Test
    public void registerNeedsAllFieldsThenStoresTheUserAndOpensCampaigns() throws Exception {
        TestSupport.unlock();
        // A deep link opened before anyone registered: its extras go through the login.
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("crit://open?campaign=1&visit=11&page=2"))).setup().get();
        // SchemeActivity hands the link on to LauncherActivity, which, with nobody registered,
        // starts Settings with force_login set; the link's visit=11 is carried along this chain
        // and comes out as the visit_id "11" of the CampaignsActivity intent at the end.
        Intent intent = shadowOf(Robolectric.buildActivity(LauncherActivity.class,
                shadowOf(scheme).getNextStartedActivity()).setup().get()).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("force_login", false));
        SettingsActivity settings = openSettings(intent);
        // With force_login the top menu's back button is hidden, so the form is the only way on.
        assertEquals(View.GONE, settings.findViewById(R.id.fragment_top_menu_btn_back).getVisibility());

        // With all three fields empty the activity refuses before any request: the alert is
        // error_fields_mandatory and the server's devices map stays empty.
        settings.findViewById(R.id.activity_settings_login).performClick();
        assertEquals(settings.getString(R.string.error_fields_mandatory), lastAlert());
        assertTrue(server.devices.isEmpty());
        // onKeyDown returning true means the back key is consumed while login is forced, instead
        // of leaving the screen.
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        ((EditText) settings.findViewById(R.id.activity_settings_firstname)).setText("Jean Pierre");
        ((EditText) settings.findViewById(R.id.activity_settings_lastname)).setText("Dupont");
        ((EditText) settings.findViewById(R.id.activity_settings_phone)).setText("+33600000000");
        // Registration runs in the background; the activity finishing is the signal the test waits
        // for before looking at what it started.
        settings.findViewById(R.id.activity_settings_login).performClick();
        waitFor(() -> settings.isFinishing());

        Intent campaigns = shadowOf(settings).getNextStartedActivity();
        assertEquals(CampaignsActivity.class.getName(), campaigns.getComponent().getClassName());
        assertEquals("11", campaigns.getStringExtra("visit_id"));
        assertEquals("Jean Pierre", Core.getInstance(null).getUser().firstname);
        // SurveyServer URL-decodes the whole request body and then firstName and lastName once
        // more, but not phoneNumber, so these two checks catch a space in "Jean Pierre" or the "+"
        // of the phone lost to encoding that does not match.
        assertEquals("Jean Pierre", server.devices.get(Core.getUUID()).get("firstName").getTextValue());
        assertEquals("+33600000000", server.devices.get(Core.getUUID()).get("phoneNumber").getTextValue());
        // The user is stored locally under the fixed id "1", the row the reset test later finds
        // still present.
        assertNotNull(Core.getInstance(null).getDaoManager().getUserDao().queryForId("1"));
    }

    @Test
    public void logoutAsksThenForgetsTheDevice() throws Exception {
        SettingsActivity settings = registeredSettings();
        assertEquals("Jean", text(settings, R.id.activity_settings_firstname));

        // Logout first asks for confirmation; only its positive button sends the request.
        settings.findViewById(R.id.activity_settings_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The outcome arrives in a new dialog, so the wait is for the latest dialog to stop being
        // the confirmation, not for a fixed delay.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);

        assertEquals(settings.getString(R.string.success_user_disconnected), lastAlert());
        // SurveyServer handles reset_user by removing the device's entry.
        assertTrue(server.devices.isEmpty());
        assertNull(Core.getInstance(null).getUser());
        // After logout the screen returns to its forced-login state: empty form, no back button,
        // connect alert shown.
        assertEquals("", text(settings, R.id.activity_settings_firstname));
        assertEquals(View.GONE, settings.findViewById(R.id.fragment_top_menu_btn_back).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.activity_settings_connect_alert).getVisibility());
    }

    @Test
    public void updateCheckOffersTheNewerVersion() throws Exception {
        // Set before the activity opens because the version check starts when Settings opens;
        // get_remote_version/android returns this number as its data.
        server.setRemoteVersion(Core.APP_VERSION + 4);
        SettingsActivity settings = registeredSettings();
        // The check is asynchronous, so the test waits until the update field is shown.
        waitFor(() -> settings.findViewById(R.id.activity_settings_crit_maj).getVisibility() == View.VISIBLE);

        assertEquals(settings.getString(R.string.yes), text(settings, R.id.activity_settings_crit_maj));
        settings.findViewById(R.id.activity_settings_crit_maj_download).performClick();
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download link is the server's base URL, then download/android/, then the remote
        // version, opened with ACTION_VIEW.
        assertEquals(server.url() + "download/android/" + (Core.APP_VERSION + 4), download.getDataString());

        // With the server stopped, the next version check cannot connect; the same field then
        // shows error_internet_required and the download button stays hidden.
        server.stop();
        SettingsActivity offline = openSettings(new Intent());
        waitFor(() -> offline.findViewById(R.id.activity_settings_crit_maj).getVisibility() == View.VISIBLE);
        assertEquals(settings.getString(R.string.error_internet_required), text(offline, R.id.activity_settings_crit_maj));
        assertEquals(View.GONE, offline.findViewById(R.id.activity_settings_crit_maj_download).getVisibility());
    }

    /**
     * Builds an answer to an image field: a temporary file of the given number of zero bytes,
     * whose file URI becomes the value, with stored set as given, written back through the
     * FieldValue DAO. The storage test counts stored true as sent and false as pending.
     */
    private FieldValue imageValue(String visitId, String fieldId, int bytes, boolean stored) throws Exception {
        Visit visit = Core.getInstance(null).getVisitById(visitId);
        FieldValue fv = FieldValue.generate(Core.getInstance(null).getFieldByVisit(visit, fieldId), visit, null);
        File file = File.createTempFile("img", ".jpg");
        Files.write(file.toPath(), new byte[bytes]);
        fv.value = Uri.fromFile(file).toString();
        fv.stored = stored;
        Core.getInstance(null).getDaoManager().getFieldValueDao().update(fv);
        return fv;
    }

    @Test
    public void storageFiguresCountWhatCritDbHolds() throws Exception {
        TestSupport.unlock();
        TestSupport.mergeCampaigns(server);
        Core core = Core.getInstance(null);
        // remove() does not delete rows: the totals below still count 2 campaigns and 4 visits,
        // each split into active and inactive.
        core.getCampaignById("2").remove();
        core.getVisitById("1-12").remove();
        core.getVisitById("1-11").updateStatus(Visit.STATUS_SENT);
        core.getVisitById("1-13").updateStatus(Visit.STATUS_FILL_BEGAN);
        // 3000 bytes stored counts as sent and 5500 bytes not stored as pending; together they
        // make 8500 bytes.
        imageValue("1-11", "13", 3000, true);
        imageValue("1-11", "14", 5500, false);

        SettingsActivity settings = openSettings(new Intent());
        // Sizes are shown as the byte count divided by 1000 with integer division, then " ko".
        assertEquals((Core.getDBSize() / 1000) + " ko", text(settings, R.id.activity_settings_crit_db_size));
        assertEquals("2", text(settings, R.id.activity_settings_crit_campaigns_count));
        assertEquals("1", text(settings, R.id.activity_settings_crit_campaigns_count_active));
        assertEquals("1", text(settings, R.id.activity_settings_crit_campaigns_count_inactive));
        assertEquals("4", text(settings, R.id.activity_settings_crit_visits_total_count));
        assertEquals("3", text(settings, R.id.activity_settings_crit_visits_total_count_active));
        assertEquals("1", text(settings, R.id.activity_settings_crit_visits_total_count_inactive));
        // The status counts 2 + 1 + 1 + 0 add up to the total of 4, so they include the removed
        // visit; only 1-13 has begun and only 1-11 was sent.
        assertEquals("2", text(settings, R.id.activity_settings_crit_visits_total_count_fill_ready));
        assertEquals("1", text(settings, R.id.activity_settings_crit_visits_total_count_fill_began));
        assertEquals("1", text(settings, R.id.activity_settings_crit_visits_total_count_sent));
        assertEquals("0", text(settings, R.id.activity_settings_crit_visits_total_count_completed));
        assertEquals("2", text(settings, R.id.activity_settings_crit_images_count));
        assertEquals("1", text(settings, R.id.activity_settings_crit_images_pending));
        assertEquals("1", text(settings, R.id.activity_settings_crit_images_sent));
        // 8500 / 1000 gives 8: the kilobytes are cut down, not rounded.
        assertEquals("8 ko", text(settings, R.id.activity_settings_crit_images_size));
    }

    @Test
    public void dataResetNeedsTheCodeThenWipesAllButTheUser() throws Exception {
        SettingsActivity settings = registeredSettings();
        TestSupport.mergeCampaigns(server);
        // The image's path is taken from the value's file URI before the reset, so its deletion
        // can be checked afterwards.
        File image = new File(Uri.parse(imageValue("1-11", "13", 2000, false).value).getPath());

        settings.findViewById(R.id.activity_settings_reset).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("0000");
        // A wrong code, "0000" typed into the dialog's EditText just above, is refused; idling the
        // main looper runs what the click posted, so the error alert is there when read.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.activity_launcher_error), lastAlert());
        // Nothing was wiped: both campaigns merged from the server remain.
        assertEquals(2, Core.getInstance(null).getCampaignsCount(null));

        settings.findViewById(R.id.activity_settings_reset).performClick();
        AlertDialog ask2 = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask2).getView()).setText(Core.APP_PASSWORD);
        // With Core.APP_PASSWORD the reset goes ahead in the background and ends with the activity
        // finishing and LauncherActivity started again.
        ask2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> settings.isFinishing());

        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        // The reset deletes the image files that answers point to and empties campaigns and
        // visits, but keeps the registered user's row.
        assertFalse(image.exists());
        assertEquals(0, Core.getInstance(null).getCampaignsCount(null));
        assertEquals(0, Core.getInstance(null).getVisitsCount(null));
        assertEquals("Jean", Core.getInstance(null).getDaoManager().getUserDao().queryForId("1").firstname);
    }

    @Test
    public void debugSwitchKeepsLogLinesAndSharesThem() throws Exception {
        SettingsActivity settings = registeredSettings();
        View share = settings.findViewById(R.id.activity_settings_crit_debug_share);
        // The share button stays hidden while debug is off.
        assertEquals(View.GONE, share.getVisibility());

        ((Switch) settings.findViewById(R.id.activity_settings_crit_debug)).setChecked(true);
        // Checking the switch shows share at once and writes "debug" as true through
        // ConfigManager.
        assertEquals(View.VISIBLE, share.getVisibility());
        assertTrue(ConfigManager.getConfigBoolean("debug"));
        // A line logged while debug is on must appear in the text that share sends.
        Core.debug("visite 7 ouverte");

        share.performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share starts a chooser; the real send intent travels inside it as EXTRA_INTENT, with the
        // log in EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("visite 7 ouverte"));
    }

    @Test
    public void serverErrorsAreShownAsTheAppWordsThem() throws Exception {
        SettingsActivity settings = registeredSettings();
        // For a UUID missing from devices, SurveyServer answers UNKNOWN_UUID to every path except
        // set_user_infos, so emptying the map makes the logout fail.
        server.devices.clear();
        settings.findViewById(R.id.activity_settings_logout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(settings.getString(R.string.error_unknown_uuid), lastAlert());
        // A failed logout keeps the local user.
        assertNotNull(Core.getInstance(null).getUser());

        ((EditText) settings.findViewById(R.id.activity_settings_firstname)).setText(" ");
        // The first name " " set just above passes the activity's own check, so the request
        // reaches SurveyServer, which trims each field and answers CUSTOM_ERROR with a message;
        // the alert shows that message as the server worded it. The previous dialog is kept so the
        // wait ends on the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.activity_settings_login).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals("Nom, prénom et téléphone sont obligatoires", lastAlert());

        // SurveyServer checks the UUID before anything else, so with this value the answer is
        // BAD_UUID even though the first name is still blank; the activity shows error_bad_uuid
        // and stays open.
        ConfigManager.setConfig("uuid", "not-a-uuid");
        AlertDialog before2 = ShadowAlertDialog.getLatestAlertDialog();
        settings.findViewById(R.id.activity_settings_login).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before2);
        assertEquals(settings.getString(R.string.error_bad_uuid), lastAlert());
        assertFalse(settings.isFinishing());
    }
}
