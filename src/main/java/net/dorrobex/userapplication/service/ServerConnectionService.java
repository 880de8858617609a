/*
 * Keeps one SSL connection to a server and exchanges tile and position messages over it. A
 * handshake on a dedicated write thread signs on and reads a tile message. That message becomes a
 * TileSetCollection, and a TileDetector is then kept on the main thread for that collection's id.
 * Each detected tile is sent as a status message on the write thread, which schedules a read on a
 * separate read thread. Each UserActiveMessage read is processed and broadcast with its
 * coordinates, then another read is posted, which forms a loop. Any I/O error closes the socket
 * and clears its state, so the next handshake reconnects. The running flag gates all network work;
 * a bound client drives start, the foreground notification and the playback mode through
 * LocalBinder.
 */
package net.dorrobex.userapplication.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import bolts.Continuation;
import bolts.Task;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dorrobex.appslib.message_processing.MessageProcessor;
import net.dorrobex.appslib.threading.AndroidExecutors;
import net.dorrobex.appslib.util.BRLog;
import net.dorrobex.appslib.util.ServerConnectionHelper;
import net.dorrobex.javacommon.encoding.DataDecoder;
import net.dorrobex.javacommon.encoding.DataEncoder;
import net.dorrobex.javacommon.encoding.DataEncodingException;
import net.dorrobex.javacommon.encoding.DataInputStreamDecoder;
import net.dorrobex.javacommon.encoding.DataOutputStreamEncoder;
import net.dorrobex.javacommon.messages.UserActiveMessage;
import net.dorrobex.javacommon.messages.UserMessageDecoder;
import net.dorrobex.javacommon.messages.UserMessageFactory;
import net.dorrobex.javacommon.messages.UserTileMessage;
import net.dorrobex.userapplication.R;
import net.dorrobex.userapplication.bluetooth.DeviceSettings;
import net.dorrobex.userapplication.message_processing.UserMessageProcessors;
import net.dorrobex.userapplication.tile_detection.TileDetector;
import net.dorrobex.userapplication.tile_detection.models2.TileSetCollection;
import net.dorrobex.userapplication.util.MotoristServerConnectionHelper;

public class ServerConnectionService extends Service implements TileDetector.Callbacks {

    /**
     * One intent is reused, so each broadcast overwrites the lat and lng extras of the one before.
     */
    Intent bi = new Intent(RESPONDER_BR);

    private static final BRLog log = new BRLog("ServerConnectionService");

    public static final String RESPONDER_BR = "net.dorrobex.userapplication.service.ServerConnectionService";
    private ServerConnectionHelper mHelper;
    /**
     * Null means not connected: handshake connects only while it is null, and closeSocket sets it
     * back to null.
     */
    private Socket mSocket;

    private Handler mWriteHandler;
    private Looper mWriteLooper;

    private Handler mReadHandler;
    private Looper mReadLooper;

    private UserMessageFactory mFactory;
    private UserMessageDecoder mUserMessageDecoder;
    private MessageProcessor<UserActiveMessage, ?> mUserMessageProcessor;
    private MessageProcessor<UserTileMessage, TileSetCollection> mUserTileMessageProcessor;

    /**
     * Set by onStartCommand and LocalBinder.start, and cleared only in onDestroy; queued socket
     * work checks it before touching the network.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * The tile last sent on the current socket, so a repeated tile is not resent; it is reset when
     * the socket closes, so a new connection sends the next tile again.
     */
    private Integer lastTileSent = null;

    private TileDetector detector;

    /**
     * Reads and writes use separate threads, so a read blocked on the socket does not hold up
     * writes; each thread is created only while its handler is null.
     */
    private void initHandler() {
        if (mWriteHandler == null) {
            HandlerThread thread = new HandlerThread("Server Connection write");
            thread.start();
            this.mWriteLooper = thread.getLooper();
            this.mWriteHandler = new Handler(mWriteLooper);
        }

        if (mReadHandler == null) {
            HandlerThread thread = new HandlerThread("Server Connection read");
            thread.start();
            this.mReadLooper = thread.getLooper();
            this.mReadHandler = new Handler(mReadLooper);
        }
    }

    /**
     * Already on the write thread, the callable is run straight away rather than queued behind the
     * caller; otherwise it is posted to the write handler. Either way, socket setup and writes
     * happen on that thread.
     */
    protected  <V> Task<V> taskWriteThread(Callable<V> callable) {
        boolean sameThread = Looper.myLooper() == mWriteLooper;
        if (sameThread) {
            return Task.call(callable);
        } else {
            return Task.call(callable, AndroidExecutors.forHandler(mWriteHandler));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initFactories throws if called a second time, so the processors are built once per
        // service instance.
        initFactories(this);
        initHandler();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log.v("start command");
        running.set(true);
        start();
        // START_STICKY lets the system restart the service after killing it, which calls
        // onStartCommand again and reconnects.
        return START_STICKY;
    }

    public Task<Void> start() {
       // onSuccess skips the continuation if the handshake faulted. A null result, given when
       // already connected, not running or after a read error, leaves the detector as it is.
       return handshake().onSuccess(new Continuation<TileSetCollection, Void>() {
            @Override
            public Void then(Task<TileSetCollection> task) throws Exception {
                if (ServerConnectionService.this.running.get() && task.getResult() != null) {
                    long tscId = task.getResult().id();
                    //make sure one tile detector are started. Recreate it if this is for a new tile set collection id
                    TileDetector detector = ServerConnectionService.this.detector;
                    // A detector for another collection id is stopped and replaced; one for the
                    // same id is kept.
                    if (detector != null) {
                        if (detector.getTileSetCollectionId() != tscId) {
                            detector.stop();
                            detector = null;
                        }
                    }
                    if (running.get()) {
                        if (detector == null){
                            detector = new TileDetector(ServerConnectionService.this, tscId);
                            detector.start();
                            detector.setCallback(ServerConnectionService.this);
                        }
                    }
                    ServerConnectionService.this.detector = detector;
                }
                return null;
            }
        }, AndroidExecutors.ui());
    }

    private void initFactories(Context context){
        if (mFactory != null) {
            throw new IllegalStateException("initFactories alread called");
        }
        this.mFactory = new UserMessageFactory();
        this.mHelper = new MotoristServerConnectionHelper(context);
        this.mUserMessageDecoder = new UserMessageDecoder();
        // The active-message processor starts in NO_BT mode; LocalBinder.setNotification later
        // swaps it for the mode of the connected device.
        this.mUserMessageProcessor = UserMessageProcessors.activeMessageMessageProcessor(context, DeviceSettings.PlayBackMode.NO_BT);
        this.mUserTileMessageProcessor = UserMessageProcessors.tileMessageProcessor(context);
    }

    private Task<TileSetCollection> handshake() {
        log.v("handshake if needed");

        return taskWriteThread(new Callable<TileSetCollection>() {
            @Override
            public TileSetCollection call() throws IOException, DataEncodingException {
                // Only connects when there is no socket and the service is running. Otherwise it
                // returns null, so calling it with an open socket costs nothing.
                if (mSocket == null && running.get()) {
                    log.d("Creating ssl connection...");
                    OutputStream os = null;
                    InputStream is = null;
                    try {
                        mSocket = mHelper.createSSLConnection();
                        // A timeout of 0 makes reads on this socket block with no time limit.
                        mSocket.setSoTimeout(0);

                        os = new BufferedOutputStream(mSocket.getOutputStream());
                        DataEncoder encoder = new DataOutputStreamEncoder(os);

                        mFactory.signOn(0xCAFE).writeTo(encoder);

                        // The buffered stream holds the sign-on until this flush sends it.
                        os.flush();

                        log.i("Sign on message sent.", mFactory.signOn(0xCAFE));

                        is = new DataInputStream(mSocket.getInputStream());
                        DataDecoder decoder = new DataInputStreamDecoder(is);
                        // The first reply must be the tile set message; processing it gives the
                        // handshake's result.
                        UserTileMessage msg = mUserMessageDecoder.getUserTileSetMessage(decoder);
                        return onUserTileMessage(msg);
                    } catch (InterruptedIOException e) {
                        // The socket is left open here and the task yields null.
                        log.w("thread interrupted, we're likely closing soon");
                    } catch (IOException | DataEncodingException e) {
                        log.w("handshake error", e);
                        // Running on the write thread, closeSocket's front-of-queue post runs only
                        // after this callable returns.
                        closeSocket();
                    }catch (Exception e) {
                        log.e("unknown Exception", e);
                        // Any other exception is rethrown, which faults the returned task.
                        throw e;
                    }
                }
                return null;
            }
        });
    }

    TileSetCollection onUserTileMessage(UserTileMessage msg) {
        return mUserTileMessageProcessor.processMessage(msg);
    }

    /**
     * Runs on the read thread. The broadcast reaches only receivers holding
     * TileDetector.PERMISSION, and the next read is posted only while running.
     */
    private void onNewUserActiveMessage(UserActiveMessage msg) {
        //do it async
        mUserMessageProcessor.processMessageAsync(msg);
        if (running.get()) {
            bi.putExtra("lat", msg.getLatLng().getLat());
            bi.putExtra("lng", msg.getLatLng().getLng());
            sendBroadcast(bi, TileDetector.PERMISSION);
            readActiveMessage();
        }
    }

    private void readActiveMessage() {
        mReadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A local copy is taken, since closeSocket may set the field to null from the
                // write thread during the read.
                Socket socket = mSocket;
                if (socket != null && running.get()) {
                    InputStream is = null;
                    try {
                        log.i("waiting UserActiveMessage from server");
                        is = socket.getInputStream();
                        DataDecoder decoder = new DataInputStreamDecoder(is);
                        UserActiveMessage msg = mUserMessageDecoder.getUserActiveMessage(decoder);
                        log.i("got UserActiveMessage from server", msg);
                        onNewUserActiveMessage(msg);
                    } catch (InterruptedIOException e) {
                        log.w("thread interrupted, we're likely closing soon");
                    } catch (IOException | DataEncodingException e) {
                        log.d("readActiveMessage", e);
                        // A failed read closes the socket, ending the read loop until a later tile
                        // send reconnects.
                        closeSocket();
                    }
                }
            }
        });
    }

    @Override
    public void onNewTile(final int tileNumber) {
        log.i("new tile detected = " + tileNumber);
        handshake().continueWith(new Continuation<TileSetCollection, Void>() {
            @Override
            public Void then(Task<TileSetCollection> task) throws Exception {
                // lastTileSent is unboxed for the comparison, so values are compared, not
                // references.
                if (mSocket != null && (lastTileSent == null || lastTileSent != tileNumber)) {
                    log.i("sending tile to server " + tileNumber);
                    lastTileSent = tileNumber;
                    OutputStream os = null;
                    try {
                        os = new BufferedOutputStream(mSocket.getOutputStream());
                        DataEncoder encoder = new DataOutputStreamEncoder(os);
                        mFactory.status(tileNumber).writeTo(encoder);
                        os.flush();
                        // Each status sent queues a read for the server's reply.
                        readActiveMessage();
                        //remember what we sent
                        lastTileSent = tileNumber;
                    } catch (IOException | DataEncodingException e) {
                        log.e("new tile error", e);
                        closeSocket();
                    }
                } else {
                    log.i("not sending tile to server " + tileNumber);
                }
                return null;
            }
        }, AndroidExecutors.forHandler(mWriteHandler));
    }

    /**
     * The looper thread is interrupted and then stopped. On API 19 and later, quitSafely still
     * runs messages already due. Earlier releases post quit, so messages queued ahead of it run
     * first.
     */
    private void quit(final Handler handler){
        handler.getLooper().getThread().interrupt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            handler.getLooper().quitSafely();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.getLooper().quit();
                }
            });
        }
    }

    private void interrupt(Handler handler){
        if (handler != null) {
            handler.getLooper().getThread().interrupt();
        }
    }

    private void closeSocket(){
        // Runs on the write thread at the front of its queue, ahead of pending writes. It also
        // resets lastTileSent and interrupts both threads to break off blocked work.
        Runnable closeIt = new Runnable() {
            @Override
            public void run() {
                if (mSocket != null) {
                    // The Throwable only records the calling stack trace in the log.
                    log.i("close socket", new Throwable("place holder").fillInStackTrace());
                    try {
                        mSocket.close();
                    } catch (IOException | NullPointerException e) {
                    }
                    mSocket = null;
                    lastTileSent = null;
                    interrupt(mReadHandler);
                    interrupt(mWriteHandler);
                }
            }
        };
        if (mWriteHandler != null) {
            mWriteHandler.postAtFrontOfQueue(closeIt);
        } else {
            // With no write handler, for example after onDestroy, the close runs on the calling
            // thread.
            closeIt.run();
        }
    }

    @Override
    public void onFailure() {
        log.f("onFailure");
    }

    @Override
    public void onDestroy() {
        log.v("on destroy");
        // Clearing the flag first makes queued work skip the network. closeSocket is queued before
        // both loopers are told to quit.
        running.set(false);
        closeSocket();
        quit(this.mReadHandler);
        this.mReadHandler = null;
        this.mReadLooper = null;

        quit(this.mWriteHandler);
        this.mWriteHandler = null;
        this.mWriteLooper = null;

        if (this.detector != null) {
            this.detector.stop();
            // After stopping, the detector no longer calls back into this service.
            this.detector.setCallback(null);
        }

        super.onDestroy();
    }

    public class LocalBinder extends Binder{
        private static final int NOTE_ID = 47843;

        private NotificationManager noteMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        /**
         * Marks the service running and starts the handshake, then shows a notification with no
         * entries until the client updates it.
         */
        public void start(){
            running.set(true);
            ServerConnectionService.this.start();
            setNotification(false, Collections.<DeviceSettings>emptySet());
        }

        /**
         * Builds the text line by line: the short connected text, the in-vehicle line if
         * recognized, then one line per device. Exactly one device sets the playback mode to that
         * device's mode; zero or several give NO_BT. For example, two devices show two name lines
         * and use NO_BT.
         */
        public void setNotification(boolean activityRecognized, Set<DeviceSettings> devices) {

            StringBuilder sb = new StringBuilder(getString(R.string.note_connected_content_short));
            sb.append('\n');
            boolean hasEntries = false;
            if (activityRecognized) {
                sb.append(getText(R.string.note_in_vehicle));
                hasEntries = true;
            }
            for (DeviceSettings device : devices) {
                String name = getString(R.string.note_device_fmt, device.name());
                if (hasEntries) {
                    sb.append('\n');
                } else {
                    hasEntries = true;
                }
                sb.append(name);
            }

            DeviceSettings.PlayBackMode mode;
            if (devices.size() != 0) {
                if (devices.size() == 1) {
                    mode = devices.iterator().next().mode();
                } else {
                    log.w("Multiple devices, defaulting to NO_BT");
                    mode = DeviceSettings.PlayBackMode.NO_BT;
                }
            } else {
                mode = DeviceSettings.PlayBackMode.NO_BT;
            }

            mUserMessageProcessor = UserMessageProcessors.activeMessageMessageProcessorChangeMode(
                    ServerConnectionService.this, mUserMessageProcessor, mode
            );

            Notification note = new NotificationCompat.Builder(ServerConnectionService.this)
                    .setSmallIcon(R.drawable.ic_stat_ic_launcher)
                    .setContentTitle(getText(R.string.note_connected_title))
                    .setTicker(getText(R.string.note_connected_ticker))
                    .setContentText(getString(R.string.note_connected_content_short))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(sb))
                    .setOngoing(true).build();
            noteMan.notify(NOTE_ID, note);
            // Posting and startForeground share one id, so each call updates the same ongoing
            // notification.
            startForeground(NOTE_ID, note);
        }

        public void stop(){
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is returned for each bind; all of them act on this service's shared
        // state.
        return new LocalBinder();
    }
}
