package app.crypto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.Toast;

import app.applet.ArrayUtils2;
import app.applet.BaseApplet;
import app.cipher.CipherReader;
import app.codec.ByteCodec;
import app.transport.Channel;

import com.assaabloy.mobilekeys.api.internal.c_2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public abstract class BlockCipherStream extends BaseApplet implements BleConnection
{
    private static byte[] decodeTable = null;
    private static int stateCounter;
    private static int stateIndex;
    private short blockCount;
    private boolean initialized;
    private short offset;
    private short totalLength;
    private boolean finished;
    private final CipherReader bleDevReader;
    private final Channel bleConnection;
    private Object[] dataBlocks;

    @Override
    public short processBlock(short blockIndex, short sourceOffset, byte[] buffer, short bufferOffset,
                              short length)
    {
        try
        {
            int clockClassKey = -16777090 - Color.rgb(0, 0, 0);
            int clockClassStart = (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 14;
            int clockClassLength = 22 - TextUtils.getOffsetBefore("", 0);
            Object[] clockClassOut = new Object[1];
            decodeStringC(false, clockClassKey, clockClassStart, clockClassLength,
                          "",
                          clockClassOut);
            String clockClassName = ((String) clockClassOut[0]).intern();
            int clockMethodKey = 130 - View.MeasureSpec.getSize(0);
            int clockMethodStart = Color.blue(0) + 3;
            int clockMethodLength = View.resolveSizeAndState(0, 0, 0) + 15;
            Object[] clockMethodOut = new Object[1];
            decodeStringC(false, clockMethodKey, clockMethodStart, clockMethodLength, "", clockMethodOut);
            String clockMethodName = ((String) clockMethodOut[0]).intern();
            Throwable failure;
            invokeFailed:
            {
                byte decodeBase;
                byte decodeShift;
                byte decodeIndex;
                Object[] firstState;
                firstResolved:
                {
                    // The cached state table is reused while its timestamp is still fresh
                    firstRefresh:
                    {
                        try
                        {
                            Class holderClass = (Class) c_2.b(1078 - TextUtils.getCapsMode("", 0, 0),
                                    (char) (-1 - TextUtils.lastIndexOf("", '0', 0)), 19 - Color.alpha(0));
                            decodeBase = (byte) 0;
                            decodeShift = (byte) decodeBase;
                            decodeIndex = (byte) (decodeShift + 2);
                            Object[] fieldNameOut = new Object[1];
                            decodeString(decodeBase, decodeShift, decodeIndex, fieldNameOut);
                            long timestamp = holderClass.getField((String) fieldNameOut[0]).getLong(null);
                            if (timestamp == -1L)
                            {
                                break firstRefresh;
                            }
                            if (timestamp + 2008L < ((Long) Class.forName(clockClassName)
                                    .getDeclaredMethod(clockMethodName).invoke(null)).longValue())
                            {
                                break firstRefresh;
                            }
                        }
                        catch (Exception ex)
                        {
                            throw new RuntimeException();
                        }
                        int holderKey = Drawable.resolveOpacity(0, 0) + 1078;
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        float pointLength = PointF.length(0.0F, 0.0F);
                        Class holderClass = (Class) c_2.b(holderKey,
                                (char) (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1),
                                19 - (pointLength > 0.0F ? 1 : pointLength == 0.0F ? 0 : -1));
                        Object[] fieldNameOut = new Object[1];
                        decodeString(decodeBase, decodeShift, (byte) (decodeShift | 7), fieldNameOut);
                        Object storedState = holderClass.getField((String) fieldNameOut[0]).get(null);
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = 1855257504;
                            Map methodCache = c_2.u;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) c_2.b(1078 - TextUtils.indexOf("", "", 0),
                                        (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                                        TextUtils.indexOf("", "", 0, 0) + 19);
                                byte tableLength = (byte) decodeTable.length;
                                Object[] methodNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = storedState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                int unpackKey = 2572 - Color.argb(0, 0, 0, 0);
                                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                                unpackMethod = ((Class) c_2.b(unpackKey,
                                        (char) ((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)
                                                + 20602), KeyEvent.keyCodeFromString("") + 18))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            firstState = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                            break firstResolved;
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                    int identityClassKey = 126 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
                    int identityClassStart = (ViewConfiguration.getFadingEdgeLength() >> 16) + 5;
                    int identityClassLength = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 16;
                    Object[] identityClassOut = new Object[1];
                    decodeStringC(false, identityClassKey, identityClassStart, identityClassLength,
                                  "", identityClassOut);
                    Class<?> identityClass = Class.forName(((String) identityClassOut[0]).intern());
                    int identityMethodKey = TextUtils.indexOf("", "") + 129;
                    int identityMethodStart = 15 - (ViewConfiguration.getTapTimeout() >> 16);
                    long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                    int identityMethodLength = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 16;
                    Object[] identityMethodOut = new Object[1];
                    decodeStringC(true, identityMethodKey, identityMethodStart, identityMethodLength,
                                  "", identityMethodOut);
                    int identity = ((Integer) identityClass.getMethod(((String) identityMethodOut[0]).intern(),
                                                                      Object.class).invoke(null, this))
                            .intValue();
                    try
                    {
                        Object[] createArgs = new Object[2];
                        createArgs[1] = 1855257504;
                        createArgs[0] = identity;
                        Map methodCache = c_2.u;
                        Object createMethod = methodCache.get(-588393519);
                        if (createMethod == null)
                        {
                            Class targetClass = (Class) c_2.b(View.getDefaultSize(0, 0) + 1078,
                                    (char) KeyEvent.keyCodeFromString(""), 19 - KeyEvent.getDeadChar(0, 0));
                            Object[] methodNameOut = new Object[1];
                            decodeString(decodeBase, decodeShift, (byte) (decodeShift + 3), methodNameOut);
                            String methodName = (String) methodNameOut[0];
                            Class[] parameterTypes = new Class[2];
                            parameterTypes[1] = parameterTypes[0] = int.class;
                            createMethod = targetClass.getMethod(methodName, parameterTypes);
                            methodCache.put(-588393519, createMethod);
                        }
                        firstState = (Object[]) ((Method) createMethod).invoke(null, createArgs);
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                    Class holderClass = (Class) c_2.b(1078 - View.MeasureSpec.getMode(0),
                            (char) (-1 - TextUtils.indexOf("", '0', 0)), View.MeasureSpec.getSize(0) + 19);
                    Object[] stateFieldOut = new Object[1];
                    decodeString(decodeBase, decodeShift, (byte) (decodeShift | 7), stateFieldOut);
                    holderClass.getField((String) stateFieldOut[0]).set(null, firstState);
                    long now;
                    try
                    {
                        now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName).invoke(null))
                                .longValue();
                    }
                    catch (Exception ex)
                    {
                        throw new RuntimeException();
                    }
                    Long timestamp = now;
                    Class timestampClass = (Class) c_2.b(1078 - TextUtils.getOffsetBefore("", 0),
                            (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                            View.MeasureSpec.getSize(0) + 19);
                    Object[] timestampFieldOut = new Object[1];
                    decodeString(decodeBase, decodeShift, decodeIndex, timestampFieldOut);
                    timestampClass.getField((String) timestampFieldOut[0]).set(null, timestamp);
                }
                int expected = ((int[]) firstState[1])[0];
                int actual = ((int[]) firstState[0])[0];
                Object firstResult;
                if (actual == expected)
                {
                    int selector = ((int[]) firstState[3])[0];
                    try
                    {
                        Object[] indexArgs = new Object[2];
                        indexArgs[1] = 0;
                        indexArgs[0] = selector;
                        Map methodCache = c_2.u;
                        Object indexMethod = methodCache.get(299110162);
                        if (indexMethod == null)
                        {
                            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                            Class targetClass = (Class) c_2.b(1079
                                    - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                                    (char) (-1 - TextUtils.indexOf("", '0')), android.os.Process.getGidForName("") + 20);
                            byte tableLength = (byte) decodeTable.length;
                            Object[] methodNameOut = new Object[1];
                            decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                            String methodName = (String) methodNameOut[0];
                            Class[] parameterTypes = new Class[2];
                            parameterTypes[1] = parameterTypes[0] = int.class;
                            indexMethod = targetClass.getMethod(methodName, parameterTypes);
                            methodCache.put(299110162, indexMethod);
                        }
                        int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        Object[] unpackArgs = new Object[2];
                        unpackArgs[1] = index;
                        unpackArgs[0] = firstState;
                        Object unpackMethod = methodCache.get(1817752003);
                        if (unpackMethod == null)
                        {
                            unpackMethod = ((Class) c_2.b(2572 - (KeyEvent.getMaxKeyCode() >> 16),
                                    (char) ((ViewConfiguration.getFadingEdgeLength() >> 16) + 20603),
                                    18 - Color.green(0))).getMethod("", Object[].class, int.class);
                            methodCache.put(1817752003, unpackMethod);
                        }
                        firstResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                }
                else
                {
                    new ArrayList<>().add((String) firstState[2]);
                    int[] trap = new int[actual];
                    int last = actual - 1;
                    trap[last] = 1;
                    Toast.makeText(null, trap[actual * last % 2 - 1], 1).show();
                    int selector = ((int[]) firstState[3])[0];
                    try
                    {
                        Object[] indexArgs = new Object[2];
                        indexArgs[1] = 0;
                        indexArgs[0] = selector;
                        Map methodCache = c_2.u;
                        Object indexMethod = methodCache.get(299110162);
                        if (indexMethod == null)
                        {
                            int targetKey = 1078 - Color.red(0);
                            char targetChar = (char) (ViewConfiguration.getLongPressTimeout() >> 16);
                            long uptimeMillis = SystemClock.uptimeMillis();
                            Class targetClass = (Class) c_2.b(targetKey, targetChar,
                                    20 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1));
                            byte tableLength = (byte) decodeTable.length;
                            Object[] methodNameOut = new Object[1];
                            decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                            String methodName = (String) methodNameOut[0];
                            Class[] parameterTypes = new Class[2];
                            parameterTypes[1] = parameterTypes[0] = int.class;
                            indexMethod = targetClass.getMethod(methodName, parameterTypes);
                            methodCache.put(299110162, indexMethod);
                        }
                        int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                        Object[] unpackArgs = new Object[2];
                        unpackArgs[1] = index;
                        unpackArgs[0] = firstState;
                        Object unpackMethod = methodCache.get(1817752003);
                        if (unpackMethod == null)
                        {
                            unpackMethod = ((Class) c_2.b(2572 - View.MeasureSpec.makeMeasureSpec(0, 0),
                                    (char) (TextUtils.getOffsetBefore("", 0) + 20603), 17 - TextUtils.indexOf("", '0')))
                                    .getMethod("", Object[].class, int.class);
                            methodCache.put(1817752003, unpackMethod);
                        }
                        firstResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                }
                Object[] firstTable;
                try
                {
                    firstTable = (Object[]) firstResult;
                }
                catch (Throwable ex)
                {
                    failure = ex;
                    break invokeFailed;
                }
                lookupFailed:
                {
                    byte secondIndex;
                    long secondTimestamp;
                    Exception lookupError;
                    try
                    {
                        int holderKey = ExpandableListView.getPackedPositionChild(0L) + 1079;
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        Class holderClass = (Class) c_2.b(holderKey,
                                (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1),
                                19 - (ViewConfiguration.getJumpTapTimeout() >> 16));
                        secondIndex = (byte) (decodeShift + 1);
                        Object[] fieldNameOut = new Object[1];
                        decodeString(decodeBase, decodeShift, secondIndex, fieldNameOut);
                        secondTimestamp = holderClass.getField((String) fieldNameOut[0]).getLong(null);
                    }
                    catch (Exception ex)
                    {
                        lookupError = ex;
                        break lookupFailed;
                    }
                    Object[] secondState;
                    secondResolved:
                    {
                        if (secondTimestamp != -1L)
                        {
                            int counter = BlockCipherStream.stateCounter + 15;
                            stateIndex = counter % 128;
                            int parity = counter % 2;
                            long deadline = secondTimestamp + 1915L;
                            long now;
                            try
                            {
                                now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue();
                            }
                            catch (Exception ex)
                            {
                                lookupError = ex;
                                break lookupFailed;
                            }
                            if (deadline >= now)
                            {
                                int holderKey = 1078 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                                char holderChar = (char) TextUtils.indexOf("", "", 0);
                                long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                                Class holderClass = (Class) c_2.b(holderKey, holderChar,
                                        18 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1));
                                Object[] fieldNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, (byte) decodeShift, fieldNameOut);
                                Object storedState = holderClass.getField((String) fieldNameOut[0]).get(null);
                                try
                                {
                                    Object[] indexArgs = new Object[2];
                                    indexArgs[1] = 0;
                                    indexArgs[0] = -1593187984;
                                    Map methodCache = c_2.u;
                                    Object indexMethod = methodCache.get(299110162);
                                    if (indexMethod == null)
                                    {
                                        Class targetClass = (Class) c_2.b(1078 - KeyEvent.normalizeMetaState(0),
                                                (char) (ViewConfiguration.getScrollDefaultDelay() >> 16),
                                                18 - MotionEvent.axisFromString(""));
                                        byte tableLength = (byte) decodeTable.length;
                                        Object[] methodNameOut = new Object[1];
                                        decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                                        String methodName = (String) methodNameOut[0];
                                        Class[] parameterTypes = new Class[2];
                                        parameterTypes[1] = parameterTypes[0] = int.class;
                                        indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                        methodCache.put(299110162, indexMethod);
                                    }
                                    int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                    Object[] unpackArgs = new Object[2];
                                    unpackArgs[1] = index;
                                    unpackArgs[0] = storedState;
                                    Object unpackMethod = methodCache.get(1817752003);
                                    if (unpackMethod == null)
                                    {
                                        int unpackKey = 2572 - View.getDefaultSize(0, 0);
                                        char unpackChar = (char) (20602 - TextUtils.indexOf("", '0', 0));
                                        long elapsedRealtime = SystemClock.elapsedRealtime();
                                        unpackMethod = ((Class) c_2.b(unpackKey, unpackChar,
                                                (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 17))
                                                .getMethod("", Object[].class, int.class);
                                        methodCache.put(1817752003, unpackMethod);
                                    }
                                    secondState = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                                }
                                catch (Throwable ex)
                                {
                                    failure = ex;
                                    break invokeFailed;
                                }
                                int nextCounter = stateIndex + 19;
                                BlockCipherStream.stateCounter = nextCounter % 128;
                                int nextParity = nextCounter % 2;
                                break secondResolved;
                            }
                        }
                        int contextClassKey = 125 - TextUtils.indexOf("", '0', 0);
                        int contextClassStart = 6 - (ViewConfiguration.getTapTimeout() >> 16);
                        int contextClassLength = AndroidCharacter.getMirror('0') - 22;
                        Object[] contextClassOut = new Object[1];
                        decodeStringC(true, contextClassKey, contextClassStart, contextClassLength,
                                      "",
                                      contextClassOut);
                        Class<?> contextClass = Class.forName(((String) contextClassOut[0]).intern());
                        int contextMethodKey = Color.green(0) + 133;
                        int contextMethodStart = ExpandableListView.getPackedPositionChild(0L) + 19;
                        int contextMethodLength = Color.alpha(0) + 18;
                        Object[] contextMethodOut = new Object[1];
                        decodeStringC(false, contextMethodKey, contextMethodStart, contextMethodLength,
                                      "",
                                      contextMethodOut);
                        Context context = (Context) contextClass.getMethod(((String) contextMethodOut[0]).intern())
                                .invoke(null, null);
                        if (context != null)
                        {
                            context = context.getApplicationContext();
                        }
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        int identityClassKey = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 125;
                        int identityClassStart = View.getDefaultSize(0, 0) + 5;
                        int identityClassLength = TextUtils.lastIndexOf("", '0', 0, 0) + 17;
                        Object[] identityClassOut = new Object[1];
                        decodeStringC(false, identityClassKey, identityClassStart, identityClassLength,
                                      "",
                                      identityClassOut);
                        Class<?> identityClass = Class.forName(((String) identityClassOut[0]).intern());
                        int identityMethodKey = KeyEvent.getDeadChar(0, 0) + 129;
                        int identityMethodStart = 14 - (byte) KeyEvent.getModifierMetaStateMask();
                        long packedGroupPosition = ExpandableListView.getPackedPositionForGroup(0);
                        int identityMethodLength = 16 - (packedGroupPosition < 0L ? -1 : packedGroupPosition == 0L ? 0 : 1);
                        Object[] identityMethodOut = new Object[1];
                        decodeStringC(true, identityMethodKey, identityMethodStart, identityMethodLength,
                                      "",
                                      identityMethodOut);
                        int identity = ((Integer) identityClass.getMethod(((String) identityMethodOut[0]).intern(),
                                                                          Object.class)
                                .invoke(null, this)).intValue();
                        int contextMissing;
                        try
                        {
                            Object[] createArgs = new Object[3];
                            createArgs[2] = -1593187984;
                            createArgs[1] = identity;
                            createArgs[0] = context;
                            Map methodCache = c_2.u;
                            Object createMethod = methodCache.get(-200742672);
                            if (createMethod == null)
                            {
                                Class targetClass = (Class) c_2.b(View.combineMeasuredStates(0, 0) + 1078,
                                        (char) ExpandableListView.getPackedPositionGroup(0L),
                                        Gravity.getAbsoluteGravity(0, 0) + 19);
                                Object[] methodNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, decodeIndex, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[3];
                                parameterTypes[0] = Context.class;
                                parameterTypes[2] = parameterTypes[1] = int.class;
                                createMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(-200742672, createMethod);
                            }
                            secondState = (Object[]) ((Method) createMethod).invoke(null, createArgs);
                            contextMissing = context != null ? 0 : 1;
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                        if (contextMissing != 1)
                        {
                            Class holderClass = (Class) c_2.b(1078 - (ViewConfiguration.getFadingEdgeLength() >> 16),
                                    (char) (ViewConfiguration.getScrollBarSize() >> 8),
                                    19 - KeyEvent.keyCodeFromString(""));
                            Object[] stateFieldOut = new Object[1];
                            decodeString(decodeBase, decodeShift, (byte) decodeShift, stateFieldOut);
                            holderClass.getField((String) stateFieldOut[0]).set(null, secondState);
                            long now;
                            try
                            {
                                now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue();
                            }
                            catch (Exception ex)
                            {
                                throw new RuntimeException();
                            }
                            Long timestamp = now;
                            Class timestampClass = (Class) c_2.b(1078 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                                    (char) Color.alpha(0), TextUtils.getTrimmedLength("") + 19);
                            Object[] timestampFieldOut = new Object[1];
                            decodeString(decodeBase, decodeShift, secondIndex, timestampFieldOut);
                            timestampClass.getField((String) timestampFieldOut[0]).set(null, timestamp);
                        }
                    }
                    int secondExpected = ((int[]) secondState[1])[0];
                    int secondActual = ((int[]) secondState[0])[0];
                    Object[] secondTable;
                    if ((secondActual == secondExpected ? 0 : 1) != 1)
                    {
                        int selector = ((int[]) secondState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = c_2.u;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) c_2.b((ViewConfiguration.getTapTimeout() >> 16) + 1078,
                                        (char) View.MeasureSpec.makeMeasureSpec(0, 0),
                                        (ViewConfiguration.getTapTimeout() >> 16) + 19);
                                byte tableLength = (byte) decodeTable.length;
                                Object[] methodNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = secondState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                int unpackKey = 2572 - View.resolveSizeAndState(0, 0, 0);
                                char unpackChar = (char) (20603 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
                                long elapsedRealtime = SystemClock.elapsedRealtime();
                                unpackMethod = ((Class) c_2.b(unpackKey, unpackChar,
                                        19 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            secondTable = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    else
                    {
                        int[] trap = new int[secondActual];
                        int last = secondActual - 1;
                        trap[last] = 1;
                        Toast.makeText(null, trap[secondActual * last % 2 - 1], 1).show();
                        int selector = ((int[]) secondState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = c_2.u;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) c_2.b(1078 - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                        (char) (ViewConfiguration.getPressedStateDuration() >> 16), 19 - Color.green(0));
                                byte tableLength = (byte) decodeTable.length;
                                Object[] methodNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = secondState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                unpackMethod = ((Class) c_2.b((ViewConfiguration.getTouchSlop() >> 8) + 2572,
                                        (char) (Drawable.resolveOpacity(0, 0) + 20603),
                                        18 - View.resolveSizeAndState(0, 0, 0)))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            secondTable = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    Object[] thirdState;
                    thirdResolved:
                    {
                        byte thirdIndex;
                        thirdRefresh:
                        {
                            try
                            {
                                Class holderClass = (Class) c_2.b(1078 - KeyEvent.keyCodeFromString(""),
                                        (char) (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                        19 - Gravity.getAbsoluteGravity(0, 0));
                                thirdIndex = (byte) (decodeShift + 3);
                                Object[] fieldNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, thirdIndex, fieldNameOut);
                                long thirdTimestamp = holderClass.getField((String) fieldNameOut[0]).getLong(null);
                                if ((thirdTimestamp != -1L ? 1 : 0) == 0)
                                {
                                    break thirdRefresh;
                                }
                                if ((thirdTimestamp + 2012L
                                        >= ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue() ? 0
                                        : 1) != 0)
                                {
                                    break thirdRefresh;
                                }
                            }
                            catch (Exception ex)
                            {
                                throw new RuntimeException();
                            }
                            Class holderClass = (Class) c_2.b((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1078,
                                    (char) (ViewConfiguration.getTapTimeout() >> 16), View.MeasureSpec.getMode(0) + 19);
                            byte[] table = decodeTable;
                            byte tableLength = (byte) table.length;
                            Object[] fieldNameOut = new Object[1];
                            decodeString(decodeBase, decodeShift, tableLength, fieldNameOut);
                            Object storedState = holderClass.getField((String) fieldNameOut[0]).get(null);
                            try
                            {
                                Object[] indexArgs = new Object[2];
                                indexArgs[1] = 0;
                                indexArgs[0] = -1776329116;
                                Map methodCache = c_2.u;
                                Object indexMethod = methodCache.get(299110162);
                                if (indexMethod == null)
                                {
                                    int targetKey = 1078 - Drawable.resolveOpacity(0, 0);
                                    double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                    Class targetClass = (Class) c_2.b(targetKey,
                                            (char) (convertQuartSecToDecDegrees > 0.0 ? 1
                                                    : convertQuartSecToDecDegrees == 0.0 ? 0 : -1), Color.green(0) + 19);
                                    byte methodTableLength = (byte) table.length;
                                    Object[] methodNameOut = new Object[1];
                                    decodeString(decodeBase, decodeShift, methodTableLength, methodNameOut);
                                    String methodName = (String) methodNameOut[0];
                                    Class[] parameterTypes = new Class[2];
                                    parameterTypes[1] = parameterTypes[0] = int.class;
                                    indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                    methodCache.put(299110162, indexMethod);
                                }
                                int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                                Object[] unpackArgs = new Object[2];
                                unpackArgs[1] = index;
                                unpackArgs[0] = storedState;
                                Object unpackMethod = methodCache.get(1817752003);
                                if (unpackMethod == null)
                                {
                                    unpackMethod = ((Class) c_2.b(2571 - TextUtils.indexOf("", '0', 0, 0),
                                            (char) (TextUtils.getTrimmedLength("") + 20603),
                                            (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 18))
                                            .getMethod("", Object[].class, int.class);
                                    methodCache.put(1817752003, unpackMethod);
                                }
                                thirdState = (Object[]) ((Method) unpackMethod).invoke(null, unpackArgs);
                                break thirdResolved;
                            }
                            catch (Throwable ex)
                            {
                                failure = ex;
                                break invokeFailed;
                            }
                        }
                        int contextClassKey = TextUtils.getTrimmedLength("") + 126;
                        int contextClassStart = View.resolveSizeAndState(0, 0, 0) + 6;
                        int contextClassLength = (ViewConfiguration.getLongPressTimeout() >> 16) + 26;
                        Object[] contextClassOut = new Object[1];
                        decodeStringC(true, contextClassKey, contextClassStart, contextClassLength,
                                      "",
                                      contextClassOut);
                        Class<?> contextClass = Class.forName(((String) contextClassOut[0]).intern());
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        int contextMethodKey = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 132;
                        int contextMethodStart = 17 - TextUtils.lastIndexOf("", '0', 0);
                        int contextMethodLength = 18 - View.getDefaultSize(0, 0);
                        Object[] contextMethodOut = new Object[1];
                        decodeStringC(false, contextMethodKey, contextMethodStart, contextMethodLength,
                                      "",
                                      contextMethodOut);
                        Context context = (Context) contextClass.getMethod(((String) contextMethodOut[0]).intern())
                                .invoke(null, null);
                        if (context != null)
                        {
                            context = context.getApplicationContext();
                        }
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        int identityClassKey = 125 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1);
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        int identityClassStart = 6 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
                        int identityClassLength = (ViewConfiguration.getTapTimeout() >> 16) + 16;
                        Object[] identityClassOut = new Object[1];
                        decodeStringC(false, identityClassKey, identityClassStart, identityClassLength,
                                      "",
                                      identityClassOut);
                        Class<?> identityClass = Class.forName(((String) identityClassOut[0]).intern());
                        float complexToFloat = TypedValue.complexToFloat(0);
                        int identityMethodKey = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 129;
                        int identityMethodStart = 15 - (ViewConfiguration.getLongPressTimeout() >> 16);
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        int identityMethodLength = 17 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
                        Object[] identityMethodOut = new Object[1];
                        decodeStringC(true, identityMethodKey, identityMethodStart, identityMethodLength,
                                      "",
                                      identityMethodOut);
                        int identity = ((Integer) identityClass.getMethod(((String) identityMethodOut[0]).intern(),
                                                                          Object.class)
                                .invoke(null, this)).intValue();
                        try
                        {
                            Object[] createArgs = new Object[3];
                            createArgs[2] = -1776329116;
                            createArgs[1] = identity;
                            createArgs[0] = context;
                            Map methodCache = c_2.u;
                            Object createMethod = methodCache.get(1850241326);
                            if (createMethod == null)
                            {
                                int targetKey = (ViewConfiguration.getEdgeSlop() >> 16) + 1078;
                                long currentRealtime = SystemClock.elapsedRealtime();
                                Class targetClass = (Class) c_2.b(targetKey,
                                        (char) (1 - (currentRealtime < 0L ? -1 : currentRealtime == 0L ? 0 : 1)),
                                        (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 19);
                                byte tableLength = (byte) decodeTable.length;
                                Object[] methodNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[3];
                                parameterTypes[0] = Context.class;
                                parameterTypes[2] = parameterTypes[1] = int.class;
                                createMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(1850241326, createMethod);
                            }
                            thirdState = (Object[]) ((Method) createMethod).invoke(null, createArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                        if (context != null)
                        {
                            int holderKey = TextUtils.indexOf("", '0', 0, 0) + 1079;
                            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                            Class holderClass = (Class) c_2.b(holderKey,
                                    (char) (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
                                    TextUtils.getOffsetBefore("", 0) + 19);
                            byte tableLength = (byte) decodeTable.length;
                            Object[] stateFieldOut = new Object[1];
                            decodeString(decodeBase, decodeShift, tableLength, stateFieldOut);
                            holderClass.getField((String) stateFieldOut[0]).set(null, thirdState);
                            long now;
                            try
                            {
                                now = ((Long) Class.forName(clockClassName).getDeclaredMethod(clockMethodName)
                                        .invoke(null)).longValue();
                            }
                            catch (Exception ex)
                            {
                                throw new RuntimeException();
                            }
                            Long timestamp = now;
                            Class timestampClass = (Class) c_2.b((ViewConfiguration.getLongPressTimeout() >> 16) + 1078,
                                    (char) Gravity.getAbsoluteGravity(0, 0), TextUtils.lastIndexOf("", '0', 0) + 20);
                            Object[] timestampFieldOut = new Object[1];
                            decodeString(decodeBase, decodeShift, thirdIndex, timestampFieldOut);
                            timestampClass.getField((String) timestampFieldOut[0]).set(null, timestamp);
                        }
                    }
                    int thirdExpected = ((int[]) thirdState[1])[0];
                    int thirdActual = ((int[]) thirdState[0])[0];
                    Object thirdResult;
                    if ((thirdActual == thirdExpected ? 0 : 1) != 0)
                    {
                        Toast.makeText(null, thirdActual / ((thirdActual - 1) * thirdActual % 2), 0).show();
                        int selector = ((int[]) thirdState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = c_2.u;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                                Class targetClass = (Class) c_2.b(1079
                                        - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
                                        (char) (-1 - TextUtils.lastIndexOf("", '0', 0)),
                                        (KeyEvent.getMaxKeyCode() >> 16) + 19);
                                byte tableLength = (byte) decodeTable.length;
                                Object[] methodNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = thirdState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                int unpackKey = ExpandableListView.getPackedPositionType(0L) + 2572;
                                char unpackChar = (char) (TextUtils.getCapsMode("", 0, 0) + 20603);
                                double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                                unpackMethod = ((Class) c_2.b(unpackKey, unpackChar,
                                        18 - (convertQuartSecToDecDegrees > 0.0 ? 1
                                                : convertQuartSecToDecDegrees == 0.0 ? 0 : -1)))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            thirdResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    else
                    {
                        int counter = stateIndex + 17;
                        BlockCipherStream.stateCounter = counter % 128;
                        int parity = counter % 2;
                        int selector = ((int[]) thirdState[3])[0];
                        try
                        {
                            Object[] indexArgs = new Object[2];
                            indexArgs[1] = 0;
                            indexArgs[0] = selector;
                            Map methodCache = c_2.u;
                            Object indexMethod = methodCache.get(299110162);
                            if (indexMethod == null)
                            {
                                Class targetClass = (Class) c_2.b(TextUtils.lastIndexOf("", '0', 0) + 1079,
                                        (char) ExpandableListView.getPackedPositionType(0L),
                                        18 - ExpandableListView.getPackedPositionChild(0L));
                                byte tableLength = (byte) decodeTable.length;
                                Object[] methodNameOut = new Object[1];
                                decodeString(decodeBase, decodeShift, tableLength, methodNameOut);
                                String methodName = (String) methodNameOut[0];
                                Class[] parameterTypes = new Class[2];
                                parameterTypes[1] = parameterTypes[0] = int.class;
                                indexMethod = targetClass.getMethod(methodName, parameterTypes);
                                methodCache.put(299110162, indexMethod);
                            }
                            int index = (Integer) ((Method) indexMethod).invoke(null, indexArgs);
                            Object[] unpackArgs = new Object[2];
                            unpackArgs[1] = index;
                            unpackArgs[0] = thirdState;
                            Object unpackMethod = methodCache.get(1817752003);
                            if (unpackMethod == null)
                            {
                                float maxVolume = AudioTrack.getMaxVolume();
                                unpackMethod = ((Class) c_2.b(2573 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                                        (char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 20603),
                                        (ViewConfiguration.getScrollBarSize() >> 8) + 18))
                                        .getMethod("", Object[].class, int.class);
                                methodCache.put(1817752003, unpackMethod);
                            }
                            thirdResult = ((Method) unpackMethod).invoke(null, unpackArgs);
                        }
                        catch (Throwable ex)
                        {
                            failure = ex;
                            break invokeFailed;
                        }
                    }
                    Object[] thirdTable;
                    try
                    {
                        thirdTable = (Object[]) thirdResult;
                    }
                    catch (Throwable ex)
                    {
                        failure = ex;
                        break invokeFailed;
                    }
                    if (this.bleDevReader != null)
                    {
                        int counter = stateIndex + 17;
                        BlockCipherStream.stateCounter = counter % 128;
                        int parity = counter % 2;
                        short copied = ArrayUtils2.transform((byte[]) dataBlocks[blockIndex], sourceOffset, buffer,
                                                             bufferOffset, length);
                        short tail = (short) (length & 0xf);
                        // A partial last block is swapped with the preceding full block around the cipher call
                        if ((tail == 0 ? 1 : 0) != 1)
                        {
                            Object[] tailArgs = new Object[7];
                            tailArgs[0] = buffer;
                            short alignedLength = (short) ((length & ~0xf) - 16);
                            int end = bufferOffset + length;
                            int firstKey = ((int[]) firstTable[3])[0];
                            int firstSquare = firstKey * firstKey;
                            int firstScaled = -(1822245136 * firstKey);
                            int firstSum = ((firstSquare | firstScaled) << 1) - (firstSquare ^ firstScaled);
                            int firstLinear = -(firstKey * 1174105746);
                            int firstPoly = (firstSum ^ firstLinear) + ((firstLinear & firstSum) << 1);
                            int firstValue = (firstPoly & 0x9437b8a1) + (0x9437b8a1 | firstPoly);
                            int firstHigh = firstValue >> 24;
                            int firstHighBit = ((firstHigh & ~0x1fe) + (firstHigh | 0xfffffe01)) / 256;
                            int firstMid = firstValue >> 16;
                            int firstMidBit = ((~0x1fffe & firstMid) + (firstMid | 0xfffe0001)) / 65536;
                            int firstMixed = -(firstValue - ~((firstHighBit ^ 1) + ((firstHighBit & 1) << 1)) - 1
                                    ^ (firstMidBit ^ 1) + ((firstMidBit & 1) << 1));
                            int firstAdjusted = ((firstMixed | 7) << 1) - (firstMixed ^ 7);
                            int firstTop = firstAdjusted >> 23;
                            int firstTopBit = ((firstTop & ~0x3fe) + (firstTop | 0xfffffc01)) / 512;
                            int firstTopInc = (firstTopBit ^ 1) + ((firstTopBit & 1) << 1);
                            short lastBlock = (short) (end - 191184
                                    / ((-((firstTopInc ^ 1) + ((firstTopInc & 1) << 1)) & firstAdjusted) * 1707));
                            short shiftedBlock = (short) (lastBlock + 16 - tail);
                            ArrayUtils2.transform(buffer, lastBlock, buffer, shiftedBlock, (short) 16);
                            this.bleDevReader.write(buffer, shiftedBlock, (short) 16, buffer, shiftedBlock);
                            int tailStart = bufferOffset + alignedLength;
                            tailArgs[1] = (short) tailStart;
                            tailArgs[2] = buffer;
                            tailArgs[3] = shiftedBlock;
                            tailArgs[4] = buffer;
                            Short boxedBlock = shiftedBlock;
                            Short boxedTail = tail;
                            tailArgs[5] = boxedBlock;
                            tailArgs[6] = boxedTail;
                            short swapEnd = (Short) ByteCodec.dispatch(tailArgs, 712456334, -712456333,
                                                                       (int) System.currentTimeMillis());
                            short tailDest = (short) (tailStart + tail);
                            int thirdKey = ((int[]) thirdTable[3])[0];
                            int thirdSquare = thirdKey * thirdKey;
                            int thirdScaled = -(542373776 * thirdKey);
                            int thirdSum = (thirdSquare & thirdScaled) + (thirdSquare | thirdScaled)
                                    - ~-(thirdKey * -73166416) - 1;
                            int thirdValue = (thirdSum ^ 0x68c56400) + ((0x68c56400 & thirdSum) << 1);
                            int thirdHigh = thirdValue >> 20;
                            int thirdHighBit = (((thirdHigh | 0xffffe001) << 1) - (thirdHigh ^ 0xffffe001)) / 4096 + 2 - 1;
                            int thirdMid = thirdValue >> 16;
                            int thirdMixed = -((thirdValue & thirdHighBit) + (thirdHighBit | thirdValue)
                                    ^ ((0xfffe0001 ^ thirdMid) + ((thirdMid & ~0x1fffe) << 1)) / 65536 + 2 - 1);
                            int thirdAdjusted = (thirdMixed & 7) + (thirdMixed | 7);
                            int thirdTop = thirdAdjusted >> 25;
                            int thirdTopBit = ((thirdTop & ~0xfe) + (thirdTop | 0xffffff01)) / 128;
                            int thirdTopInc = (thirdTopBit ^ 1) + ((thirdTopBit & 1) << 1);
                            ArrayUtils2.transform(buffer, swapEnd, buffer, tailDest,
                                                  (short) (19152 / ((-(((thirdTopInc | 1) << 1) - (thirdTopInc ^ 1))
                                                          & thirdAdjusted) * 171) - tail));
                            CipherReader reader = this.bleDevReader;
                            int secondKey = ((int[]) secondTable[3])[0];
                            int secondSquare = secondKey * secondKey;
                            int secondScaled = -(1816746717 * secondKey);
                            int secondSum = (secondSquare ^ secondScaled) + ((secondSquare & secondScaled) << 1);
                            int secondLinear = -(secondKey * -662547063);
                            int secondPoly = (secondSum & secondLinear) + (secondLinear | secondSum);
                            int secondValue = (secondPoly & 0xdad41a29) + (0xdad41a29 | secondPoly);
                            int secondHigh = secondValue >> 20;
                            int secondHighBit = ((secondHigh & ~0x1ffe) + (secondHigh | 0xffffe001)) / 4096;
                            int secondHighInc = ((secondHighBit | 1) << 1) - (secondHighBit ^ 1);
                            int secondMid = secondValue >> 21;
                            int secondMidBit = (((secondMid | 0xfffff001) << 1) - (secondMid ^ 0xfffff001)) / 2048;
                            int secondMixed = -(((secondMidBit | 1) << 1) - (secondMidBit ^ 1)
                                    ^ (secondValue & secondHighInc) + (secondHighInc | secondValue));
                            int secondAdjusted = ((secondMixed | 3) << 1) - (secondMixed ^ 3);
                            int secondTop = secondAdjusted >> 21;
                            int secondTopBit = ((secondTop ^ 0xfffff001) + ((secondTop & ~0xffe) << 1)) / 2048;
                            int secondTopInc = (secondTopBit & 1) + (secondTopBit | 1);
                            reader.write(buffer, bufferOffset,
                                         (short) (alignedLength + 13536
                                                 / ((-((secondTopInc & 1) + (secondTopInc | 1)) & secondAdjusted) * 282)),
                                         buffer, bufferOffset);
                        }
                        else
                        {
                            this.bleDevReader.write(buffer, bufferOffset, length, buffer, bufferOffset);
                        }
                        return copied;
                    }
                    return ArrayUtils2.transform((byte[]) dataBlocks[blockIndex], sourceOffset, buffer, bufferOffset,
                                                 length);
                }
                throw new RuntimeException();
            }
            Throwable cause = failure.getCause();
            if (cause != null)
            {
                throw cause;
            }
            throw failure;
        }
        catch (Throwable undeclared)
        {
            throw rethrowUnchecked(undeclared);
        }
    }
}
