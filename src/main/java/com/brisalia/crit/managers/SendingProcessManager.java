/*
 * Uploads finished visits in the background, one visit at a time, by polling every 30 seconds
 * through a Handler. Each check picks a visit, first from a priority list and otherwise from
 * Core's query of visits by status. It sends the visit's values, then uploads its photo and
 * hand-drawn images one by one, moving the visit's status along the way. The running flag makes
 * further checks do nothing while a visit is in flight. release clears the flag and schedules the
 * next check, which is what keeps the polling going.
 */
package com.brisalia.crit.managers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.brisalia.crit.Core;
import com.brisalia.crit.database.model.Field;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.FileObject;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.database.model.Visit;
import com.brisalia.crit.interfaces.IApiCallback;
import com.brisalia.crit.tools.IOUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SendingProcessManager {

    public static Context context = null;
    private static SendingProcessManager instance = null;
    /**
     * Visits pushed by addToPriority, newest at index 0; a visit leaves this list only when its
     * image phase ends, so one whose values failed is picked again.
     */
    private ArrayList<Visit> has_priority;
    /**
     * Created without a looper argument, so it binds to the creating thread's looper; getInstance
     * must first run on a thread that has one.
     */
    private Handler routine;
    /**
     * Set by freeze and cleared by release; while it is true, check returns false and does
     * nothing.
     */
    private Boolean running = false;
    /**
     * Image field values still to upload for the current visit; sendNextImage takes them from the
     * front.
     */
    private List<FieldValue> running_fieldvalues;
    private Visit current_visit;
    /**
     * Reset to false at the start of each visit and set to true by any failed image upload.
     */
    private Boolean current_visit_has_error;


    private SendingProcessManager(Context ctx) {
        context = ctx;
        has_priority = new ArrayList<>();
        running_fieldvalues = new ArrayList<>();
        routine = new Handler();

        init();
    }

    public static SendingProcessManager getInstance(Context context) {
        if (instance == null) {
            instance = new SendingProcessManager(context);
        }
        return instance;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Posts one single check after 30,000 ms; the loop continues only because release calls this
     * again.
     */
    private void delayAndRecall() {
        routine.postDelayed(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, 30 * 1000);

    }

    /**
     * Takes only index 0 of the priority list; when that list is empty it takes the first visit
     * from Core's query, and returns null when both are empty.
     */
    private Visit getHighestPriority() {
        Visit to_send = null;

        if (has_priority.size() > 0)
            to_send = has_priority.get(0);
        else {
            List<Visit> visits = Core.getInstance(context).getAllVisitForStatusBetween(
                    Visit.STATUS_COMPLETED, Visit.STATUS_SENDING_IMG_ERROR, true
            );
            if (visits.size() > 0) {
                to_send = visits.get(0);
            }
        }

        return to_send;
    }

    private void freeze() {
        running = true;
    }

    private void release() {
        running = false;
        delayAndRecall();
    }

    private void process() {

        // Visits in these three statuses start with the values phase; a visit in any other status
        // goes straight to the image phase.
        if (current_visit.status.equals(Visit.STATUS_COMPLETED)
                        || current_visit.status.equals(Visit.STATUS_SENDING)
                        || current_visit.status.equals(Visit.STATUS_SENDING_ERROR)) {

            // Because SENDING is one of the accepted statuses, a visit left in SENDING is sent
            // again from its values on a later pass.
            current_visit.updateStatus(Visit.STATUS_SENDING);

            Core.getInstance(context).debug("[SendingProcessManager]process Processing visit <"+current_visit.id+"> Sending values");
            Core.getInstance(context).setValues(new IApiCallback() {
                @Override
                public void onSuccess() {
                    current_visit.updateStatus(Visit.STATUS_SENDING_IMG);
                    // The status is now SENDING_IMG, so this recursive call takes the image
                    // branch.
                    process();
                }

                @Override
                public void onFail(int errorCode, String message) {
                    current_visit.updateStatus(Visit.STATUS_SENDING_ERROR);
                    // The visit stays in has_priority, so the next check picks it again.
                    release();
                }
            }, current_visit);

        } else {
            Core.getInstance(context).debug("[SendingProcessManager]process Processing visit <"+current_visit.id+"> Sending images");
            List<String> types = new ArrayList<>();
            types.add(Field.TYPE_PHOTO);
            types.add(Field.TYPE_HANDDRAW);

            List<Field> photo_fields = Core.getInstance(context).getFieldsByType(current_visit, types);
            List<String> photo_fields_ids = new ArrayList<>();
            List<String> listitems_ids = new ArrayList<>();
            for (Field f : photo_fields) photo_fields_ids.add(f.sourceId);
            for (ListItem li : current_visit.getListItems()) listitems_ids.add(li.id);

            // Replaces the upload list with the visit's values for photo and hand-drawn fields
            // across all of its list items.
            running_fieldvalues = Core.getInstance(context).getFieldValuesForStoreImage(current_visit, listitems_ids, photo_fields_ids, false);
            sendNextImage();
        }
    }

    private void sendNextImage() {
        // Each callback removes the value it sent and calls this method again, so every value is
        // tried once whether it succeeds or fails. For example, with three images where the second
        // fails, all three are tried and the visit ends in SENDING_IMG_ERROR.
        if (running_fieldvalues.size() > 0) {
            final FieldValue to_send = running_fieldvalues.get(0);

            FileObject fo = new FileObject();
            fo.visitId = current_visit.sourceId;
            fo.fieldId = to_send.fieldId;
            fo.fileURI = Core.encodeValue(to_send.value);
            // Becomes an empty string when the file cannot be read, and the upload still goes
            // ahead.
            fo.fileData = getBase64FromFileURI(to_send.value);

            Core.getInstance(context).storeImage(new IApiCallback() {
                @Override
                public void onSuccess() {
                    to_send.stored = true;
                    try {
                        Core.getInstance(context).getDaoManager().getFieldValueDao().update(to_send);
                    } catch (SQLException e) {
                        Core.getInstance(context).debug("[SendingProcessManager]sendNextImage SQLException: "+e.getMessage());
                        e.printStackTrace();
                    }
                    // The image is on the server, so it leaves the list even when the local
                    // update failed.
                    running_fieldvalues.remove(to_send);
                    sendNextImage();
                }

                @Override
                public void onFail(int errorCode, String message) {
                    current_visit_has_error = true;
                    running_fieldvalues.remove(to_send);
                    sendNextImage();
                }
            }, fo);
        } else {
            // Runs once the list is empty, including when the visit had no images at all, which
            // gives SENT.
            if (current_visit_has_error) current_visit.updateStatus(Visit.STATUS_SENDING_IMG_ERROR);
            else current_visit.updateStatus(Visit.STATUS_SENT);
            has_priority.remove(current_visit);
            release();
        }
    }

    private String getBase64FromFileURI(String uri_str) {
        String result = "";
        Uri uri = Uri.parse(uri_str);

        if (uri != null) {
            try {
                byte[] imageAsByteArray = IOUtil.readFile(uri.getPath());
                result = Base64.encodeToString(imageAsByteArray, Base64.NO_WRAP);
            } catch (IOException e) {
                Core.getInstance(context).debug("[SendingProcessManager]getBase64FromFileURI IOException: "+e.getMessage());
                e.printStackTrace();
            }
        }

        return result;
    }


    private void init() {
        delayAndRecall();
    }

    /**
     * Returns true only when a visit was picked. When Core.instance is null, nothing is scheduled,
     * so polling stops until check is called again.
     */
    public Boolean check() {
        Boolean b = false;
        if (running == false && Core.instance != null) {
            freeze();
            current_visit = getHighestPriority();
            current_visit_has_error = false;

            if (current_visit != null) {
                process();
                b = true;
            }
            else
                release();
        }
        return b;
    }

    /**
     * Inserts at the front, so the most recently added visit is sent first; adding a visit twice
     * puts it in the list twice.
     */
    public void addToPriority(Visit visit) {
        has_priority.add(0, visit);
    }

}
