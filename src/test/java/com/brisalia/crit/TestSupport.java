package com.brisalia.crit;

import com.brisalia.crit.database.config.DBHelper;
import com.brisalia.crit.managers.ApiManager;
import com.brisalia.crit.managers.ConditionalManager;
import com.brisalia.crit.managers.DaoManager;
import com.brisalia.crit.managers.SendingProcessManager;

/**
 * Robolectric gives each test a new application but keeps static fields: the app's singletons are
 * dropped here so that each test starts as a fresh process would.
 */
public final class TestSupport {

    public static void resetProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{DaoManager.class, DBHelper.class, ApiManager.class,
                ConditionalManager.class, SendingProcessManager.class, Core.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Core.DEBUG = false;
        Core.REMOTE_VERSION = 0;
    }
}
