/*
 * Builds the processors that act on server messages. Tile messages become TileSetCollections kept
 * in a static map by id, which TileDetector reads through tileSet(). Active messages play a
 * one-second alert tone on the audio stream that the playback mode selects, and a processor is
 * reused when the mode has not changed.
 */
package net.dorrobex.userapplication.message_processing;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dorrobex.appslib.message_processing.MessageProcessor;
import net.dorrobex.javacommon.messages.UserActiveMessage;
import net.dorrobex.javacommon.messages.UserTileMessage;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.tile_detection.models2.TileSetCollection;

public final class UserMessageProcessors {
    /**
     * Used both as the tone duration and as the sleep that waits for it, in milliseconds.
     */
    private static final int ALERT_MS = 1000;

    /** Every tile set that the server sent, by id, for the tile detectors. */
    private static final Map<Long, TileSetCollection> tileSets = new ConcurrentHashMap<>();

    private UserMessageProcessors() {
    }

    /**
     * Returns null for an id that no processed tile message has stored.
     */
    public static TileSetCollection tileSet(long id) {
        return tileSets.get(id);
    }

    public static MessageProcessor<UserTileMessage, TileSetCollection> tileMessageProcessor(Context context) {
        return new MessageProcessor<UserTileMessage, TileSetCollection>() {
            @Override
            public TileSetCollection processMessage(UserTileMessage message) {
                TileSetCollection set = new TileSetCollection(message.getId(), message.getTiles());
                // A later set with the same id replaces the earlier one; the concurrent map lets
                // background tasks store sets while detectors read them.
                tileSets.put(set.id(), set);
                return set;
            }
        };
    }

    public static MessageProcessor<UserActiveMessage, Void> activeMessageMessageProcessor(Context context, DeviceSettings.PlayBackMode mode) {
        return new ActiveMessageProcessor(context, mode);
    }

    /** The old processor while its mode stays, else one for the new mode. */
    public static MessageProcessor<UserActiveMessage, ?> activeMessageMessageProcessorChangeMode(
            Context context, MessageProcessor<UserActiveMessage, ?> old, DeviceSettings.PlayBackMode mode) {
        // Only an ActiveMessageProcessor can match, since instanceof is false for null and for
        // other processors; those always get a new one.
        if (old instanceof ActiveMessageProcessor && ((ActiveMessageProcessor) old).mode == mode) {
            return old;
        }
        return activeMessageMessageProcessor(context, mode);
    }

    /** Plays an alert tone on the stream that the playback mode picks. */
    private static class ActiveMessageProcessor extends MessageProcessor<UserActiveMessage, Void> {
        private final AudioManager audio;
        private final DeviceSettings.PlayBackMode mode;

        ActiveMessageProcessor(Context context, DeviceSettings.PlayBackMode mode) {
            this.audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.mode = mode;
        }

        @Override
        public Void processMessage(UserActiveMessage message) {
            // NO_BT keeps the alarm stream, A2DP uses the music stream, and SCO uses the
            // voice-call stream after opening a Bluetooth SCO link.
            int stream = AudioManager.STREAM_ALARM;
            if (mode == DeviceSettings.PlayBackMode.A2DP) {
                stream = AudioManager.STREAM_MUSIC;
            } else if (mode == DeviceSettings.PlayBackMode.SCO) {
                stream = AudioManager.STREAM_VOICE_CALL;
                audio.startBluetoothSco();
                audio.setBluetoothScoOn(true);
            }
            audio.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            ToneGenerator tone = new ToneGenerator(stream, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, ALERT_MS);
            // startTone returns at once, so the thread sleeps the same 1000 ms before releasing
            // the generator; this blocks the calling thread, which processMessageAsync keeps off
            // the main thread.
            SystemClock.sleep(ALERT_MS);
            tone.release();
            audio.abandonAudioFocus(null);
            // The SCO link is closed only in SCO mode, the same case in which it was opened.
            if (mode == DeviceSettings.PlayBackMode.SCO) {
                audio.setBluetoothScoOn(false);
                audio.stopBluetoothSco();
            }
            return null;
        }
    }
}
