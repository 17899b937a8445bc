/*
 * Sends analytics HTTP requests through one OkHttp client and returns each response's status code
 * and body as an ApiResult. send logs the call, parses the URL and has buildRequest assemble a
 * JSON request with the caller's headers. It runs the request on the calling thread and passes the
 * response to toResult, which reads the body and has logResponse log it at debug or warn level.
 * Log messages come from decodeString in the companion, which builds text from encoded characters
 * using an alphabet and key produced by reflected static methods whose names come from decodeName.
 * Reflected methods and the logger factory are stored in ReflectionCache.cache under fixed integer
 * keys, so later calls reuse them instead of looking them up again.
 */
package com.assaabloy.mobilekeys.api.analytics.transport

import android.graphics.Color
import android.graphics.ImageFormat
import android.os.Process
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.analytics.impl.error.ProcessingException
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.decode.DecoderState as CipherState2
import okhttp3.Call
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.lang.reflect.Method
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.sign

internal class HttpAnalyticsClient : AnalyticsTransport {

    /**
     * Built once in init and shared by every request, so all calls reuse the same connection pool
     * and settings.
     */
    private val httpClient: OkHttpClient
    private val logger: Log4KeysLogger

    init {
        // The logger factory is resolved reflectively and cached by id.
        logger = try {
            // The factory method is looked up by a fixed key, and a miss loads the owning class
            // through ReflectionCache.loadClass and resolves its public method that takes a Class.
            val cache = ReflectionCache.cache
            var factory = cache[-697036319]
            if (factory == null) {
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val cpuTime = Process.getElapsedCpuTime()
                factory = (ReflectionCache.loadClass(
                    752 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1),
                    (1 - cpuTime.sign).toChar(),
                    (ViewConfiguration.getPressedStateDuration() shr 16) + 43
                ) as Class<*>).getMethod("", Class::class.java)
                // Storing the method lets later instances skip the class load and method lookup.
                cache[-697036319] = factory
            }
            (factory as Method).invoke(null, HttpAnalyticsClient::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Method.invoke wraps anything the target throws in InvocationTargetException, so
            // rethrowing the cause surfaces the original failure, and construction of the client
            // fails with it.
            throw e.cause ?: e
        }

        // This copy of MODERN_TLS is the only connection spec given to the client, so OkHttp
        // refuses plain http URLs with a cleartext error and only TLS connections are made.
        val cSpec = ConnectionSpec.MODERN_TLS.let {
            ConnectionSpec.Builder(it).build()
        }

        // Connect and write wait up to 10 seconds and read up to 20 seconds; redirects, including
        // switches between http and https, are followed before the final response reaches
        // toResult.
        val httpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(10000L, TimeUnit.MILLISECONDS)
            .readTimeout(20000L, TimeUnit.MILLISECONDS)
            .writeTimeout(10000L, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
        httpClientBuilder.connectionSpecs(listOf(cSpec))
        httpClient = httpClientBuilder.build()
    }

    private fun logResponse(url: URL, statusCode: Int, body: String?) {
        // Only 200, 201, 202 and 204 count as success; any other code, including other 2xx codes
        // such as 206 or a redirect that was not followed, is logged as a warning.
        val isError = when (statusCode) {
            HttpURLConnection.HTTP_OK -> false
            HttpURLConnection.HTTP_CREATED -> false
            HttpURLConnection.HTTP_ACCEPTED -> false
            HttpURLConnection.HTTP_NO_CONTENT -> false
            else -> true
        }
        if (isError != true) {
            // The decoded format string arrives in slot 0 of the array; the debug branch passes
            // status, URL and body in that order, while the warn branch passes URL first, so each
            // format must match its own argument order.
            val parcelableData = arrayOfNulls<Any>(1)
            decodeString(
                (79 - ExpandableListView.getPackedPositionType(0L)).toByte(),
                "",
                TextUtils.indexOf("", '0', 0, 0) + 40,
                parcelableData
            )
            logger.debug((parcelableData[0] as String).intern(), statusCode, url.toString(), body)
        } else {
            val parcelableData = arrayOfNulls<Any>(1)
            decodeString(
                (57 - View.MeasureSpec.getMode(0)).toByte(),
                "",
                ViewConfiguration.getZoomControlsTimeout().sign + 77,
                parcelableData
            )
            logger.warn((parcelableData[0] as String).intern(), url.toString(), statusCode, body)
        }
    }

    /**
     * Reads the whole body into memory as a string, which also consumes and closes it; a response
     * with no body yields a null body in the result.
     */
    private fun toResult(response: Response, url: URL): ApiResult {
        val statusCode = response.code
        val body = response.body?.string()
        logResponse(url, statusCode, body)
        return ApiResult(statusCode, body)
    }

    /**
     * Returns an unexecuted Call, leaving it to send to decide when and how it runs.
     */
    private fun buildRequest(
        method: AnalyticsTransport.HttpMethod,
        url: URL,
        body: String?,
        headers: Map<String, String>
    ): Call {
        val httpRequestBuilder = Request.Builder().url(url)

        val parcelableData = arrayOfNulls<Any>(1)
        decodeString(
            (62 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toByte(),
            "",
            11 - MotionEvent.axisFromString(""),
            parcelableData
        )
        val str2 = (parcelableData[0] as String).intern()
        val parcelableData2 = arrayOfNulls<Any>(1)
        decodeString(
            (47 - TextUtils.getTrimmedLength("")).toByte(),
            "",
            16 - View.getDefaultSize(0, 0),
            parcelableData2
        )
        // Fixed headers go in before the caller's headers, and addHeader appends rather than
        // replaces, so a caller header with the same name adds a second value.
        httpRequestBuilder.addHeader("Content-Type", "application/json")

        val parcelableData3 = arrayOfNulls<Any>(1)
        decodeString(
            (TextUtils.getCapsMode("", 0, 0) + 49).toByte(),
            "",
            TextUtils.indexOf("", '0', 0, 0) + 7,
            parcelableData3
        )
        val str3 = (parcelableData3[0] as String).intern()
        val parcelableData4 = arrayOfNulls<Any>(1)
        decodeString(
            (47 - (ViewConfiguration.getScrollBarSize() shr 8)).toByte(),
            "",
            View.resolveSize(0, 0) + 16,
            parcelableData4
        )
        httpRequestBuilder.addHeader("Accept", "application/json")

        for ((key, value) in headers) {
            httpRequestBuilder.addHeader(key, value)
        }
        // GET never carries a body because OkHttp rejects one there. Every other method gets a
        // body, since OkHttp rejects POST and similar methods without one. For example, a POST
        // with a null or empty body sends a zero-length body.
        val requestBody: RequestBody? = when (method) {
            AnalyticsTransport.HttpMethod.GET -> null
            else -> if (body.isNullOrEmpty()) {
                ByteArray(0).toRequestBody()
            } else {
                // The String overload encodes as UTF-8 and sets no media type, so the content type
                // comes only from the header above.
                body.toRequestBody()
            }
        }
        // The enum constant's name is sent verbatim as the HTTP verb.
        httpRequestBuilder.method(method.name, requestBody)

        val request = httpRequestBuilder.build()
        return httpClient.newCall(request)
    }

    /**
     * Blocks the calling thread until the response arrives or a timeout fires.
     */
    @Throws(ProcessingException::class)
    override fun send(
        urlString: String,
        body: String?,
        method: AnalyticsTransport.HttpMethod,
        headers: Map<String, String>
    ): ApiResult {
        val parcelableData = arrayOfNulls<Any>(1)
        decodeString(
            (TextUtils.lastIndexOf("", '0', 0) + 87).toByte(),
            "",
            -16777198 - Color.rgb(0, 0, 0),
            parcelableData
        )
        logger.debug((parcelableData[0] as String).intern(), method.name, urlString)
        // Any Exception, such as a malformed URL or an I/O timeout, is rethrown as
        // ProcessingException with the original message and cause; Errors pass through unwrapped.
        try {
            val url = URL(urlString)
            val request = buildRequest(method, url, body, headers)
            return toResult(request.execute(), url)
        } catch (ex: Exception) {
            throw ProcessingException(ex.message, ex)
        }
    }

    companion object {
        /**
         * Step bytes for decodeName; only read when it builds names longer than one character.
         */
        private var nameData: ByteArray = byteArrayOf()
        /**
         * While this is empty, decodeString returns an empty string without touching its input.
         */
        private var cipherAlphabet: CharArray = charArrayOf()
        /**
         * Passed through the same reflected mapping as the alphabet to give the grid width used as
         * key.
         */
        private var cipherKey: Char = '\u556e'

        // Decodes a protected string and stores the result in out[0].
        private fun decodeString(offset: Byte, encoded: String?, length: Int, out: Array<Any?>) {
            if (cipherAlphabet.isEmpty()) {
                out[0] = ""
                return
            }
            val input = encoded?.toCharArray()
            val state = CipherState2()
            val cache = ReflectionCache.cache

            // The working alphabet is built fresh on each call by mapping every source character
            // through the cached reflected method.
            val source = cipherAlphabet
            val alphabet = CharArray(source.size)
            for (index in source.indices) {
                val sourceChar = source[index]
                val mappedChar = try {
                    var method = cache[-1133624659]
                    if (method == null) {
                        val groupPosition = ExpandableListView.getPackedPositionForGroup(0)
                        val owner = ReflectionCache.loadClass(
                            1653 - (ViewConfiguration.getDoubleTapTimeout() shr 16),
                            (groupPosition.sign + 62041).toChar(),
                            (ViewConfiguration.getWindowTouchSlop() shr 8) + 18
                        ) as Class<*>
                        val name = arrayOfNulls<Any>(1)
                        // decodeName with seed 0 yields a one-character method name.
                        decodeName(0, 0, 3, name)
                        method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                        cache[-1133624659] = method
                    }
                    (method as Method).invoke(null, sourceChar.code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                alphabet[index] = mappedChar
            }

            val key = try {
                // Uses the same cache key as the loop, which has already run at least once because
                // the alphabet is non-empty, so this lookup normally hits.
                var method = cache[-1133624659]
                if (method == null) {
                    val owner = ReflectionCache.loadClass(
                        (ViewConfiguration.getTapTimeout() shr 16) + 1653,
                        (ImageFormat.getBitsPerPixel(0) + 62042).toChar(),
                        Color.green(0) + 18
                    ) as Class<*>
                    val name = arrayOfNulls<Any>(1)
                    decodeName(0, 0, 3, name)
                    method = owner.getMethod(name[0] as String, Int::class.javaPrimitiveType)
                    cache[-1133624659] = method
                }
                ((method as Method).invoke(null, cipherKey.code) as Char).code
            } catch (e: Throwable) {
                throw e.cause ?: e
            }

            // With an odd length the last character is decoded on its own. For length 5,
            // pairLength is 4, decoded[4] is input[4] minus offset, and the pairs are (0,1) and
            // (2,3).
            val decoded = CharArray(length)
            val pairLength: Int
            if (length % 2 != 0) {
                pairLength = length - 1
                decoded[pairLength] = (input!![pairLength].code - offset).toChar()
            } else {
                pairLength = length
            }

            // Characters are decoded pairwise against the key-sized alphabet grid.
            if (pairLength > 1) {
                state.position = 0
                while (true) {
                    var position = state.position
                    if (position >= pairLength) {
                        break
                    }
                    val first = input!![position]
                    state.first = first
                    val second = input[position + 1]
                    state.second = second
                    // A pair of identical characters cannot be placed on the grid, so each is only
                    // shifted back by offset.
                    if (first == second) {
                        decoded[position] = (first.code - offset).toChar()
                        position++
                        decoded[position] = (second.code - offset).toChar()
                    } else {
                        // The reflected method receives the shared state and the key; its result
                        // is compared with the second column read back from state after the call.
                        val computedColumn = try {
                            var method = cache[-161983611]
                            if (method == null) {
                                val owner = ReflectionCache.loadClass(
                                    (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 1097,
                                    (-16777216 - Color.rgb(0, 0, 0)).toChar(),
                                    19 - KeyEvent.normalizeMetaState(0)
                                ) as Class<*>
                                val name = arrayOfNulls<Any>(1)
                                decodeName(0, 0, 0, name)
                                val intType = Int::class.javaPrimitiveType
                                method = owner.getMethod(
                                    name[0] as String,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java, Any::class.java, intType,
                                    Any::class.java
                                )
                                cache[-161983611] = method
                            }
                            (method as Method).invoke(
                                null,
                                state, state, key,
                                state, state, key,
                                state, state, key,
                                state, state, key,
                                state
                            ) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        val secondColumn = state.secondColumn
                        // On a match, a second reflected call gives the first alphabet index, and
                        // the second index is row times key plus column.
                        if (computedColumn == secondColumn) {
                            val firstIndex = try {
                                var method = cache[-1075289698]
                                if (method == null) {
                                    val cpuTime = Process.getElapsedCpuTime()
                                    val owner = ReflectionCache.loadClass(
                                        cpuTime.sign + 1570,
                                        ((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 58191).toChar(),
                                        26 - Color.green(0)
                                    ) as Class<*>
                                    val name = arrayOfNulls<Any>(1)
                                    decodeName(0, 0, 1, name)
                                    val intType = Int::class.javaPrimitiveType
                                    method = owner.getMethod(
                                        name[0] as String,
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, Any::class.java, intType, intType,
                                        Any::class.java, intType, Any::class.java
                                    )
                                    cache[-1075289698] = method
                                }
                                (method as Method).invoke(
                                    null,
                                    state, state, key, key,
                                    state, state, key, key,
                                    state, key, state
                                ) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondIndex = state.secondRow * key + state.secondColumn
                            val at = state.position
                            decoded[at] = alphabet[firstIndex]
                            decoded[at + 1] = alphabet[secondIndex]
                        } else {
                            val firstRow = state.firstRow
                            val secondRow = state.secondRow
                            // For two characters in the same row, both columns move one step left
                            // and wrap. With key 5, column 0 becomes (0+5-1)%5 = 4 and column 3
                            // becomes 2.
                            if (firstRow == secondRow) {
                                val shiftedFirst = (state.firstColumn + key - 1) % key
                                state.firstColumn = shiftedFirst
                                val shiftedSecond = (secondColumn + key - 1) % key
                                state.secondColumn = shiftedSecond
                                val at = state.position
                                decoded[at] = alphabet[firstRow * key + shiftedFirst]
                                decoded[at + 1] = alphabet[secondRow * key + shiftedSecond]
                            } else {
                                // For different rows and columns, the columns are swapped. With
                                // key 5, first at row 1 column 3 and second at row 2 column 0 give
                                // alphabet[1*5+0] = alphabet[5] and alphabet[2*5+3] =
                                // alphabet[13].
                                val secondIndex = secondRow * key + state.firstColumn
                                val at = state.position
                                decoded[at] = alphabet[firstRow * key + secondColumn]
                                decoded[at + 1] = alphabet[secondIndex]
                            }
                        }
                    }
                    // Advances to the next pair; position always stays even, so the loop stops
                    // exactly at pairLength.
                    state.position += 2
                }
            }
            // The final XOR applies to every character, including the unpaired last one and the
            // identical pairs.
            for (index in 0 until length) {
                decoded[index] = (decoded[index].code xor 0x359a).toChar()
            }
            out[0] = String(decoded)
        }

        // Decodes a reflective method name and stores it in out[0].
        private fun decodeName(seed: Int, step: Byte, shift: Short, out: Array<Any?>) {
            // With step 0 the index starts at 3 and is incremented before each read, so the first
            // data byte used is nameData[4].
            var index = 3 - step * 3
            val data = nameData
            // The size is 1 minus three times seed, so seed must be 0 or below; every call here
            // passes 0, giving a single byte.
            val size = 1 - seed * 3
            // The first byte is 115 minus shift; shift 3, for example, gives 112.
            var current = 115 - shift
            val bytes = ByteArray(size)
            val last = size - 1
            var position = 0
            while (true) {
                // The name is complete when the last slot is written, so a one-byte name never
                // reads nameData.
                bytes[position] = current.toByte()
                if (position == last) {
                    // Each byte becomes one char with a zero high byte.
                    out[0] = String(CharArray(bytes.size) { (bytes[it].toInt() and 0xff).toChar() })
                    return
                }
                index++
                position++
                current = -data[index] + current
            }
        }
    }
}
