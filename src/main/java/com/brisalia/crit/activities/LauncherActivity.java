/*
 * Serves as the entry screen. It reads optional campaign, visit and page ids and a restore flag
 * from the starting intent, then initializes Core. An exit extra closes the screen at once.
 * Otherwise a one-time password screen appears until the config flag first_auth_ok has been
 * stored. After that, launch sends the user to SettingsActivity in forced-login mode when Core has
 * no stored user, or to CampaignsActivity carrying the ids.
 */
package com.brisalia.crit.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.managers.ConfigManager;

public class LauncherActivity extends Activity {
    Boolean exit = false;
    Boolean firstAuthOk = false;
    Boolean isRestored = false;
    /**
     * Deep-link ids as received in the intent; any of them may be null, and launch forwards only
     * the non-null ones to CampaignsActivity.
     */
    String campaign_id = null;
    String visit_id = null;
    String page_nb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        campaign_id = getIntent().getStringExtra("campaign_id");
        visit_id = getIntent().getStringExtra("visit_id");
        page_nb = getIntent().getStringExtra("page_nb");
        // A true is_restored extra shows an error toast here and later makes launch add
        // FLAG_ACTIVITY_CLEAR_TOP.
        isRestored = getIntent().getBooleanExtra("is_restored", false);

        if (isRestored) {
            Toast.makeText(
                this,
                getResources().getString(R.string.error_restoring),
                Toast.LENGTH_LONG
            ).show();
        }

        // Core is set up before the exit check and before ConfigManager or launch are used below.
        Core.initInstance(getBaseContext());
        exit = getIntent().getBooleanExtra("exit", false);

        // The exit extra defaults to false, so only an intent that sets it to true closes the
        // screen without showing anything.
        if (exit) {
            finish();
        } else {
            // The result is a boxed Boolean, and the null check below treats null like false, so
            // the password layout is shown.
            firstAuthOk = ConfigManager.getConfigBoolean("first_auth_ok");

            if (firstAuthOk != null && firstAuthOk) {
                launch();
            } else {
                setContentView(R.layout.activity_launcher);
                Button btn = (Button) findViewById(R.id.activity_launcher_btn);
                final EditText input = (EditText) findViewById(R.id.activity_launcher_pass);

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed text must equal Core.APP_PASSWORD exactly; on a match the flag
                        // is stored, so later starts go straight to launch.
                        if (input.getText().toString().equals(Core.APP_PASSWORD)) {
                            ConfigManager.setConfig("first_auth_ok", true);
                            launch();
                        } else {
                            input.setError(getResources().getString(R.string.activity_launcher_error));
                        }
                    }
                });
            }
        }
    }

    /**
     * Chooses the next screen from whether Core holds a user, starts it with no animation and
     * finishes this one, so back does not return here.
     */
    private void launch() {

        if (Core.getInstance(getBaseContext()).getUser() == null) {

            Intent i = new Intent(this, SettingsActivity.class);
            // Copies every extra of the launching intent, deep-link ids included; SettingsActivity
            // hands them on to CampaignsActivity after login.
            i.putExtras(getIntent());
            i.putExtra("force_login", true);
            if (isRestored) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        } else {
            Intent i = new Intent(this, CampaignsActivity.class);
            if (isRestored) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (campaign_id != null) {
                i.putExtra("campaign_id", campaign_id);
            }
            if (visit_id != null) {
                i.putExtra("visit_id", visit_id);
            }
            if (page_nb != null) {
                i.putExtra("page_nb", page_nb);
            }
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        }
    }
}
