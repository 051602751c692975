/*
 * Lists the campaigns held by Core and, when started with campaign_id, visit_id and page_nb
 * extras, jumps straight to FormActivity for that visit. onCreate stores and strips the extras,
 * wires the top menu refresh and starts the one-at-a-time permission chain, and onResume then
 * calls initView. initView opens the visit directly when it is already known locally; otherwise it
 * asks Core to update the campaigns and retries the lookup in the success callback. The
 * loading_campaigns flag, shared by initView, the refresh listener and onKeyDown, keeps the back
 * key from leaving while an update runs.
 */
package com.brisalia.crit.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.adapters.CampaignAdapter;
import com.brisalia.crit.database.model.Campaign;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.LoaderFragment;
import com.brisalia.crit.fragments.TopMenuFragment;
import com.brisalia.crit.interfaces.IApiCallback;

import java.util.List;

public class CampaignsActivity extends FragmentActivity {

    private List<Campaign> campaigns;
    private ListView list;
    private TextView noResult;
    private LoaderFragment loader;
    /**
     * True while a campaign update is in progress. It is set by initView and by the top menu's
     * onRefreshStart, and cleared when either update finishes or fails. While it is set, onKeyDown
     * refuses to leave and initView does not hide the loader.
     */
    private boolean loading_campaigns = false;
    private TopMenuFragment topMenu;
    /**
     * This field is only assigned here, so the check in onResume always passes and every resume
     * that passes the integrity check runs initView.
     */
    private boolean permission = false;
    /**
     * Deep-link target read from the launching intent. The three fields stay set until the visit
     * is opened or the post-update lookup has run, and they are then cleared together.
     */
    private String campaign_id = null;
    /**
     * Holds the composite id that is compared with Visit.id, built from both extras: campaign "12"
     * and visit "5" give "12-5". A missing extra appears as the text "null" inside it, so this
     * field is not null after onCreate.
     */
    private String visit_id = null;
    private String page_nb = null;
    /**
     * Makes initView call updateCampaigns even when campaigns are cached, and tells the success
     * callback to retry the deep-link lookup on the fresh data.
     */
    private boolean need_refresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.campaign_id = this.getIntent().getStringExtra("campaign_id");
        this.visit_id = (campaign_id + "-" + this.getIntent().getStringExtra("visit_id"));
        this.page_nb = this.getIntent().getStringExtra("page_nb");
        // Removing the extras means a later read of this intent does not see the deep link again;
        // from here on the values live only in the fields.
        this.getIntent().removeExtra("campaign_id");
        this.getIntent().removeExtra("visit_id");
        this.getIntent().removeExtra("page_nb");

        // When the Core check fails, everything below is skipped, including the view lookups and
        // the permission chain.
        if (Core.checkCoreIntegrity(this)) {
            setContentView(R.layout.activity_campaigns);
            this.list = (ListView) findViewById(R.id.activity_campaigns_list);
            this.noResult = (TextView) findViewById(R.id.activity_campaigns_no_result);
            this.loader = (LoaderFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_loader);
            this.topMenu = (TopMenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu);
            this.loader.setMode(LoaderFragment.MODE_GETCAMPAIGNS);

            Core.getInstance(CampaignsActivity.this);
            topMenu.setOnRefreshListener(new TopMenuFragment.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Runs after the top menu's own update and rebuilds the list from Core's
                    // current campaigns, using the same empty or non-empty switch as initView.
                    // Clearing the flag set by onRefreshStart lets the back key leave again.
                    loading_campaigns = false;
                    campaigns = Core.getInstance(CampaignsActivity.this).getCampaigns();
                    if (campaigns.size() >= 1) {
                        noResult.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                        list.setAdapter(new CampaignAdapter(CampaignsActivity.this, campaigns));
                    }
                    else {
                        noResult.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onRefreshStart() {
                    loading_campaigns = true;
                }
            });

            // Permissions are requested one at a time. Each result calls checkPermissions again,
            // so a refusal prompts again until it is final, and the position routine starts only
            // once all four are granted.
            this.checkPermissions();
        }
    }

    /**
     * Checks the four permissions in a fixed order and requests only the first one missing, using
     * request codes 1 to 4 in that order. For example, with both location permissions granted but
     * not write storage, only code 3 is requested. The position routine runs only when none is
     * missing.
     */
    public void checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
        } else {
            Core.runPositionRoutine();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 4 match the order in checkPermissions. A grant resumes the chain with
        // the next missing permission. A refusal asks again only while Android still shows the
        // request; once the user has refused for good, the chain stops there. Break and return
        // end the same way here.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.checkPermissions();
                } else {
                    // Codes 1 and 2 share the location message, and codes 3 and 4 share the media
                    // message.
                    Toast.makeText(this, "La permission GPS n'a pas été acceptée, veuillez l'activer", Toast.LENGTH_LONG).show();
                    if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        this.checkPermissions();
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.checkPermissions();
                } else {
                    Toast.makeText(this, "La permission GPS n'a pas été acceptée, veuillez l'activer", Toast.LENGTH_LONG).show();
                    if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        this.checkPermissions();
                }
                return;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.checkPermissions();
                } else {
                    Toast.makeText(this, "La permission d'accès au contenu multimédia n'a pas été acceptée, veuillez l'activer", Toast.LENGTH_LONG).show();
                    if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        this.checkPermissions();
                }
                return;
            }
            case 4: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.checkPermissions();
                } else {
                    Toast.makeText(this, "La permission d'accès au contenu multimédia n'a pas été acceptée, veuillez l'activer", Toast.LENGTH_LONG).show();
                    if (permissions.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]))
                        this.checkPermissions();
                }

                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as onCreate. When it fails, the views were never looked up, so initView must
        // not run.
        if (Core.checkCoreIntegrity(this)) {
            Core.getInstance(this);
            loader.setMode(LoaderFragment.MODE_GETCAMPAIGNS);
            if (!permission) {
                this.initView();
            }
        }
    }

    /**
     * Chooses between three outcomes: open the requested visit at once, show the cached campaigns,
     * or show the loader and refresh from Core. The first is taken only when the campaign exists
     * locally and one of its visits has exactly the composite visit_id. Every other deep-link case
     * sets need_refresh.
     */
    private void initView() {

        if (this.campaign_id != null) {
            if (Core.getInstance(this).getCampaignById(this.campaign_id) != null) {
                if (this.visit_id != null) {
                    List<Visit> existing_visits = Core.getInstance(this).getAllVisitByCampaignId(this.campaign_id, true);
                    for (Visit v : existing_visits) {
                        if (v.id.equals(this.visit_id)) {
                            Intent i = new Intent(CampaignsActivity.this,
                                    FormActivity.class);
                            i.putExtra("visit_id", this.visit_id);
                            i.putExtra("page_nb", this.page_nb);
                            // Clearing the fields before startActivity means that a later resume
                            // back into this screen shows the list instead of reopening the form.
                            // The return also skips the refreshLastSynchro call at the end.
                            this.campaign_id = null;
                            this.visit_id = null;
                            this.page_nb = null;
                            startActivity(i);
                            return;
                        }
                    }
                    this.need_refresh = true;
                } else {
                    this.need_refresh = true;
                }
            } else {
                this.need_refresh = true;
            }
        }

        this.campaigns = Core.getInstance(this).getCampaigns();
        // An empty cache and a pending deep link both start an update. For example, ten cached
        // campaigns with no deep link go straight to the else branch and are reused as they are.
        if (this.campaigns.size() < 1 || this.need_refresh) {
            this.loader.show();
            this.list.setVisibility(View.GONE);
            this.noResult.setVisibility(View.VISIBLE);
            this.loading_campaigns = true;
            // refreshing Campaigns
            Core.getInstance(CampaignsActivity.this).updateCampaigns(new IApiCallback() {
                @Override
                public void onSuccess() {
                    // Repeats the initView lookup against the updated data. Any outcome short of a
                    // matching visit counts as unreachable and shows a toast. The deep-link fields
                    // and need_refresh are cleared afterwards whether or not the visit was found,
                    // so each successful update runs the lookup at most once.
                    if (need_refresh) {
                        boolean scheme_unreachable = false;
                        if (campaign_id != null) {
                            if (Core.getInstance(CampaignsActivity.this).getCampaignById(campaign_id) != null) {
                                if (visit_id != null) {
                                    List<Visit> existing_visits = Core.getInstance(CampaignsActivity.this).getAllVisitByCampaignId(campaign_id, true);
                                    boolean visit_found = false;
                                    for (Visit v : existing_visits) {
                                        if (v.id.equals(visit_id)) {
                                            Intent i = new Intent(CampaignsActivity.this,
                                                    FormActivity.class);
                                            i.putExtra("visit_id", visit_id);
                                            i.putExtra("page_nb", page_nb);
                                            startActivity(i);
                                            visit_found = true;
                                            break;
                                        }
                                    }
                                    if (!visit_found) {
                                        scheme_unreachable = true;
                                    }
                                } else {
                                    scheme_unreachable = true;
                                }
                            } else {
                                scheme_unreachable = true;
                            }
                        }
                        if (scheme_unreachable) {
                            Toast.makeText(CampaignsActivity.this, "La visite n'est pas disponible", Toast.LENGTH_LONG).show();
                        }
                        campaign_id = null;
                        visit_id = null;
                        page_nb = null;
                        need_refresh = false;
                    }
                    loading_campaigns = false;
                    campaigns = Core.getInstance(CampaignsActivity.this).getCampaigns();
                    CampaignsActivity.this.loader.hide();
                    // Called here as well as at the end of initView, because the update finishes
                    // after initView has already returned.
                    topMenu.refreshLastSynchro(null);
                    if (campaigns.size() >= 1) {
                        noResult.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                        list.setAdapter(new CampaignAdapter(CampaignsActivity.this, campaigns));
                    } else {
                        noResult.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFail(int errorCode, String message) {
                    // The deep-link fields are left set, so on the next resume initView sees
                    // campaign_id again, sets need_refresh and retries the update.
                    need_refresh = false;
                    loading_campaigns = false;
                    CampaignsActivity.this.loader.hide();
                    Core.getInstance(CampaignsActivity.this).alert(CampaignsActivity.this,
                            CampaignsActivity.this.getResources().getString(R.string.error_title), message);
                }
            }, this);
        }
        else {
            // A top menu refresh may still be running, signalled through onRefreshStart, and in
            // that case the loader is not hidden here.
            if (!loading_campaigns) {
                this.loader.hide();
            }
            this.noResult.setVisibility(View.GONE);
            this.list.setAdapter(new CampaignAdapter(CampaignsActivity.this, campaigns));
        }
        topMenu.refreshLastSynchro(null);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here. Other keys go to the default handling, and its result
        // is returned.
        boolean consumed = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back pressed while an update runs shows an alert and is consumed, so the activity
            // stays open.
            if (loading_campaigns) {
                Core.getInstance(CampaignsActivity.this).alert(CampaignsActivity.this, getResources().getString(R.string.error_title), getResources().getString(R.string.error_cannot_exit));
            } else {
                Intent intent = new Intent(CampaignsActivity.this,
                        LauncherActivity.class);
                intent.putExtra("exit", true);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing LauncherActivity in the task and
                // removes the activities above it, and finish then closes this one as well.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }
}
