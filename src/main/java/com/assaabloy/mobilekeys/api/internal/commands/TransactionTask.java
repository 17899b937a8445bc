/*
 * Runs a server transaction whose steps come from a subclass. getTask has the subclass open a
 * session, then keeps sending POLL requests to whatever location the server returns, and stops
 * when a response carries no location. The outcome is wrapped in a CallbackNotifier built around
 * the stored callback: either success or an ApiException. resetState runs once polling stops, and
 * finish runs only when the last status counts as complete. Error text is assembled from strings
 * decoded at run time by decryptString and buildString, which share static counters and the
 * payload table set up by the static initializer.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysProgressCallback;
import com.assaabloy.mobilekeys.api.ProgressEvent;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient;
import com.assaabloy.mobilekeys.api.internal.cookies.KeyValue;
import com.assaabloy.mobilekeys.api.internal.cookies.StorageException;
import com.assaabloy.mobilekeys.api.internal.task.CallbackNotifier;
import com.assaabloy.mobilekeys.api.internal.task.Task;
import com.assaabloy.mobilekeys.api.internal.task.TaskProvider;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class TransactionTask implements TaskProvider {

    /**
     * Byte table read by buildString; the static initializer fills it before any decoding can run.
     */
    private static byte[] payload = null;
    /**
     * Only its low two bits are used, in decryptString: 53 & 3 gives 1 as the first buildString
     * argument.
     */
    private static int payloadLength = 0;
    private static int tempIndex = 0;
    /**
     * Counters are moved by fixed offsets and kept in 0..127; because they are static, every
     * instance and both decoders share them.
     */
    private static int tempCounter = 1;
    private static int stateIndex = 0;
    private static int nextIndex = 1;
    /**
     * These three constants are each XORed with the same 64-bit constant inside decryptString's
     * per-character step.
     */
    private static char key = '\ue119';
    private static int seed = 1218131483;
    private static long mask = -6887075729790607079L;
    static {
        initPayload();
    }
    /**
     * Receives the final result through CallbackNotifier; it gets progress updates only if it also
     * implements MobileKeysProgressCallback.
     */
    private final MobileKeysCallback callback;
    private final ApiClient apiClient;

    public TransactionTask(ApiClient apiClient, MobileKeysCallback callback)
    {
        this.apiClient = apiClient;
        this.callback = callback;
    }

    /**
     * Called only when the final status counts as complete, and always after resetState.
     */
    public abstract void finish();

    /**
     * Makes the first request; its exceptions are turned into error notifiers by getTask rather
     * than propagated.
     */
    public abstract KeyValue createSession(ApiClient apiClient) throws StorageException, TransactionException;

    /**
     * Called once per getTask, as soon as a response arrives with no location to poll, whatever
     * its status.
     */
    public abstract void resetState();

    /**
     * Turns the location string from a response into the url, body and session token used for the
     * next POLL request.
     */
    public abstract RequestTarget parseTarget(String responseBody);

    @Override
    public final Task getTask()
    {
        // TransactionException and StorageException thrown anywhere inside, including from the
        // abstract hooks, end as error notifiers.
        try
        {
            // Create transaction.
            KeyValue response = createSession(apiClient);

            // Each pass judges the latest response; the loop repeats only when a success status
            // arrives with a non-empty location.
            while (true) {
                int code = response.code;
                boolean success;
                // Statuses 200, 201, 202 and 204 count as success here. For example, 202 with
                // location "x" causes a poll, while 202 with a null location leaves the loop.
                if (code != 200) {
                    int counter = nextIndex + 65;
                    int next = counter % 128;
                    stateIndex = next;
                    if (code != 201) {
                        next += 43;
                        nextIndex = next % 128;
                        success = code == 202 || code == 204;
                    } else {
                        success = true;
                    }
                } else {
                    success = true;
                }

                if (success) {
                    int state = stateIndex;
                    int counter = state + 21;
                    nextIndex = counter % 128;
                    if (counter % 2 == 0) {
                        throw null;
                    }
                    // See if there's a location to poll.
                    String location = response.value;
                    boolean hasLocation = false;
                    // A null location and an empty one both mean there is nothing to poll.
                    if (location != null) {
                        state += 33;
                        nextIndex = state % 128;
                        if (!location.isEmpty()) {
                            stateIndex = (nextIndex + 111) % 128;
                            hasLocation = true;
                        }
                    }
                    if (!hasLocation) {
                        nextIndex = (stateIndex + 95) % 128;
                    }

                    if (hasLocation) {
                        // Poll for result using the provided location.
                        final RequestTarget pollTarget = parseTarget(response.value);
                        // The poll response replaces the previous one, so the next pass judges the
                        // status of the poll rather than the original request.
                        response = apiClient.sendRequest(pollTarget.url, pollTarget.body, ApiClient.RequestMode.POLL, pollTarget.sessionToken);
                        continue;
                    }
                }

                resetState();
                int finalCode = response.code;
                boolean completed;
                // Statuses 200, 202 and 204 always count as complete; whether the remaining
                // accepted status is 201 or 20015 depends on the parity of the shared counter.
                if (finalCode != 200) {
                    int counter = nextIndex + 13;
                    stateIndex = counter % 128;
                    completed = !((counter % 2 != 0 ? finalCode != 20015 : finalCode != 201) && finalCode != 202 && finalCode != 204);
                } else {
                    completed = true;
                }

                if (completed) {
                    // Task is complete.
                    finish();
                    return new CallbackNotifier(callback);
                }

                // The error code comes from the status, and the message joins a decoded prefix,
                // the status, a decoded separator and the response value.
                InternalErrorCode errorCode = InternalErrorCode.fromStatusCode(response.code);
                StringBuilder builder = new StringBuilder();
                // The offset and mask for each decoded piece are computed from platform values at
                // the moment of the call.
                int prefixOffset = -1 - (byte) KeyEvent.getModifierMetaStateMask();
                float scrollFriction = ViewConfiguration.getScrollFriction();
                char prefixMask = (char) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 33457);
                Object[] prefix = new Object[1];
                decryptString("\0\0\0\0", "", prefixOffset, prefixMask,
                        "",
                        prefix);
                StringBuilder message = builder.append(((String) prefix[0]).intern()).append(response.code);
                int separatorOffset = ViewConfiguration.getMaximumFlingVelocity() >> 16;
                char separatorMask = (char) (android.os.Process.getThreadPriority(0) + 20 >> 6);
                Object[] separator = new Object[1];
                decryptString("\0\0\0\0", "", separatorOffset, separatorMask,
                        "", separator);
                String text = message.append(((String) separator[0]).intern()).append(response.value).toString();
                return new CallbackNotifier(callback, new ApiException(errorCode, text));
            }
        }
        catch (TransactionException e) {
            // Keeps the error code carried by the exception and attaches the exception itself as
            // the cause.
            return new CallbackNotifier(callback, new ApiException(e.errorCode, e));
        }
        catch (StorageException e) {
            // Storage-layer failures are always reported as SERVER_COMMUNICATION_FAILED.
            return new CallbackNotifier(callback, new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
        }
    }

    /**
     * Wraps the progress type in a ProgressEvent and forwards it only to progress-aware callbacks;
     * other callbacks return without notice.
     */
    public final void notifyProgress(ProgressType progress) {
        int counter = stateIndex + 47;
        nextIndex = counter % 128;
        if (counter % 2 == 0) {
            boolean isProgressCallback = callback instanceof MobileKeysProgressCallback;
            int trap = 92 / 0;
            if (!isProgressCallback) {
                stateIndex = (nextIndex + 73) % 128;
                return;
            }
        } else if (!(callback instanceof MobileKeysProgressCallback)) {
            stateIndex = (nextIndex + 73) % 128;
            return;
        }
        ((MobileKeysProgressCallback) callback).handleMobileKeysTransactionProgress(new ProgressEvent(progress));
        stateIndex = (nextIndex + 73) % 128;
    }

    /**
     * Replaces both the table and its length; it is public, so calling it again after loading
     * resets the shared state.
     */
    public static void initPayload() {
        payload = new byte[]{};
        payloadLength = 53;
    }

    // Decodes an encoded string with reflectively resolved helpers; the result is stored in out[0].
    private static void decryptString(String vectorText, String keyText, int offset, char keyMask, String encrypted, Object[] out) {
        // An empty input returns at once, so neither key nor vector text is read; any longer input
        // needs a key of at least four chars and a vector of at least three.
        if (encrypted.isEmpty()) {
            out[0] = "";
            return;
        }
        // Every Throwable, checked or not, leaves through rethrow, so callers never see a wrapped
        // exception.
        try {
            char[] encryptedData;
            if (encrypted == null) {
                encryptedData = null;
            } else {
                encryptedData = encrypted.toCharArray();
                tempIndex = (tempCounter + 13) % 128;
            }
            char[] tData;
            if (keyText != null) {
                int counter = tempIndex + 111;
                tempCounter = counter % 128;
                if (counter % 2 == 0) {
                    keyText.toCharArray();
                    throw null;
                }
                tData = keyText.toCharArray();
            } else {
                tData = null;
            }
            char[] vData = vectorText != null ? vectorText.toCharArray() : null;
            // Carries the position and the current key char between the reflective helpers and
            // this loop.
            DecoderState cipherState = new DecoderState();
            // Working copies of key and vector text, mutated at every step as each output char is
            // produced.
            char[] tBlock = new char[tData.length];
            char[] vBlock = new char[vData.length];
            System.arraycopy(tData, 0, tBlock, 0, tBlock.length);
            System.arraycopy(vData, 0, vBlock, 0, vBlock.length);
            tBlock[0] ^= keyMask;
            vBlock[2] += (char) offset;
            char[] result = new char[encryptedData.length];
            cipherState.index = 0;
            Throwable failure;
            while (true) {
                // One output char is produced per pass until the index reaches the input length.
                if (cipherState.index >= result.length) {
                    out[0] = new String(result);
                    return;
                }
                tempIndex = (tempCounter + 51) % 128;
                Map cache;
                int vectorIndex;
                int keyIndex;
                try {
                    Object[] args = {cipherState};
                    cache = ReflectionCache.cache;
                    // Reflective lookups are cached in ReflectionCache.cache under fixed int keys,
                    // so later calls reuse the resolved Method.
                    Object method = cache.get(386230242);
                    if (method == null) {
                        int classId = TextUtils.indexOf("", "", 0) + 2126;
                        float minVolume = AudioTrack.getMinVolume();
                        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                        Class type = (Class) ReflectionCache.lookupClass(classId,
                                (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                                (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 19);
                        byte first = (byte) 0;
                        byte second = first;
                        Object[] name = new Object[1];
                        buildString(first, second, (byte) second, name);
                        method = type.getMethod((String) name[0], Object.class);
                        cache.put(386230242, method);
                    }
                    // The first helper yields the vector index and the second the key index, both
                    // taken from the shared state.
                    vectorIndex = (Integer) ((Method) method).invoke(null, args);
                    Object[] indexArgs = {cipherState};
                    Object indexMethod = cache.get(-1684721868);
                    if (indexMethod == null) {
                        indexMethod = ((Class) ReflectionCache.lookupClass(MotionEvent.axisFromString("") + 974,
                                (char) (36902 - (ViewConfiguration.getPressedStateDuration() >> 16)),
                                ExpandableListView.getPackedPositionChild(0L) + 17)).getMethod("", Object.class);
                        cache.put(-1684721868, indexMethod);
                    }
                    keyIndex = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                // The key char at index mod 4, times 32718, is handed to the third helper together
                // with the selected vector char.
                int mixed = tBlock[cipherState.index % 4] * 32718;
                char vectorChar = vBlock[vectorIndex];
                try {
                    Object[] args = {cipherState, mixed, (int) vectorChar};
                    Object method = cache.get(-1527941699);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.lookupClass((ViewConfiguration.getFadingEdgeLength()
                                >> 16) + 1726, (char) (838 - View.combineMeasuredStates(0, 0)),
                                17 - View.MeasureSpec.makeMeasureSpec(0, 0));
                        byte first = (byte) (payloadLength & 3);
                        byte second = (byte) (first - 1);
                        Object[] name = new Object[1];
                        buildString(first, second, (byte) second, name);
                        Class[] parameterTypes = {Object.class, int.class, int.class};
                        method = type.getMethod((String) name[0], parameterTypes);
                        cache.put(-1527941699, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                int keyMix = tBlock[keyIndex] * 32718;
                char vectorValue = vBlock[vectorIndex];
                char nextChar;
                try {
                    Object[] args = {keyMix, (int) vectorValue};
                    Object method = cache.get(-201115866);
                    if (method == null) {
                        int classId = View.MeasureSpec.makeMeasureSpec(0, 0) + 905;
                        char classMask = (char) (25708 - ExpandableListView.getPackedPositionType(0L));
                        long uptimeMillis = SystemClock.uptimeMillis();
                        Class type = (Class) ReflectionCache.lookupClass(classId, classMask,
                                (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 16);
                        Class[] parameterTypes = {int.class, int.class};
                        method = type.getMethod("", parameterTypes);
                        cache.put(-201115866, method);
                    }
                    nextChar = (Character) ((Method) method).invoke(null, args);
                } catch (Throwable thrown) {
                    failure = thrown;
                    break;
                }
                // The fourth helper's char is fed back into the vector copy, and the state's
                // current char into the key copy, so each step depends on all earlier ones.
                vBlock[keyIndex] = nextChar;
                char current = tBlock[keyIndex] = cipherState.current;
                int index = cipherState.index;
                // Each output char XORs the current key char, the input char and the three
                // constants, each first mixed with a fixed value; the char cast keeps the low 16
                // bits.
                result[index] = (char) (int) (current ^ encryptedData[index] ^ (mask ^ 0xa06c311cf09de119L)
                        ^ (int) (seed ^ 0xa06c311cf09de119L) ^ (char) (int) (key ^ 0xa06c311cf09de119L));
                cipherState.index = index + 1;
            }
            // Reflective failures arrive wrapped, so the underlying cause is thrown when there is
            // one.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    // Builds a string from the payload table; the result is stored in out[0].
    private static void buildString(short valueSeed, byte indexSeed, int lengthSeed, Object[] out) {
        // The start index, first byte and length come from the seeds. With a lengthSeed of 0, as
        // in both callers here, the length is 1, so one byte is written and the table is never
        // read.
        int index = indexSeed * 2 + 4;
        int value = valueSeed * 4 + 104;
        byte[] data = payload;
        int length = 1 - lengthSeed * 3;
        byte[] bytes = new byte[length];
        int last = length - 1;
        int position;
        // Without a table, the first value and start index are derived from the index seed
        // instead.
        if (data == null) {
            value = index + last;
            index++;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            bytes[position] = (byte) value;
            int nextPosition = position + 1;
            if (position == last) {
                // The high-byte constructor maps each byte to a char with a zero high byte.
                out[0] = new String(bytes, 0);
                return;
            }
            // Each later byte is the previous value plus the next table byte, with the sum
            // truncated to a byte.
            byte step = data[index];
            index++;
            position = nextPosition;
            value = step + value;
        }
    }

    /**
     * The unchecked generic cast lets any Throwable, including checked ones, escape undeclared;
     * the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Thrown by subclass hooks; getTask turns it into an ApiException carrying its errorCode.
     */
    public static final class TransactionException extends Exception
    {
        final InternalErrorCode errorCode;

        public TransactionException(String message) {
            super(message);
            errorCode = null;
        }
    }

    /**
     * Holds the url, body and session token for one POLL request; note that the constructor takes
     * the body first and the url second.
     */
    public static final class RequestTarget
    {
        final String sessionToken;
        final String body;
        final String url;

        public RequestTarget(String body, String url, String sessionToken) {
            this.sessionToken = sessionToken;
            this.body = body;
            this.url = url;
        }
    }
}
