/*
 * Tests FormActivity on visit 1-11: the header page, moving between page tabs, typed and picked
 * inputs with their bounds, list rows, a conditional block, and the summary's submit and retry.
 * Pages are opened by index, and inputs are found by tags made of their node ids. Results are read
 * back as the stored value of a field id or the visit's status. Background work, such as the
 * reprints of a conditional block and the sender's periodic rounds, is awaited with
 * TestSupport.waitFor, which idles the main looper until a condition holds.
 */
package com.brisalia.crit.activities;

import static com.brisalia.crit.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brisalia.crit.Core;
import com.brisalia.crit.R;
import com.brisalia.crit.TestSupport;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.Node;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.fragments.FormPageFragment;
import com.brisalia.crit.stub.SurveyServer;

import java.time.Duration;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class FormActivityTest extends FormTestBase {

    /**
     * Clicks every child of the input container under tag whose text equals choice; the loop does
     * not stop at the first match.
     */
    private static void click(View page, String tag, String choice) {
        ViewGroup choices = page.findViewWithTag(tag).findViewById(R.id.activity_form_input_container);
        for (int i = 0; i < choices.getChildCount(); i++) {
            TextView option = (TextView) choices.getChildAt(i);
            if (option.getText().toString().equals(choice)) {
                option.performClick();
            }
        }
    }

    /**
     * Fills the three mandatory inputs on page 1, which moves the summary from 0 / 3 to 3 / 3.
     */
    private void fillMandatoryFields() throws Exception {
        View home = page(1, "1-11-1");
        type(home, "1-11-1", "Mme Leroy");
        click(home, "1-11-3", "Oui");
        type(home, "1-11-5", "12");
        // Idling runs anything these edits left queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headerShowsTheReferenceAndHeaderValues() throws Exception {
        View header = page(0, null);
        ListView list = header.findViewById(R.id.activity_form_list);
        // Row 0 holds the visit reference, and row 2 a header key with its value.
        View reference = list.getAdapter().getView(0, null, list);
        assertEquals("11", ((TextView) reference.findViewById(R.id.adapter_form_header_value)).getText().toString());
        View manager = list.getAdapter().getView(2, null, list);
        assertEquals("Responsable", ((TextView) manager.findViewById(R.id.adapter_form_header_key)).getText().toString());
        assertEquals("M. Martin", ((TextView) manager.findViewById(R.id.adapter_form_header_value)).getText().toString());

        // A title directly under the form node: the form still gets its page tabs.
        ObjectNode title = JsonNodeFactory.instance.objectNode();
        title.put("type", "title");
        title.put("label", "Bienvenue");
        ((ArrayNode) server.campaigns().get(0).get("visits").get(0).get("items").get(1).get("childs")).insert(0, title);
        // A header question with nothing stored: a row recycled for it keeps nothing of the row before.
        ObjectNode empty = ((ArrayNode) server.campaigns().get(0).get("visits").get(0).get("items").get(0).get("childs")).addObject();
        empty.put("type", "question");
        empty.put("fieldId", "h3");
        // The edited JSON is merged into the database and the form is reopened, so the page is
        // built from the new nodes.
        TestSupport.mergeCampaigns(server);
        open();
        list = page(0, null).findViewById(R.id.activity_form_list);
        // Row 2's view is passed as the view to reuse for row 3, the new h3 question.
        View recycled = list.getAdapter().getView(3, list.getAdapter().getView(2, null, list), list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.adapter_form_header_key)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.adapter_form_header_value)).getText().toString());
    }

    @Test
    public void pageChooserAndTabButtonsMoveBetweenTabs() throws Exception {
        form.findViewById(R.id.activity_form_pages).performClick();
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists five pages; index 4 is the one the summary button also opens.
        assertEquals(5, chooser.getListView().getAdapter().getCount());
        assertEquals("Page 3 : Relevés", chooser.getListView().getAdapter().getItem(2).toString());
        // Picking item 2 and confirming moves the pager to index 2, whose label is Page 3 because
        // labels count from one.
        shadowOf(chooser).clickOnItem(2);
        positive(chooser);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Page 3", ((TextView) form.findViewById(R.id.activity_form_pages)).getText().toString());

        form.findViewById(R.id.activity_form_summary).performClick();
        assertEquals(4, pager.getCurrentItem());
        form.findViewById(R.id.activity_form_header).performClick();
        assertEquals(0, pager.getCurrentItem());

        // After a page arrow, confirming the chooser without a pick stays on that page.
        page(0, null).findViewById(R.id.activity_form_button_next).performClick();
        form.findViewById(R.id.activity_form_pages).performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // The arrow had moved to index 1, and confirming the chooser keeps the pager there.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void typedFieldsKeepTheirValuesWithinTheirBounds() throws Exception {
        View home = page(1, "1-11-1");
        // A new visit is ready, and its first stored value turns it to began.
        assertEquals((int) Visit.STATUS_FILL_READY, status());
        type(home, "1-11-1", "Mme Leroy");
        assertEquals("Mme Leroy", value("1-11-1"));
        assertEquals((int) Visit.STATUS_FILL_BEGAN, status());
        type(home, "1-11-2", "Vitrine sale");
        assertEquals("Vitrine sale", value("1-11-2"));

        EditText number = type(home, "1-11-4", "45");
        // 45 is above the maximum of 40 and -1 is below the minimum of 0; each shows as the
        // field's error.
        assertEquals(form.getString(R.string.error_field_maxValue, 40), number.getError().toString());
        type(home, "1-11-4", "-1");
        assertEquals(form.getString(R.string.error_field_minValue, 0), number.getError().toString());
        // A decimal within range is stored as typed.
        type(home, "1-11-4", "21.5");
        assertEquals("21.5", value("1-11-4"));

        // 1-11-5 has a maximum of 50, and neither the empty entry nor 60 is stored.
        EditText integer = type(home, "1-11-5", "");
        assertEquals(form.getString(R.string.error_field_empty), integer.getError().toString());
        type(home, "1-11-5", "60");
        assertEquals(form.getString(R.string.error_field_maxValue, 50), integer.getError().toString());
        assertEquals("", value("1-11-5"));
        type(home, "1-11-5", "12");
        assertEquals("12", value("1-11-5"));

        View small = home.findViewWithTag("1-11-6");
        // Two taps up and one down give 1. Two more taps down would reach -1, so the value stops
        // at 0 with the minimum error.
        small.findViewById(R.id.activity_form_input_btn_more).performClick();
        small.findViewById(R.id.activity_form_input_btn_more).performClick();
        small.findViewById(R.id.activity_form_input_btn_less).performClick();
        assertEquals("1", value("1-11-6"));
        small.findViewById(R.id.activity_form_input_btn_less).performClick();
        small.findViewById(R.id.activity_form_input_btn_less).performClick();
        assertEquals(form.getString(R.string.error_field_minValue, 0), input(home, "1-11-6").getError().toString());
        assertEquals("0", value("1-11-6"));
    }

    /** Taps a date field and picks the day in the picker it opens. */
    private static void pickDate(View page, String tag, int year, int month, int day) {
        input(page, tag).performClick();
        // The input's click opens a DatePickerDialog, taken here as the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months in DatePickerDialog are zero-based, so 11 means December.
        picker.updateDate(year, month, day);
        positive(picker);
    }

    /** Picks the time in the time picker that is showing. */
    private static void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        positive(picker);
    }

    @Test
    public void pickedFieldsStoreTheirChoice() throws Exception {
        View home = page(1, "1-11-3");
        click(home, "1-11-3", "Non");
        assertEquals("Non", value("1-11-3"));

        View readings = page(2, "1-11-7");
        // Month 11 is stored as 12, giving 2026-12-24.
        pickDate(readings, "1-11-7", 2026, 11, 24);
        assertEquals("2026-12-24", value("1-11-7"));

        input(readings, "1-11-8").performClick();
        // Times are stored zero-padded as hours and minutes, so 8 and 5 give 08:05.
        pickTime(8, 5);
        assertEquals("08:05", value("1-11-8"));

        // This field opens the time picker after the date, and month 0 with 17:45 stores
        // 2027-01-03 17:45.
        pickDate(readings, "1-11-9", 2027, 0, 3);
        pickTime(17, 45);
        assertEquals("2027-01-03 17:45", value("1-11-9"));

        input(readings, "1-11-10").performClick();
        pickTime(1, 30);
        assertEquals("01:30", value("1-11-10"));

        Spinner select = readings.findViewWithTag("1-11-11").findViewById(R.id.activity_form_input);
        // Index 2 stores the label Franchise; idling lets the selection be handled.
        select.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Franchise", value("1-11-11"));

        // Choices toggle: Pain on, Pâtisseries on, then Pain off leaves Pâtisseries, and adding
        // Viennoiseries joins both picks with a bar.
        click(readings, "1-11-12", "Pain");
        click(readings, "1-11-12", "Pâtisseries");
        click(readings, "1-11-12", "Pain");
        assertEquals("Pâtisseries", value("1-11-12"));
        click(readings, "1-11-12", "Viennoiseries");
        assertEquals("Pâtisseries|Viennoiseries", value("1-11-12"));
    }

    @Test
    public void listAddsRowsWithTheirOwnValues() throws Exception {
        // Row ids carry the row index: L1-0 is the first row, and L1-1 is the row that add
        // creates.
        View readings = page(2, "1-11-L1-0-17");
        readings.findViewById(R.id.node_list_btn_add).performClick();
        // The new row shows up after background work, so its view is awaited.
        waitFor(() -> readings.findViewWithTag("1-11-L1-1-17") != null);
        type(readings, "1-11-L1-1-17", "Croissant");
        assertEquals("Croissant", value("1-11-L1-1-17"));
        assertEquals("Baguette", value("1-11-L1-0-17"));
        FieldValue row = Core.getInstance(null).getFieldValueById("1-11-L1-1-17");
        // The stored value is linked to its list row, 1-11-L1-1.
        assertEquals("1-11-L1-1", row.getListItem().id);

        // A list without addValue, as a list whose JSON lacks the key is stored, offers no "add".
        Node list = Core.getInstance(null).getNodeById("1-11-1-1-6");
        list.addValue = null;
        // The node is saved before open, so the rebuilt page reads the cleared addValue.
        Core.getInstance(null).getDaoManager().getNodeDao().update(list);
        open();
        assertEquals(View.GONE, page(2, "1-11-L1-0-17").findViewById(R.id.node_list_btn_add).getVisibility());
    }

    @Test
    public void conditionalBlockFollowsItsFormulaAndHiddenAnswersGoOutEmpty() throws Exception {
        // The block is hidden at first. Answering Non shows it and Oui hides it again, and each
        // reprint comes later, so its visibility is awaited.
        View home = page(1, "1-11-1-0-4");
        View block = home.findViewWithTag("1-11-1-0-4");
        assertEquals(View.GONE, block.getVisibility());

        click(home, "1-11-3", "Non");
        waitFor(() -> block.getVisibility() == View.VISIBLE);
        type(home, "1-11-16", "Travaux");
        assertEquals("Travaux", value("1-11-16"));

        click(home, "1-11-3", "Oui");
        waitFor(() -> block.getVisibility() == View.GONE);
        // Hiding marks the field value disabled in the background. The JSON to send then carries
        // an empty value for field 16 even though text was typed.
        waitFor(() -> Core.getInstance(null).getFieldValueById("1-11-16").disabled);
        JSONArray sent = Core.getInstance(null).getVisitById("1-11").getValuesAsJsonString().getJSONArray("fieldValues");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject fv = sent.getJSONObject(i);
            // Field 16 is the last part of the id 1-11-16.
            if (fv.getString("fieldId").equals("16")) {
                assertEquals("", fv.getString("value"));
            }
        }

        // An edit on another page while this page has no view leaves its later reprints running.
        FormPageFragment first = (FormPageFragment) form.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        // Detaching the page 1 fragment removes its view while a list value on page 2 is edited.
        form.getSupportFragmentManager().beginTransaction().detach(first).commit();
        form.getSupportFragmentManager().executePendingTransactions();
        type(page(2, "1-11-L1-0-17"), "1-11-L1-0-17", "Croissant");
        // The edit queues reprints for the fragment without a view; after it is reattached, the
        // block must still react to a new answer.
        waitFor(() -> !((java.util.Map<?, ?>) ReflectionHelpers.getField(first, "reprintTasks")).isEmpty());
        form.getSupportFragmentManager().beginTransaction().attach(first).commit();
        form.getSupportFragmentManager().executePendingTransactions();
        View again = page(1, "1-11-1-0-4");
        click(again, "1-11-3", "Non");
        waitFor(() -> again.findViewWithTag("1-11-1-0-4").getVisibility() == View.VISIBLE);
    }

    /**
     * Goes to page 4 and waits until its fragment has a view whose list has an adapter, because
     * the pager creates it later.
     */
    private View summary() throws InterruptedException {
        form.goToPage(4);
        Fragment[] f = new Fragment[1];
        waitFor(() -> {
            // The pager's adapter tags its fragments android:switcher, then the pager id, then the
            // position.
            f[0] = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":4");
            return f[0] != null && f[0].getView() != null
                    && ((ListView) f[0].getView().findViewById(R.id.activity_form_list)).getAdapter() != null;
        });
        return f[0].getView();
    }

    /**
     * Returns the completed mandatory count shown in the given summary row, such as 0 / 3.
     */
    private static String count(View summary, int row) {
        ListView list = summary.findViewById(R.id.activity_form_list);
        return ((TextView) list.getAdapter().getView(row, null, list)
                .findViewById(R.id.adapter_form_summary_mandatory_completed_fields)).getText().toString();
    }

    /** Lets the background sender's 30 s rounds run until the visit has the status. */
    private static void sendUntil(int expected) throws InterruptedException {
        waitFor(() -> {
            // Advancing 31 s per pass makes at least one 30 s round fall inside each pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return status() == expected;
        });
    }

    @Test
    public void submitSendsOnceAllMandatoryFieldsAreFilled() throws Exception {
        View summary = summary();
        // Row 0 counts 0 of 3 mandatory fields and row 1 counts 1 of 1, so submit stays hidden.
        assertEquals("0 / 3", count(summary, 0));
        assertEquals("1 / 1", count(summary, 1));
        assertEquals(View.GONE, summary.findViewById(R.id.activity_form_btn_submit).getVisibility());

        fillMandatoryFields();
        // The summary is fetched again after the edits made on page 1.
        summary = summary();
        View done = summary;
        waitFor(() -> count(done, 0).equals("3 / 3"));
        waitFor(() -> done.findViewById(R.id.activity_form_btn_submit).getVisibility() == View.VISIBLE);

        // With the server stopped, the send ends in SENDING_ERROR and no answers are recorded for
        // this device.
        server.stop();
        summary.findViewById(R.id.activity_form_btn_submit).performClick();
        sendUntil(Visit.STATUS_SENDING_ERROR);
        assertTrue(server.answers.get(Core.getUUID()) == null || server.answers.get(Core.getUUID()).isEmpty());

        // The port is taken from API_URL by the regex, so a URL ending in :5123/ gives 5123.
        // Copying the old server's devices keeps the registered device known.
        SurveyServer again = new SurveyServer(Integer.parseInt(Core.API_URL.replaceAll(".*:(\\d+)/", "$1")),
                new java.io.File("stubs/campaigns.json"), java.nio.file.Files.createTempDirectory("img").toFile()).start();
        again.devices.putAll(server.devices);
        server = again;
        sendUntil(Visit.STATUS_SENT);
        JsonNode answers = server.answers.get(Core.getUUID()).get("1-11");
        assertEquals("11", answers.get("id").getTextValue());
        // The typed text arrives URL-encoded, with either %20 or + for the space.
        assertTrue(answers.toString().contains("Mme%20Leroy") || answers.toString().contains("Mme+Leroy"));

        // Answers are cleared so that the resend after retry can be seen.
        server.answers.clear();
        // The summary shows the status on its 2 s round, which may fall after the visit was sent.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return done.findViewById(R.id.activity_form_btn_retry).getVisibility() == View.VISIBLE;
        });
        // Retry asks for confirmation, and the visit is then sent again.
        done.findViewById(R.id.activity_form_btn_retry).performClick();
        positive(ShadowAlertDialog.getLatestAlertDialog());
        sendUntil(Visit.STATUS_SENT);
        waitFor(() -> server.answers.get(Core.getUUID()) != null && server.answers.get(Core.getUUID()).containsKey("1-11"));
        // Once the visit is sent its inputs take no typing, since the EditText has no key
        // listener.
        assertFalse(input(page(1, "1-11-1"), "1-11-1").getKeyListener() != null);
    }
}
