/*
 * Runs the app under Robolectric from a list of text steps. main joins the command-line arguments
 * into a system property and runs the single test, run, through JUnit. run takes steps off a
 * deque, and each step pulls its own operands from the same deque, so the order of arguments
 * matters. The static helpers are shared with the test classes, and start, broadcast and press
 * idle the main looper before they return.
 */
package com.sec.android.providers.drm;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone's part for the app under Robolectric, one step an argument (see README):
 * boot, service, broadcast ACTION [NAME=VALUE ...], settings system|global NAME VALUE,
 * sim absent|ready, popup FILE RESULT [launch|cancel|ok|back].
 */
@RunWith(DrmTestRunner.class)
public class DrmPhone {

    /**
     * Steps are joined with newlines, so an argument that contains a newline turns into two steps
     * once run splits them again.
     */
    public static void main(String[] args) {
        // the sandbox loads this class anew, so the steps travel in a system property
        System.setProperty("drm.steps", String.join("\n", args));
        // DrmPhone's only test is run, so this runs the steps once; failure traces are printed
        // before the exit code is set.
        Result result = JUnitCore.runClasses(DrmPhone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status is 0 only when run finished without an exception or failed assertion.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // Sends the app's android.util.Log output to stdout, where it appears between the "> step"
        // lines.
        ShadowLog.stream = System.out;
        Deque<String> steps = new ArrayDeque<>(Arrays.asList(System.getProperty("drm.steps", "").split("\n")));
        while (!steps.isEmpty()) {
            // Each case below takes its operands with poll; a missing operand yields null, and a
            // case that calls a method on it throws NullPointerException.
            String step = steps.poll();
            System.out.println("> " + step);
            switch (step) {
                case "boot":
                    boot();
                    break;
                case "service":
                    start(new Intent());
                    break;
                case "broadcast":
                    // The argument after "broadcast" is the action, and each following argument
                    // with "=" becomes an extra. For example, "broadcast X state=1 boot" adds int
                    // extra state=1 and leaves "boot" as the next step.
                    Intent intent = new Intent(steps.poll());
                    while (steps.peek() != null && steps.peek().contains("=")) {
                        // Limit 2 keeps any later "=" in the value, so "a=b=c" gives key a and
                        // value "b=c".
                        String[] extra = steps.poll().split("=", 2);
                        // Only an optional minus followed by digits becomes an int; "1.5" stays a
                        // string, and "9999999999" makes parseInt throw NumberFormatException.
                        if (extra[1].matches("-?\\d+")) {
                            intent.putExtra(extra[0], Integer.parseInt(extra[1]));
                        } else {
                            intent.putExtra(extra[0], extra[1]);
                        }
                    }
                    broadcast(intent);
                    break;
                case "settings":
                    setting(steps.poll(), steps.poll(), steps.poll());
                    break;
                case "sim":
                    // Any operand other than "ready" sets the SIM to absent.
                    sim(steps.poll().equals("ready") ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
                    break;
                case "popup":
                    OmaDrmPopup popup = popup(steps.poll(), Integer.parseInt(steps.poll()));
                    System.out.println("popup showing: " + popup.dlg.isShowing());
                    System.out.println("popup title: " + shadowOf(popup.dlg).getTitle());
                    System.out.println("popup message: " + shadowOf(popup.dlg).getMessage());
                    // getButton returns null for a button the dialog never set, and hidden buttons
                    // are also skipped.
                    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                        Button button = popup.dlg.getButton(which);
                        if (button != null && button.getVisibility() == View.VISIBLE) {
                            System.out.println("popup button: " + button.getText());
                        }
                    }
                    // The button operand is optional: it is taken only if it is one of these four
                    // words; otherwise the next argument is read as a new step.
                    if (Arrays.asList("launch", "cancel", "ok", "back").contains(steps.peek())) {
                        press(popup, steps.poll());
                    }
                    // getNextStartedActivity removes the intent it returns, so each started
                    // activity is reported once.
                    Intent started = shadowOf(popup).getNextStartedActivity();
                    System.out.println("popup started: " + (started == null ? "nothing"
                            : started.getAction() + " " + started.getData() + " " + started.getType()));
                    System.out.println("popup finishing: " + popup.isFinishing());
                    break;
                default:
                    // The exception fails run; main then prints its trace and exits with 1.
                    throw new IllegalArgumentException("unknown step: " + step);
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone delivers BOOT_COMPLETED and runs each service that the app starts. */
    static void boot() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Takes the service intents recorded on the shadow application one at a time until none
        // remain, and runs each one through start.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    /** Starts OmaDrmConfigService with the intent and waits until its handler thread is idle. */
    static void start(Intent intent) {
        // The service is created, then handed the intent through onStartCommand with flags 0 and
        // start id 1.
        OmaDrmConfigService service = Robolectric.buildService(OmaDrmConfigService.class, intent)
                .create().startCommand(0, 1).get();
        // The service's private mServiceLooper is read by reflection and idled first, so its
        // queued work runs. The main looper is idled afterwards so anything that work posted back
        // also runs.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(getMainLooper()).idle();
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Delivery is queued on the main looper; idling it runs the receivers before the next
        // step.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Changes a setting in the system or global table. On the phone, Settings.System also reads
     * the settings that moved to Global (auto_time among them); Robolectric's System table does
     * not, so such a setting is written to both.
     */
    static void setting(String table, String name, String value) {
        ContentResolver resolver = app().getContentResolver();
        Set<String> movedToGlobal = new HashSet<>();
        Settings.System.getMovedToGlobalSettings(movedToGlobal);
        // For example, auto_time is a moved setting, so ("global", auto_time, "0") writes both
        // tables, while ("system", time_12_24, "12") writes System only. A table name other than
        // these two, with an unmoved name, writes nothing.
        if (table.equals("system") || movedToGlobal.contains(name)) {
            Settings.System.putString(resolver, name, value);
        }
        if (table.equals("global")) {
            Settings.Global.putString(resolver, name, value);
        }
    }

    static void sim(int state) {
        // The SIM state is set on the shadow of TelephonyManager.getDefault(), so code that reads
        // that instance sees it.
        shadowOf(TelephonyManager.getDefault()).setSimState(state);
    }

    static OmaDrmPopup popup(String filePath, int result) {
        Intent intent = new Intent(app(), OmaDrmPopup.class)
                .putExtra("filePath", filePath).putExtra("result", result);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // dialog already exists when this returns.
        return Robolectric.buildActivity(OmaDrmPopup.class, intent).setup().get();
    }

    static void press(OmaDrmPopup popup, String button) {
        if (button.equals("back")) {
            popup.dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            // "launch" maps to positive, "cancel" to negative, and any other word, such as "ok",
            // to neutral; a button the dialog lacks makes getButton return null.
            int which = button.equals("launch") ? AlertDialog.BUTTON_POSITIVE
                    : button.equals("cancel") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            popup.dlg.getButton(which).performClick();
        }
        // Runs what the click or key handler posted, such as finishing the activity, before the
        // caller checks it.
        shadowOf(getMainLooper()).idle();
    }
}
