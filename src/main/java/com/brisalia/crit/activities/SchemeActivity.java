/*
 * Handles ACTION_VIEW links by copying the URI's campaign, visit and page query parameters into
 * extras and starting LauncherActivity with FLAG_ACTIVITY_CLEAR_TOP, then finishes. With any other
 * action the activity stays open and does nothing.
 */
package com.brisalia.crit.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class SchemeActivity extends Activity {
    Boolean exit = false;
    Boolean firstAuthOk = false;
    Boolean isRestored = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // getQueryParameter returns null for an absent parameter; the null then travels as an
            // extra, LauncherActivity reads it back as null and does not forward it.
            String campaign_id = uri.getQueryParameter("campaign");
            String visit_id = uri.getQueryParameter("visit");
            String page_nb = uri.getQueryParameter("page");

            Intent i = new Intent(this, LauncherActivity.class);
            i.putExtra("campaign_id", campaign_id);
            i.putExtra("visit_id", visit_id);
            i.putExtra("page_nb", page_nb);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            overridePendingTransition(0, 0);
            startActivity(i);
            finish();
        }
    }
}
