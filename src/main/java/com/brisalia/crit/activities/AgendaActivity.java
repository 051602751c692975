/*
 * Shows the visits of one campaign as a swipeable agenda, with one page for each distinct visit
 * date. onCreate finds the campaign from the "campaign_id" extra and ends the activity when there
 * is none. It then either fills the pager through buildPager and opens it at the first date from
 * today on, or shows the empty-result text. buildPager also fills dateList, which the page
 * listener and getCurrentDate read, so it has to run before any page is selected. previous and
 * next move the pager one page at a time within its bounds.
 */
package com.brisalia.crit.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.adapters.TabsAdapter;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.AgendaPageFragment;
import com.brisalia.crit.fragments.TopMenuFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

public class AgendaActivity extends FragmentActivity {
    private Campaign campaign;
    private ViewPager pager;
    private TabsAdapter mTabsAdapter;
    private TopMenuFragment topMenu;
    private TextView noResult;
    /**
     * Date of the page last selected, read from dateList; buildPager first sets it to the earliest
     * date.
     */
    private Long current_date;

    /**
     * Distinct visit dates in ascending order, in the same units as Visit.date, where index i is
     * the date of pager page i. It stays null until buildPager runs.
     */
    private List<Long> dateList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);

        // When the integrity check fails, nothing is set up and the activity stays empty.
        if (Core.checkCoreIntegrity(this)) {
            setContentView(R.layout.activity_agenda);

            Core.getInstance(this);
            String campaign_id = getIntent().getStringExtra("campaign_id");
            if (campaign_id != null) {
                campaign = Core.getInstance(this).getCampaignById(campaign_id);
            }
            // A missing extra and an unknown id both end here, so the rest of onCreate can rely on
            // campaign being set.
            if (campaign == null) {
                Core.getInstance(this).debug("[AgendaActivity] Incorrect campaign_id given");
                finish();
                return;
            }

            topMenu = (TopMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu);
            topMenu.setTitle(campaign.label);

            pager = (ViewPager) findViewById(R.id.activity_agenda_pager);
            mTabsAdapter = new TabsAdapter(this, pager);
            pager.setAdapter(mTabsAdapter);

            noResult = (TextView) findViewById(R.id.activity_agenda_no_result);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int pos) {
                    current_date = dateList.get(pos);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // The count comes from Core with the campaign id and true, while buildPager reads
            // campaign.getVisits() and keeps only activated visits that have a date. The pager
            // opens at the index buildPager returns.
            if (Core.getInstance(this).getAllVisitByCampaignId(campaign.id, true).size() >= 1) {
                noResult.setVisibility(View.GONE);
                pager.setVisibility(View.VISIBLE);
                pager.setCurrentItem(buildPager());
            } else {
                noResult.setVisibility(View.VISIBLE);
                pager.setVisibility(View.GONE);
            }
        }
    }

    public Long getCurrentDate( ) {
        return current_date;
    }

    public int buildPager() {
        int ret = -1;
        ArrayList<Visit> visits = new ArrayList<Visit>(campaign.getVisits());

        dateList = new ArrayList<Long>();
        int i;
        // Keeps each date once: activated visits dated 200, 100 and 200 give a dateList of 100,
        // 200 after the sort below.
        for (i = 0; i < visits.size(); i++) {
            if (visits.get(i).activated && visits.get(i).date != null) {
                if (!dateList.contains(visits.get(i).date)) {
                    dateList.add(visits.get(i).date);
                }
            }
        }

        Collections.sort(dateList, new Comparator<Long>() {
            @Override
            public int compare(final Long val1, final Long val2) {
                return val1.compareTo(val2);
            }
        });

        //get today with 00:00 am value
        Calendar date = new GregorianCalendar();
        // Midnight today in the device time zone, divided by 1000 so it can be compared with visit
        // dates in seconds since the epoch.
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        Long now = date.getTimeInMillis() / 1000;

        // dateList contains all date of current visits
        for (i = 0; i < dateList.size(); i++) {
            // The list is sorted ascending, so the first date from today on becomes the opening
            // page, and later matches are ignored.
            if (dateList.get(i) >= now && ret == -1) {
                ret = i;
            }
            Bundle args_p1 = new Bundle();
            // The first page gets has_previous false and the last gets has_next false, so a single
            // date gets both.
            if (i == 0) {
                args_p1.putBoolean("has_previous", false);
            }
            if (i + 1 == dateList.size()) {
                args_p1.putBoolean("has_next", false);
            }
            args_p1.putLong("date", dateList.get(i));
            args_p1.putString("campaign_id", campaign.id);
            mTabsAdapter.addTab(AgendaPageFragment.class, args_p1);
        }
        current_date = dateList.get(0);
        // When every date is before today, the index returned is one past the last page.
        if (ret == -1) {
            ret = dateList.size();
        }
        return ret;
    }

    public void previous() {
        // Does nothing on the first page.
        if (pager.getCurrentItem() != 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public void next() {
        // Does nothing on the last page, the adapter count minus one.
        if (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!Core.checkCoreIntegrity(this)) {

        }
    }

    @Override
    public void finish() {
        super.finish();
        // The reverse of the slide used in onCreate, so the screen slides back the other way when
        // it closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
