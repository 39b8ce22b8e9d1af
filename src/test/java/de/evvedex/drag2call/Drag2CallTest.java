/*
 * Checks the app's call-holding receiver, confirmation screen, notification and menu against a
 * simulated phone. A fake Contacts provider knows one number, with a name and a small PNG photo.
 * dial sends the outgoing-call ordered broadcast and reads what the app left as result data. open
 * asserts that the app started Drag2CallActivity and builds it, drag plays touch events on its
 * glow pad, and placedCall finds the ACTION_CALL intent started afterwards. AsyncTask work waits
 * on a paused executor until runTasks, so tests call runTasks before checking a photo or a
 * notification. Each test first turns on the switches it needs with set.
 */
package de.evvedex.drag2call;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.frakbot.glowpadbackport.GlowPadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Drag2CallTest {

    /**
     * The only number the fake provider resolves, to contact id 7 and a display name.
     */
    static final String KNOWN = "0301234567";
    /**
     * Static because the provider instance that Robolectric builds reads it. setUp refills it
     * before each test with a 7 by 5 PNG, and tests check the width 7 on the loaded bitmap.
     */
    static byte[] photo;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Collects AsyncTask work instead of running it, so each test decides when the background work
     * finishes.
     */
    final PausedExecutorService tasks = new PausedExecutorService();

    /** The phone's Contacts provider: one known number with a photo. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A path starting with /phone_lookup/ is a lookup whose last segment is the number. Any
         * other URI is taken as a photo request, with a row only for contact 7's photo path. An
         * unknown number gets an empty cursor, which the screen shows as the unknown-contact name.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            if (uri.getPath().startsWith("/phone_lookup/")) {
                final MatrixCursor found = new MatrixCursor(new String[] {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME});
                if (KNOWN.equals(uri.getLastPathSegment())) found.addRow(new Object[] {7L, "Ada Lovelace"});
                return found;
            }
            final MatrixCursor photos = new MatrixCursor(new String[] {ContactsContract.Contacts.Photo.PHOTO});
            if (uri.getPath().equals("/contacts/7/photo")) photos.addRow(new Object[] {photo});
            return photos;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        photo = png.toByteArray();
        // Registering under the authority com.android.contacts makes the ContactsContract URIs
        // reach this provider.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    void set(String... keys) {
        // commit writes each value at once, so the receiver reads it on the next broadcast. This
        // only ever sets true; a test that needs a switch off clears the store instead.
        for (String key : keys) prefs.edit().putBoolean(key, true).commit();
    }

    /** The phone dials: returns the number it goes on to call, null when the app held it. */
    static String dial(Context context, String number) {
        final String[] result = new String[1];
        // The initial result data is the number. The extra receiver runs after the app's receiver,
        // so result[0] is what the app left: the number when the call may go on, null when the app
        // cleared it.
        context.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent intent) { result[0] = getResultData(); }
                }, null, Activity.RESULT_OK, number, null);
        // Idling delivers the broadcast and runs what it posted before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** Drags the glow pad's handle from the middle to the call target (right) or the other one (left). */
    static void drag(GlowPadView pad, boolean call) {
        // The drag starts at the centre, where a grab succeeds, and moves 0.9 times the smaller
        // half-size. A 400 by 600 pad gives x 200 and `to` 380 or 20. Since a release triggers
        // only at least the ring (0.4 of 400, so 160) from the centre, the 180 moved clears it.
        final float x = pad.getWidth() / 2f, y = pad.getHeight() / 2f, to = x + (call ? 1 : -1) * Math.min(x, y) * 0.9f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void runTasks() {
        // Runs the held background tasks, then idles the main looper so their results reach the
        // views.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dials the number and opens the screen that the app starts for it. */
    ActivityController<Drag2CallActivity> open(String number) {
        // The receiver must hold the call (null result data) and start the screen with the same
        // number in EXTRA_PHONE_NUMBER.
        assertNull(dial(app, number));
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Drag2CallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(number, started.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
        return Robolectric.buildActivity(Drag2CallActivity.class, started).setup();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The call that the app placed, or null. */
    static String placedCall(Application app) {
        // Takes started intents in order until one is ACTION_CALL, so screens started before it
        // are dropped from the queue.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return i.getDataString();
        }
        return null;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void holdsCallUnderCallConfirm() {
        set("enableCallConfirm");
        open(KNOWN);
    }

    @Test
    public void eachSwitchHoldsOnlyItsOwnKind() {
        set("enableUSSDConfirm");
        open("*100#");
        // With only the USSD switch on, an ordinary number passes untouched.
        assertEquals(KNOWN, dial(app, KNOWN));
        prefs.edit().clear().putBoolean("enableCallConfirm", true).commit();
        // With calls-only confirmation, the URL-encoded form of *100# passes and starts no screen.
        assertEquals("%2A100%23", dial(app, "%2A100%23"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void confirmedCallGoesThroughAndClearsTheFlag() {
        set("enableCallConfirm", "callConfirmed");
        // callConfirmed means the screen already approved this call, so the receiver lets it
        // through once and resets the flag to false.
        assertEquals(KNOWN, dial(app, KNOWN));
        assertFalse(prefs.getBoolean("callConfirmed", true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bluetoothHoldsOnlyWithEnableOnBluetooth() {
        set("enableCallConfirm");
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // With A2DP audio on, the receiver does not hold the call until enableOnBluetooth is also
        // set.
        assertEquals(KNOWN, dial(app, KNOWN));
        set("enableOnBluetooth");
        open(KNOWN);
    }

    @Test
    public void screenShowsContactUnknownUssdAndTelLink() {
        set("enableCallConfirm", "enableUSSDConfirm");
        Drag2CallActivity screen = open(KNOWN).get();
        assertEquals("Ada Lovelace", text(screen, R.id.name));
        assertEquals(KNOWN, text(screen, R.id.phoneNumber));
        // The photo loads in the background, so it is checked only after runTasks.
        runTasks();
        final ImageView photoView = (ImageView) screen.findViewById(R.id.photo);
        assertEquals(7, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getWidth());

        assertEquals(app.getString(R.string.unknown_contact), text(open("089").get(), R.id.name));
        screen = open("*100#").get();
        assertEquals(app.getString(R.string.contact_name_ussd), text(screen, R.id.name));
        assertEquals(app.getString(R.string.call_state_label_ussd), text(screen, R.id.stateLabel));

        // A tel: link reaches the screen directly, without the broadcast.
        final Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0711"));
        assertEquals(Drag2CallActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals("0711", text(Robolectric.buildActivity(Drag2CallActivity.class, link).setup().get(), R.id.phoneNumber));
    }

    @Test
    public void dragToCallPlacesTheCall() {
        set("enableUSSDConfirm");
        final Drag2CallActivity screen = open("*100#").get();
        drag(screen.glowPad, true);
        // The placed URI keeps * literal and encodes # as %23.
        assertEquals("tel:*100%23", placedCall(app));
        // The flag lets the call that the screen places pass the receiver.
        assertTrue(prefs.getBoolean("callConfirmed", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dragToOtherTargetRejects() {
        set("enableCallConfirm");
        final Drag2CallActivity screen = open(KNOWN).get();
        drag(screen.glowPad, false);
        assertNull(placedCall(app));
        assertFalse(prefs.getBoolean("callConfirmed", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void editedNumberIsCalledOnlyWithUseEditNumber() {
        set("enableCallConfirm");
        // Without useEditNumber, the number field takes no input, so the dialled number is called.
        assertEquals(InputType.TYPE_NULL, open(KNOWN).get().phoneInput.getInputType());
        set("useEditNumber");
        final Drag2CallActivity screen = open(KNOWN).get();
        assertEquals(InputType.TYPE_CLASS_PHONE, screen.phoneInput.getInputType());
        screen.phoneInput.setText("0309");
        drag(screen.glowPad, true);
        assertEquals("tel:0309", placedCall(app));
    }

    @Test
    public void notificationOnlyHoldsAndItsActionsCallOrReject() throws Exception {
        set("enableCallConfirm", "notifyonly");
        // Runs once for each notification action: index 0 rejects, index 1 calls.
        for (int action = 0; action < 2; action++) {
            assertNull(dial(app, KNOWN));
            assertNull(shadowOf(app).getNextStartedActivity());
            runTasks();
            // 999 is the id under which the app's notification is read.
            final Notification n = shadowOf(notifications()).getNotification(999);
            assertEquals("Ada Lovelace", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(KNOWN, n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(7, ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap().getWidth());
            assertEquals(app.getString(R.string.state_reject), n.actions[0].title);
            assertEquals(app.getString(R.string.state_call), n.actions[1].title);
            // The same two actions are also given to wearables.
            assertEquals(2, new NotificationCompat.WearableExtender(n).getActions().size());
            n.actions[action].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action == 1 ? "tel:" + KNOWN : null, placedCall(app));
            // Either action removes the notification.
            assertEquals(0, shadowOf(notifications()).size());
        }
    }

    @Test
    public void notifyShowsNotificationBesideScreenUntilItStops() {
        set("enableCallConfirm", "notify");
        final ActivityController<Drag2CallActivity> screen = open(KNOWN);
        runTasks();
        assertNotNull(shadowOf(notifications()).getNotification(999));
        screen.pause().stop();
        // Stopping the screen cancels the notification it posted.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void glowPadIsPingedEveryTwoSecondsWhileResumed() {
        set("enableCallConfirm");
        final ActivityController<Drag2CallActivity> screen = open(KNOWN);
        // The last task scheduled on the main looper is the next ping, expected 2000 ms ahead,
        // within 100 ms.
        final long next = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis();
        assertEquals(2000, next - SystemClock.uptimeMillis(), 100);
        assertTrue(screen.get().handler.hasCallbacks(screen.get().pingTask));
        screen.pause();
        // Running 5 seconds after pause must leave no ping queued, so pause removes the callback
        // and nothing posts it again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertFalse(screen.get().handler.hasCallbacks(screen.get().pingTask));
    }

    @Test
    public void menuOpensSettingsAboutAndHelp() {
        set("enableCallConfirm");
        final Drag2CallActivity screen = open(KNOWN).get();
        final int[] items = {R.id.menu_item_settings, R.id.menu_item_about, R.id.menu_item_help};
        final Class<?>[] screens = {Drag2CallPreferenceActivity.class, AboutActivity.class, HelpActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem is true only when the menu item was found and handled.
            assertTrue(shadowOf(screen).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void settingsScreenStoresEachDefaultForTheReceivers() {
        // Building the settings screen writes each XML default into the store. With those
        // defaults, USSD confirmation is on, so *100# is held.
        Robolectric.buildActivity(Drag2CallPreferenceActivity.class).setup();
        assertEquals(Map.of("enableCallConfirm", true, "enableUSSDConfirm", true, "notifyonly", false,
                "notify", false, "useEditNumber", false, "enableOnBluetooth", false), prefs.getAll());
        open("*100#");
    }

    @Test
    public void aboutAndHelpShowTheirText() {
        for (Activity screen : new Activity[] {Robolectric.buildActivity(AboutActivity.class).setup().get(),
                Robolectric.buildActivity(HelpActivity.class).setup().get()}) {
            // Both screens set a single TextView as their content, so it is the first child of the
            // content frame.
            final TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(app.getString(screen instanceof HelpActivity ? R.string.help_text : R.string.about_text), text.getText().toString());
        }
    }
}
