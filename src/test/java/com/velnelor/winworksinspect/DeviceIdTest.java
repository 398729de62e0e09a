/*
 * Checks that the device id is made once and then kept. With the process cache cleared, it reads
 * the id from the settings status and checks that the provider's first row holds the same id. It
 * then clears the cache again and checks that a fresh InspectContext reads that id back from
 * storage.
 */
package com.velnelor.winworksinspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.velnelor.winworksinspect.main.InspectContext;
import com.velnelor.winworksinspect.main.InspectMainActivity;
import com.velnelor.winworksshared.main.VelnelorContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 20: the device id is made once, kept across restarts and handed out by the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void deviceIdIsKeptAndServedByTheProvider() {
        forgetProcessCache();
        InspectMainActivity main = TestApp.launch().get();
        String status = TestApp.text(TestApp.openSettings(main).get(), R.id.settings_status);
        // The id begins right after the 15 characters of "device name is " and runs to just before
        // the last character. 36 is the length of a random UUID string.
        String duid = status.substring(status.indexOf("device name is ") + 15, status.length() - 1);
        assertEquals(36, duid.length());

        try (Cursor cursor = TestApp.app().getContentResolver()
                .query(Uri.parse("content://com.velnelor.winworksinspect.duidprovider"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(duid, cursor.getString(0));
        }

        forgetProcessCache();
        VelnelorContext restarted = new InspectContext(TestApp.app(), "INS");
        assertEquals(duid, restarted.getDuid());
    }

    /** The id is cached for the life of the process; a restart starts without it. */
    private static void forgetProcessCache() {
        ReflectionHelpers.setStaticField(VelnelorContext.class, "sID", null);
    }
}
