// Stand-in for ASSA ABLOY's TSM (the backend server can't be had): a loopback HTTP server that speaks the SDK's own
// DTOs and URL formats. It knows the invitation codes it is given, provisions a key on the secure element through
// AKE APDU batches, answers an endpoint update with no further command and unregisters with an UNINSTALL command.
package com.assaabloy.tsm;

import com.assaabloy.mobilekeys.api.internal.cookies.ApiClient;
import com.assaabloy.mobilekeys.api.internal.cookies.ApiHttpClient;
import com.assaabloy.mobilekeys.api.internal.commands.StringDecoder;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.assaabloy.mobilekeys.endpointApi.dto.v2.RedeemInvitationRequest;
import com.assaabloy.mobilekeys.endpointApi.dto.v2.SetupAcknowledge;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public final class TsmStandIn implements Closeable {
    private static final String UNINSTALL_COMMAND_ID = "uninstall";
    private static final int EXCHANGE_TIMEOUT_SECONDS = 20;

    // What an invitation provisions: the key's ADF (its OID and card number "<n>|<lock service code>") and the
    // endpoint's seos id.
    public static final class Invitation {
        public final byte[] oid;
        public final String cardNumber;
        public final String seosId;

        Invitation(byte[] oid, String cardNumber, String seosId) {
            this.oid = oid;
            this.cardNumber = cardNumber;
            this.seosId = seosId;
        }
    }

    // The APDU exchange of one setup: the provisioning thread sends each APDU through the phone's secure element,
    // which the HTTP side hands out as an AKE batch and answers with the acknowledged response.
    private static final class Setup {
        private static final ApduCommand DONE = new ApduCommand(0, 0, 0, 0, null, null);
        private final SynchronousQueue<ApduCommand> commands = new SynchronousQueue<>();
        private final SynchronousQueue<ApduResult> responses = new SynchronousQueue<>();
        private final Thread thread;
        private volatile boolean provisioned;
        private volatile boolean last;
        private int sent;

        Setup(Invitation invitation, String serverUrl) {
            SecureElementConnection phone = (SecureElementConnection) Proxy.newProxyInstance(
                SecureElementConnection.class.getClassLoader(), new Class<?>[] {SecureElementConnection.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("send")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    commands.put((ApduCommand) args[0]);
                    return responses.take();
                });
            thread = new Thread(() -> {
                try {
                    SeosProvisioning.provision(phone, invitation, serverUrl, () -> last = true);
                    provisioned = true;
                } catch (RuntimeException e) {
                    provisioned = false;
                } finally {
                    try {
                        commands.put(DONE);
                    } catch (InterruptedException ignored) {
                    }
                }
            }, "tsm-setup");
            thread.start();
        }

        // The next APDU to send, or null once the provisioning has ended.
        ApduCommand next() throws InterruptedException {
            ApduCommand command = commands.poll(EXCHANGE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return command == null || command == DONE ? null : command;
        }

        void answer(ApduResult response) throws InterruptedException {
            responses.put(response);
        }

        void abort() {
            thread.interrupt();
        }
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    private final Map<String, Setup> setups = new ConcurrentHashMap<>();
    private final Map<String, Invitation> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Boolean> uninstalling = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public TsmStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // Makes an invitation code known: redeeming it provisions a key with this card number.
    public void addInvitation(String invitationCode, int cardId, int lockServiceCode) {
        byte[] oid = ByteBuffer.allocate(6).put(new byte[] {0x2B, 0x06}).putInt(cardId).array();
        invitations.put(invitationCode, new Invitation(oid, cardId + "|" + lockServiceCode, "seos-" + invitationCode));
    }

    public boolean isRegistered(String seosId) {
        return endpoints.containsKey(seosId);
    }

    // "METHOD path -> status" of each request served.
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status = 200;
        String answer = "";
        try {
            String base = url();
            if (matches(method, path, ApiClient.RequestMode.REDEEM, StringDecoder.format(base))) {
                answer = redeem(gson.fromJson(body, RedeemInvitationRequest.class));
            } else if (matches(method, path, ApiClient.RequestMode.ACKNOWLEDGE, StringDecoder.formatPair(base, ""))) {
                answer = acknowledgeSetup(gson.fromJson(body, SetupAcknowledge.class));
            } else if (matches(method, path, ApiClient.RequestMode.ENCRYPTED, StringDecoder.formatWrapped(base, ""))) {
                answer = update(lastSegment(path));
            } else if (matches(method, path, ApiClient.RequestMode.PLAIN, StringDecoder.formatMixed(base, ""))) {
                answer = unregister(lastSegment(path));
            } else if (matches(method, path, ApiClient.RequestMode.POLL, StringDecoder.formatTriple(base, "", null))) {
                answer = acknowledgeSeos(path, gson.fromJson(body, SeosAcknowledgement.class));
            } else {
                status = 404;
            }
        } catch (UnknownException e) {
            status = 404;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = 500;
        } catch (RuntimeException e) {
            status = 400;
            answer = String.valueOf(e.getMessage());
        }
        log.add(method + " " + path + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", ApiHttpClient.JSON);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean matches(String method, String path, ApiClient.RequestMode mode, String prefix) {
        return method.equals(ApiHttpClient.method(mode)) && path.startsWith(URI.create(prefix).getPath());
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private String redeem(RedeemInvitationRequest request) throws InterruptedException {
        Invitation invitation = invitations.get(String.valueOf(request.getInvitationCode()));
        if (invitation == null) {
            throw new UnknownException();
        }
        Setup setup = new Setup(invitation, url());
        setups.put(request.getInvitationCode(), setup);
        return nextSetupCommand(request.getInvitationCode(), setup);
    }

    private String acknowledgeSetup(SetupAcknowledge acknowledge) throws InterruptedException {
        Setup setup = setups.get(String.valueOf(acknowledge.getInvitationCode()));
        if (setup == null) {
            throw new UnknownException();
        }
        List<String> responses = acknowledge.getResponseApdus();
        if (acknowledge.getCommandStatus() != CommandStatus.OK || responses == null || responses.size() != 1) {
            setups.remove(acknowledge.getInvitationCode());
            setup.abort();
            return "";
        }
        setup.answer(new ApduResult(HexUtils.toBytes(responses.get(0))));
        return nextSetupCommand(acknowledge.getInvitationCode(), setup);
    }

    // The next AKE batch (one APDU, the session kept open for the next but the last), or an empty answer once the
    // setup has ended.
    private String nextSetupCommand(String invitationCode, Setup setup) throws InterruptedException {
        ApduCommand command = setup.next();
        if (command == null) {
            setups.remove(invitationCode);
            if (setup.provisioned) {
                Invitation invitation = invitations.get(invitationCode);
                endpoints.put(invitation.seosId, invitation);
            }
            return "";
        }
        setup.sent++;
        List<String> batch = Collections.singletonList(HexUtils.toHex(command.toBytes()));
        return gson.toJson(new AkeCommand("ake-" + setup.sent, batch, !setup.last));
    }

    private String update(String seosId) {
        if (!endpoints.containsKey(seosId)) {
            throw new UnknownException();
        }
        return "";
    }

    private String unregister(String seosId) {
        if (!endpoints.containsKey(seosId)) {
            throw new UnknownException();
        }
        uninstalling.put(seosId, true);
        return gson.toJson(new SeosCommand(SeosCommandType.UNINSTALL, UNINSTALL_COMMAND_ID, Collections.emptyList()));
    }

    private String acknowledgeSeos(String path, SeosAcknowledgement acknowledgement) {
        String seosId = path.substring(0, path.lastIndexOf('/'));
        seosId = lastSegment(seosId);
        if (!endpoints.containsKey(seosId)) {
            throw new UnknownException();
        }
        if (uninstalling.remove(seosId) != null && acknowledgement.getCommandStatus() == CommandStatus.OK) {
            endpoints.remove(seosId);
        }
        return "";
    }

    private static final class UnknownException extends RuntimeException {
    }
}
