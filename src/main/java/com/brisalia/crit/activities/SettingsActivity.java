/*
 * Shows the profile, application and storage settings screen. onCreate wires the profile form to
 * Core login and logout, and fills an update check through Core.getRemoteVersion. It also fills
 * campaign, visit and image counters and a debug switch with a log-share button. A reset asks Core
 * for a code, calls the server reset and then runs ResetTask. ResetTask deletes image files,
 * rebuilds the database while keeping the stored user, and restarts at LauncherActivity. The
 * fields forceLogin and loading are shared between these callbacks and onKeyDown. They decide
 * where a successful login leads and whether back is blocked.
 */
package com.brisalia.crit.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.User;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.LoaderFragment;
import com.brisalia.crit.fragments.TopMenuFragment;
import com.brisalia.crit.interfaces.IApiCallback;
import com.brisalia.crit.interfaces.ResetCallback;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class SettingsActivity extends FragmentActivity {

    /**
     * Read from the force_login extra set by LauncherActivity. When true, a successful login moves
     * on to CampaignsActivity instead of staying here. Logout sets it back to true.
     */
    private Boolean forceLogin = false;
    private TopMenuFragment topMenu;
    private LoaderFragment loader;
    private TextView versionView;
    private RelativeLayout majLoader;
    private TextView majView;
    private Button majButton;
    private Switch debugView;
    private Button debugButton;
    private Button logoutButton;
    private Button resetButton;
    private Button loginButton;
    private TextView alertView;
    private EditText firstnameView;
    private EditText lastnameView;
    private EditText phoneView;
    /**
     * True from ResetTask.onPreExecute until onPostExecute; onKeyDown swallows the back key while
     * it is set.
     */
    private Boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate so that the screen slides in from the right on entry.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        super.onCreate(savedInstanceState);

        // When the check fails, no layout is set and every view field stays null, so none of the
        // setup below runs.
        if (Core.checkCoreIntegrity(this)) {

            setContentView(R.layout.activity_settings);

            // Read once and held as final for use in the listeners. Null means no stored user: the
            // fields stay empty and the connect alert stays visible.
            final User user = Core.getInstance(this).getUser();
            topMenu = ((TopMenuFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_top_menu));
            loader = ((LoaderFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_loader));
            forceLogin = getIntent().getBooleanExtra("force_login", false);
            // Built here and captured by the reset listener, which shows it while the server reset
            // request runs.
            final ProgressDialog progress = new ProgressDialog(this);
            loader.setMode(LoaderFragment.MODE_SIMPLE);

            // profile section
            alertView = (TextView)findViewById(R.id.activity_settings_connect_alert);
            firstnameView = (EditText)findViewById(R.id.activity_settings_firstname);
            lastnameView = (EditText)findViewById(R.id.activity_settings_lastname);
            phoneView = (EditText)findViewById(R.id.activity_settings_phone);
            logoutButton = (Button)findViewById(R.id.activity_settings_logout);
            loginButton = (Button)findViewById(R.id.activity_settings_login);

            // With a user, the form is prefilled and the connect alert hidden. refreshViews, at
            // the end of onCreate, sets the alert and back arrow again from Core.
            if (user != null) {
                firstnameView.setText(user.firstname);
                lastnameView.setText(user.lastname);
                phoneView.setText(user.phone);
                alertView.setVisibility(View.GONE);
            }

            // Logout asks for confirmation first and acts only on the positive button. On success
            // it clears the form and sets forceLogin, so the next login leads on to
            // CampaignsActivity.
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Core.getInstance(null).confirm(
                        SettingsActivity.this,
                        getResources().getString(R.string.confirm),
                        getResources().getString(R.string.activity_settings_profile_logout_alert),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    loader.show();
                                    Core.getInstance(SettingsActivity.this).logout(new IApiCallback() {
                                        @Override
                                        public void onSuccess() {
                                            firstnameView.setText("");
                                            lastnameView.setText("");
                                            phoneView.setText("");
                                            closeKeyboard();
                                            forceLogin = true;
                                            loader.hide();
                                            refreshViews();
                                            // The loader is hidden and refreshViews called before
                                            // the alert, so the screen already shows the
                                            // logged-out state behind the dialog.
                                            Core.getInstance(null).alert(
                                                SettingsActivity.this,
                                                getResources().getString(R.string.success_title),
                                                getResources().getString(R.string.success_user_disconnected)
                                            );
                                        }

                                        @Override
                                        public void onFail(int errorCode, String message) {
                                            closeKeyboard();
                                            loader.hide();
                                            Core.getInstance(null).alert(
                                                    SettingsActivity.this,
                                                    getResources().getString(R.string.error_title),
                                                    message
                                            );
                                        }
                                    });
                                }
                            }
                        }
                    );

                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three fields must be non-empty. A value of only spaces counts as filled
                    // because the text is not trimmed.
                    if (
                        !firstnameView.getText().toString().isEmpty() &&
                        !lastnameView.getText().toString().isEmpty() &&
                        !phoneView.getText().toString().isEmpty()
                    ) {
                        loader.show();
                        Core.getInstance(SettingsActivity.this).login(
                            new IApiCallback() {
                                @Override
                                public void onSuccess() {

                                    closeKeyboard();

                                    // In forced-login mode the launcher's extras, such as
                                    // campaign_id, are passed to CampaignsActivity. The loader is
                                    // left shown because this activity finishes.
                                    if (forceLogin) {
                                        Intent i = new Intent(
                                            SettingsActivity.this,
                                            CampaignsActivity.class
                                        );
                                        i.putExtras(getIntent());
                                        startActivity(i);
                                        overridePendingTransition(0, 0);
                                        finish();
                                    } else {
                                        // Here forceLogin is already false; the assignment keeps
                                        // the screen in plain settings mode while the views
                                        // refresh.
                                        forceLogin = false;
                                        refreshViews();
                                        loader.hide();
                                        Core.getInstance(null).alert(
                                            SettingsActivity.this,
                                            getResources().getString(R.string.success_title),
                                            getResources().getString(R.string.success_user_connected)
                                        );
                                    }
                                }

                                @Override
                                public void onFail(int errorCode, String message) {
                                    closeKeyboard();
                                    loader.hide();
                                    // The message from onFail is shown as given; errorCode is not
                                    // used.
                                    Core.getInstance(null).alert(
                                        SettingsActivity.this,
                                        getResources().getString(R.string.error_title),
                                        message
                                    );
                                }
                            },
                            firstnameView.getText().toString(),
                            lastnameView.getText().toString(),
                            phoneView.getText().toString()
                        );
                    } else {
                        Core.getInstance(null).alert(
                            SettingsActivity.this,
                            getResources().getString(R.string.error_title),
                            getResources().getString(R.string.error_fields_mandatory)
                        );
                    }
                }
            });


            versionView = (TextView)findViewById(R.id.activity_settings_crit_version);
            majLoader = (RelativeLayout)findViewById(R.id.activity_settings_crit_maj_loader);
            majView = (TextView)findViewById(R.id.activity_settings_crit_maj);
            majButton = (Button)findViewById(R.id.activity_settings_crit_maj_download);
            debugView = (Switch)findViewById(R.id.activity_settings_crit_debug);
            debugButton = (Button)findViewById(R.id.activity_settings_crit_debug_share);

            // The label is the localized prefix, a space, then Core.APP_VERSION_NAME.
            versionView.setText(getResources().getString(R.string.activity_settings_crit_version_prefix) + " " + Core.APP_VERSION_NAME);

            // The request is asynchronous. majLoader stays visible until one of the two callbacks
            // hides it and shows majView instead.
            Core.getInstance(this).getRemoteVersion(new IApiCallback() {
                @Override
                public void onSuccess() {
                    majLoader.setVisibility(View.GONE);
                    majView.setVisibility(View.VISIBLE);

                    // Numeric comparison of version codes. With APP_VERSION 12, a REMOTE_VERSION
                    // of 12 shows a green no. A REMOTE_VERSION of 13 shows a red yes and a
                    // download button.
                    if (Core.REMOTE_VERSION <= Core.APP_VERSION) {
                        majView.setText(R.string.no);
                        majView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_green));
                    } else {
                        majView.setText(R.string.yes);
                        majView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_red));
                        majButton.setVisibility(View.VISIBLE);
                        majButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click reads Core.REMOTE_VERSION at the moment it happens and
                                // passes it to the download.
                                Core.getInstance(SettingsActivity.this).downloadRemoteVersion(
                                    SettingsActivity.this,
                                    Core.REMOTE_VERSION
                                );
                            }
                        });
                    }
                }

                @Override
                public void onFail(int errorCode, String message) {
                    majLoader.setVisibility(View.GONE);
                    majView.setVisibility(View.VISIBLE);

                    // On failure only a text is shown; majButton keeps its layout visibility and
                    // gets no listener.
                    majView.setText(R.string.error_internet_required);

                }
            });

            TextView dbsize = (TextView)findViewById(R.id.activity_settings_crit_db_size);
            // Integer division by 1000 truncates, so a database of 1999 bytes is shown as 1
            // followed by the unit string.
            dbsize.setText(String.valueOf((Core.getDBSize()/1000L)) + " " + getString(R.string.octet_unit_low));

            TextView cCount = (TextView)findViewById(R.id.activity_settings_crit_campaigns_count);
            // The calls with null, true and false fill the total, active and inactive campaign
            // views; the visit counters below follow the same pattern.
            cCount.setText(String.valueOf(Core.getInstance(this).getCampaignsCount(null)));

            TextView cCountOn = (TextView)findViewById(R.id.activity_settings_crit_campaigns_count_active);
            cCountOn.setText(String.valueOf(Core.getInstance(this).getCampaignsCount(true)));

            TextView cCountOff = (TextView)findViewById(R.id.activity_settings_crit_campaigns_count_inactive);
            cCountOff.setText(String.valueOf(Core.getInstance(this).getCampaignsCount(false)));

            TextView vCount = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count);
            vCount.setText(String.valueOf(Core.getInstance(this).getVisitsCount(null)));

            TextView vCountOn = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_active);
            vCountOn.setText(String.valueOf(Core.getInstance(this).getVisitsCount(true)));

            TextView vCountOff = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_inactive);
            vCountOff.setText(String.valueOf(Core.getInstance(this).getVisitsCount(false)));

            TextView vCountFillReady = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_fill_ready);
            // Each Visit status constant gets its own counter view, filled by one call to
            // getVisitOnStatusCount.
            vCountFillReady.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_FILL_READY)));

            TextView vCountFillBegan = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_fill_began);
            vCountFillBegan.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_FILL_BEGAN)));

            TextView vCountCompleted = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_completed);
            vCountCompleted.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_COMPLETED)));

            TextView vCountSendingValues = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_sending_values);
            vCountSendingValues.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_SENDING)));

            TextView vCountSendingValuesError = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_sending_values_error);
            vCountSendingValuesError.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_SENDING_ERROR)));

            TextView vCountSendingImages = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_sending_images);
            vCountSendingImages.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_SENDING_IMG)));

            TextView vCountSendingImagesError = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_sending_images_error);
            vCountSendingImagesError.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_SENDING_IMG_ERROR)));

            TextView vCountSent = (TextView)findViewById(R.id.activity_settings_crit_visits_total_count_sent);
            vCountSent.setText(String.valueOf(Core.getInstance(this).getVisitOnStatusCount(Visit.STATUS_SENT)));

            // Every image field value counts once toward the total and once toward either sent,
            // when stored is true, or pending. So total always equals sent plus pending. Its value
            // is parsed as a URI, and the length of the file at that path is added to the size;
            // File.length gives 0 for a missing file, so missing files add nothing.
            List<FieldValue> img_fieldvalues = Core.getInstance(this).getAllImageFieldValues();
            Long img_real_size = 0L;
            Long img_total = 0L;
            Long img_pending = 0L;
            Long img_sent = 0L;
            for (FieldValue fv : img_fieldvalues) {
                img_total++;
                if (fv.stored) {
                    img_sent++;
                } else {
                    img_pending++;
                }
                Uri uri = Uri.parse(fv.value);
                if (uri != null) {
                    File f = new File(uri.getPath());
                    if (f != null) {
                        img_real_size = img_real_size + f.length();
                    }
                }
            }

            TextView iCountSize = (TextView)findViewById(R.id.activity_settings_crit_images_size);
            // Same truncation as the database size: 2500 bytes of images display as 2.
            iCountSize.setText(String.valueOf((img_real_size/1000L)) + " " + getString(R.string.octet_unit_low));

            TextView iCountTotal = (TextView)findViewById(R.id.activity_settings_crit_images_count);
            iCountTotal.setText(String.valueOf(img_total));

            TextView iCountPending = (TextView)findViewById(R.id.activity_settings_crit_images_pending);
            iCountPending.setText(String.valueOf(img_pending));

            TextView iCountSent = (TextView)findViewById(R.id.activity_settings_crit_images_sent);
            iCountSent.setText(String.valueOf(img_sent));

            // The switch starts from Core.DEBUG. The listener calls Core.setDebug and then reads
            // Core.DEBUG back to show or hide the share button.
            debugView.setChecked(Core.DEBUG);
            debugView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Core.setDebug(isChecked);

                    if (Core.DEBUG) {
                        debugButton.setVisibility(View.VISIBLE);
                    } else {
                        debugButton.setVisibility(View.GONE);
                    }
                }
            });

            // This only makes the button visible; when debug is off, the button keeps the
            // visibility set in the layout.
            if (Core.DEBUG) {
                debugButton.setVisibility(View.VISIBLE);
            }

            debugButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Core.getInstance(SettingsActivity.this).sendDebugLog(SettingsActivity.this);
                }
            });

            resetButton = (Button)findViewById(R.id.activity_settings_reset);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Reset runs in steps. Core asks for a reset code, and onCodeAccepted shows
                    // the progress dialog and calls resetDatas. Only when that call succeeds does
                    // ResetTask clear local files and the database.
                    Core.getInstance(SettingsActivity.this).askForResetCode(
                        SettingsActivity.this,
                        new ResetCallback() {
                            @Override
                            public void onCodeAccepted() {

                                progress.setTitle("Chargement");
                                progress.setMessage("Demande en cours...");
                                progress.setCancelable(false);
                                progress.setCanceledOnTouchOutside(false);
                                progress.show();

                                Core.getInstance(v.getContext()).resetDatas(new IApiCallback() {
                                    @Override
                                    public void onSuccess() {

                                        progress.setMessage("Suppression des donn\u00e9es...");
                                        // execute returns at once and doInBackground runs on a
                                        // worker thread. So refreshViews and dismiss run while the
                                        // task may still be working, and the loader shown in
                                        // onPreExecute stays up until onPostExecute.
                                        ResetTask resetTask = new ResetTask();
                                        resetTask.execute();
                                        refreshViews();
                                        progress.dismiss();
                                    }

                                    @Override
                                    public void onFail(int errorCode, String message) {
                                        progress.dismiss();
                                        // The clicked view's context is cast to Activity for the
                                        // alert; inside this listener that context belongs to this
                                        // screen.
                                        Core.getInstance(null).alert(
                                            (Activity) v.getContext(),
                                            getResources().getString(R.string.error_title),
                                            message
                                        );
                                    }
                                });

                            }
                        }
                    );
                }
            });

            // Sets the alert and back arrow from the current Core user once every view field has
            // been assigned.
            refreshViews();
        }
    }


    /**
     * Clears local data after a server reset. It deletes the files behind all image field values,
     * then rebuilds the database while keeping the first stored user. Then it restarts the app at
     * LauncherActivity.
     */
    private class ResetTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... nothing) {
            // The result is never assigned, so the task always returns null; onPostExecute does
            // not read it.
            Integer result = null;

            List<FieldValue> img_fieldvalues = Core.getInstance(SettingsActivity.this).getAllImageFieldValues();
            for (FieldValue fv : img_fieldvalues) {
                Uri uri = Uri.parse(fv.value);
                if (uri != null) {
                    File f = new File(uri.getPath());
                    // A file that cannot be deleted is only logged, and the loop goes on, so one
                    // failure does not stop the database reset.
                    if (!f.delete()) {
                        Core.getInstance(null).debug(
                            "[SettingsActivity][ResetTask]>doInBackground Cant delete file : " + uri.getPath()
                        );
                    }
                }
            }

            try {
                // The order matters here. The user is read before resetDatabase wipes the tables.
                // Then resetDaoManager rebuilds the DAOs, and the user is written back through the
                // new manager, so the login survives the reset.
                User user_backup = Core.getInstance(null).getDaoManager().getUserDao().queryBuilder().queryForFirst();
                Core.getInstance(SettingsActivity.this).getDaoManager().resetDatabase();
                Core.getInstance(SettingsActivity.this).resetDaoManager();
                Core.getInstance(null).getDaoManager().getUserDao().createOrUpdate(user_backup);

                Intent intent = new Intent(SettingsActivity.this, LauncherActivity.class);
                // NEW_TASK with CLEAR_TOP starts LauncherActivity with the activities above it
                // cleared, and finish then closes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } catch (SQLException e) {
                Core.getInstance(null).debug("[SettingsActivity][ResetTask]>doInBackground SQLException: " + e.getMessage());
                e.printStackTrace();
            }

            return result;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; setting loading blocks the back key for
            // the whole task.
            loading = true;
            loader.show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread after doInBackground, whether or not the database step threw.
            loading = false;
            loader.hide();
        }
    }

    /**
     * The alert and back arrow follow whether a user is stored. This is called once the views are set
     * up in onCreate, and after login, logout and reset.
     */
    public void refreshViews() {
        if (Core.getInstance(this).getUser() == null) {
            alertView.setVisibility(View.VISIBLE);
            topMenu.setBack(false);
        } else {
            alertView.setVisibility(View.GONE);
            topMenu.setBack(true);
        }
    }

    /**
     * Any view attached to this window provides the token for hideSoftInputFromWindow; the
     * first-name field is used because it always exists once onCreate has run.
     */
    public void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.firstnameView.getWindowToken(), 0);
    }

    /**
     * This runs after super.finish, so the reverse slide replaces any transition requested just
     * before finish, such as the (0, 0) in the login success path.
     */
    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!Core.checkCoreIntegrity(this)) {
        }
    }

    /**
     * Back is consumed, by returning true, when Core has no user or a reset is loading. Every
     * other key, and back in the other cases, goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // disable back while not logged in or while loading

        if (
            (Core.getInstance(this).getUser() == null && keyCode == KeyEvent.KEYCODE_BACK)
            || (loading && keyCode == KeyEvent.KEYCODE_BACK)
        ) {
            return true;
        }


        return super.onKeyDown(keyCode, event);
    }


}
