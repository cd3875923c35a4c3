/*
 * Connects the app to a realtime link and handles the JSON traffic that flows over it. Incoming
 * commands are dispatched by their type field to the experiment controller, the session state or a
 * pluggable CommandHandler. Outgoing events, logs, timings, batches, keys and variables are built
 * as JSON and handed to a RealtimeClient. Whether a connection is attempted depends on shared
 * flags: the setters flip them and then either reset the transport or call sendIfReady, which
 * connects only when every flag allows it. Log and timing messages are held in a bounded queue
 * until a suspend command arrives; that command drains the queue, and later ones are sent at once.
 */
package com.apptimize;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter
{
    /**
     * Log tag passed to every Log2 call in this class.
     */
    static final String TAG = EventReporter.class.getSimpleName();

    // Encoded string table, decoded once when the class is loaded.
    private static final String[] STRINGS;

    /**
     * Runs once at class load, so every table entry is ready before any instance exists; the
     * output array keeps each entry at the same position as its input.
     */
    static
    {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    final String clientKey;
    final String environment;
    final String endpoint;
    /**
     * Used only in the debug line written on the first connection attempt.
     */
    private final String deviceId;
    /**
     * Carries every outgoing message; its listener is bound to this reporter so transport
     * callbacks reach it.
     */
    final RealtimeClient transport;
    private final ExperimentController config;
    private final ConfigManager sessionState;
    /**
     * May be null; most command types that need it log a warning and return when it is missing.
     */
    CommandHandler handler;
    AppContext settings;
    /**
     * When true, sendOrQueue sends at once instead of queueing; the suspend command sets it.
     */
    private boolean suspended;
    /**
     * Starts true, so sendIfReady does nothing until setActive(false) is called.
     */
    private boolean active;
    /**
     * Only close() writes this field, and it sets it to true; nothing in this class clears it.
     */
    private boolean closed;
    /**
     * Makes sure the connection details are logged once per instance, on the first attempt that
     * passes the flag checks.
     */
    private boolean connectLogged;
    private boolean debugMode;
    private boolean optedOut;
    private boolean realtime;
    /**
     * Holds log and timing messages until the suspend command drains them; its capacity is 10.
     */
    private final BoundedQueue<JSONObject> pendingMessages;

    // While non-zero, handled branches fall through to later ones and loops stop after the first item.
    public static int guardCount = 0;

    /**
     * XORs each character with a mask picked by index modulo 5, so the masks repeat every five
     * characters; for example, index 7 gives 7 % 5 = 2 and uses mask 36. The same XOR applied
     * again restores the input. The result is interned so that equal entries share one instance.
     */
    private static String decode(String value)
    {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 10;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public EventReporter(String clientKey, String environment, String endpoint, String deviceId, ConnectionFactory connectionConfig, ExperimentController config, ConfigManager sessionState, AppContext settings, final boolean optedOut, final boolean realtime, final boolean debugMode)
    {
        // Read once at entry, so the check at the end uses the value seen when construction began.
        final int guard = guardCount;

        pendingMessages = new BoundedQueue<>(10);
        suspended = false;
        active = true;
        closed = false;
        connectLogged = false;

        this.clientKey = clientKey;
        this.environment = environment;
        this.endpoint = endpoint;
        this.deviceId = deviceId;
        // The transport receives the constructor's settings argument; the field is assigned a few
        // lines later.
        transport = new RealtimeClient(endpoint, connectionConfig, new TransportListener(this), settings);
        this.config = config;
        this.sessionState = sessionState;
        this.settings = settings;
        this.optedOut = optedOut;
        this.realtime = realtime;
        this.debugMode = debugMode;
        // Registers a listener tied to this reporter with the experiment controller.
        config.addDataListener(new ExperimentListener(this));
        if (guard != 0)
        {
            FlowGuard.counter++;
        }
    }

    /**
     * Attempts a connection under the same flag checks as the setters; it does nothing when
     * closed, opted out, active or not realtime.
     */
    public synchronized void flush()
    {
        sendIfReady();
    }

    synchronized void setSuspended(boolean value)
    {
        suspended = value;
    }

    private synchronized boolean isSuspended()
    {
        return suspended;
    }

    public void attachListener(FetchHandlerRegistry registry)
    {
        registry.register(new LinkStateListener(this));
    }

    public void setHandler(CommandHandler handler)
    {
        this.handler = handler;
    }

    /**
     * Turning active on resets the transport and returns. Turning it off tries to connect. When
     * guardCount is non-zero, the on path also reaches sendIfReady, which then returns at once
     * because active is now true.
     */
    synchronized void setActive(final boolean active)
    {
        this.active = active;
        if (active)
        {
            pumpTransport();
            if (guardCount == 0)
            {
                return;
            }
        }
        sendIfReady();
    }

    /**
     * Setting the current value again is a no-op. Opting out resets the transport; opting back in
     * tries to connect.
     */
    public synchronized void setOptedOut(final boolean optedOut)
    {
        if (this.optedOut == optedOut)
        {
            return;
        }
        this.optedOut = optedOut;
        if (optedOut)
        {
            pumpTransport();
            if (guardCount == 0)
            {
                return;
            }
        }
        sendIfReady();
    }

    /**
     * The reverse of setOptedOut: enabling realtime tries to connect, and disabling it resets the
     * transport.
     */
    public synchronized void setRealtime(final boolean realtime)
    {
        if (this.realtime == realtime)
        {
            return;
        }
        this.realtime = realtime;
        if (realtime)
        {
            sendIfReady();
            if (guardCount == 0)
            {
                return;
            }
        }
        pumpTransport();
    }

    /**
     * Sets closed before the reset so that any later sendIfReady bails out.
     */
    public synchronized void close()
    {
        closed = true;
        pumpTransport();
    }

    /**
     * Single place where close and the setters reset the transport.
     */
    private void pumpTransport()
    {
        transport.reset();
    }

    /**
     * Only one flag combination reaches connect: closed=false, optedOut=false, active=false and
     * realtime=true. Flush and the setters all rely on this gate.
     */
    private synchronized void sendIfReady()
    {
        if (closed || optedOut || active || !realtime)
        {
            return;
        }

        if (!connectLogged)
        {
            String message = String.format(STRINGS[31], endpoint);
            Log2.info(TAG, message);
            if (debugMode)
            {
                // Goes through sendOrQueue, so before a suspend command this log waits in
                // pendingMessages.
                sendLog(STRINGS[32]);
            }
            Log2.debug(TAG, STRINGS[33] + deviceId);
            connectLogged = true;
        }

        transport.connect();
    }

    /**
     * Compares the type string against table entries in a fixed order. With guardCount at zero,
     * each handled branch returns after its work. The connectionConfig argument is used only by
     * the experiment-data branch. A type that matches no branch is logged as an error and the
     * transport is disconnected.
     */
    public void handleCommand(JSONObject command, AppContext connectionConfig)
    {
        final String type = command.optString(STRINGS[50]);

        if (type == null)
        {
            Log2.warn(TAG, STRINGS[59]);
            transport.disconnect();
            if (guardCount == 0)
            {
                return;
            }
        }
        // Clears local experiments even when no handler is set; in that case it returns without a
        // warning.
        if (type.equals(STRINGS[45]))
        {
            config.clearLocalExperiments();
            if (this.handler == null)
            {
                return;
            }
            this.handler.onRefresh(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[48]))
        {
            logMessage(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        // rejectOperation always throws UnsupportedOperationException, and the exception
        // propagates to the caller of handleCommand.
        if (type.equals(STRINGS[61]))
        {
            rejectOperation(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[55]))
        {
            reset();
            if (guardCount == 0)
            {
                return;
            }
        }
        // This type is accepted with no action and returns whatever the value of guardCount.
        if (type.equals(STRINGS[47]))
        {
            return;
        }
        if (type.equals(STRINGS[60]))
        {
            sessionState.reload();
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[62]))
        {
            if (this.handler == null)
            {
                Log2.warn(TAG, STRINGS[36]);
                if (guardCount == 0)
                {
                    return;
                }
            }
            // Reached with a null handler only when guardCount is non-zero.
            this.handler.onEventReceived(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[39]))
        {
            if (this.handler == null)
            {
                Log2.warn(TAG, STRINGS[42]);
                if (guardCount == 0)
                {
                    return;
                }
            }
            this.handler.onMessage(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[43]))
        {
            if (this.handler == null)
            {
                Log2.warn(TAG, STRINGS[63]);
                if (guardCount == 0)
                {
                    return;
                }
            }
            this.handler.onDataReceived(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[41]))
        {
            if (this.handler == null)
            {
                Log2.warn(TAG, STRINGS[56]);
                if (guardCount == 0)
                {
                    return;
                }
            }
            this.handler.onRecordChanged(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[49]))
        {
            if (this.handler == null)
            {
                Log2.warn(TAG, STRINGS[66]);
                if (guardCount == 0)
                {
                    return;
                }
            }
            // The handler gets onStateReset first and then onRefresh.
            this.handler.onStateReset(command);
            this.handler.onRefresh(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[64]))
        {
            // Sets suspended before draining, so messages that arrive from now on are sent at once
            // instead of queued; it also re-enables user input.
            setSuspended(true);
            UserInputControl.enableUserInput();
            drainQueue();
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[40]))
        {
            if (this.handler == null)
            {
                Log2.warn(TAG, STRINGS[58]);
                if (guardCount == 0)
                {
                    return;
                }
            }
            this.handler.onRefresh(command);
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[44]))
        {
            try
            {
                // Parses the nested object, stores it as the local experiments, then reports its
                // events with a context built from the controller's current state and device info.
                ExperimentData data = ExperimentData.fromJson(command.getJSONObject(STRINGS[53]), connectionConfig);
                config.setLocalExperiments(data);
                sendBatch(data.getEvents(), new EvaluationContext(config.getAttributeProvider(),
                        config.getUserAttributes(),
                        config.getAllMetadata(),
                        config.getServiceFlags(),
                        config.getTagSets(),
                        DeviceInfo.current(),
                        -1));
                return;
            }
            catch (ConfigException e)
            {
                Log2.error(TAG, STRINGS[46], e);
                return;
            }
            catch (JSONException e)
            {
                Log2.error(TAG, STRINGS[38], e);
                if (guardCount == 0)
                {
                    return;
                }
            }
        }
        if (type.equals(STRINGS[34]))
        {
            sendKeys();
            if (guardCount == 0)
            {
                return;
            }
        }
        if (type.equals(STRINGS[35]))
        {
            // A code of 8 closes the reporter and logs an info line; the transport URL is included
            // only when it differs from Endpoints.defaultUrl(). Any other code is logged as an
            // error and the transport is disconnected.
            if (command.optInt(STRINGS[65]) == 8)
            {
                close();
                String urlText = "";
                if (!Endpoints.defaultUrl().equals(transport.getUrl()))
                {
                    urlText = STRINGS[37] + transport.getUrl();
                }

                Log2.info(TAG, STRINGS[52] + urlText + STRINGS[54]);
                if (guardCount == 0)
                {
                    return;
                }
            }
            Log2.error(TAG, STRINGS[57] + command);
            transport.disconnect();
            if (guardCount == 0)
            {
                return;
            }
        }
        // Fallback for unmatched types, and also reached after handled branches when guardCount is
        // non-zero.
        Log2.error(TAG, STRINGS[51] + command);
        transport.disconnect();
    }

    public boolean isConnected()
    {
        return transport.isConnected();
    }

    /**
     * Wraps the payload in an envelope that has a fixed type entry and the message under its own
     * key, then sends it at once, ignoring the suspended flag. If building the envelope fails, the
     * error is logged and nothing is sent.
     */
    public void sendMessage(JSONObject message)
    {
        JSONObject communiqueMessage = new JSONObject();
        try
        {
            communiqueMessage.put(STRINGS[3], STRINGS[1]);
            communiqueMessage.put(STRINGS[0], message);
            transport.send(communiqueMessage);
        }
        catch (JSONException e)
        {
            Log2.error(TAG, STRINGS[2], e);
        }
    }

    /**
     * Synchronized so that the suspended check and the enqueue happen together relative to the
     * other locked methods.
     */
    public synchronized void sendOrQueue(JSONObject message)
    {
        if (this.isSuspended())
        {
            this.sendMessage(message);
            if (guardCount == 0)
            {
                return;
            }
        }
        pendingMessages.add(message);
    }

    /**
     * Sends each queued message through the envelope, in the order getItems returns them.
     */
    private void drainQueue()
    {
        for (JSONObject message : pendingMessages.getItems())
        {
            sendMessage(message);
            if (guardCount != 0)
            {
                break;
            }
        }
    }

    /**
     * A missing or non-string log field is logged as an error instead of being thrown.
     */
    public void logMessage(JSONObject message)
    {
        try
        {
            final String log = message.getString(STRINGS[14]);
            Log2.verbose(TAG, STRINGS[12] + log);
        }
        catch (JSONException e)
        {
            Log2.error(TAG, STRINGS[13], e);
        }
    }

    private void rejectOperation(JSONObject message)
    {
        throw new UnsupportedOperationException(STRINGS[30]);
    }

    private void reset()
    {
        config.clearLocalExperiments();
    }

    /**
     * Builds an object with a type entry, the name, the event type's key and the attributes as a
     * nested object. It sends it through sendMessage, so it bypasses the queue.
     */
    public void sendEvent(String name, EventType eventType, Map<String, Object> attributes)
    {
        try
        {
            JSONObject message = new JSONObject();
            message.put(STRINGS[15], STRINGS[16]);
            message.put(STRINGS[17], name);
            message.put(STRINGS[20], eventType.getKey());
            message.put(STRINGS[19], new JSONObject(attributes));
            sendMessage(message);
        }
        catch (JSONException e)
        {
            Log2.warn(TAG, STRINGS[18]);
        }
    }

    /**
     * Queued until a suspend command arrives, unlike sendEvent.
     */
    public void sendLog(String text)
    {
        JSONObject message;
        try
        {
            message = new JSONObject();
            message.put(STRINGS[11], STRINGS[8]);
            message.put(STRINGS[10], text);
            sendOrQueue(message);
        }
        catch (JSONException e)
        {
            Log2.warn(TAG, STRINGS[9]);
        }
    }

    /**
     * The elapsed time is stored as a number, and the stack trace is written only after the
     * message is sent or queued.
     */
    public void sendTime(final long elapsedTime)
    {
        try
        {
            JSONObject message = new JSONObject();
            message.put(STRINGS[29], STRINGS[26]);
            message.put(STRINGS[25], elapsedTime);
            sendOrQueue(message);
            FileLogger.logStackTrace(STRINGS[27]);
        }
        catch (JSONException e)
        {
            Log2.warn(TAG, STRINGS[28]);
        }
    }

    /**
     * Sources with a null timestamp are skipped; for example, timestamps 5, null and 9 yield two
     * items. The batch goes out through sendMessage, even when the list is empty.
     */
    public void sendBatch(List<JsonEventSource> events, EvaluationContext evaluationContext)
    {
        try
        {
            JSONObject message;
            message = new JSONObject();
            message.put(STRINGS[7], STRINGS[6]);
            JSONArray itemsArray = new JSONArray();
            for (JsonEventSource source : events)
            {
                Long timestamp = source.getTimestamp();
                if (timestamp != null || guardCount != 0)
                {
                    itemsArray.put(new BatchItem(this, timestamp, source, evaluationContext));
                }
                if (guardCount != 0)
                {
                    break;
                }
            }
            message.put(STRINGS[5], itemsArray);
            sendMessage(message);
        }
        catch (JSONException e)
        {
            Log2.warn(TAG, STRINGS[4]);
        }
    }

    /**
     * Collects only the keys of attribute-type metadata and sends the object straight to the
     * transport, without the sendMessage envelope.
     */
    public void sendKeys()
    {
        try
        {
            JSONObject message = new JSONObject();
            message.put(STRINGS[23], STRINGS[24]);
            JSONArray arrayOfKeys = new JSONArray();
            Map<String, ?> experimentDataMap = config.getMetadataByType(MetadataKeyType.ATTRIBUTE);
            for (String s : experimentDataMap.keySet())
            {
                arrayOfKeys.put(s);
                if (guardCount != 0)
                {
                    break;
                }
            }
            message.put(STRINGS[21], arrayOfKeys);
            transport.send(message);
        }
        catch (JSONException e)
        {
            Log2.warn(TAG, STRINGS[22]);
        }
    }

    /**
     * Flattens every variable list in the registry into one array, one item per variable with its
     * type and value. Like sendKeys, it is sent without the envelope.
     */
    public void sendVariables()
    {
        try
        {
            JSONObject message = new JSONObject();
            message.put(STRINGS[67], STRINGS[70]);
            JSONArray array = new JSONArray();
            Collection<List<ApptimizeVar>> varsLists = VariableRegistry.getAll().values();
            for (List<ApptimizeVar> varsList : varsLists)
            {
                for (ApptimizeVar var : varsList)
                {
                    String type = VariableInfo.typeOf(var);
                    Object value = VariableInfo.valueOf(var);
                    array.put(new VariableItem(this, var, type, value));
                    if (guardCount != 0)
                    {
                        break;
                    }
                }
                if (guardCount != 0)
                {
                    break;
                }

            }
            message.put(STRINGS[69], array);
            transport.send(message);
        }
        catch (JSONException e)
        {
            Log2.warn(TAG, STRINGS[68]);
        }
    }
}
