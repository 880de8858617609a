/*
 * Robolectric tests that drive the service, tile detector and message processors with Bluetooth
 * ACL broadcasts, activity results sent through ActivityRecognition.detect, simulated GPS fixes
 * and a local AlertServer on port 9443. Each helper idles the main looper after its stimulus so
 * receivers and callbacks have run before the next assertion. Broadcast coordinates and detector
 * callbacks land in events in arrival order, which the assertions compare, while await from
 * ScreensTest polls during the server's threaded work.
 */
package net.dorrobex.userapplication;

import static net.dorrobex.userapplication.ScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import alertserver.AlertServer;
import net.dorrobex.appslib.message_processing.MessageProcessor;
import net.dorrobex.javacommon.encoding.DataEncodingException;
import net.dorrobex.javacommon.encoding.DataInputStreamDecoder;
import net.dorrobex.javacommon.encoding.DataOutputStreamEncoder;
import net.dorrobex.javacommon.messages.UserActiveMessage;
import net.dorrobex.javacommon.messages.UserMessageDecoder;
import net.dorrobex.javacommon.messages.UserTileMessage;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.bluetooth.DeviceSettings.PlayBackMode;
import net.dorrobex.userapplication.bluetooth.UserSettings;
import net.dorrobex.userapplication.bluetooth.UserSettingsFactory;
import net.dorrobex.userapplication.message_processing.UserMessageProcessors;
import net.dorrobex.userapplication.service.ServerConnectionService;
import net.dorrobex.userapplication.tile_detection.TileDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** What starts the connection, the connection to the alert server stand-in, tile detection and alerts. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static final String CAR = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserSettings settings = new UserSettingsFactory(app).create();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServerConnectionService service;

    @Before
    public void bindServiceAsAndroidWould() {
        // The shadow application hands this service's binder to any bindService for its component,
        // so bound() sees the app's real bindings and the reflective reads of detector and mSocket
        // look at this very instance.
        service = Robolectric.buildService(ServerConnectionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServerConnectionService.class), service.onBind(null));
    }

    private void record(String action) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as 0, so a broadcast at 44.2, -77.4 records "44.2,-77.4" and
                // one without coordinates "0.0,0.0".
                events.add(intent.getDoubleExtra("lat", 0) + "," + intent.getDoubleExtra("lng", 0));
            }
        }, new IntentFilter(action));
    }

    private void acl(String action, String address) {
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
        // Idling runs the receivers now, so any binding or unbinding they cause is visible to the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void detect(int activity) throws Exception {
        // Fires the PendingIntent the app last registered for activity updates; the idle then
        // delivers it.
        ActivityRecognition.detect(app, activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports a GPS fix a second after the last one. */
    private void move(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Advancing the clock a second before stamping keeps consecutive fixes a second apart in
        // elapsed realtime and lets work due within that second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String note() {
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the first notification's big text is read; with none posted the result is empty,
        // which the tests take as no notification.
        return notes.isEmpty() ? "" : notes.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private boolean bound() {
        return !shadowOf(app).getBoundServiceConnections().isEmpty();
    }

    @Test
    public void savedDevicesAndDrivingKeepTheServiceBound() throws Exception {
        settings.saveDevice(new DeviceSettings("Car", CAR, PlayBackMode.A2DP));
        // A connection from an address no saved device has must not bind the service.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:66");
        assertTrue(!bound());
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertTrue(bound() && note().contains("Connected to Car"));
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        assertTrue(!bound() && note().isEmpty());

        detect(DetectedActivity.IN_VEHICLE);
        assertTrue(!bound());
        settings.setUseActivityRecognition(true);
        detect(DetectedActivity.IN_VEHICLE);
        assertTrue(bound() && note().contains("Driving detected"));
        detect(DetectedActivity.STILL);
        assertTrue(!bound());
        // Sent without idling, so this IN_VEHICLE and the following STILL are delivered in one
        // idle, in order, and the later STILL must leave the service unbound.
        ActivityRecognition.detect(app, DetectedActivity.IN_VEHICLE);
        detect(DetectedActivity.STILL);
        assertTrue(!bound() && note().isEmpty());
    }

    @Test
    public void respondersOfEachNewTileComeBackAndTheNextTileReconnects() throws Exception {
        AlertServer server = new AlertServer(9443, "src/test/resources/area.txt");
        server.start();
        record(ServerConnectionService.RESPONDER_BR);
        settings.saveDevice(new DeviceSettings("Car", CAR, PlayBackMode.SCO));
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        // Polls until the service holds a detector, so the first fix does not come before tile
        // detection exists.
        await(() -> ReflectionHelpers.getField(service, "detector") != null);

        move(44.3, -77.5);
        await(() -> events.size() == 2);
        // The service reuses one Intent, so a broadcast that is handled late reads later extras.
        assertEquals("44.2,-77.4", events.get(1));
        // Of these two fixes only one more responder broadcast may arrive in all; the sleep and
        // the second await check that no late one follows.
        move(44.4, -77.5);
        move(44.7, -77.5);
        await(() -> events.size() == 3);
        Thread.sleep(200);
        await(() -> events.size() == 3);
        assertEquals("44.7,-77.5", events.get(2));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        await(() -> shadowOf(audio).getLastAudioFocusRequest() != null);
        // SCO mode must take focus on the voice call stream, the same stream that
        // alertsPlayOnTheStreamOfTheirMode expects for ordinal 2.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);

        server.close();
        // Waits for the service to notice the closed connection and drop its socket.
        await(() -> ReflectionHelpers.getField(service, "mSocket") == null);
        // This fix comes while no server listens; after a new server takes port 9443, the next fix
        // at the same place must bring a fourth responder broadcast, so the service connected
        // again.
        move(44.7, -77.5);
        Thread.sleep(200);
        server = new AlertServer(9443, "src/test/resources/area.txt");
        server.start();
        move(44.7, -77.5);
        await(() -> events.size() == 4);
        server.close();
    }

    @Test
    public void aMessageOfAnotherTypeIsADataEncodingException() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new UserActiveMessage(44.1, -77.5).writeTo(new DataOutputStreamEncoder(bytes));
        // Bytes of an active message are not a tile set message, so decoding them as one must fail
        // with DataEncodingException.
        assertThrows(DataEncodingException.class, () -> new UserMessageDecoder().getUserTileSetMessage(
                new DataInputStreamDecoder(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    private TileDetector detector(long setId) {
        TileDetector detector = new TileDetector(app, setId);
        detector.start();
        // Callbacks are set after start, yet the failure for an unknown set is recorded before the
        // first fix's broadcast, so the detector reports it between the two.
        detector.setCallback(new TileDetector.Callbacks() {
            @Override
            public void onNewTile(int tileNumber) {
                events.add("tile " + tileNumber);
            }

            @Override
            public void onFailure() {
                events.add("failure");
            }
        });
        return detector;
    }

    @Test
    public void detectorReportsTheTileThatHoldsEachPosition() {
        // Tiles are (number, min lat, min lng, max lat, max lng): 44.6, -77.5 lies in tile 2 (lat
        // 44.5 to 45.0), while 10, 10 lies in none and so gets only the motorist broadcast.
        UserMessageProcessors.tileMessageProcessor(app).processMessage(new UserTileMessage(7, Arrays.asList(
                new UserTileMessage.Tile(1, 44.0, -78.0, 44.5, -77.0), new UserTileMessage.Tile(2, 44.5, -78.0, 45.0, -77.0))));
        // This receiver stays registered after events.clear(), so the set 99 run records its
        // broadcast too.
        record(TileDetector.MOTORIST_BR);
        TileDetector known = detector(7);
        move(44.6, -77.5);
        move(10, 10);
        known.stop();
        assertEquals(Arrays.asList("tile 2", "44.6,-77.5", "10.0,10.0"), events);

        events.clear();
        detector(99);
        move(44.6, -77.5);
        // An id with no stored set gives a failure, yet positions are still broadcast.
        assertEquals(Arrays.asList("failure", "44.6,-77.5"), events);
    }

    @Test
    public void alertsPlayOnTheStreamOfTheirMode() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL};
        // Starts null so the first call must build a processor; each later call passes the
        // previous one in.
        MessageProcessor<UserActiveMessage, ?> processor = null;
        for (PlayBackMode mode : PlayBackMode.values()) {
            MessageProcessor<UserActiveMessage, ?> changed = UserMessageProcessors.activeMessageMessageProcessorChangeMode(app, processor, mode);
            // A new mode gives a new processor, while the same mode again gives back the one
            // passed in.
            assertNotSame(processor, changed);
            assertSame(changed, UserMessageProcessors.activeMessageMessageProcessorChangeMode(app, changed, mode));
            processor = changed;
            processor.processMessage(new UserActiveMessage(44.1, -77.5));
            // streams is indexed by ordinal; tones add up over the loop, so after the mode with
            // ordinal 2 three tones have played.
            assertEquals(streams[mode.ordinal()], shadowOf(audio).getLastAudioFocusRequest().streamType);
            assertEquals(mode.ordinal() + 1, ShadowToneGenerator.getPlayedTones().size());
        }
    }
}
