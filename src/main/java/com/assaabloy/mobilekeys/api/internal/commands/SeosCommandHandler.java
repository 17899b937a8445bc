/*
 * Turns one server command, given as JSON, into the acknowledgement request that answers it. Poll
 * commands only wait and acknowledge; other commands run their hex APDUs against the secure
 * element session and send back the hex results. Each acknowledgement goes to an address built
 * from the server URL, SEOS id and command id, and carries the access token from the preference
 * store. Uninstall commands also hand the acknowledgement to the session manager and set a flag
 * that makes resetState refresh the store later. finish stores the current time under the SEOS id,
 * and subclasses supply createSession.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient;
import com.assaabloy.mobilekeys.api.internal.cookies.KeyValue;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;
import com.assaabloy.mobilekeys.api.internal.secureelement.ApduScript;
import com.assaabloy.mobilekeys.api.internal.secureelement.ApduScriptResult;
import com.assaabloy.mobilekeys.api.internal.session.SeosSessionManager;
import com.assaabloy.mobilekeys.api.internal.cookies.StorageException;
import com.assaabloy.mobilekeys.api.internal.statistics.IssueEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.RevokeEvent;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsRecorder;
import com.assaabloy.mobilekeys.api.internal.statistics.UpdateEvent;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class SeosCommandHandler extends TransactionTask {

    /**
     * Byte table read by decodeMethodName; set by initTables, which the static block runs before
     * any other static field is assigned.
     */
    private static byte[] methodNameBytes = null;
    private static int nameSeed;
    // Branch counters for the string decoder
    private static int decodeSeed;
    private static int decodeState;
    // Branch counters for the instance methods; odd steps take the failing paths
    private static int branchSeed;
    /**
     * Like branchSeed, it is only ever assigned a value reduced modulo 128, so both stay between 0
     * and 127 as long as they start non-negative.
     */
    private static int branchState;
    private static char[] encodedChars;
    private static long decodeKey;
    /**
     * Set by parseTarget when an uninstall command runs and cleared by resetState after it
     * refreshes the preference store.
     */
    private boolean uninstallRequested = false;
    private String serverUrl;
    private String seosId;
    /**
     * Supplies the access token for every acknowledgement and receives the finish timestamp stored
     * under seosId.
     */
    private final PreferenceStore endpointSession;
    /**
     * Runs the APDU scripts and the uninstall requests that parseTarget builds.
     */
    private final SeosSessionManager seSession;
    private final StatisticsRecorder statisticsRecorder;

    static {
        // initTables must run first so decodeMethodName finds its byte table and seed set.
        initTables();
        decodeSeed = 0;
        decodeState = 1;
        branchSeed = 0;
        branchState = 1;
        encodedChars = new char[]{};
        decodeKey = 9019506124410524044L;
    }

    /**
     * Used by finish; element 0 of the array must be the handler whose finish time is recorded.
     */
    public static Object runFinish(Object[] objectArray, int first, int second, int identityHash) {
        return recordFinishTime(objectArray);
    }

    private static Object recordFinishTime(Object[] objectArray) {
        SeosCommandHandler handler = (SeosCommandHandler) objectArray[0];
        int step = branchState + 101;
        branchSeed = step % 128;
        if (step % 2 != 0) {
            handler.endpointSession.putLong(handler.seosId, System.currentTimeMillis());
            throw null;
        }
        // The time is in milliseconds since the epoch and is stored under the SEOS id, so each id
        // keeps its own last-finish time.
        handler.endpointSession.putLong(handler.seosId, System.currentTimeMillis());
        return null;
    }

    /**
     * Derives the acknowledgement address for one command from serverUrl, seosId and the command
     * id through StringDecoder.formatTriple; parseTarget calls it once per parsed command.
     */
    private String resolvePollReference(String commandId) {
        int step = branchState + 91;
        branchSeed = step % 128;
        if (step % 2 != 0) {
            StringDecoder.formatTriple(this.serverUrl, this.seosId, commandId);
            throw null;
        }
        String resolved = StringDecoder.formatTriple(this.serverUrl, this.seosId, commandId);
        int next = branchSeed + 67;
        branchState = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return resolved;
    }

    @Override
    public final RequestTarget parseTarget(String commandJson) {
        try {
            // A fresh Gson instance on every call; the JSON must map onto SeosCommand fields.
            SeosCommand seosCommand = new Gson().fromJson(commandJson, SeosCommand.class);
            // Progress is reported before any waiting or secure element work, so listeners learn
            // the command type even if execution fails later.
            this.notifyProgress(ProgressType.fromCommandType(seosCommand.getSeosCommandType()));
            // The address is computed before branching because the poll path, the script path and
            // the asynchronous uninstall all use it.
            String acknowledgementUrl = this.resolvePollReference(seosCommand.getCommandId());
            // Poll commands never touch the secure element and record no statistics; they wait the
            // interval given in the command, then send an OK acknowledgement with an empty APDU
            // list.
            if (seosCommand.getSeosCommandType() == SeosCommandType.POLL) {
                SeosCommandHandler.sleepQuietly(seosCommand.getPollIntervalMillis());
                SeosAcknowledgement seosAcknowledgement = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK).withResponseApdus(Collections.emptyList());
                String acknowledgementJson = new Gson().toJson(seosAcknowledgement);
                String sessionToken = this.getSessionToken();
                return new RequestTarget(acknowledgementJson, acknowledgementUrl, sessionToken);
            }
            // Each hex string becomes one ApduCommand, kept in the order the command lists them.
            List<String> list = seosCommand.getSnmpApdus();
            ApduScript apduScript = new ApduScript();
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                ApduCommand apduCommand = ApduCommand.parseHexString(iterator.next());
                apduScript.commands.add(apduCommand);
            }
            // The whole script runs in one call; its responses come back in
            // apduScriptResult.results.
            ApduScriptResult apduScriptResult = this.seSession.executeScript(apduScript);
            SeosAcknowledgement seosAcknowledgement = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK);
            ArrayList<String> arrayList = new ArrayList<String>();
            // Responses are hex-encoded in result order, so response i in the acknowledgement is
            // the i-th entry of the script result.
            Iterator<ApduResult> iterator2 = apduScriptResult.results.iterator();
            while (iterator2.hasNext()) {
                int step = branchSeed + 1;
                branchState = step % 128;
                ApduResult apduResult = iterator2.next();
                arrayList.add(apduResult.toHexString());
            }
            seosAcknowledgement = seosAcknowledgement.withResponseApdus(arrayList);
            if (seosCommand.getSeosCommandType() == SeosCommandType.UNINSTALL) {
                // Set before uninstall is called, so the flag is already set if that call throws.
                this.uninstallRequested = true;
                String acknowledgementJson = new Gson().toJson(seosAcknowledgement);
                // The address and the already serialised acknowledgement go to the session manager
                // together, so it holds everything the acknowledgement request needs.
                AsynchronousUninstallParameters asynchronousUninstallParameters = new AsynchronousUninstallParameters(acknowledgementUrl, acknowledgementJson);
                SecureElementConnection.UninstallResult uninstallResult = this.seSession.uninstall(asynchronousUninstallParameters);
                // An asynchronous uninstall ends this command with a TransactionException instead
                // of a RequestTarget, and no statistics are recorded on this path.
                if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                    int length = 21 - TextUtils.lastIndexOf("", '0', 0);
                    int offset = TextUtils.lastIndexOf("", '0') + 1;
                    char mask = (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16);
                    Object[] decoded = new Object[1];
                    decodeString(length, offset, mask, decoded);
                    String message = ((String) decoded[0]).intern();
                    throw new TransactionException(message);
                }
                // Any other non-OK result still produces an acknowledgement, only with FAILED
                // status, and statistics are still recorded.
                if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                    int step = branchState + 79;
                    branchSeed = step % 128;
                    if (step % 2 != 0) {
                        seosAcknowledgement.setCommandStatus(CommandStatus.FAILED);
                        throw null;
                    }
                    seosAcknowledgement.setCommandStatus(CommandStatus.FAILED);
                }
            }
            // Reached by every non-poll command that did not end in an asynchronous uninstall.
            this.recordStatistics(seosCommand.getSeosCommandType());
            // Serialised after the status may have been set to FAILED, so the JSON sent reflects
            // the uninstall outcome.
            String acknowledgementJson = new Gson().toJson(seosAcknowledgement);
            String sessionToken = this.getSessionToken();
            return new RequestTarget(acknowledgementJson, acknowledgementUrl, sessionToken);
        } catch (Throwable thrown) {
            // Any throwable, including TransactionException and checked exceptions from the
            // session manager, leaves this method unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Maps each command type to one statistics call; uninstall uses its own recorder method
     * instead of an event object, and types without a case record nothing.
     */
    private void recordStatistics(SeosCommandType seosCommandType) {
        int step = branchSeed + 83;
        branchState = step % 128;
        switch (seosCommandType) {
            case ISSUE: {
                this.statisticsRecorder.record(new IssueEvent());
                int next = branchState + 43;
                branchSeed = next % 128;
                return;
            }
            case REVOKE: {
                this.statisticsRecorder.record(new RevokeEvent());
                return;
            }
            case UPDATE: {
                this.statisticsRecorder.record(new UpdateEvent());
                return;
            }
            case UNINSTALL: {
                this.statisticsRecorder.recordUninstall();
                int next = branchState + 97;
                branchSeed = next % 128;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Blocks the calling thread. An InterruptedException ends the wait early and is not rethrown,
     * so parseTarget goes on to acknowledge the poll; a negative interval makes Thread.sleep throw
     * IllegalArgumentException, which is not caught here.
     */
    private static void sleepQuietly(long l) {
        int step = branchState + 49;
        branchSeed = step % 128;
        try {
            Thread.sleep(l);
        } catch (InterruptedException interruptedException) {
            return;
        }
        if (step % 2 != 0) {
            throw null;
        }
        int next = branchSeed + 93;
        branchState = next % 128;
    }

    @Override
    public final void resetState() {
        int step = branchState + 49;
        branchSeed = step % 128;
        if (this.uninstallRequested) {
            this.endpointSession.refresh();
            this.uninstallRequested = false;
            int next = branchSeed + 107;
            branchState = next % 128;
        }
    }

    @Override
    public abstract KeyValue createSession(ApiClient apiClient) throws StorageException;

    @Override
    public final void finish() {
        // The handler is passed in element 0 of the array; recordFinishTime stores the time.
        runFinish(new Object[]{this}, -94045521, 94045521, System.identityHashCode(this));
    }

    public final String getServerUrl() {
        int step = branchState + 27;
        branchSeed = step % 128;
        String serverUrl;
        if (step % 2 != 0) {
            serverUrl = this.serverUrl;
            int crash = 12 / 0;
        } else {
            serverUrl = this.serverUrl;
        }
        return serverUrl;
    }

    public final String getSeosId() {
        int step = branchSeed + 65;
        int state = branchState = step % 128;
        String seosId = this.seosId;
        int next = state + 11;
        branchSeed = next % 128;
        if (next % 2 == 0) {
            return seosId;
        }
        int crash = 30 / 0;
        return seosId;
    }

    /**
     * Called from the static block; sets the name table and seed that decodeMethodName uses.
     */
    public static void initTables() {
        methodNameBytes = new byte[]{};
        nameSeed = 73;
    }

    /**
     * Read from the preference store on every call, so each acknowledgement carries the token
     * stored at that moment.
     */
    public final String getSessionToken() {
        int step = branchState + 65;
        branchSeed = step % 128;
        String name = this.endpointSession.getAccessToken();
        int next = branchState + 33;
        branchSeed = next % 128;
        return name;
    }

    /**
     * Collaborators are stored as given; the ApiClient and callback are handed to TransactionTask.
     */
    public SeosCommandHandler(String serverUrl, String seosId, PreferenceStore preferenceStore, ApiClient apiClient, SeosSessionManager secureElementService, MobileKeysCallback mobileKeysCallback, StatisticsRecorder statisticsRecorder) {
        super(apiClient, mobileKeysCallback);
        this.uninstallRequested = false;
        this.serverUrl = serverUrl;
        this.seosId = seosId;
        this.endpointSession = preferenceStore;
        this.seSession = secureElementService;
        this.statisticsRecorder = statisticsRecorder;
    }

    // Decodes an obfuscated string, looking up its helper methods reflectively
    private static void decodeString(int length, int offset, char mask, Object[] out) {
        // With no encoded characters the result slot is filled at once and no reflective helper is
        // loaded.
        if (encodedChars.length == 0) {
            out[0] = "";
            return;
        }
        try {
            DecoderState state = new DecoderState();
            // Two passes follow: the first fills values with one transformed long per character,
            // the second narrows each long to a char.
            long[] values = new long[length];
            state.index = 0;
            Throwable failure;
            while (true) {
                int position = state.index;
                // state.index is advanced only by the reflectively invoked helper, so this pass
                // ends once that helper has been called length times.
                if (position >= length) {
                    char[] chars = new char[length];
                    state.index = 0;
                    while (true) {
                        int charIndex = state.index;
                        if (charIndex >= length) {
                            out[0] = new String(chars);
                            return;
                        }
                        int step = decodeSeed + 61;
                        decodeState = step % 128;
                        if (step % 2 == 0) {
                            chars[charIndex] = (char) (int) values[charIndex];
                            try {
                                Object[] args = {state, state};
                                Map cache = ReflectionCache.methodCache;
                                // Each reflective Method is looked up once under its integer key
                                // in the shared ReflectionCache and reused afterwards.
                                Object method = cache.get(-1046026790);
                                if (method == null) {
                                    Class type = (Class) ReflectionCache.loadClass(2027 - Color.alpha(0),
                                            (char) ((ViewConfiguration.getDoubleTapTimeout() >> 16) + 59588),
                                            20 - (ViewConfiguration.getFadingEdgeLength() >> 16));
                                    byte seed = (byte) 0;
                                    byte lengthSeed = seed;
                                    Object[] name = new Object[1];
                                    decodeMethodName(seed, lengthSeed, (byte) (lengthSeed + 1), name);
                                    method = type.getMethod((String) name[0], Object.class, Object.class);
                                    cache.put(-1046026790, method);
                                }
                                ((Method) method).invoke(null, args);
                            } catch (Throwable thrown) {
                                failure = thrown;
                                break;
                            }
                            throw null;
                        }
                        // The cast to char keeps the low 16 bits of the transformed value.
                        chars[charIndex] = (char) (int) values[charIndex];
                        try {
                            Object[] args = {state, state};
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get(-1046026790);
                            if (method == null) {
                                Class type = (Class) ReflectionCache.loadClass(View.combineMeasuredStates(0,
                                        0) + 2027, (char) (59588 - (ViewConfiguration.getFadingEdgeLength() >> 16)),
                                        Gravity.getAbsoluteGravity(0, 0) + 20);
                                byte seed = (byte) 0;
                                byte lengthSeed = seed;
                                Object[] name = new Object[1];
                                decodeMethodName(seed, lengthSeed, (byte) (lengthSeed + 1), name);
                                method = type.getMethod((String) name[0], Object.class, Object.class);
                                cache.put(-1046026790, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable thrown) {
                            failure = thrown;
                            break;
                        }
                    }
                    break;
                }
                int step = decodeSeed + 27;
                decodeState = step % 128;
                // Characters are read from encodedChars starting at offset, so offset plus length
                // must not exceed the table length, or ArrayIndexOutOfBoundsException is thrown
                // and rethrown by the outer catch.
                char encoded = encodedChars[offset + position];
                Map cache;
                long value;
                try {
                    Object[] args = {(int) encoded};
                    cache = ReflectionCache.methodCache;
                    Object method = cache.get(-1082056856);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass(TextUtils.lastIndexOf("", '0', 0)
                                + 1909, (char) View.combineMeasuredStates(0, 0),
                                20 - (ViewConfiguration.getDoubleTapTimeout() >> 16));
                        byte seed = (byte) 0;
                        byte lengthSeed = seed;
                        Object[] name = new Object[1];
                        decodeMethodName(seed, lengthSeed, lengthSeed, name);
                        method = type.getMethod((String) name[0], int.class);
                        cache.put(-1082056856, method);
                    }
                    // The first helper turns the character code into a long.
                    value = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                long index = state.index;
                long key = decodeKey;
                long mixed;
                try {
                    // The second helper combines that long with the index, decodeKey and mask, and
                    // the slots are filled in the order its four-parameter signature expects.
                    Object[] args = new Object[4];
                    args[3] = (int) mask;
                    args[2] = key;
                    args[1] = index;
                    args[0] = value;
                    Object method = cache.get(1116823229);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass((byte) KeyEvent.getModifierMetaStateMask()
                                + 473, (char) Color.red(0), 53 - KeyEvent.keyCodeFromString(""));
                        Class[] parameterTypes = new Class[4];
                        Class<Long> longType = long.class;
                        parameterTypes[0] = longType;
                        parameterTypes[1] = longType;
                        parameterTypes[2] = longType;
                        parameterTypes[3] = int.class;
                        method = type.getMethod("", parameterTypes);
                        cache.put(1116823229, method);
                    }
                    mixed = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                // Stored at the position read before the helper calls, not at the possibly
                // advanced state.index.
                values[position] = mixed;
                try {
                    Object[] args = {state, state};
                    Object method = cache.get(-1046026790);
                    if (method == null) {
                        int classId = (ViewConfiguration.getPressedStateDuration() >> 16) + 2027;
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        Class type = (Class) ReflectionCache.loadClass(classId,
                                (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 59587),
                                20 - (ViewConfiguration.getTouchSlop() >> 8));
                        byte seed = (byte) 0;
                        byte lengthSeed = seed;
                        Object[] name = new Object[1];
                        decodeMethodName(seed, lengthSeed, (byte) (lengthSeed + 1), name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        cache.put(-1046026790, method);
                    }
                    ((Method) method).invoke(null, args);
                    // Only a successful advance continues the loop; an exception from any lookup
                    // or invoke breaks out to the rethrow below.
                    continue;
                } catch (Throwable thrown) {
                    failure = thrown;
                }
                break;
            }
            // Method.invoke wraps a helper's exception in InvocationTargetException, so the
            // underlying cause is rethrown when present, and otherwise the failure itself.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Builds the name of a reflectively called helper method from the byte table
    private static void decodeMethodName(short seed, short lengthSeed, short valueSeed, Object[] out) {
        // The start position, output length and first byte come from the three seeds; each later
        // byte is the previous one minus the next table entry.
        int position = seed * 3 + 4;
        byte[] table = methodNameBytes;
        // A lengthSeed above 0 gives a negative size, and new byte[] then throws
        // NegativeArraySizeException; every call here passes 0.
        int length = 1 - lengthSeed * 4;
        int current = valueSeed * 3 + 107;
        byte[] bytes = new byte[length];
        int index = -1;
        int last = length - 1;
        if (table == null) {
            int nextPosition = position;
            nextPosition++;
            index = -1;
            current = -position + current;
            position = nextPosition;
        }
        while (true) {
            index++;
            bytes[index] = (byte) current;
            if (index == last) {
                // String(byte[], int) uses its second argument as the high byte of every char, so
                // each byte becomes one char with a zero high byte.
                out[0] = new String(bytes, 0);
                return;
            }
            byte delta = table[position];
            position++;
            current = -delta + current;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
