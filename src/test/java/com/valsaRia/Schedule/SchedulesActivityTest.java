/*
 * Robolectric tests drive the schedules screen and the schedule wizard from end to end. A schedule
 * is built by answering wizard pages, and the wizard's result is fed back into SchedulesActivity.
 * The outcome is then checked in ScheduleDB, in the schedules StandInServer received, and in the
 * screen's list. Each test first starts StandInServer and points ServerURLs.base at it, so that
 * uploads from the screens reach it. The helpers drain the main looper between steps because the
 * screens post their work there, and the server may get a schedule only later, so sentFor polls
 * for it. The other tests check the wizard's page order and next button, and a time changed
 * through the picker dialog.
 */
package com.valsaRia.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.CONFIG;
import com.ServerURLs;
import com.standin.StandInServer;
import com.tech.freak.wizardpager.model.Page;
import com.torvoto.db.ScheduleDB;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SchedulesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void servers() throws Exception {
        // This runs before every test and before any activity is built, so each screen sees this
        // server's URL from its first request.
        ServerURLs.base = StandInServer.start();
        CONFIG.MOBILE_INFO.init("phone-1", 35);
    }

    /**
     * Polls at most 500 times, each round draining the main looper and then sleeping 20 ms, so it
     * waits about 10 s plus looper work. The final assertTrue fails the test if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the full create, start and resume setup, with the device and a fixed Toronto zone
     * passed as the extras "Device" and "Zone".
     */
    private SchedulesActivity openSchedules(Device device) {
        Intent intent = new Intent(app, SchedulesActivity.class)
                .putExtra("Device", device)
                .putExtra("Zone", new Zone(1, "Home", "Toronto", 43.65, -79.38));
        return Robolectric.buildActivity(SchedulesActivity.class, intent).setup().get();
    }

    /**
     * Stores the answer on the page under the data key "_". A String is stored as a string;
     * anything else is cast to List<String> and copied, so a non-list value throws
     * ClassCastException. notifyDataChanged lets the wizard re-check the page, and idling runs
     * whatever that posts.
     */
    private static void answer(ScheduleWizardActivity wizard, String key, Object value) {
        Page page = wizard.onGetPage(key);
        if (value instanceof String) page.getData().putString("_", (String) value);
        else page.getData().putStringArrayList("_", new ArrayList<>((List<String>) value));
        page.notifyDataChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the wizard from the schedules screen with the given answers and hands back its result. */
    private void makeInWizard(SchedulesActivity schedules, Object... keysAndAnswers) {
        // The click uses a null view. The shadow records the for-result start instead of launching
        // anything, so the wizard is built here from that same intent.
        schedules.schedulesAddNewScheduleOnClick(null);
        ShadowActivity.IntentForResult started = shadowOf(schedules).getNextStartedActivityForResult();
        ScheduleWizardActivity wizard = Robolectric.buildActivity(ScheduleWizardActivity.class, started.intent).setup().get();
        // Arguments alternate between page key and answer; an odd count would read past the end of
        // the array.
        for (int i = 0; i < keysAndAnswers.length; i += 2) {
            answer(wizard, (String) keysAndAnswers[i], keysAndAnswers[i + 1]);
        }
        Button next = wizard.findViewById(R.id.next_button);
        // Clicks next until the wizard finishes, at most ten times. The bound stops an unfinished
        // wizard from looping forever, and the assert below then fails.
        for (int i = 0; i < 10 && !wizard.isFinishing(); i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The wizard must end with result code 121. Passing that code and the wizard's result
        // intent to receiveResult delivers the result as a returning activity would.
        assertEquals(121, shadowOf(wizard).getResultCode());
        shadowOf(schedules).receiveResult(started.intent, 121, shadowOf(wizard).getResultIntent());
    }

    /**
     * Opens the database, reads every schedule for the device name (second argument 0), and closes
     * it again.
     */
    private List<ScheduleUnit> stored(String name) {
        ScheduleDB db = new ScheduleDB(app);
        db.open();
        List<ScheduleUnit> units = db.getAllSchedulesByDevice(name, 0);
        db.close();
        return units;
    }

    /**
     * Matches on a substring of "name", so "7001" finds the schedule of BEC-7001. Returns the
     * first match once one has arrived.
     */
    private Map<String, String> sentFor(String name) throws InterruptedException {
        waitFor(() -> StandInServer.schedules().stream().anyMatch(s -> s.get("name").contains(name)));
        return StandInServer.schedules().stream().filter(s -> s.get("name").contains(name)).findFirst().get();
    }

    @Test
    public void aBlindScheduleFromTheWizardIsStoredSentAndListedAgain() throws Exception {
        Device blind = new Device("Becker", "BEC-7001", "Blind", "Becker");
        SchedulesActivity schedules = openSchedules(blind);

        makeInWizard(schedules, "Scheduled Days", Arrays.asList("Monday", "Friday"), "Blind Option", "OPEN");

        List<ScheduleUnit> units = stored("BEC-7001");
        assertEquals(1, units.size());
        assertEquals("OPEN", units.get(0).getOperation());
        assertEquals("10:20", units.get(0).getTimeStr());
        // Two picked days, Monday and Friday, give two entries in the minute list.
        assertEquals(2, units.get(0).getScheduleUnitMinuteList().size());
        // The server gets the UTC form of the time, not the local "10:20" stored above.
        assertEquals(units.get(0).getUTCTimeStr(), sentFor("7001").get("time"));

        // A second, fresh screen reads the database again, so the count proves the schedule was
        // kept and not just held by the first screen.
        ListView list = openSchedules(blind).findViewById(R.id.timer_schedule);
        assertEquals(1 + 1, list.getAdapter().getCount()); // the schedule and the "add a time" row
    }

    @Test
    public void aThermostatScheduleKeepsItsModeAndTemperature() throws Exception {
        Device thermostat = new Device("valsaRia", "IGTST-7002", "Thermostat", "SMT770");
        SchedulesActivity schedules = openSchedules(thermostat);

        // The temperature page key is prefixed with the chosen mode, "HEAT:". The answer "21" is
        // stored and sent as "21°".
        makeInWizard(schedules, "Scheduled Days", Arrays.asList("Sunday"), "Thermostat Mode", "HEAT",
                "HEAT:Set Temperature", "21");

        ScheduleUnit unit = stored("IGTST-7002").get(0);
        assertEquals("HEAT", unit.getOperation());
        assertEquals("21°", unit.getOperation2());
        Map<String, String> sent = sentFor("IGTST-7002");
        assertEquals("HEAT", sent.get("operation"));
        assertEquals("21°", sent.get("operation2"));
    }

    @Test
    public void theWizardFinishesOnlyFromTheReviewAfterTheLastRequiredPage() throws Exception {
        Intent intent = new Intent(app, ScheduleWizardActivity.class)
                .putExtra("Device", new Device("Becker", "BEC-7003", "Blind", "Becker"));
        // Built directly, without a schedules screen, so the next button can be watched page by
        // page.
        ScheduleWizardActivity wizard = Robolectric.buildActivity(ScheduleWizardActivity.class, intent).setup().get();
        Button next = wizard.findViewById(R.id.next_button);
        answer(wizard, "Scheduled Days", Arrays.asList("Tuesday"));
        next.performClick(); // to the days page
        next.performClick(); // to the option page
        shadowOf(Looper.getMainLooper()).idle();

        // Next stays disabled while the required option page has no answer.
        assertFalse(next.isEnabled());
        answer(wizard, "Blind Option", "CLOSE");
        assertTrue(next.isEnabled());
        next.performClick(); // to the review page
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wizard.isFinishing());
        // On the review page the button shows the finish string, and only a click there finishes
        // the wizard.
        assertEquals(app.getString(R.string.finish), next.getText().toString());
        next.performClick();

        assertTrue(wizard.isFinishing());
        assertEquals("CLOSE", shadowOf(wizard).getResultIntent().getStringExtra("option"));
    }

    @Test
    public void aPickedNewTimeUpdatesTheStoredSchedule() throws Exception {
        // Written straight to the database before the screen opens, so the screen lists it at
        // index 0.
        ScheduleUnit unit = new ScheduleUnit("BEC-7004", 0, 6, 0);
        unit.setOption_bit("isMonday", true);
        unit.setOperation("OPEN");
        ScheduleDB db = new ScheduleDB(app);
        db.open();
        db.createSchedule(unit);
        db.close();
        SchedulesActivity schedules = openSchedules(new Device("Becker", "BEC-7004", "Blind", "Becker"));

        // Idling shows the dialog of the fragment tagged "timePicker", which is then looked up by
        // that tag.
        schedules.scheduleItemTimeUpdate(0, schedules.scheduleList.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ((ScheduleActivityFragment) schedules.getFragmentManager()
                .findFragmentByTag("timePicker")).getDialog();
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Picking 7:45 and pressing the positive button must save the time zero-padded as "07:45".
        assertEquals("07:45", stored("BEC-7004").get(0).getTimeStr());
    }
}
