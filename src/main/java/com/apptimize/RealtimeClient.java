package com.apptimize;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeClient {
    private final ClientEnvironment environment;
    private final TimerProvider timers;
    final ScheduledTask keepAlive;
    Timer reconnectTimer;
    private final String url;
    private final SocketConnection socket;
    private final RealtimeListener listener;
    State state;
    private boolean errorReported;
    static final String TAG = RealtimeClient.class.getSimpleName();
    private final NetworkListener callback;
    private static final String[] MESSAGES;

    public RealtimeClient(String url, SocketConnectionFactory socketFactory, RealtimeListener listener, ClientEnvironment environment) {
        int counter = ClientFlags.counter;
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
        this.socket = socketFactory.create(URI.create(url), socketHandler, headers);
        this.keepAlive = this.environment.getTimers().scheduleRepeating(new KeepAliveTask(this));
        if (RuntimeFlags.value != 0) {
            counter++;
            ClientFlags.counter = counter;
        }
    }

    public synchronized boolean isConnected() {
        return this.state == State.CONNECTED;
    }

    public String getUrl() {
        return this.url;
    }

    public synchronized void connect() {
        if(this.state != State.STOPPED) {
            DebugLog.warn(TAG, MESSAGES[13]);
        } else {
            this.state = State.STARTED;
            this.startTransport();
        }
    }

    public synchronized void disconnect() {
        int counter = ClientFlags.counter;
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

        DebugLog.debug(TAG, MESSAGES[4]);
    }

    public synchronized void reset() {
        FileLogger.close();
        this.socket.close();
        this.state = State.STOPPED;
    }

    public void send(JSONObject msg) {
        synchronized(this) {
            if(this.state != State.CONNECTED) {
                DebugLog.warn(TAG, MESSAGES[6] + msg.toString());
                return;
            }
        }

        FileLogger.writeRecord("", msg);

        try {
            byte[] payload = PayloadCodec.encode(msg.toString());
            this.socket.send(payload);
        } catch (IOException e) {
            DebugLog.error(TAG, MESSAGES[7], e);
        }

    }

    final void startTransport() {
        this.environment.getNetworkMonitor().setListener(this.callback);
        this.environment.getNetworkMonitor().start();
    }

    final void stopTransport() {
        this.environment.getNetworkMonitor().stop();
    }

    final synchronized void onClosed() {
        if(this.state != State.WAITING) {
            DebugLog.warn(TAG, MESSAGES[12] + this.state);
        }

        if(this.state == State.STOPPED) {
            DebugLog.debug(TAG, MESSAGES[11]);
        } else {
            this.state = State.CONNECTING;
            this.socket.open();
        }
    }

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
                DebugLog.warn(TAG, MESSAGES[0] + this.state);
            }

            this.errorReported = false;
            this.state = State.CONNECTED;
            FileLogger.enable();
        }

        DebugLog.verbose(TAG, MESSAGES[1]);
        this.listener.onConnected();
    }

    final void onTextMessage(String message) {
        synchronized(this) {
            if(this.state != State.CONNECTED) {
                DebugLog.debug(TAG, MESSAGES[3] + message);
                return;
            }
        }

        try {
            JSONObject object = new JSONObject(message);
            FileLogger.writeRecord("", object);
            this.listener.onMessage(object);
        } catch (JSONException e) {
            DebugLog.error(TAG, MESSAGES[2], e);
        }

    }

    private void onBinaryMessage(byte[] bytes) {
        synchronized(this) {
            if(this.state != State.CONNECTED) {
                DebugLog.debug(TAG, MESSAGES[17]);
                return;
            }
        }

        try {
            JSONObject object = new JSONObject(PayloadCodec.decode(bytes));
            FileLogger.writeRecord("", object);
            this.listener.onMessage(object);
        } catch (IOException e) {
            DebugLog.error(TAG, MESSAGES[19]);
        } catch (JSONException e) {
            DebugLog.error(TAG, MESSAGES[18], e);
        }

    }

    private void scheduleReconnect(String reason) {
        try {
            synchronized(this) {
                if(this.state == State.STOPPED) {
                    this.stopTransport();
                    return;
                }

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

    private synchronized void reportFailure() {
        if(this.state != State.CLOSING && this.state != State.STOPPED) {
            if(this.errorReported && this.state == State.CONNECTING) {
                return;
            }

            this.errorReported = true;
            String status = MESSAGES[10];
            if(ClientFlags.counter != 0) {
                status = MESSAGES[8];
            }

            if(this.state != State.CONNECTING) {
                status = MESSAGES[8];
            }

            DebugLog.info(TAG, status + MESSAGES[9]);
        }

    }

    private synchronized void onError(Exception cause) {
        if(this.state == State.CLOSING || this.state == State.STOPPED) {
            DebugLog.warn(TAG, MESSAGES[14], cause);
            return;
        }

        if(this.state == State.CONNECTING) {
            if(this.errorReported) {
                return;
            }

            this.errorReported = true;
            DebugLog.info(TAG, MESSAGES[16]);
        } else {
            DebugLog.warning(TAG, MESSAGES[15], cause);
        }

    }

    static {
        String[] strings = new String[20];
        for (int slot = 0; slot < strings.length; slot++) {
            // Each message is stored XOR-masked with a five-value key
            char[] chars = "".toCharArray();
            int length = chars.length;
            int index = 0;
            do {
                int key;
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
            } while (index < length);
            strings[slot] = new String(chars).intern();
        }
        MESSAGES = strings;
    }
}
