/*
 * Robolectric tests of the device-list screen, run against the FeathersStub server that StandIn
 * starts. setUp signs a second socket in and saves its access token, so RouterActivity launches
 * StartActivity and the list loads its two seed devices. The tests drive DeviceListFragment
 * through refresh, command buttons, menu items, and creates and removes made over the other
 * socket, then check rows, progress bars and snackbars. Socket replies arrive on other threads, so
 * each check goes through StandIn.waitFor, which runs the main looper until the condition holds.
 */
package net.ixmelor.naremote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.thread.EventThread;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * A second connection, signed in as the seed user, through which tests make server-side
     * changes that the app must pick up.
     */
    Socket other;
    /**
     * Kept so tests can recreate or tear down the activity; showList re-reads start and list from
     * it afterwards.
     */
    ActivityController<StartActivity> controller;
    StartActivity start;
    RecyclerView list;

    /** Signs in with a saved token through the launcher, then opens the device list it starts. */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        other = StandIn.connect();
        StandIn.settings().edit().putString("accessToken", StandIn.signIn(other).getString("accessToken")).commit();
        // The router reads the saved token, and the intent it starts is handed to StartActivity,
        // so the list screen opens the way the app would open it.
        Robolectric.buildActivity(RouterActivity.class).setup();
        controller = Robolectric.buildActivity(StartActivity.class, StandIn.nextStarted()).setup();
        showList();
    }

    private void showList() throws Exception {
        start = controller.get();
        list = start.findViewById(R.id.rvDevices);
        // Two rows mean the first fetch of the two seed devices has been bound to the list.
        StandIn.waitFor(() -> list.getChildCount() == 2);
    }

    @After
    public void tearDown() {
        other.close();
        // The app's Feathers connection is shared through getInstance, so it is dropped after each
        // test and the next test signs in afresh.
        Feathers.getInstance().disconnect();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private DeviceListFragment fragment() {
        // StartActivity adds a single fragment, so index 0 is the device list.
        return (DeviceListFragment) start.getSupportFragmentManager().getFragments().get(0);
    }

    private RecyclerView buttons(int row) {
        return list.getChildAt(row).findViewById(R.id.recyclerView_buttons);
    }

    @Test
    public void listsTheUsersDevicesInDescriptOrder() {
        assertEquals("Lista urządzeń", start.getSupportActionBar().getTitle());
        assertEquals("jan", start.getSupportActionBar().getSubtitle());
        // Rows follow the descript text: "Brama wjazdowa" comes before "Garaż", and the "Alarm"
        // device added later lands at row 0.
        assertEquals("Brama wjazdowa", text(list.getChildAt(0), R.id.deviceName));
        assertEquals("#B200", text(list.getChildAt(0), R.id.deviceSerial));
        assertEquals("Garaż", text(list.getChildAt(1), R.id.deviceName));
        // Each row holds its own RecyclerView of command buttons, one for each instruction of the
        // device.
        assertEquals(2, buttons(1).getChildCount());
        assertEquals("Otwórz", text(buttons(1).getChildAt(0), R.id.button));
        assertEquals("Zamknij", text(buttons(1).getChildAt(1), R.id.button));
        assertEquals(View.GONE, start.findViewById(R.id.device_load_progressbar).getVisibility());
    }

    @Test
    public void pullToRefreshFetchesTheListAgain() throws Exception {
        // onRefresh hides the list and shows the progress bar before the fetch replies, which is
        // why these two checks need no waiting.
        fragment().onRefresh();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.device_load_progressbar).getVisibility());

        StandIn.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals(View.GONE, start.findViewById(R.id.device_load_progressbar).getVisibility());
    }

    // when a record cannot be read, or the server answers with an error
    @Test
    public void refreshEndsWhenTheFetchFails() throws Exception {
        // X1 has no descript or instructions, so the next fetch meets a record the app cannot
        // read.
        StandIn.call(other, "create", "resources", new JSONObject().put("name", "X1").put("string", "dom"));
        fragment().onRefresh();
        StandIn.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Removed again so the later steps see only the two seed devices.
        StandIn.call(other, "remove", "resources", "X1");

        // a connection that is not signed in is refused
        StandIn.settings().edit().remove("accessToken").commit();
        // With the token removed, the reconnected socket has nothing to sign in with, so the fetch
        // gets an error reply instead of data.
        Feathers.getInstance().disconnect();
        Feathers.getInstance().connect();
        StandIn.waitFor(() -> Feathers.getInstance().getSocket().connected());
        fragment().onRefresh();
        StandIn.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, start.findViewById(R.id.device_load_progressbar).getVisibility());
    }

    private View button(int row, int command) {
        return buttons(row).getChildAt(command).findViewById(R.id.button);
    }

    private TextView snackbar() throws Exception {
        StandIn.waitFor(() -> start.findViewById(R.id.snackbar_text) != null);
        return start.findViewById(R.id.snackbar_text);
    }

    private int background(TextView snackbarText) {
        // Climbs from the snackbar's text view two parents up to the snackbar layout, whose
        // background colour marks success or failure.
        return ((ColorDrawable) ((View) snackbarText.getParent().getParent()).getBackground()).getColor();
    }

    // the socket's event thread is held so that the waiting state can be seen before the reply
    @Test
    public void commandButtonWaitsForTheResultAndShowsIt() throws Exception {
        // A task queued on the socket's EventThread blocks that thread until countDown, so the
        // execute reply cannot be handled and the button stays in its waiting state.
        CountDownLatch hold = new CountDownLatch(1);
        EventThread.exec(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        button(1, 0).performClick();
        // The disabled button and the visible spinner are the waiting state, and both are checked
        // before the latch is released.
        StandIn.waitFor(() -> !button(1, 0).isEnabled());
        assertEquals(View.VISIBLE, buttons(1).getChildAt(0).findViewById(R.id.button_progress_bar).getVisibility());
        // Releasing the event thread lets the execute reply and its result event through.
        hold.countDown();

        TextView message = snackbar();
        assertEquals("Garaż: Otwórz - wykonano", message.getText().toString());
        assertEquals(start.getResources().getColor(R.color.success), background(message));
        StandIn.waitFor(() -> button(1, 0).isEnabled());
        assertEquals(View.GONE, buttons(1).getChildAt(0).findViewById(R.id.button_progress_bar).getVisibility());
    }

    @Test
    public void commandTheDeviceLacksShowsFailure() throws Exception {
        // An instruction the device does not list makes the server answer with status error and no
        // message.
        fragment().devices.get(1).getCommand(0).setInstruction("explode");
        button(1, 0).performClick();

        TextView message = snackbar();
        assertEquals("Niepowodzenie!", message.getText().toString());
        assertEquals(start.getResources().getColor(R.color.failure), background(message));
    }

    private JSONObject alarm() throws Exception {
        return new JSONObject().put("name", "A300").put("string", "dom").put("descript", "Alarm")
                .put("instructions", new JSONArray().put(new JSONObject().put("title", "Uzbrój")
                        .put("descript", "Uzbraja alarm").put("name", "arm").put("params", JSONObject.NULL)));
    }

    // the list that the adapter reads changes on the UI thread alone
    @Test
    public void devicesCreatedOrRemovedElsewhereAppearAndGo() throws Exception {
        // Drains pending UI work first, so the loop below can see the moment the created event
        // posts work to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.call(other, "create", "resources", alarm());
        long end = System.nanoTime() + 5_000_000_000L;
        // Waits without running the looper, for up to five seconds, until the event has queued
        // work.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.nanoTime() < end)
            Thread.sleep(10);
        // Still two entries: the new device is only queued, which shows the socket thread did not
        // touch the list directly.
        assertEquals(2, fragment().devices.size());
        StandIn.waitFor(() -> list.getChildCount() == 3);
        assertEquals("Alarm", text(list.getChildAt(0), R.id.deviceName));
        assertEquals("Aktualizacja (dodano urządzenia)", snackbar().getText().toString());

        StandIn.call(other, "remove", "resources", "A300");
        StandIn.waitFor(() -> list.getChildCount() == 2);
        assertEquals("Brama wjazdowa", text(list.getChildAt(0), R.id.deviceName));
    }

    @Test
    public void liveUpdatesFollowTheRecreatedScreenAndStopWithIt() throws Exception {
        // Recreation builds a new activity and fragment; updates must reach the new list, and the
        // old fragment's listeners must not remain.
        controller.recreate();
        showList();
        StandIn.call(other, "create", "resources", alarm());
        StandIn.waitFor(() -> list.getChildCount() == 3);
        StandIn.call(other, "remove", "resources", "A300");
        StandIn.waitFor(() -> list.getChildCount() == 2);

        controller.pause().stop().destroy();
        // After destroy, no listener for created resources remains on the shared socket, so events
        // cannot reach a dead fragment.
        assertFalse(Feathers.getInstance().getSocket().hasListeners("resources created"));
    }

    @Test
    public void logoutForgetsTheTokensAndOpensLogin() throws Exception {
        shadowOf(start).clickMenuItem(R.id.action_logout);

        // Logout starts MainActivity, finishes this screen and clears both stored tokens; the
        // socket disconnect may come later, so it is awaited.
        assertEquals(MainActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        assertTrue(start.isFinishing());
        assertFalse(StandIn.settings().contains("accessToken"));
        assertFalse(StandIn.settings().contains("refreshToken"));
        StandIn.waitFor(() -> !Feathers.getInstance().getSocket().connected());
    }

    @Test
    public void menuOpensProcedures() throws Exception {
        shadowOf(start).clickMenuItem(R.id.action_procedures);

        Intent procedures = StandIn.nextStarted();
        // Builds ProceduresActivity from the captured intent to confirm that the menu item leads
        // there.
        ProceduresActivity screen = Robolectric.buildActivity(ProceduresActivity.class, procedures).setup().get();
        assertEquals("Procedury", screen.getSupportActionBar().getTitle());
    }
}
