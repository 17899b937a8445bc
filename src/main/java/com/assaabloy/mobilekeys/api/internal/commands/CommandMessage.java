/*
 * Builds a sorted map of endpoint properties describing the app configuration, the device, the
 * endpoint and its secure element. collectProperties unpacks a bundle and hands its three parts to
 * buildEndpointProperties, which creates one TreeMap and passes it to each filler in a fixed
 * order: application ids, custom application properties, device values, endpoint info, then
 * secure-element values. Because each step writes into the same map, a later put for a key
 * replaces an earlier one. Every method also updates the shared static counters. decryptString and
 * decodeName turn int and byte tables into strings, using round keys and static methods looked up
 * by reflection and cached in ReflectionCache.methodCache.
 */
package com.assaabloy.mobilekeys.api.internal.commands;

import android.graphics.ImageFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.credentials.PreferenceStore;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.api.internal.decode.BlockCipher;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

public final class CommandMessage {

	/**
	 * Byte deltas read by decodeName starting at offset*2+4; initNameTable sets it to an empty
	 * array, and a null table makes decodeName take a shifted start.
	 */
	private static byte[] nameTable = null;
	/**
	 * Set to 1 by initNameTable; decryptString passes nameSeed - 1 to decodeName for all three of
	 * its byte arguments.
	 */
	private static int nameSeed;
	/**
	 * Raw round-key source for decryptString; initKeySchedule sets it to an empty array before any
	 * decode can run.
	 */
	private static int[] keySchedule;
	// Counters driving the inserted control-flow branches.
	private static int cipherCounter;
	private static int cipherStep;
	private static int flowCounter;
	private static int flowStep;

	static {
		// The name table and key schedule are both set up here, so decodeName and decryptString
		// never see them before initialization.
		nameSeed = 0;
		initNameTable();
		cipherCounter = 0;
		cipherStep = 1;
		flowCounter = 0;
		flowStep = 1;
		initKeySchedule();
		ImageFormat.getBitsPerPixel(0);
		TextUtils.lastIndexOf("", '0', 0, 0);
		int next = flowCounter + 33;
		flowStep = next % 128;
		if ((next % 2 == 0 ? 0 : 1) != 1) {
			int unused = 61 / 0;
		}
	}

	/**
	 * The three int arguments are ignored; args must be {ApiConfiguration, Map} because
	 * addApplicationIds casts both slots without checking.
	 */
	public static Object getCheckBodyPair(Object[] args, int key, int keyComplement, int time) {
		return addApplicationIds(args);
	}

	/**
	 * Reading the bundle's fields means a null diagnosticsData throws NullPointerException before
	 * any property is gathered.
	 */
	public static Map<EndpointApiProperty, String> collectProperties(EndpointBundle diagnosticsData, ApplicationProperty... customDiagnostics) {
		int next = flowStep + 21;
		flowCounter = next % 128;
		if ((next % 2 != 0 ? 1 : 0) == 1) {
			buildEndpointProperties(diagnosticsData.endpointInfo, diagnosticsData.preferenceStore, diagnosticsData.apiConfiguration, customDiagnostics);
			throw null;
		}
		return buildEndpointProperties(diagnosticsData.endpointInfo, diagnosticsData.preferenceStore, diagnosticsData.apiConfiguration, customDiagnostics);
	}

	/**
	 * Returns a TreeMap, so callers iterate the entries in the natural order of
	 * EndpointApiProperty rather than in insertion order.
	 */
	public static Map<EndpointApiProperty, String> buildEndpointProperties(EndpointInfo endpointInfo, PreferenceStore preferenceStore, ApiConfiguration apiConfiguration, ApplicationProperty[] customDiagnostics) {
		Object[] args = new Object[2];
		args[0] = apiConfiguration;
		TreeMap<EndpointApiProperty, String> treeMap = new TreeMap<>();
		args[1] = treeMap;
		// Application ids are written first and the secure-element values last, so for any shared
		// key the later step's value is the one kept.
		getCheckBodyPair(args, -941667609, 941667609, (int) System.currentTimeMillis());
		addApplicationProperties(customDiagnostics, treeMap);
		addDeviceProperties(preferenceStore, treeMap);
		addEndpointInfo(endpointInfo, treeMap);
		addSecureElementProperties(treeMap);
		int next = flowStep + 17;
		flowCounter = next % 128;
		if ((next % 2 != 0 ? 1 : 0) == 1) {
			throw null;
		}
		return treeMap;
	}

	/**
	 * Adds nothing from the store when it is null; boolean capabilities are stored as the strings
	 * "true" or "false", and getter results, null included, go in unchanged.
	 */
	private static void addDeviceProperties(PreferenceStore preferenceStore, Map<EndpointApiProperty, String> properties) {
		int next = flowCounter + 103;
		flowStep = next % 128;
		if ((next % 2 == 0 ? 1 : 0) != 0) {
			throw null;
		}
		if (preferenceStore != null) {
			properties.put(EndpointApiProperty.OS_VERSION, preferenceStore.getOsVersion());
			properties.put(EndpointApiProperty.PUSH_PROVIDER, preferenceStore.getPushProvider());
			properties.put(EndpointApiProperty.BLE_CAPABILITY, Boolean.toString(preferenceStore.isBleCapable()));
			properties.put(EndpointApiProperty.HCE_CAPABILITY, Boolean.toString(preferenceStore.isHceCapable()));
			// NFC capability is written as "false" whatever the store reports.
			properties.put(EndpointApiProperty.NFC_CAPABILITY, Boolean.toString(false));
			properties.put(EndpointApiProperty.OPEN_MOBILE_API, preferenceStore.getAlias());
			properties.put(EndpointApiProperty.DEVICE_MANUFACTURER, preferenceStore.getDeviceManufacturer());
			properties.put(EndpointApiProperty.DEVICE_MODEL, preferenceStore.getDeviceModel());
			properties.put(EndpointApiProperty.SIM_OPERATOR, preferenceStore.getSimOperator());
			properties.put(EndpointApiProperty.ROOT_DETECTED, Boolean.toString(preferenceStore.isRootDetected()));
			properties.put(EndpointApiProperty.MOBILE_SDK_VERSION, preferenceStore.getMobileSdkVersion());
			properties.put(EndpointApiProperty.ACCESS_TOKEN, preferenceStore.getAccessToken());
		}
		int after = flowCounter + 65;
		flowStep = after % 128;
		if (after % 2 == 0) {
			throw null;
		}
	}

	private static void addApiConfiguration(ApiConfiguration configuration, Map<EndpointApiProperty, String> properties) {
		getCheckBodyPair(new Object[]{configuration, properties}, -941667609, 941667609, (int) System.currentTimeMillis());
	}

	public static void initKeySchedule() {
		keySchedule = new int[]{};
	}

	/**
	 * A null info contributes nothing; algorithm ids are stored as decimal strings from
	 * algorithmId().
	 */
	private static void addEndpointInfo(EndpointInfo info, Map<EndpointApiProperty, String> properties) {
		int step = CommandMessage.flowStep;
		int next = step + 19;
		flowCounter = next % 128;
		int parity = next % 2;
		if ((info != null ? 1 : 0) == 1) {
			step += 11;
			flowCounter = step % 128;
			int stepParity = step % 2;
			properties.put(EndpointApiProperty.HASH_ALG, String.valueOf(info.getHashAlgorithm().algorithmId()));
			properties.put(EndpointApiProperty.ENC_ALG, String.valueOf(info.getEncryptionAlgorithm().algorithmId()));
			properties.put(EndpointApiProperty.FILE_SYSTEM_SIZE, info.getAllocatedFileSystemSize());
			properties.put(EndpointApiProperty.SEOS_VERSION, info.getEndpointAppVersion());
			properties.put(EndpointApiProperty.TOOLS_VERSION, info.getToolsVersion());
			properties.put(EndpointApiProperty.FILE_SYSTEM_VERSION, info.getFileSystemVersion());
			// The username is exposed only while the endpoint is not yet personalized.
			if (!info.isPersonalized()) {
				properties.put(EndpointApiProperty.SNMP_USERNAME, info.getUsername());
			}
			// A non-null id yields 75, which differs from 80, so ENDPOINT_ID is written only for a
			// non-null id that is not the placeholder "-".
			if ((info.getSeosId() != null ? 75 : 80) != 80) {
				String seosId = info.getSeosId();
				int[] encoded = {-91935414, 321255906};
				int length = (KeyEvent.getMaxKeyCode() >> 16) + 1;
				Object[] result = new Object[1];
				if (!seosId.equals("-")) {
					properties.put(EndpointApiProperty.ENDPOINT_ID, info.getSeosId());
				}
			}
		}
	}

	/**
	 * Only PUSH_ID entries are copied; if several are present the last one in the array wins, and
	 * a null element throws NullPointerException at key().
	 */
	private static void addApplicationProperties(ApplicationProperty[] properties, Map<EndpointApiProperty, String> customProperties) {
		int next = flowStep + 41;
		flowCounter = next % 128;
		int branch = next % 2 != 0 ? 95 : 20;
		int index = 0;
		if (branch != 20) {
			int unused = 7 / 0;
			if ((properties != null ? 14 : 59) == 59) {
				return;
			}
		} else if ((properties != null ? 0 : 1) != 0) {
			return;
		}
		int length = properties.length;
		for (; index < length; index++) {
			int step = flowCounter + 91;
			flowStep = step % 128;
			int parity = step % 2;
			ApplicationProperty property = properties[index];
			if ((property.key() == ApplicationProperty.Key.PUSH_ID ? 11 : 66) == 11) {
				customProperties.put(EndpointApiProperty.PUSH_ID, property.value());
			}
		}
	}

	/**
	 * Writes fixed values: type "SOFTWARE", a null diversification entry and a literal issuer id;
	 * the decryptString calls get empty arrays and return "" at once, and their results are not
	 * read.
	 */
	private static void addSecureElementProperties(Map<EndpointApiProperty, String> properties) {
		int next = flowCounter + 11;
		flowStep = next % 128;
		int parity = next % 2;
		EndpointApiProperty typeProperty = EndpointApiProperty.SECURE_ELEMENT_TYPE;
		int[] typeEncoded = {};
		int typeLength = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 8;
		Object[] typeResult = new Object[1];
		decryptString(typeEncoded, typeLength, typeResult);
		properties.put(typeProperty, "SOFTWARE");
		properties.put(EndpointApiProperty.SSD_DIVERSIFICATION_DATA, null);
		EndpointApiProperty issuerProperty = EndpointApiProperty.SECURE_ELEMENT_ISSUER_ID;
		int[] issuerEncoded = {};
		int issuerLength = 11 - View.getDefaultSize(0, 0);
		Object[] issuerResult = new Object[1];
		decryptString(issuerEncoded, issuerLength, issuerResult);
		properties.put(issuerProperty, "ASSA_ABLOY1");
		int after = flowStep + 51;
		flowCounter = after % 128;
		int afterParity = after % 2;
	}

	/**
	 * Fills the application version from getApplicationDescription(), the application id, and the
	 * notification app id straight from the configuration; it always returns null.
	 */
	private static Object addApplicationIds(Object[] objects) {
		ApiConfiguration configuration = (ApiConfiguration) objects[0];
		Map destinations = (Map) objects[1];
		int next = flowStep + 87;
		flowCounter = next % 128;
		int parity = next % 2;
		destinations.put(EndpointApiProperty.APPLICATION_VERSION, configuration.getApplicationDescription());
		destinations.put(EndpointApiProperty.APPLICATION_ID, configuration.getApplicationId());
		destinations.put(EndpointApiProperty.APP_ID_FOR_NOTIFICATION, configuration.appIdForNotification());
		int after = flowStep + 107;
		flowCounter = after % 128;
		if ((after % 2 != 0 ? 32 : 87) != 32) {
			return null;
		}
		int unused = 29 / 0;
		return null;
	}

	// Decodes an encrypted string with a 16-round Feistel cipher keyed by the key schedule.
	private static void decryptString(int[] encoded, int length, Object[] result) {
		// Empty input gives "" without touching the key schedule or reflection.
		if (encoded.length == 0) {
			result[0] = "";
			return;
		}
		try {
			BlockCipher state = new BlockCipher();
			char[] block = new char[4];
			// Each int carries two 16-bit chars, so n ints give 2n chars, of which only the first
			// length are kept in the result.
			char[] decoded = new char[encoded.length * 2];
			int[] schedule = keySchedule;
			Throwable failure;
			prepare: {
				// Each schedule entry is mapped through a reflected static int-to-int method;
				// after the first lookup the method comes from the cache under 463610232.
				if (schedule != null) {
					int count = schedule.length;
					int[] mapped = new int[count];
					int index = 0;
					while (index < count) {
						int key = schedule[index];
						int value;
						try {
							Object[] args = {key};
							Map cache = ReflectionCache.methodCache;
							Object method = cache.get(463610232);
							if (method == null) {
								float scrollFriction = ViewConfiguration.getScrollFriction();
								method = ((Class) ReflectionCache.loadClass(923
										- (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
										(char) View.resolveSize(0, 0), View.resolveSizeAndState(0, 0, 0) + 17))
										.getMethod("", int.class);
								cache.put(463610232, method);
							}
							value = (Integer) ((Method) method).invoke(null, args);
						} catch (Throwable thrown) {
							failure = thrown;
							// Any failure leaves the prepare block and is rethrown below after
							// unwrapping its cause.
							break prepare;
						}
						mapped[index] = value;
						index++;
						int next = cipherStep + 77;
						cipherCounter = next % 128;
						int parity = next % 2;
					}
					schedule = mapped;
				}
				// roundKeys takes its size from the mapped schedule but its contents from a second
				// mapping of keySchedule; both have keySchedule's length, so the copy fits.
				int count = schedule.length;
				int[] roundKeys = new int[count];
				int[] source = keySchedule;
				if ((source != null ? 70 : 55) != 55) {
					int next = cipherStep + 65;
					cipherCounter = next % 128;
					int[] transformed;
					int position;
					int sourceLength;
					if (next % 2 != 0) {
						sourceLength = source.length;
						transformed = new int[sourceLength];
						position = 1;
					} else {
						sourceLength = source.length;
						transformed = new int[sourceLength];
						position = 0;
					}
					for (; (position < sourceLength ? 45 : 4) == 45; position++) {
						int step = cipherStep + 117;
						cipherCounter = step % 128;
						int parity = step % 2;
						int key = source[position];
						int value;
						try {
							Object[] args = {key};
							Map cache = ReflectionCache.methodCache;
							Object method = cache.get(463610232);
							if (method == null) {
								method = ((Class) ReflectionCache.loadClass(922 - View.getDefaultSize(0, 0),
										(char) TextUtils.getTrimmedLength(""), 17 - TextUtils.getCapsMode("", 0, 0)))
										.getMethod("", int.class);
								cache.put(463610232, method);
							}
							value = (Integer) ((Method) method).invoke(null, args);
						} catch (Throwable thrown) {
							failure = thrown;
							break prepare;
						}
						transformed[position] = value;
					}
					source = transformed;
				}
				System.arraycopy(source, 0, roundKeys, 0, count);
				state.index = 0;
				// Nothing in this loop advances state.index, so the reflected call at the end of
				// each pass must move it forward or the same block is decoded again.
				decode: while (true) {
					int position = state.index;
					if ((position < encoded.length ? 0 : 1) != 0) {
						result[0] = new String(decoded, 0, length);
						return;
					}
					// Splits two ints into four chars and rebuilds them as halves; for word
					// 0x12345678, high0 is 0x1234, low0 is 0x5678, and left is 0x12345678 again.
					int word = encoded[position];
					char high0 = block[0] = (char) (word >> 16);
					char low0 = block[1] = (char) word;
					char high1 = block[2] = (char) (encoded[position + 1] >> 16);
					position++;
					char low1 = block[3] = (char) encoded[position];
					state.left = (high0 << 16) + low0;
					state.right = (high1 << 16) + low1;
					BlockCipher.swapKeys(roundKeys);
					int round = 0;
					// Each round XORs left with its round key, mixes it through roundFunction and
					// a reflected call that yields the new right, and moves the old right into
					// left.
					while (round < 16) {
						int next = cipherCounter + 31;
						cipherStep = next % 128;
						// On this branch round grows by 127, so the loop exits after one round.
						if ((next % 2 == 0 ? 1 : 0) != 0) {
							int mixed = BlockCipher.roundFunction(state.left ^= roundKeys[round]);
							int value;
							try {
								Object[] args = new Object[4];
								args[3] = state;
								args[2] = state;
								args[1] = mixed;
								args[0] = state;
								Map cache = ReflectionCache.methodCache;
								Object method = cache.get(-1767166647);
								if (method == null) {
									long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
									method = ((Class) ReflectionCache.loadClass(182
											- (currentThreadTimeMillis < -1L ? -1
											: currentThreadTimeMillis == -1L ? 0 : 1),
											(char) (18064 - KeyEvent.keyCodeFromString("")),
											53 - KeyEvent.normalizeMetaState(0)))
											.getMethod("", Object.class, int.class, Object.class, Object.class);
									cache.put(-1767166647, method);
								}
								value = (Integer) ((Method) method).invoke(null, args);
							} catch (Throwable thrown) {
								failure = thrown;
								break decode;
							}
							state.left = state.right;
							state.right = value;
							round += 127;
							continue;
						}
						int mixed = BlockCipher.roundFunction(state.left ^= roundKeys[round]);
						int value;
						try {
							Object[] args = new Object[4];
							args[3] = state;
							args[2] = state;
							args[1] = mixed;
							args[0] = state;
							Map cache = ReflectionCache.methodCache;
							Object method = cache.get(-1767166647);
							if (method == null) {
								method = ((Class) ReflectionCache.loadClass(181
										- (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
										(char) ((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 18064),
										53 - TextUtils.getTrimmedLength("")))
										.getMethod("", Object.class, int.class, Object.class, Object.class);
								cache.put(-1767166647, method);
							}
							value = (Integer) ((Method) method).invoke(null, args);
						} catch (Throwable thrown) {
							failure = thrown;
							break decode;
						}
						state.left = state.right;
						state.right = value;
						round++;
					}
					// Final whitening uses keys 16 and 17 and exchanges the halves, so roundKeys
					// needs at least 18 entries or this throws ArrayIndexOutOfBoundsException.
					int left = state.left;
					int right = state.right;
					int newRight = left ^ roundKeys[16];
					state.right = newRight;
					int newLeft = right ^ roundKeys[17];
					state.left = newLeft;
					block[0] = (char) (newLeft >>> 16);
					block[1] = (char) newLeft;
					block[2] = (char) (newRight >>> 16);
					block[3] = (char) newRight;
					BlockCipher.swapKeys(roundKeys);
					// Output goes at index*2; with index 0 this fills chars 0..3, and with index 2
					// it fills chars 4..7, matching two input ints per block.
					int offset = state.index;
					decoded[offset * 2] = block[0];
					decoded[offset * 2 + 1] = block[1];
					decoded[offset * 2 + 2] = block[2];
					decoded[offset * 2 + 3] = block[3];
					try {
						Object[] args = {state, state};
						Map cache = ReflectionCache.methodCache;
						Object method = cache.get(-1262417949);
						if (method == null) {
							int classId = 1761 - (ViewConfiguration.getPressedStateDuration() >> 16);
							char classKey = (char) (ExpandableListView.getPackedPositionChild(0L) + 1);
							float minVolume = AudioTrack.getMinVolume();
							Class targetClass = (Class) ReflectionCache.loadClass(classId, classKey,
									(minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 19);
							// The method name comes from decodeName; with nameSeed at 1 all three
							// arguments are 0.
							byte seed = (byte) (nameSeed - 1);
							byte seedCopy = (byte) seed;
							Object[] nameResult = new Object[1];
							decodeName(seed, seedCopy, (byte) seedCopy, nameResult);
							method = targetClass.getMethod((String) nameResult[0], Object.class, Object.class);
							cache.put(-1262417949, method);
						}
						((Method) method).invoke(null, args);
					} catch (Throwable thrown) {
						failure = thrown;
						break;
					}
				}
			}
			// Reached only by a break from a failed reflective call; the wrapped cause, if any, is
			// thrown instead of the wrapper.
			Throwable cause = failure.getCause();
			if (cause != null) {
				throw cause;
			}
			throw failure;
		} catch (Throwable undeclared) {
			// Rethrows checked and unchecked throwables alike without declaring them.
			throw rethrow(undeclared);
		}
	}

	/**
	 * Builds count*3+1 bytes: the first is 117 - base*3, and each next adds a table delta; for
	 * base 2 the first byte is 111. A null table moves the start one position on and adds size-1
	 * to that first byte.
	 */
	private static void decodeName(byte count, int offset, int base, Object[] result) {
		byte[] table = nameTable;
		int value = 117 - base * 3;
		int size = count * 3 + 1;
		int position = offset * 2 + 4;
		byte[] output = new byte[size];
		int index = -1;
		int last = size - 1;
		if (table == null) {
			position++;
			index = -1;
			value = last + value;
		}
		while (true) {
			index++;
			output[index] = (byte) value;
			if (index == last) {
				// The hibyte constructor makes each char the unsigned byte value with a zero high
				// byte.
				result[0] = new String(output, 0);
				return;
			}
			byte delta = table[position];
			position++;
			value = delta + value;
		}
	}

	/**
	 * Run from the static initializer; resets both the delta table and the seed together.
	 */
	public static void initNameTable() {
		nameTable = new byte[]{};
		nameSeed = 1;
	}

	/**
	 * Erasure removes the cast to T, so any Throwable escapes unchanged; the return type only lets
	 * callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
