// Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served): the link between the Dart side and
// the Android side. Messages travel as objects (a MethodCall, a reply envelope) instead of codec-encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** A reply: {@code [result]} on success, {@code [code, message, details]} on error, {@code null} if not implemented. */
    interface BinaryReply {
        void reply(Object reply);
    }
}
