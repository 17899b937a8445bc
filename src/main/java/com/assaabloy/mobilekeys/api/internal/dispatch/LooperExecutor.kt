/*
 * Runs a dedicated worker thread with its own Android Looper and exposes it as a
 * HandlerDispatcher-based executor. create builds the executor and starts the worker, then spins
 * until the worker has prepared its looper, assigned the inherited handler and released a
 * semaphore. Most scheduling methods forward straight to the superclass, while runOrPostAtFront,
 * repostAtFront and remove go through static dispatch helpers and private instance wrappers that
 * make the super call. Cancelling queues a QuitLoopTask that quits the looper. The companion
 * objects also invoke methods reflectively through a shared cache and rebuild log messages and
 * method names from enciphered character and byte data.
 */
package com.assaabloy.mobilekeys.api.internal.dispatch

import android.os.Handler
import android.os.Looper
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState2
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as DecodeState
import java.lang.reflect.Method
import java.util.concurrent.Semaphore

/**
 * A lightweight executor implementation for Looper threads.
 */
class LooperExecutor private constructor(name: String) : HandlerDispatcher() {

    /**
     * The thread is only built here and is not started until startThread runs, so everything its
     * run method touches is set up by then.
     */
    private val workerThread: Thread = object : Thread() {
        override fun run() {
            Looper.prepare()
            // The Handler is created after Looper.prepare, so it binds to this worker's looper
            // rather than the caller's, and the semaphore is released only after handler is
            // assigned.
            handler = Handler()
            startSignal.release()
            // Looper.loop blocks and processes messages until the looper is quit, which only
            // QuitLoopTask does here.
            Looper.loop()
        }
    }

    /**
     * The semaphore starts with zero permits, so tryAcquire in startThread fails until the worker
     * calls release once.
     */
    private val startSignal: Semaphore

    /**
     * startSignal is assigned in this init block after workerThread is created, which is fine
     * because run only reads it after start.
     */
    init {
        startSignal = Semaphore(0)
        workerThread.name = name
    }

    public override fun isCancelled(): Boolean {
        return super.isCancelled()
    }

    public override fun post(runnable: Runnable): Boolean {
        return super.post(runnable)
    }

    public override fun postDelayed(runnable: Runnable, delay: Long): Boolean {
        return super.postDelayed(runnable, delay)
    }

    /**
     * The arguments are packed as [this, runnable] because the static helper reads the executor
     * from index 0 and the runnable from index 1.
     */
    public override fun runOrPostAtFront(runnable: Runnable): Boolean {
        return dispatchSuperB(arrayOf(this, runnable))
    }

    /**
     * This reaches super.repostAtFront by way of dispatchSuperC and superCancel2.
     */
    public override fun repostAtFront(runnable: Runnable): Boolean {
        return dispatchSuperC(arrayOf(this, runnable))
    }

    /**
     * This reaches super.remove by way of dispatchSuperD and superRemove.
     */
    public override fun remove(runnable: Runnable): Boolean {
        return dispatchSuperD(arrayOf(this, runnable))
    }

    /**
     * The quit request is queued like any other message, so messages already due ahead of it run
     * first, and Looper.quit then drops whatever is still pending.
     */
    public override fun onCancelled() {
        handler!!.post(QuitLoopTask(this))
    }

    public override fun cancelAll(): Boolean {
        return super.cancelAll()
    }

    public override fun cancel(runnable: Runnable): Boolean {
        return super.cancel(runnable)
    }

    public override fun repostDelayed(runnable: Runnable, delay: Long): Boolean {
        return super.repostDelayed(runnable, delay)
    }

    public override fun isOnHandlerThread(): Boolean {
        return super.isOnHandlerThread()
    }

    /**
     * Must run exactly once, right after construction, because a Thread cannot be started twice;
     * on return handler is non-null, so posting works at once.
     */
    private fun startThread(): LooperExecutor {
        workerThread.start()

        // Spins until the worker thread has created its handler.
        while (handler == null) {
            // Each failed tryAcquire logs a warning and the loop retries without sleeping; a
            // successful one uses up the single permit, and handler is already set by then, so the
            // loop ends.
            if (!startSignal.tryAcquire()) {
                val message = arrayOfNulls<Any>(1)
                decodeString(28, 0, 701.toChar(), message)
                getLogger().warn((message[0] as String).intern())
            }
        }

        return this
    }

    /**
     * Private wrappers are needed because a super call can only be made from the instance, not
     * from the companion's static helpers.
     */
    private fun superPostAtFront(runnable: Runnable): Boolean {
        return super.runOrPostAtFront(runnable)
    }

    private fun superRemove(runnable: Runnable): Boolean {
        return super.remove(runnable)
    }

    /**
     * Despite the name, this calls super.repostAtFront.
     */
    private fun superCancel2(runnable: Runnable): Boolean {
        return super.repostAtFront(runnable)
    }

    /**
     * Logs a message and quits the looper of the executor's worker thread.
     */
    class QuitLoopTask(private val executor: LooperExecutor) : Runnable {

        /**
         * Every exception is caught and dropped, including one from a null handler, so a failed
         * quit leaves the looper running and never reaches the thread that posted it.
         */
        override fun run() {
            try {
                val logger = getLogger()
                val message = arrayOfNulls<Any>(1)
                decodeMessage(126, "", 11, message)
                logger.debug((message[0] as String).intern())
                executor.handler!!.looper.quit()
            } catch (e: Exception) {
                return
            }
        }

        companion object {

            /**
             * These static keys are filled once by the companion init block, which runs before
             * decodeMessage or decodeName can be called.
             */
            private var nameKeyBytes: ByteArray? = null
            private var cipherTable: CharArray? = null
            private var cipherKey = '\u0000'

            init {
                initNameKey()
                cipherTable = CharArray(0)
                cipherKey = '\u556c'
            }

            @JvmStatic
            fun initNameKey() {
                nameKeyBytes = ByteArray(0)
            }

            // Decodes an enciphered message: character pairs are substituted through the decoded
            // table, an odd trailing character is shifted, and every character is XOR-ed at the end.
            private fun decodeMessage(shift: Byte, text: String?, length: Int, os: Array<Any?>) {
                // With an empty table the output is the empty string and no reflective calls are
                // made.
                if (cipherTable!!.isEmpty()) {
                    os[0] = ""
                    return
                }
                val chars = text?.toCharArray()
                val state = CipherState2()
                // Each table entry and the key are passed through the same cached reflective
                // char-to-char method, so the table holds mapped characters from here on.
                var table = cipherTable
                if (table != null) {
                    val decodedTable = CharArray(table.size)
                    for (index in table.indices) {
                        decodedTable[index] = invokeReflective(arrayOf<Any?>(table[index].code), -1133624659) {
                            val type = ReflectionCache.resolveClass(1653, 62041.toChar(), 18) as Class<*>
                            val name = arrayOfNulls<Any>(1)
                            decodeName(0, 3, 0, name)
                            type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        } as Char
                    }
                    table = decodedTable
                }
                val key = (invokeReflective(arrayOf<Any?>(cipherKey.code), -1133624659) {
                    val type = ReflectionCache.resolveClass(1653, 62041.toChar(), 18) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeName(0, 3, 0, name)
                    type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                } as Char).code
                val result = CharArray(length)
                val pairEnd: Int
                // For an odd length the last character is not part of any pair and only has shift
                // subtracted, so a length of 5 gives pairEnd 4 and pairs at 0 and 2.
                if (length % 2 != 0) {
                    pairEnd = length - 1
                    result[pairEnd] = (chars!![pairEnd].code - shift).toChar()
                } else {
                    pairEnd = length
                }
                if (pairEnd > 1) {
                    state.position = 0
                    while (state.position < pairEnd) {
                        var pos = state.position
                        state.first = chars!![pos]
                        state.second = chars[pos + 1]
                        // Two equal characters in a pair are not looked up in the table; each just
                        // has shift subtracted.
                        if (state.first == state.second) {
                            result[pos] = (state.first.code - shift).toChar()
                            pos++
                            result[pos] = (state.second.code - shift).toChar()
                        } else {
                            // The reflective call fills the row and column fields of state from
                            // the pair, and its result is compared with firstColumn to choose the
                            // case.
                            val column = invokeReflective(arrayOf<Any?>(state, state, key, state, state, key,
                                    state, state, key, state, state, key, state), -161983611) {
                                val type = ReflectionCache.resolveClass(1097, 0.toChar(), 19) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(0, 0, 0, name)
                                val objectType = Any::class.java
                                val intType = Int::class.javaPrimitiveType
                                type.getMethod(name[0] as String, objectType, objectType, intType, objectType,
                                        objectType, intType, objectType, objectType, intType, objectType,
                                        objectType, intType, objectType)
                            } as Int
                            val firstColumn = state.firstColumn
                            if (column == firstColumn) {
                                val tableIndex = invokeReflective(arrayOf<Any?>(state, state, key, key, state,
                                        state, key, key, state, key, state), -1075289698) {
                                    val type = ReflectionCache.resolveClass(1571, 58191.toChar(), 26) as Class<*>
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(0, 1, 0, name)
                                    val objectType = Any::class.java
                                    val intType = Int::class.javaPrimitiveType
                                    type.getMethod(name[0] as String, objectType, objectType, intType, intType,
                                            objectType, objectType, intType, intType, objectType, intType,
                                            objectType)
                                } as Int
                                // Table positions are row * key + column, so with key 5, row 2 and
                                // column 3 the index is 13.
                                val secondIndex = state.secondRow * key + state.firstColumn
                                val current = state.position
                                result[current] = table!![tableIndex]
                                result[current + 1] = table[secondIndex]
                            } else {
                                val firstRow = state.firstRow
                                val secondRow = state.secondRow
                                // When both characters share a row, each column moves back one
                                // with wrap-around: with key 5, column 0 becomes (0 + 5 - 1) % 5 =
                                // 4 and column 3 becomes 2.
                                if (firstRow == secondRow) {
                                    val newSecondColumn = (state.secondColumn + key - 1) % key
                                    state.secondColumn = newSecondColumn
                                    val newFirstColumn = (firstColumn + key - 1) % key
                                    state.firstColumn = newFirstColumn
                                    val current = state.position
                                    result[current] = table!![firstRow * key + newSecondColumn]
                                    result[current + 1] = table[secondRow * key + newFirstColumn]
                                } else {
                                    // In the remaining case the rows and columns are read without
                                    // change and looked up directly.
                                    val secondIndex = secondRow * key + state.secondColumn
                                    val current = state.position
                                    result[current] = table!![firstRow * key + firstColumn]
                                    result[current + 1] = table[secondIndex]
                                }
                            }
                        }
                        // The position moves by two because each step writes two output
                        // characters.
                        state.position += 2
                    }
                }
                for (index in 0 until length) {
                    result[index] = (result[index].code xor 0x359a).toChar()
                }
                os[0] = String(result)
            }

            // Builds a reflective method name from the name key bytes.
            private fun decodeName(offsetSeed: Int, key: Short, length: Int, os: Array<Any?>) {
                // The output is length * 3 + 1 bytes; the first byte comes from 115 - key, and
                // each later byte adds the next key byte to a running value.
                var offset = 4 - offsetSeed * 2
                val k = nameKeyBytes
                val size = length * 3 + 1
                var value = 115 - key
                val decoded = ByteArray(size)
                var pos = -1
                val last = size - 1
                // With no key bytes the start value becomes offset + last and offset moves on by
                // one; the loop then reaches k!! only if more than one byte is needed.
                if (k == null) {
                    value = offset + last
                    offset++
                }
                while (true) {
                    pos++
                    decoded[pos] = value.toByte()
                    if (pos == last) {
                        os[0] = String(decoded, Charsets.ISO_8859_1)
                        return
                    }
                    // Byte addition wraps through toByte, so the running Int can go past 255 and
                    // only its low eight bits are stored.
                    value += k!![offset]
                    offset++
                }
            }
        }
    }

    companion object {

        private var stringKeyOffset = 0
        private var counterA = 0
        private var counterB = 1
        private var sequenceA = 0
        private var sequenceB = 1
        private var dataChars: CharArray? = null
        private var dataSeed = 0L
        private var stringKeyBytes: ByteArray? = null
        private val logger: Log4KeysLogger

        /**
         * The keys are set before the logger is fetched because the logger comes from a reflective
         * call, and startThread's warning path reads dataChars through decodeString.
         */
        init {
            initStringKey()
            counterA = 0
            counterB = 1
            sequenceA = 0
            sequenceB = 1
            initDataKeys()
            logger = invokeReflective(arrayOf<Any?>(LooperExecutor::class.java), -697036319) {
                (ReflectionCache.resolveClass(752, 0.toChar(), 43) as Class<*>).getMethod("", Class::class.java)
            } as Log4KeysLogger
        }

        @JvmStatic
        fun create(name: String): LooperExecutor {
            // Construction and start are chained, so callers never see an executor whose worker
            // has not yet created its handler.
            return LooperExecutor(name).startThread()
        }

        @JvmStatic
        fun initStringKey() {
            stringKeyBytes = ByteArray(0)
            stringKeyOffset = 218
        }

        @JvmStatic
        fun initDataKeys() {
            dataChars = CharArray(0)
            dataSeed = 5139769989936793077L
        }

        // Looks the method up on first use, caches it and invokes it statically; a failure is
        // rethrown as its cause when it has one.
        private fun invokeReflective(args: Array<Any?>, key: Int, lookup: () -> Method): Any? {
            // The cache is keyed by the given integer, so two different lookups must never share a
            // key, or the first Method cached would be invoked for both.
            try {
                val cache = ReflectionCache.methodCache
                var method = cache[key]
                if (method == null) {
                    method = lookup()
                    cache[key] = method
                }
                // Passing null as the receiver means every cached Method is called as a static
                // method.
                return (method as Method).invoke(null, *args)
            } catch (t: Throwable) {
                // Reflection wraps exceptions from the target, so the cause is rethrown when
                // present and callers see the original exception.
                throw t.cause ?: t
            }
        }

        // Decodes a string from the data chars starting at the given offset.
        private fun decodeString(length: Int, offset: Int, xorKey: Char, os: Array<Any?>) {
            // With no data characters the output is the empty string and no reflective calls are
            // made.
            if (dataChars!!.isEmpty()) {
                os[0] = ""
                return
            }
            val state = DecodeState()
            val longs = LongArray(length)
            state.position = 0
            // Nothing in this loop body changes state.position directly, so the loop ends only
            // because the last reflective call moves it forward.
            while (state.position < length) {
                val index = state.position
                val ch = dataChars!![offset + index]
                // Each data character is read at offset + index, so the caller must make sure
                // offset + length fits within dataChars.
                val fromChar = invokeReflective(arrayOf<Any?>(ch.code), -1082056856) {
                    val type = ReflectionCache.resolveClass(1908, 0.toChar(), 20) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, 1, 0, name)
                    type.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                } as Long
                // The decoded value depends on the character, its index, dataSeed and xorKey, so
                // the same character decodes differently at different positions.
                val decoded = invokeReflective(
                    arrayOf<Any?>(fromChar, index.toLong(), dataSeed, xorKey.code), 1116823229) {
                    val longType = Long::class.javaPrimitiveType
                    (ReflectionCache.resolveClass(472, 0.toChar(), 53) as Class<*>)
                        .getMethod("", longType, longType, longType, Int::class.javaPrimitiveType)
                } as Long
                longs[index] = decoded
                invokeReflective(arrayOf<Any?>(state, state), -1046026790) {
                    val type = ReflectionCache.resolveClass(2027, 59588.toChar(), 20) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, 0, 0, name)
                    type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                }
            }

            // The position is reset, and the second pass again relies on the reflective call to
            // advance it.
            val result = CharArray(length)
            state.position = 0
            while (state.position < length) {
                // Only the low 16 bits survive the narrowing, so 0x12345L becomes the character
                // 0x2345.
                result[state.position] = longs[state.position].toInt().toChar()
                invokeReflective(arrayOf<Any?>(state, state), -1046026790) {
                    val type = ReflectionCache.resolveClass(2027, 59588.toChar(), 20) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeBytes(0, 0, 0, name)
                    type.getMethod(name[0] as String, Any::class.java, Any::class.java)
                }
            }
            os[0] = String(result)
        }

        // Builds a reflective method name from the string key bytes.
        private fun decodeBytes(length: Int, key: Short, shift: Short, os: Array<Any?>) {
            // The output is length * 2 + 1 bytes; the first byte is 110 - key * 3, and each later
            // byte adds the next key byte to a running value.
            var offset = 4 - shift * 4
            var value = 110 - key * 3
            val k = stringKeyBytes
            val size = length * 2 + 1
            val decoded = ByteArray(size)
            var pos = 0
            // With no key bytes, offset moves on by one and size is added to the start value; k!!
            // is reached only when more than one byte is needed.
            if (k == null) {
                offset++
                value += size
            }
            while (true) {
                decoded[pos] = value.toByte()
                // The byte is stored before the size check, so a size of 1 returns at once without
                // reading any key byte.
                if (++pos == size) {
                    os[0] = String(decoded, Charsets.ISO_8859_1)
                    return
                }
                val b = k!![offset]
                offset++
                value += b
            }
        }

        @JvmStatic
        fun getLogger(): Log4KeysLogger {
            return logger
        }

        /**
         * args must hold the executor at index 0 and the runnable at index 1, or the casts throw
         * ClassCastException.
         */
        private fun dispatchSuperB(os: Array<Any?>): Boolean {
            return (os[0] as LooperExecutor).superPostAtFront(os[1] as Runnable)
        }

        private fun dispatchSuperD(os: Array<Any?>): Boolean {
            return (os[0] as LooperExecutor).superRemove(os[1] as Runnable)
        }

        private fun dispatchSuperC(os: Array<Any?>): Boolean {
            return (os[0] as LooperExecutor).superCancel2(os[1] as Runnable)
        }

        @JvmStatic
        fun getStartSignal(executor: LooperExecutor): Semaphore {
            return executor.startSignal
        }

        /**
         * For example, selector 0 and flags1 2 add up to 2 and reach repostAtFront, while any sum
         * other than 1 or 2 ends in remove.
         */
        @JvmStatic
        fun dispatch(args: Array<Any?>, selector: Int, flags1: Int, flags2: Int): Any? {
            // The branch depends only on the sum of the first two values.
            when (selector + flags1) {
                // A sum of 1 runs the runnable or posts it at the front of the queue through
                // runOrPostAtFront.
                1 -> return dispatchSuperB(args)
                2 -> return dispatchSuperC(args)
                else -> return dispatchSuperD(args)
            }
        }
    }
}
