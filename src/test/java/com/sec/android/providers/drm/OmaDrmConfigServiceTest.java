/*
 * Checks the config service by driving it through DrmPhone's helpers and reading what the three
 * DRM agent classes wrote to ShadowLog. It also checks the database file that boot creates and,
 * for the plug broadcasts, what MediaPlayer prints to stdout. Each test starts the service with
 * boot, except one that starts it directly, so the service never sees BOOT_COMPLETED.
 */
package com.sec.android.providers.drm;

import static com.sec.android.providers.drm.DrmPhone.app;
import static com.sec.android.providers.drm.DrmPhone.boot;
import static com.sec.android.providers.drm.DrmPhone.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(DrmTestRunner.class)
public class OmaDrmConfigServiceTest {

    /**
     * Log tags of the agent classes; entries with any other tag are ignored by agentCalls.
     */
    private static final List<String> AGENTS = Arrays.asList("OMADRMManager", "PlayReadyManager", "WMDrmRightsManager");

    /** What the three DRM agents' stand-ins were given, in order. */
    private static List<String> agentCalls(String prefix) {
        // Keeps log order and matches on message prefix. "update" catches updateSecureClock and
        // updateWMDrmSecureClock, "set" catches all three clock setters, and "" catches every
        // agent call.
        return ShadowLog.getLogs().stream()
                .filter(log -> AGENTS.contains(log.tag) && log.msg.startsWith(prefix))
                .map(log -> log.msg).collect(Collectors.toList());
    }

    private static void assertNow(long seconds) {
        // Allows 5 seconds between the logged time and now, with now truncated to whole seconds.
        assertTrue(seconds + " is not now", Math.abs(System.currentTimeMillis() / 1000 - seconds) <= 5);
    }

    private static void setTime() {
        broadcast(new Intent("android.intent.action.TIME_SET"));
    }

    @Test
    public void bootSetsUpTheAgentsAndTheDrmDatabase() {
        boot();

        // PlayReady's and WMDRM's
        assertEquals(2, agentCalls("createHDSAndCerts").size());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("drmdatabase.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Expects 27 tables in the schema, with exactly one row in each registry table below.
        assertEquals(27, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='table'", null));
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM drm2RegistryInt", null));
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM drm2RegistryString", null));
        db.close();
    }

    @Test
    public void networkTimeSetsTheThreeSecureClocksToNow() throws Exception {
        boot();
        broadcast(new Intent("android.intent.action.NETWORK_SET_TIME"));

        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The list is in log order, so the indexes below expect the OMA agent's call first, then
        // PlayReady's, then WMDRM's.
        List<String> calls = agentCalls("set");
        assertEquals(3, calls.size());
        // Strips the method name and parses the rest as a GMT timestamp; dividing by 1000 turns
        // milliseconds into seconds.
        assertNow(gmt.parse(calls.get(0).substring("setSecureClock ".length())).getTime() / 1000);
        assertNow(gmt.parse(calls.get(1).substring("setSecureClockFromNitz ".length())).getTime() / 1000);
        // WMDRM is given epoch seconds directly, so no parsing is needed.
        assertNow(Long.parseLong(calls.get(2).substring("setWMDrmSecureClock ".length())));
    }

    @Test
    public void userTimeMovesTheClocksUnlessANetworkTimeFollowsOrTheFormatChanged() {
        boot();
        // With auto time off, TIME_SET counts as a time the user set.
        DrmPhone.setting("global", Settings.Global.AUTO_TIME, "0");
        setTime();
        List<String> moves = agentCalls("update");
        assertEquals(3, moves.size());
        for (String move : moves) {
            // For example, "updateSecureClock 0 1700000000" splits into the method name, the time
            // before and the time now.
            String[] seconds = move.split(" ");
            // no beforeTime.ini here: the move starts from 0
            assertEquals("0", seconds[1]);
            assertNow(Long.parseLong(seconds[2]));
        }

        DrmPhone.setting("global", Settings.Global.AUTO_TIME, "1");
        DrmPhone.sim(TelephonyManager.SIM_STATE_ABSENT);
        setTime();
        // With auto time on but no SIM, the clocks move again: 3 more calls.
        assertEquals(6, agentCalls("update").size());

        DrmPhone.sim(TelephonyManager.SIM_STATE_READY);
        setTime();
        // With a SIM ready and auto time on, the count stays at 6.
        assertEquals(6, agentCalls("update").size());

        DrmPhone.setting("global", Settings.Global.AUTO_TIME, "0");
        DrmPhone.setting("system", Settings.System.TIME_12_24, "12");
        setTime();
        // After the 12/24 setting changes, the first TIME_SET adds no calls and the second adds
        // three.
        assertEquals(6, agentCalls("update").size());
        setTime();
        assertEquals(9, agentCalls("update").size());
    }

    @Test
    public void aLaterStartWithoutTheDatabaseFileRegistersNoTimeReceiver() {
        DrmPhone.start(new Intent());
        DrmPhone.setting("global", Settings.Global.AUTO_TIME, "0");
        setTime();
        broadcast(new Intent("android.intent.action.NETWORK_SET_TIME"));

        // The empty prefix counts every agent call, so the service called none of them.
        assertEquals(0, agentCalls("").size());
    }

    @Test
    public void tvOutAndHdmiPlugsAskWhetherDrmVideoIsPlaying() {
        boot();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // MediaPlayer prints its answer instead of logging it, so stdout is captured; autoflush
        // makes each line reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            broadcast(new Intent("android.intent.action.HDMI_PLUG").putExtra("state", 1));
            broadcast(new Intent("android.intent.action.TVOUT_PLUG").putExtra("state", 1));
            broadcast(new Intent("android.intent.action.HDMI_PLUG").putExtra("state", 0));
        } finally {
            // Restores stdout even if a broadcast throws.
            System.setOut(out);
        }

        // Limit -1 keeps a trailing empty piece, so pieces minus one is the number of matches. Two
        // plug-ins are expected to ask, but the unplug with state 0 is not.
        assertEquals(2, printed.toString().split("asked whether any DRM video is playing", -1).length - 1);
    }
}
