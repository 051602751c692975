package com.brisalia.crit.activities;

import static com.brisalia.crit.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.RhinoWebView;
import com.brisalia.crit.TestSupport;
import com.brisalia.crit.stub.SurveyServer;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens visit 1-11's form the way its visit row does, with helpers to show a tab and to type into
 * a field as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RhinoWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FormTestBase {

    protected SurveyServer server;
    protected FormActivity form;
    protected ViewPager pager;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.signedIn();
        TestSupport.mergeCampaigns(server);
        open();
    }

    /** Opens visit 1-11's form as its visit row does, in the visits list, and waits for its tabs. */
    protected void open() throws InterruptedException {
        form = Robolectric.buildActivity(FormActivity.class, new Intent().putExtra("visit_id", "1-11")).setup().get();
        pager = form.findViewById(R.id.activity_form_pager);
        waitFor(() -> pager.getAdapter().getCount() == 5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Shows tab p and waits until the view tagged `tag` is printed in it. */
    protected View page(int p, String tag) throws InterruptedException {
        form.goToPage(p);
        Fragment[] f = new Fragment[1];
        waitFor(() -> {
            f[0] = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + p);
            return f[0] != null && f[0].getView() != null && (tag == null || f[0].getView().findViewWithTag(tag) != null);
        });
        return f[0].getView();
    }

    protected static EditText input(View page, String tag) {
        return page.findViewWithTag(tag).findViewById(R.id.activity_form_input);
    }

    /** Types into a field and leaves it, which is when the form saves. */
    protected static EditText type(View page, String tag, String text) {
        EditText input = input(page, tag);
        input.setText(text);
        input.getOnFocusChangeListener().onFocusChange(input, false);
        return input;
    }

    protected static String value(String id) {
        return Core.getInstance(null).getFieldValueById(id).value;
    }

    protected static int status() {
        return Core.getInstance(null).getVisitById("1-11").status;
    }

    protected static void positive(android.app.AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
