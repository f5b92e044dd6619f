/*
 * Runs one session of a UDP signalling exchange, first with a presence server and then with a
 * peer, and ends on a direct path, a TCP relay or a UDP relay. openSession sends code 1 to the
 * presence server. Replies arrive on the QueuedUdpConnection, are decoded by RacPacketCodec and
 * are dispatched in handleRacMessage, whose codes drive the handshake, the secret-key exchange,
 * hole punching and relay setup. Progress flags live in the shared ConnectionState singleton, and
 * endpoints come from the SessionInfo singleton. Periodic timers resend messages, and each outcome
 * goes to the ConnectionListener, which must be set before traffic starts.
 */
package com.lge.octopus.tentacles.lte.connection;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lge.octopus.tentacles.lte.RacController;
import com.lge.octopus.tentacles.lte.rac.ErrorCode;
import com.lge.octopus.tentacles.lte.relay.message.RacPacketCodec;
import com.lge.octopus.tentacles.lte.relay.message.ServiceTypeLookup;
import com.lge.octopus.tentacles.lte.connection.socket.QueuedUdpConnection;
import com.lge.octopus.tentacles.lte.session.SessionInfo;

import lib.media.common.AppLogger;

import java.util.Arrays;

public class RacSession {
    private static final String TAG = "c";
    /**
     * Selects which SessionInfo endpoint prepareToSend copies into peerAddress and peerPort.
     */
    private enum ChannelType {
        PRESENCE, PEER_TO_PEER
    }

    /**
     * Shared SessionInfo instance that holds the presence, peer and relay endpoints used below;
     * setReturnData writes into it before some sends.
     */
    private SessionInfo networkInfo;

    private Context context;
    /**
     * Destination of every sendCommand and sendAliveCommand call. Only prepareToSend assigns it,
     * so each send must follow a successful prepareToSend for the intended channel.
     */
    private String peerAddress;
    private int peerPort;

    // RAC Member 
    private QueuedUdpConnection udpSocket;
    /**
     * The stop methods cancel a timer and null its field; startAliveTimer and startHeartBeatTimer
     * create a timer only when their field is null.
     */
    private RetryTimer holePunchTimer;
    private RetryTimer aliveTimer;
    private RetryTimer secretKeyTimer;
    private RetryTimer heartBeatTimer;
    /**
     * After the first code 1 message, openSession returns at once and later code 1 messages are
     * ignored, until closeSession clears it.
     */
    private Boolean handshakeDone = false;
    /**
     * Lets only the first code 3 message of a session start the peer-to-peer phase.
     */
    private Boolean psInitialized = false;
    private ConnectionListener listener;
    /**
     * Shared ConnectionState singleton, also read by RelayManager and TimeoutManager; the
     * constructor, openSession and closeSession reset it.
     */
    private ConnectionState relayState;

    // Relay Member 
    private RelayManager relayManager;
    private LteConnection udpRelayManager;

    /**
     * Builds the three transports up front: the TCP relay manager, the UDP relay connection and
     * the UDP socket to the presence server and peer. relayState is reset here because the shared
     * object may still hold flags from an earlier session.
     */
    public RacSession(Context context) {
        this.context = context;

        networkInfo = SessionInfo.getInstance(context);
        relayState = ConnectionState.getInstance();
        relayState.reset();
        relayManager = new RelayManager(context, relayListener);
        udpRelayManager = new LteConnection(context, udpRelayListener);
        udpSocket = new QueuedUdpConnection(networkInfo, relayState, udpSocketListener);
    }

    /**
     * Copies the endpoint for the chosen channel into peerAddress and peerPort. It returns false
     * when the address is empty or the port is 0, so callers skip their send. On success it calls
     * start2 on the UDP socket before the send. After closeUdpSocket the socket is null: this
     * still returns true, but sendCommand then sends nothing.
     */
    private boolean prepareToSend(ChannelType type) {
        AppLogger.info(TAG, "[prepareToSend]type = " + type.toString());

        switch (type) {
            case PRESENCE:
                peerAddress =  networkInfo.getPresenceIp();
                peerPort = networkInfo.getPresencePort();
                break;
            case PEER_TO_PEER:
                peerAddress =  networkInfo.getPeerInfo().getIp();
                peerPort = networkInfo.getPeerInfo().getPort();
                break;
            default:
                return false;
        }

        if (TextUtils.isEmpty(peerAddress) || peerPort == 0) {
            AppLogger.debug(TAG, "[prepareToSend]Destination info is not proper!!");
            return false;
        } else {
            if (udpSocket != null) {
                udpSocket.start2();
            }
            return true;
        }
    }

    /**
     * Decodes a datagram and dispatches it only when receive reports success; packets it rejects
     * are dropped without notice.
     */
    private void onPacketReceived(byte[] data) {
        RacPacketCodec racPacket = new RacPacketCodec(context);
        boolean checkCrc = racPacket.receive(data);
        if (checkCrc) {
            handleRacMessage(racPacket.getMsgCode(), racPacket.getMsgTypeCode());
        }
    }

    /**
     * Builds a full init packet for the code and type pair and sends it to the endpoint chosen by
     * the last prepareToSend.
     */
    private void sendCommand(byte msgCode, byte msgType) {
        AppLogger.info(TAG, "[UDP][Send]code = " + msgCode + ", " + RacPacketCodec.codeNames.get(msgCode) + ", "+ RacPacketCodec.typeNames.get(msgType));

        RacPacketCodec racPacket = new RacPacketCodec(context);
        racPacket.setMsgCode(msgCode);
        racPacket.setMsgTypeCode(msgType);
        byte[] packet = racPacket.buildInitPacket();
        if (udpSocket != null)
            udpSocket.send(packet, peerAddress, peerPort);
    }

    /**
     * Same as sendCommand but builds an empty-body message; only the alive timer uses it.
     */
    private void sendAliveCommand(byte msgCode, byte msgType) {
        AppLogger.info(TAG, "[UDP][Send]sendRacToAlive = " + msgCode + ", " + RacPacketCodec.codeNames.get(msgCode) + ", "+ RacPacketCodec.typeNames.get(msgType));
        RacPacketCodec racPacket = new RacPacketCodec(context);
        racPacket.setMsgCode(msgCode);
        racPacket.setMsgTypeCode(msgType);
        byte[] packet = racPacket.buildEmptyMessage();
        if (udpSocket != null)
            udpSocket.send(packet, peerAddress, peerPort);
    }

    /**
     * Each tick refreshes the return data with the service-type bytes and resends code 8 type 1 to
     * the peer every 500 ms. When the timer finishes and the session is in mobile mode, it asks
     * the presence server for a UDP relay through getUdpRelaySocket (code 13).
     */
    private void startHolePunching() {
        holePunchTimer = new RetryTimer(new RetryTimer.TimerListener() {
            @Override
            public void onTick() {
                if (prepareToSend(ChannelType.PEER_TO_PEER)) {
                    networkInfo.setReturnData(ServiceTypeLookup.getInstance().getServiceTypeBytes(relayState.getServiceType()));
                    sendCommand((byte) 8, (byte) 1);
                }
            }

            @Override
            public void onFinished() {
                if (relayState.isMobile()) {
                    getUdpRelaySocket();
                }
            }
        }, "HolePunching", true, 2);
        holePunchTimer.startPeriodic(500L);
    }

    /**
     * Resends code 3 type 4 to the presence server every 2 s until a code 3 reply calls
     * stopSecretKeyTimer.
     */
    private void startSecretKeyTimer() {
        secretKeyTimer = new RetryTimer(new RetryTimer.TimerListener() {
            @Override
            public void onTick() {
                if (prepareToSend(ChannelType.PRESENCE)) {
                    AppLogger.debug(TAG, " ## RAC_SIMPLE_MESSAGE ## send secret key to ps.");
                    sendCommand((byte) 3, (byte) 4);
                }
            }

            @Override
            public void onFinished() {
            }
        }, "SendSecretKey", true, 1);
        secretKeyTimer.startPeriodic(2000L);
    }

    private void stopHolePunching() {
        if (holePunchTimer != null) {
            holePunchTimer.cancel();
            holePunchTimer = null;
        }
    }

    private void stopSecretKeyTimer() {
        if (secretKeyTimer != null) {
            secretKeyTimer.cancel();
            secretKeyTimer = null;
        }
    }

    /**
     * Hands the listener the relay's public IP and user name together with the given port;
     * executePeerToPeer passes the P2P port.
     */
    private void notifyPeerInfo(int port) {
        String serverPublicIp = networkInfo.getRelayInfo().getPublicIp();
        String username = networkInfo.getRelayInfo().getUserName();
        listener.onSessionReady(serverPublicIp, port, username);
    }

    /**
     * Sends the command stored in relayState to the presence server, or reports PS_DISCONNECTED
     * when the presence endpoint is not set.
     */
    private void checkConnection() {
        if (prepareToSend(ChannelType.PRESENCE)) {
            executeCheckingConn();
        } else {
            listener.onError("PS_DISCONNECTED");
        }
    }

    /**
     * Command 0 sends no RAC message. In check-only mode it pings the TCP relay, whose answer
     * comes back 500 ms later through relayListener.onRelayConnected; otherwise it tells the
     * listener that check-only is on. Any other command is sent with its stored type, and commands
     * 13 and 9 first store the service-type bytes as return data. Example: getUdpRelaySocket
     * stores (13,4), so this sets the return data and sends code 13 type 4.
     */
    private void executeCheckingConn() {
        byte cmd = relayState.getRacCommand();
        byte type = relayState.getRacType();
        AppLogger.info(TAG, "[executeCheckingConn]racCmd = " + cmd + ", racType = " + type);

        if (cmd == 0) {
            if (relayState.isConnectionCheckOnly()) {
                relayManager.checkConnected();
            } else {
                listener.onCheckOnlyChanged(true);
            }
        } else {
            if (13 == cmd || 9 == cmd) {
                networkInfo.setReturnData(ServiceTypeLookup.getInstance().getServiceTypeBytes(relayState.getServiceType()));
            }
            sendCommand(cmd, type);
        }
    }

    /**
     * Handles a code 8 from the peer: it stops hole punching and marks the path direct. It answers
     * with code 8 type 2 only when the incoming type was 2; the peer's type 1 probe gets no reply.
     * relayState ends connected only if the peer endpoint is set, otherwise it stays connecting
     * and not connected.
     */
    private void executeDirectConn(byte type) {
        AppLogger.info(TAG, "[executeDirectConn]");
        relayState.setConnecting(true);
        relayState.setConnected(false);

        stopHolePunching();
        relayState.setConnectionType(ConnectionState.ConnectionType.direct);
        if (prepareToSend(ChannelType.PEER_TO_PEER)) {
            networkInfo.setReturnData(ServiceTypeLookup.getInstance().getServiceTypeBytes(relayState.getServiceType()));
            if (type == 2) {
                sendCommand((byte) 8, (byte) 2);
            }

            relayState.setConnecting(false);
            relayState.setConnected(true);
        }
    }

    /**
     * Reports the error code held in SessionInfo, converted to text.
     */
    private void handleRacError() {
        String errorCode = String.valueOf(networkInfo.getErrorCode());
        if (errorCode != null)
            listener.onError(errorCode);
        else
            listener.onError("UNKNOWN_ERROR");
    }

    /**
     * Reached on the first code 3 reply. It tells the listener the session is ready, sends one
     * hole-punch probe (8,1) to the peer at once, then starts the 500 ms resend timer.
     */
    private void executePeerToPeer() {
        notifyPeerInfo(networkInfo.getRelayInfo().getP2pPort());

        relayState.setConnecting(true);
        if (prepareToSend(ChannelType.PEER_TO_PEER)) {
            networkInfo.setReturnData(ServiceTypeLookup.getInstance().getServiceTypeBytes(relayState.getServiceType()));
            sendCommand((byte) 8, (byte) 1);
        }

        startHolePunching();
    }

    /**
     * Reached on the first code 1 reply. It answers the presence server with (2,3), starts the 30
     * s heartbeat that repeats that same message, and turns check-only on in the listener.
     */
    private void handleFirstHandshake() {
        relayState.setConnecting(true);
        if (prepareToSend(ChannelType.PRESENCE)) {
            sendCommand((byte) 2, (byte) 3);
        }
        startHeartBeatTimer();

        listener.onCheckOnlyChanged(true);
    }

    /**
     * Codes not listed here are ignored. The two flags make codes 1 and 3 act once per session.
     * The isConnected checks make codes 8, 10 and 14 act only until some path is connected, so the
     * first path to connect wins.
     */
    private void handleRacMessage(byte code, byte type) {
        AppLogger.info(TAG, "[UDP][Receive] code : " + code + ", " + RacPacketCodec.codeNames.get(code) + ", "+ RacPacketCodec.typeNames.get(type));

        switch (code) {
            case 1:
                if (!handshakeDone) {
                    handshakeDone = true;
                    handleFirstHandshake();
                }
                break;
            case 3:
                stopSecretKeyTimer();
                if (!psInitialized) {
                    psInitialized = true;
                    executePeerToPeer();
                }
                break;
            case 10:
                if (!relayState.isConnected()) {
                    executeTcpConn();
                } else {
                    AppLogger.verbose(TAG, "Already Connected, Skip RAC_TCP_CONNECT");
                }
                break;
            case 14:
                if (!relayState.isConnected()) {
                    executeUdpConn();
                } else {
                    AppLogger.verbose(TAG, "Already Connected, Skip RAC_UDP_CONNECT");
                }
                break;
            case 7:
                handleSecretKeyRequest();
                break;
            case 8:
                if (!relayState.isConnected()) {
                    executeDirectConn(type);
                } else {
                    AppLogger.verbose(TAG, "Already Connected, Skip RAC_HOLE_PUCHING");
                }
                break;
            case 4:
            // Codes 4 and 5 are echoed back with type 2 to the endpoint chosen by the last
            // prepareToSend.
            case 5:
                sendCommand(code, (byte) 2);
                break;
            case 99:
                handleRacError();
                break;
            // Acknowledges code 98 with type 2 before reporting the server shutdown.
            case 98:
                sendCommand(code, (byte) 2);
                listener.onError(String.valueOf(ErrorCode.RAC_SERVER_SHUT_DOWN));
                break;
        }
    }

    /**
     * Answers code 7 with the secret key (3,4) at once, then keeps resending it every 2 s until
     * code 3 arrives.
     */
    private void handleSecretKeyRequest() {
        if (prepareToSend(ChannelType.PRESENCE)) {
            AppLogger.debug(TAG, " ## RAC_SIMPLE_MESSAGE ## send secret key to ps.");
            sendCommand((byte) 3, (byte) 4);
        }

        //send secret key to PS
        startSecretKeyTimer();
    }

    /**
     * Handles code 10. On the first connection it sends the code 11 init request straight to the
     * TCP relay. INIT OK reaches relayListener.onSuccess, which cancels the timeout and completes
     * the connection; with no INIT OK within 500 ms the listener gets TCP_HANDSHAKING_TIMEOUT. On
     * later connections it instead hands the relay endpoint and init packet to the listener in a
     * SocketInfo and marks the state connected at once.
     */
    private void executeTcpConn() {
        AppLogger.info(TAG, "[executeTcpConn]");
        relayState.setConnecting(true);
        relayState.setConnected(false);

        stopHolePunching();

        if (relayState.isFirstConnect()) {
            byte[] packet = buildInitRequest((byte) 11);
            // Scheduled before the send, so an answer that comes back at once still cancels it.
            TimeoutManager.getInstance(listener).scheduleMessage(1);
            relayManager.sendToRelay(packet, networkInfo.getTcpRelayIp(), networkInfo.getTcpRelayPort());
        } else {
            // Resolves the service type from the service name in SessionInfo, so the listener
            // receives the current type along with the SocketInfo.
            relayState.setServiceType(ServiceTypeLookup.getInstance().getServiceType(networkInfo.getServiceName()));
            RacController.SocketInfo info = new RacController.SocketInfo(RacController.SocketInfo.Protocol.tcp_relay,
                                                                networkInfo.getTcpRelayIp(),
                                                                networkInfo.getTcpRelayPort(),
                                                                buildInitRequest((byte) 11),
                                                                networkInfo.getRelayInfo().getPublicIp(),
                                                                networkInfo.getRelayInfo().getRelayPort());
            listener.onRacCommand(info, relayState.getServiceType());

            relayState.setConnecting(false);
            relayState.setConnected(true);
        }
    }

    /**
     * Handles code 14: it connects the UDP relay and sends it the code 15 init request. The state
     * is marked connected as soon as the request is sent; udpRelayListener.onSuccess later
     * completes the connection, and onError reports failure.
     */
    private void executeUdpConn() {
        AppLogger.info(TAG, "[executeUdpConn]");
        relayState.setConnecting(true);
        relayState.setConnected(false);
        relayState.setConnectionType(ConnectionState.ConnectionType.relay);

        stopHolePunching();

        String userName =  networkInfo.getRelayInfo().getUserName();

        // The receiver port passed to connect is one above the relay port in SessionInfo: a relay
        // port of 5000 gives 5001.
        int receiverPort = networkInfo.getRelayInfo().getRelayPort() + 1;
        udpRelayManager.connect(userName, networkInfo.getUdpRelayIp(), networkInfo.getUdpRelayPort(), networkInfo.getRelayInfo().getPublicIp(), receiverPort);
        udpRelayManager.send(buildInitRequest((byte) 15));
        relayState.setConnected(true);
    }

    /**
     * Wraps the codec's init packet for the given code and appends CR LF, so a 20-byte packet
     * becomes 22 bytes ending in 0x0D 0x0A. Returns null when the codec builds no packet.
     */
    private byte[] buildInitRequest(byte protocol) {
        AppLogger.info(TAG, "[getInitRequest]code = " + protocol + ", " + RacPacketCodec.codeNames.get(protocol));
        RacPacketCodec racPacket = new RacPacketCodec(context);
        racPacket.setMsgCode(protocol);
        byte[] wrappedMessage = racPacket.buildInitPacket();
        if (wrappedMessage != null) {
            byte[] fullpacket = new byte[wrappedMessage.length + 2];

            System.arraycopy(wrappedMessage, 0, fullpacket, 0, wrappedMessage.length);

            // terminate the packet with CR LF
            fullpacket[wrappedMessage.length] = 0x0D;
            fullpacket[wrappedMessage.length + 1] = 0x0A;

            AppLogger.debug(TAG, "fullpacket = " + Arrays.toString(fullpacket));
            return fullpacket;
        }
        return  null;
    }

    /**
     * Same as checkPsConnection(false): it only tells the listener that check-only is off.
     */
    public void verifyConnection() {
        checkPsConnection(false);
    }

    /**
     * Sends (2,3) to the presence server; the heartbeat timer calls this every 30 s.
     */
    public void keepAlive() {
        AppLogger.info(TAG, "[keepAlive]");
        if (prepareToSend(ChannelType.PRESENCE)) {
            sendCommand((byte) 2, (byte) 3);
        }
    }

    /**
     * Resets the shared state and sends (1,1) to the presence server; the code 1 reply continues
     * in handleFirstHandshake. Nothing is sent when the presence endpoint is unset.
     */
    public void openSession() {
        if (handshakeDone) {
            return;
        }

        relayState.reset();
        if (prepareToSend(ChannelType.PRESENCE)) {
            AppLogger.debug(TAG, " ## RAC_PS_INITIALIZATION ## initialize ps connection.");
            sendCommand((byte) 1, (byte) 1);
        }
        AppLogger.info(TAG, "[openSession]");
    }

    /**
     * Must be called before openSession, because the callbacks below and most handlers use
     * listener without a null check.
     */
    public void setListener(ConnectionListener connectionListener) {
        this.listener = connectionListener;
    }

    /**
     * onReady starts the 3 s alive messages and asks the listener to reset; every incoming
     * datagram goes through onPacketReceived.
     */
    private  QueuedUdpConnection.QueuedUdpListener udpSocketListener = new QueuedUdpConnection.QueuedUdpListener() {
        @Override
        public void onReady() {
            startAliveTimer();
            listener.onReset();
        }

        @Override
        public void onMessage(byte[] data) {
            onPacketReceived(data);
        }

        @Override
        public void onError(String message) {
            AppLogger.info(TAG, "[UDPSocket][onError]");
            listener.onError(message);
        }
    };

    /**
     * The UDP relay reports connection, init success and errors here; onSuccess switches the
     * listener to mobile and completes the connection in relayState.
     */
    private LteConnection.ConnectionListener udpRelayListener = new LteConnection.ConnectionListener()
    {
        @Override
        public void onConnected() {
            listener.onReset();
            startAliveTimer();
        }

        @Override
        public void onSuccess() {
            AppLogger.info(TAG, "[onSuccess]" + relayState.isFirstConnect());
            listener.onMobileChanged(true);
            relayState.completeConnection();
        }

        @Override
        public void onError(String message) {
            AppLogger.info(TAG, "[onFail]" + message);
            listener.onError(message);
        }

        @Override
        public void onLocalPortBound(int port) {
            AppLogger.info(TAG, "[onBindPort]" + port);
        }
    };

    /**
     * Callbacks from the TCP relay. onSuccess runs on INIT OK and cancels the type 1 timeout
     * scheduled in executeTcpConn before completing the connection. Relay text that is not a
     * control message is passed on through onMessage.
     */
    private RelayManager.RelayListener relayListener  = new RelayManager.RelayListener() {
        @Override
        public void onSuccess() {
            AppLogger.info(TAG, "[onSuccess]" + relayState.isFirstConnect());
            TimeoutManager.getInstance(listener).cancelMessage(1);
            listener.onMobileChanged(true);
            relayState.completeConnection();
        }

        @Override
        public void onError(String message) {
            listener.onError(message);
        }

        @Override
        public void onRelayReceive(String message) {
            listener.onMessage(message);
        }

        // Result of checkConnected: mobile is reported true only when the relay answered and the
        // session is in check-only mode; every other case reports false.
        @Override
        public void onRelayConnected(boolean connected) {
            AppLogger.info(TAG, "[onRelayConnected]" + connected);
            if (connected && relayState.isConnectionCheckOnly()) {
                listener.onMobileChanged(true);
            } else {
                listener.onMobileChanged(false);
            }
        }
    };

    /**
     * Sends an empty-body (3,4) to the presence server every 3 s. Both the UDP socket and the UDP
     * relay call this when they become ready, and a second call while the timer runs does nothing.
     */
    public void startAliveTimer() {
        AppLogger.verbose(TAG, "startAliveMessageTimer : " + aliveTimer);

        if (aliveTimer == null) {
            aliveTimer = new RetryTimer(new RetryTimer.TimerListener() {
                @Override
                public void onTick() {
                    if (prepareToSend(ChannelType.PRESENCE)) {
                        AppLogger.debug(TAG, " ## RAC_SIMPLE_MESSAGE ## send alive noti.");
                        sendAliveCommand((byte) 3, (byte) 4);
                    }
                }

                @Override
                public void onFinished() {
                }
            }, "AliveMessage", false, 0);
            aliveTimer.startPeriodic(3000L);
        }
    }

    /**
     * Calls keepAlive every 30 s; like startAliveTimer, it starts at most one timer.
     */
    public void startHeartBeatTimer() {
        AppLogger.verbose(TAG, "startHeartBeatTimer : " + heartBeatTimer);

        if (heartBeatTimer == null) {
            heartBeatTimer = new RetryTimer(new RetryTimer.TimerListener() {
                @Override
                public void onTick() {
                    keepAlive();
                }

                @Override
                public void onFinished() {
                }
            }, "HeartBeat", false, 0);
            heartBeatTimer.startPeriodic(30000L);
        }
    }

    /**
     * Switches the shared state to mobile, which changes how the hole-punch timer finishes and how
     * RelayManager answers PING. It then asks the presence server for a P2P socket with (6,4).
     */
    public void startRemoteConnection() {
        AppLogger.info(TAG, "[startRemoteConnection]" + relayState.isFirstConnect() + ", isConnecting = " + relayState.isConnecting());
        relayState.setMobile(true);

        if (prepareToSend(ChannelType.PRESENCE)) {
            getUdpP2PSocket();
        }
    }

    public void stopAliveTimer() {
        if (aliveTimer != null) {
            aliveTimer.cancel();
            aliveTimer = null;
        }
    }

    public void stopHeartBeatTimer() {
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }

    public void closeSession() {
        // Resets the shared state before sending the close code (90,1). A later openSession
        // starts the handshake again.
        relayState.reset();
        handshakeDone = false;
        psInitialized = false;
        if (prepareToSend(ChannelType.PRESENCE)) {
            sendCommand((byte) 90, (byte) 1);
        }
        AppLogger.info(TAG, "[closeSession]");
    }

    /**
     * Stops the heartbeat and the UDP socket. The socket is not rebuilt, so this session can no
     * longer send over UDP.
     */
    public void closeUdpSocket() {
        stopHeartBeatTimer();
        if (udpSocket != null) {
            udpSocket.stop();
            udpSocket = null;
            AppLogger.info(TAG, "[closeUdpSocket] - udp socket closed");
        }
    }

    /**
     * Tears down both relays and sends the close message, then stops the UDP socket 2 s later; the
     * alive timer stops at once. new Handler() binds to the calling thread's Looper, so this must
     * run on a thread that has one.
     */
    public void disconnect() {
        if (relayManager != null) {
            AppLogger.info(TAG, "[disconnect] - relay manager disconnect");
            relayManager.disconnect();
        }

        if (udpRelayManager != null) {
            AppLogger.info(TAG, "[disconnect] - udp relay manager disconnect");
            udpRelayManager.disconnect();
        }

        closeSession();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeUdpSocket();
            }
        }, 2000L);

        stopAliveTimer();
        AppLogger.info(TAG, "[disconnect]");
    }

    /**
     * Clears the connection type and stores (6,4) as the pending command for checkConnection to
     * send to the presence server.
     */
    public void getUdpP2PSocket() {
        relayState.setConnectionType(ConnectionState.ConnectionType.none);
        relayState.setRacCommand((byte) 6, (byte) 4);
        checkConnection();
        AppLogger.info(TAG, "[getUdpP2PSocket]");
    }

    /**
     * Stores (13,4) as the pending command; executeCheckingConn sets the service-type return data
     * before sending it. The hole-punch timer calls this when it finishes in mobile mode.
     */
    public void getUdpRelaySocket() {
        relayState.setRacCommand((byte) 13, (byte) 4);
        checkConnection();
        AppLogger.info(TAG, "[getUdpRelaySocket]");
    }

    /**
     * Stores the check-only flag and reports it: true reports mobile off through
     * onMobileChanged(false), and false reports onCheckOnlyChanged(false).
     */
    public void checkPsConnection(boolean checkOnly) {
        relayState.setConnectionCheckOnly(checkOnly);
        AppLogger.info(TAG, "[isPSConnected] checkOnly : " + checkOnly);
        if (relayState.isConnectionCheckOnly()) {
            listener.onMobileChanged(false);
        } else {
            listener.onCheckOnlyChanged(false);
        }
    }
}
