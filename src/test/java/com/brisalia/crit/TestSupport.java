package com.brisalia.crit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brisalia.crit.activities.LauncherActivity;
import com.brisalia.crit.database.config.DBHelper;
import com.brisalia.crit.managers.ApiManager;
import com.brisalia.crit.managers.ConditionalManager;
import com.brisalia.crit.managers.DaoManager;
import com.brisalia.crit.managers.SendingProcessManager;
import com.brisalia.crit.stub.SurveyServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.robolectric.Robolectric;

/**
 * Shared steps of the tests: a fresh process, the survey server stand-in, waiting for the app's
 * background work, and the unlock that every session starts with.
 */
public final class TestSupport {

    /**
     * Robolectric gives each test a new application but keeps static fields: the app's singletons
     * are dropped here so that each test starts as a fresh process would.
     */
    public static void resetProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{DaoManager.class, DBHelper.class, ApiManager.class,
                ConditionalManager.class, SendingProcessManager.class, Core.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        for (String name : new String[]{"currentPosition", "positionListener", "gpsListener"}) {
            java.lang.reflect.Field f = Core.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Core.DEBUG = false;
        Core.REMOTE_VERSION = 0;
    }

    /** Starts the stand-in on a free loopback port and points the app at it. */
    public static SurveyServer startServer() throws Exception {
        File images = Files.createTempDirectory("crit-images").toFile();
        SurveyServer server = new SurveyServer(0, new File("stubs/campaigns.json"), images).start();
        Core.API_URL = server.url();
        return server;
    }

    /** Runs the main looper until the condition holds (the app's server calls run on threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Writes the stand-in's campaigns into crit.db the way a sync merges them. */
    public static void mergeCampaigns(SurveyServer server) throws Exception {
        for (org.codehaus.jackson.JsonNode node : server.campaigns()) {
            new com.brisalia.crit.database.model.Campaign().merge(node, () -> { });
        }
    }

    /** Adds to campaign 1 on the stand-in a copy of its visit at index `of`, under another id. */
    public static ObjectNode addVisit(SurveyServer server, int of, String id) {
        ArrayNode visits = (ArrayNode) server.campaigns().get(0).get("visits");
        ObjectNode copy = JsonNodeFactory.instance.objectNode();
        copy.putAll((ObjectNode) visits.get(of));
        copy.put("id", id);
        visits.add(copy);
        return copy;
    }

    /** Registers a user through Core, as Settings' login button does, and waits for the answer. */
    public static void register() throws Exception {
        final boolean[] done = {false};
        Core.getInstance(null).login(new com.brisalia.crit.interfaces.IApiCallback() {
            public void onSuccess() { done[0] = true; }
            public void onFail(int errorCode, String message) { throw new AssertionError(message); }
        }, "Jean", "Dupont", "0600000000");
        waitFor(() -> done[0]);
    }

    /** Runs the SyncService the app asked for, the way Android runs an IntentService. */
    public static void runSync() {
        Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("no sync started", service != null);
        Robolectric.buildIntentService(com.brisalia.crit.services.SyncService.class, service).handleIntent();
    }

    /**
     * A fresh process with the location and storage permissions granted, unlocked and registered
     * with a started stand-in.
     */
    public static SurveyServer signedIn() throws Exception {
        resetProcess();
        SurveyServer server = startServer();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        unlock();
        register();
        return server;
    }

    /** Unlocks the app through LauncherActivity and returns the screen it goes to next. */
    public static Intent unlock() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        if (launcher.findViewById(R.id.activity_launcher_pass) != null) {
            ((android.widget.EditText) launcher.findViewById(R.id.activity_launcher_pass)).setText(Core.APP_PASSWORD);
            launcher.findViewById(R.id.activity_launcher_btn).performClick();
        }
        return shadowOf(launcher).getNextStartedActivity();
    }
}
