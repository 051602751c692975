/*
 * Exercises a campaign's visits list and agenda under Robolectric, reaching each screen through
 * the intent that a button on the campaign list's second row starts. setUp signs in against a
 * fresh SurveyServer and merges its campaigns into the local database, so visits 1-11, 1-12 and
 * 1-13 exist before each test changes their status, date or activation. List contents are read
 * through the ListView's adapter rather than from the screen. Location and dialogs are driven
 * through Robolectric shadows, with the main looper idled where handlers are posted.
 */
package com.brisalia.crit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.TestSupport;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.AgendaPageFragment;
import com.brisalia.crit.stub.SurveyServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VisitsAndAgendaTest {

    /**
     * The server that TestSupport.signedIn returns; tearDown stops it.
     */
    private SurveyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.signedIn();
        // Merging needs the server, so it runs after sign-in, before any test body.
        TestSupport.mergeCampaigns(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen a campaign row's button leads to, as the campaign list does. */
    private Intent fromCampaignRow(int button) {
        // Position 1 of the adapter is the second campaign row; getView builds that row with its
        // click handlers, and the button's click starts the target screen, whose intent is
        // returned for the caller to build that activity with.
        CampaignsActivity campaigns = Robolectric.buildActivity(CampaignsActivity.class).setup().get();
        ListView list = campaigns.findViewById(R.id.activity_campaigns_list);
        list.getAdapter().getView(1, null, list).findViewById(button).performClick();
        return shadowOf(campaigns).getNextStartedActivity();
    }

    /**
     * Reads the store of every item in adapter order, which is the order left by the latest
     * search, filter or sort.
     */
    private static List<String> stores(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Visit) list.getAdapter().getItem(i)).store);
        }
        return names;
    }

    /**
     * A null convertView makes the adapter build a new row on each call, so every click acts on a
     * fresh view bound to item i.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String rowText(ListView list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    @Test
    public void visitsListSearchesFiltersAndOpensForms() {
        // Set before the list opens, so the status filter below has exactly one visit in this
        // state.
        Core.getInstance(null).getVisitById("1-11").updateStatus(Visit.STATUS_FILL_BEGAN);
        VisitsActivity visits = Robolectric.buildActivity(VisitsActivity.class,
                fromCampaignRow(R.id.adapter_campaign_button_visits)).setup().get();
        ListView list = visits.findViewById(R.id.activity_visits_list);
        assertEquals(List.of("Boulangerie Martin", "Café du Port", "Épicerie Centrale"), stores(list));

        EditText search = visits.findViewById(R.id.activity_visits_search_text);
        // "LYON" is in none of the store names, so the match comes from another field of the
        // visit, and case is ignored.
        search.setText("LYON");
        visits.findViewById(R.id.activity_visits_search_button).performClick();
        assertEquals(List.of("Épicerie Centrale"), stores(list));
        // A term that matches nothing shows the no-result view; the text is then emptied so the
        // status filter works on all visits.
        search.setText("introuvable");
        visits.findViewById(R.id.activity_visits_search_button).performClick();
        assertEquals(View.VISIBLE, visits.findViewById(R.id.activity_visits_no_result).getVisibility());
        search.setText("");

        visits.findViewById(R.id.activity_visits_search_status).performClick();
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        // The third status in the dialog keeps only Boulangerie Martin, the visit 1-11 set to
        // FILL_BEGAN above; the choice applies only after the positive button and an idle looper.
        shadowOf(status).clickOnItem(2);
        status.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Boulangerie Martin"), stores(list));

        // The comment button shows the visit's comment text in a dialog.
        row(list, 0).findViewById(R.id.adapter_visit_button_comment).performClick();
        assertEquals("Entrée par la cour", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        row(list, 0).findViewById(R.id.adapter_visit_root).performClick();
        // Clicking the row opens the form with the visit's id as visit_id; getNextStartedActivity
        // also takes that intent off the queue, so the null check below sees only what came after.
        assertEquals("1-11", shadowOf(visits).getNextStartedActivity().getStringExtra("visit_id"));

        visits.findViewById(R.id.activity_visits_search_status).performClick();
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 brings back all statuses; row 1 is then a visit the supervisor locked, which
        // raises a toast and starts nothing.
        shadowOf(all).clickOnItem(0);
        all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(list, 1).findViewById(R.id.adapter_visit_root).performClick();
        assertEquals("Visite verrouillée par le superviseur", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(visits).getNextStartedActivity());
    }

    @Test
    public void locateSortsByDistanceOrOffersGpsSettings() throws Exception {
        VisitsActivity visits = Robolectric.buildActivity(VisitsActivity.class,
                fromCampaignRow(R.id.adapter_campaign_button_visits)).setup().get();
        ListView list = visits.findViewById(R.id.activity_visits_list);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);

        // With GPS off, locating shows error_gps_disabled, and its positive button opens the
        // system location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        visits.findViewById(R.id.activity_visits_search_localize).performClick();
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(visits.getString(R.string.error_gps_disabled), shadowOf(gpsOff).getMessage().toString());
        gpsOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(visits).getNextStartedActivity().getAction());

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, locating waits for a fix; simulateLocation delivers one at 45.7650, 4.8357
        // and idling runs the update.
        visits.findViewById(R.id.activity_visits_search_localize).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.7650);
        here.setLongitude(4.8357);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();

        // The list is then sorted nearest first; a distance under a kilometre shows in metres,
        // "111 m", and a far one in whole kilometres, here from 390 to 399 km.
        assertEquals(List.of("Épicerie Centrale", "Café du Port", "Boulangerie Martin"), stores(list));
        assertEquals("111 m", rowText(list, 0, R.id.adapter_visit_geoloc));
        assertTrue(rowText(list, 2, R.id.adapter_visit_geoloc).matches("39\\d km"));

        // 29 more visits, every other one without a position, in an order where the sort checks
        // that two visits without a distance compare alike both ways.
        for (int i = 0; i < 29; i++) {
            // Even i gives latitude 0 and odd i a point 0.0100 to 0.0599 degrees north of the fix:
            // for i = 1, 1 * 419 % 500 = 419, plus 100 is 519, so 45.765 + 0.0519 = 45.8169. That
            // makes 15 visits at 0 and 14 with a position, ids "100" to "128".
            TestSupport.addVisit(server, 1, String.valueOf(100 + i))
                    .put("latitude", i % 2 == 0 ? 0 : 45.765 + (100 + i * 419 % 500) / 10000.0);
        }
        // Merging again brings the new visits into the local database, and the search button
        // reloads the list.
        TestSupport.mergeCampaigns(server);
        visits.findViewById(R.id.activity_visits_search_button).performClick();
        // The 3 visits plus these 29 give 32. java.util's TimSort sorts lists under 32 elements by
        // binary insertion alone, and an inconsistent comparator is only caught while runs are
        // merged, so a sort through Collections.sort needs at least 32 items to reach that case.
        assertEquals(32, list.getAdapter().getCount());
    }

    /**
     * Local midnight shifted by whole days, in seconds since the epoch, the unit of Visit.date, as
     * the multiplication by 1000 below shows: midnight(1) is 00:00 tomorrow.
     */
    private static long midnight(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Writes the new date straight through the visit DAO.
     */
    private static void moveTo(String visitId, long date) throws Exception {
        Visit v = Core.getInstance(null).getVisitById(visitId);
        v.date = date;
        Core.getInstance(null).getDaoManager().getVisitDao().update(v);
    }

    /**
     * Finds the fragment of the page now shown by the tag FragmentPagerAdapter gives its
     * fragments: "android:switcher:", then the pager's id, then the position.
     */
    private static AgendaPageFragment page(AgendaActivity agenda, ViewPager pager) {
        return (AgendaPageFragment) agenda.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
    }

    @Test
    public void agendaOpensOnTheFirstDateFromTodayAndListsItsVisitsByTime() throws Exception {
        // One visit moved to yesterday and two to tomorrow make two dates, so two pages; opening
        // on the first date from today selects page 1, tomorrow, not page 0.
        moveTo("1-12", midnight(-1));
        moveTo("1-13", midnight(1));
        moveTo("1-11", midnight(1));
        AgendaActivity agenda = Robolectric.buildActivity(AgendaActivity.class,
                fromCampaignRow(R.id.adapter_campaign_button_agenda)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = agenda.findViewById(R.id.activity_agenda_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        View tomorrow = page(agenda, pager).getView();
        ListView list = tomorrow.findViewById(R.id.activity_agenda_list);
        // Tomorrow's visits are listed by time, and the times appear in the row's geoloc view;
        // Boulangerie Martin shows two times, one per line.
        assertEquals(List.of("Boulangerie Martin", "Épicerie Centrale"), stores(list));
        assertEquals("09:00\n10:00", rowText(list, 0, R.id.adapter_visit_geoloc));
        assertEquals("14:00", rowText(list, 1, R.id.adapter_visit_geoloc));
        String day = Core.DATE_FORMAT_SIMPLE_WITH_DAY.format(new java.util.Date(midnight(1) * 1000));
        // The header is the date formatted with its day name, with only the first letter made
        // upper case.
        assertEquals(day.substring(0, 1).toUpperCase() + day.substring(1),
                ((TextView) tomorrow.findViewById(R.id.activity_agenda_date)).getText().toString());
        // The last date has no next button.
        assertEquals(View.GONE, tomorrow.findViewById(R.id.activity_agenda_button_next).getVisibility());

        // Previous moves the pager back to yesterday, whose only visit is Café du Port.
        tomorrow.findViewById(R.id.activity_agenda_button_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(List.of("Café du Port"), stores(page(agenda, pager).getView().findViewById(R.id.activity_agenda_list)));

        // A campaign whose stored visits are all deactivated shows "no result".
        for (Visit v : Core.getInstance(null).getAllVisitByCampaignId("1", null)) {
            // Each visit is deactivated through the DAO, so a newly built agenda finds no date to
            // show.
            v.activated = false;
            Core.getInstance(null).getDaoManager().getVisitDao().update(v);
        }
        AgendaActivity empty = Robolectric.buildActivity(AgendaActivity.class,
                fromCampaignRow(R.id.adapter_campaign_button_agenda)).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.activity_agenda_no_result).getVisibility());
    }
}
