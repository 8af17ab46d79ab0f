package com.valvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private Context context;
    private File dataDir;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        dataDir = new File(context.getApplicationInfo().dataDir);
        // Robolectric's app has no apk; a device's always has one
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = new File(dataDir, "base.apk").getPath();
    }

    private String records() throws Exception {
        File file = new File(dataDir, CollectionHelper.RECORD_FILE);
        return file.exists() ? new String(TestSupport.readAll(new FileInputStream(file)), "UTF-8") : "";
    }

    @Test
    public void initializeLeavesItsMarkerAndSavesCrashes() throws Exception {
        MSecClient.initialize(context, "  " + TestSupport.TOKEN + "\n");
        assertTrue(new File(dataDir, ".035ed2").exists());
        assertTrue(MSecClient.getClient("https://example.com/").getRequestHeader().length() > 0);

        MSecClient.saveCrash("dump-1", "frame0;frame1");
        File[] reports = new File(dataDir, "crash").listFiles();
        assertEquals(1, reports.length);
        String report = new String(TestSupport.readAll(new FileInputStream(reports[0])), "UTF-8");
        assertTrue(report, report.contains("type: segment fault"));
        assertTrue(report, report.contains("dumpFile=dump-1\ncall stack:\n    frame0\n    frame1\n"));
    }

    @Test
    public void collectionRecordsOnlyAfterItStarts() throws Exception {
        MSecClient.initializeWithDataCollectionPending(context, TestSupport.TOKEN);
        MSecClient.setUserId("user-7");
        MSecClient.abab("while pending");
        assertEquals("", records());

        MSecClient.startDataCollection();
        MSecClient.abab("after start");
        String records = records();
        assertFalse(records.contains("while pending"));
        assertTrue(records, records.contains("|event|user-7|"));
        assertTrue(records, records.endsWith("after start\n"));
    }

    @Test
    public void detailLogIsWrittenOnlyWhenSwitchedOn() throws Exception {
        TestSupport.initialize();
        MSecClient client = MSecClient.getClient("https://example.com/");
        ShadowLog.clear();
        client.getHeaderKey();
        assertTrue(ShadowLog.getLogsForTag("MSec").isEmpty());
        MSecClient.logDetail(true);
        client.getHeaderKey();
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("MSec").get(1).type);
        assertEquals(2, ShadowLog.getLogsForTag("MSec").size());
    }
}
