/*
 * Manages one socket connection through a state field guarded by the object's monitor. connect
 * moves from STOPPED to STARTED and starts the network monitor with a listener callback; reopen
 * sets CONNECTING and opens the socket; onOpened sets CONNECTED and notifies the listener.
 * Incoming text and binary frames are parsed as JSON and forwarded only while CONNECTED, and send
 * writes only in that state. scheduleReconnect sets WAITING and schedules a ReconnectTask after
 * three seconds, while reset cancels it and returns to STOPPED. Listener callbacks and socket
 * writes run outside the lock, and the one socket made in the constructor is reused across
 * reconnects.
 */
package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeClient {
    private final AppContext environment;
    private final TimerProvider timers;
    /**
     * Repeating task scheduled as soon as the client is built, before connect is called.
     */
    final ScheduledTask keepAlive;
    /**
     * Replaced by a fresh Timer on each scheduleReconnect, after any earlier one is cancelled.
     */
    Timer reconnectTimer;
    private final String url;
    private final Connection socket;
    private final RealtimeListener listener;
    State state;
    /**
     * Limits failure logging to once per connection attempt while CONNECTING; cleared when a
     * connection opens.
     */
    private boolean errorReported;
    static final String TAG = RealtimeClient.class.getSimpleName();
    private final NetworkListener callback;
    /**
     * Log texts built in the static initializer and read by index 0 to 19.
     */
    private static final String[] MESSAGES;
    static int counter;

    /**
     * The socket is created here with an empty header list and a SocketHandler, but it is not
     * opened until reopen runs.
     */
    public RealtimeClient(String url, ConnectionFactory socketFactory, RealtimeListener listener, AppContext environment) {
        int counter = RealtimeClient.counter;
        this.reconnectTimer = null;
        this.state = State.STOPPED;
        this.errorReported = false;
        this.callback = new ClientNetworkListener(this);
        this.url = url;
        this.listener = listener;
        this.environment = environment;
        this.timers = environment.getTimers();
        List headers = Collections.emptyList();
        SocketHandler socketHandler = new SocketHandler(this, null);
        this.socket = socketFactory.createRequest(URI.create(url), socketHandler, headers);
        this.keepAlive = this.environment.getTimers().scheduleRepeating(new KeepAliveTask(this));
        if (RuntimeFlags.value != 0) {
            counter++;
            RealtimeClient.counter = counter;
        }
    }

    public synchronized boolean isConnected() {
        return this.state == State.CONNECTED;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Valid only from STOPPED; any other state logs a warning and changes nothing.
     */
    public synchronized void connect() {
        if(this.state != State.STOPPED) {
            Log2.warn(TAG, MESSAGES[13]);
        } else {
            this.state = State.STARTED;
            this.startTransport();
        }
    }

    /**
     * STOPPED is a no-op. CONNECTING goes to CLOSING and then through scheduleReconnect, which
     * moves it to WAITING with a retry timer. CONNECTED goes to CLOSING and closes the socket.
     * Other states just log.
     */
    public synchronized void disconnect() {
        int counter = RealtimeClient.counter;
        if(this.state == State.STOPPED) {
            return;
        }

        if(this.state == State.CONNECTING) {
            FileLogger.close();
            this.state = State.CLOSING;
            this.scheduleReconnect(MESSAGES[5]);
            if(counter == 0) {
                return;
            }
        }

        if(this.state == State.CONNECTED) {
            FileLogger.close();
            this.state = State.CLOSING;
            this.socket.close();
            if(counter == 0) {
                return;
            }
        }

        Log2.debug(TAG, MESSAGES[4]);
    }

    /**
     * Works from any state: it cancels a pending reconnect, closes the socket and forces STOPPED.
     */
    public synchronized void reset() {
        FileLogger.close();
        if(this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
        }
        this.socket.close();
        this.state = State.STOPPED;
    }

    /**
     * Only the state check holds the lock; recording, encoding and the socket write run outside
     * it. An encoding or write IOException is logged, not rethrown.
     */
    public void send(JSONObject msg) {
        synchronized(this) {
            if(this.state != State.CONNECTED) {
                Log2.warn(TAG, MESSAGES[6] + msg.toString());
                return;
            }
        }

        FileLogger.writeRecord("", msg);

        try {
            byte[] payload = PayloadCodec.encode(msg.toString());
            this.socket.send(payload);
        } catch (IOException e) {
            Log2.error(TAG, MESSAGES[7], e);
        }

    }

    /**
     * The listener is set before start, so the monitor has the callback from the moment it runs.
     */
    final void startTransport() {
        this.environment.getNetworkMonitor().setListener(this.callback);
        this.environment.getNetworkMonitor().start();
    }

    final void stopTransport() {
        this.environment.getNetworkMonitor().stop();
    }

    /**
     * Proceeds from any state except STOPPED; states other than WAITING only add a warning.
     */
    final synchronized void reopen() {
        if(this.state != State.WAITING) {
            Log2.warn(TAG, MESSAGES[12] + this.state);
        }

        if(this.state == State.STOPPED) {
            Log2.debug(TAG, MESSAGES[11]);
        } else {
            this.state = State.CONNECTING;
            this.socket.open();
        }
    }

    /**
     * STOPPED means reset ran while opening, so the new socket is closed; CLOSING leaves the state
     * untouched. Otherwise the state becomes CONNECTED and onConnected is called after the lock is
     * released.
     */
    final void onOpened() {
        synchronized(this) {
            if(this.state == State.STOPPED) {
                this.socket.close();
                return;
            }

            if(this.state == State.CLOSING) {
                return;
            }

            if(this.state != State.CONNECTING) {
                Log2.warn(TAG, MESSAGES[0] + this.state);
            }

            this.errorReported = false;
            this.state = State.CONNECTED;
            FileLogger.enable();
        }

        Log2.verbose(TAG, MESSAGES[1]);
        this.listener.onConnected();
    }

    /**
     * Invalid JSON is logged and the message dropped.
     */
    final void onTextMessage(String message) {
        synchronized(this) {
            if(this.state != State.CONNECTED) {
                Log2.debug(TAG, MESSAGES[3] + message);
                return;
            }
        }

        try {
            JSONObject object = new JSONObject(message);
            FileLogger.writeRecord("", object);
            this.listener.onMessage(object);
        } catch (JSONException e) {
            Log2.error(TAG, MESSAGES[2], e);
        }

    }

    /**
     * Bytes are decoded through PayloadCodec before JSON parsing; a decode or parse failure is
     * logged and the message dropped.
     */
    void onBinaryMessage(byte[] bytes) {
        synchronized(this) {
            if(this.state != State.CONNECTED) {
                Log2.debug(TAG, MESSAGES[17]);
                return;
            }
        }

        try {
            JSONObject object = new JSONObject(PayloadCodec.decode(bytes));
            FileLogger.writeRecord("", object);
            this.listener.onMessage(object);
        } catch (IOException e) {
            Log2.error(TAG, MESSAGES[19]);
        } catch (JSONException e) {
            Log2.error(TAG, MESSAGES[18], e);
        }

    }

    /**
     * The finally block calls onDisconnected on both paths, including the early return for
     * STOPPED.
     */
    void scheduleReconnect(String reason) {
        try {
            synchronized(this) {
                if(this.state == State.STOPPED) {
                    this.stopTransport();
                    return;
                }

                // Must run before the state becomes WAITING, because reportFailure picks its
                // message from the current state.
                this.reportFailure();
                this.state = State.WAITING;
                if(this.reconnectTimer != null) {
                    this.reconnectTimer.cancel();
                }

                this.reconnectTimer = this.timers.newTimer();
                this.reconnectTimer.schedule(new ReconnectTask(this), 3000L);
                return;
            }
        } finally {
            this.listener.onDisconnected();
        }

    }

    /**
     * Silent in CLOSING or STOPPED, and while CONNECTING it logs once until errorReported is
     * cleared; a failure outside CONNECTING, such as a lost connection, uses MESSAGES[8].
     */
    private synchronized void reportFailure() {
        if(this.state != State.CLOSING && this.state != State.STOPPED) {
            if(this.errorReported && this.state == State.CONNECTING) {
                return;
            }

            this.errorReported = true;
            String status = MESSAGES[10];
            if(counter != 0) {
                status = MESSAGES[8];
            }

            if(this.state != State.CONNECTING) {
                status = MESSAGES[8];
            }

            Log2.info(TAG, status + MESSAGES[9]);
        }

    }

    /**
     * Only logs: it changes no state and schedules no reconnect.
     */
    synchronized void onError(Exception cause) {
        if(this.state == State.CLOSING || this.state == State.STOPPED) {
            Log2.warn(TAG, MESSAGES[14], cause);
            return;
        }

        if(this.state == State.CONNECTING) {
            if(this.errorReported) {
                return;
            }

            this.errorReported = true;
            Log2.info(TAG, MESSAGES[16]);
        } else {
            Log2.warn(TAG, MESSAGES[15], cause);
        }

    }

    static {
        // MESSAGES must be filled here before any instance logs, since every index from 0 to 19 is
        // read.
        String[] strings = new String[20];
        for (int slot = 0; slot < strings.length; slot++) {
            // Each message is stored XOR-masked with a five-value key
            char[] chars = "".toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int key;
                // The key cycles by index % 5; for example index 7 gives 7 % 5 = 2, so key 35.
                switch (index % 5) {
                    case 0:
                        key = 1;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 93;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
                index++;
            }
            strings[slot] = new String(chars).intern();
        }
        MESSAGES = strings;
    }
}
