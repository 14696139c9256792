/*
 * Bridges an Android VPN's TUN device to remote tunnels, and also runs small callback jobs for
 * maps, webviews and platform channels, all through one Runnable whose kind field picks the job in
 * run. The packet path starts in readLoop (kind 8). It parses each IPv4 packet, answers DNS for
 * the "mim" zone itself, and passes other UDP either directly or through one shared relay
 * UdpTunnel. For TCP it completes the handshake locally and hands the remote connect to a
 * TunnelConnectTask. Return traffic comes back through kind 6, which reads relay datagrams and
 * routes them by client port via udpSocketMap, and kind 7, which drains one TcpSession's tunnel
 * into TCP segments. The TUN-facing jobs share the forwarder's sessions map, udpSocketMap, byte
 * counters and running flag, and relayTunnel is swapped only under udpLock.
 */
package vpn.forwarder;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import plugin.ErrorCallback;
import plugin.OfflineDeleteCallback;
import plugin.OfflineErrorCallback;
import plugin.OfflineRegionDeleteCallback;
import plugin.OfflineSuccessCallback;
import app.pigeon.PigeonCall;
import plugin.SnapshotRequest;

import app.mimic.protocol.ConnectionPool;
import app.mimic.protocol.DirectTunnel;
import app.mimic.protocol.DispatchFunction;
import app.mimic.protocol.ForwarderRestartTask;
import app.mimic.protocol.MimicApi;
import app.mimic.protocol.MimicProtocol;
import app.mimic.protocol.PacketConstants;
import app.mimic.protocol.SessionState;
import app.mimic.protocol.TcpForwarder;
import app.mimic.protocol.TcpKey;
import app.mimic.protocol.TcpSession;
import app.mimic.protocol.TimestampedValue;
import app.mimic.protocol.Tunnel;
import app.mimic.protocol.TunnelConnectTask;
import app.mimic.protocol.UdpFlow;
import app.mimic.protocol.UdpResponse;
import app.mimic.protocol.UdpSendTask;
import app.mimic.protocol.UdpTunnel;
import app.mimic.protocol.ValidateInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.system.Os;
import android.system.StructPollfd;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import messaging.ChannelCodec;
import app.messaging.ChannelMessenger;

import webview.InstanceManager;
import app.webview.InstanceStore;
import webview.JavaScriptChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import widget.OfflineManagerHolder;
import widget.TypefaceCallback;


import snapshot.AttributionPosition;
import snapshot.SnapshotLabel;
import snapshot.SnapshotOverlay;


import format.AttributionFormatter;

import bridge.ApiHelper;
import channel.ResultCallback;


import app.errors.ErrorReporter;

import app.webview.ReplyHandler;

import org.maplibre.android.log.Logger;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

import ru.zaltavan.mimic_client.MainActivity;
import ru.zaltavan.mimic_client.MimicVpnService;


/**
 * run casts target and arg to the types its kind requires, so whoever builds a task must pair them
 * correctly or run fails with a ClassCastException. For example, kind 6 needs a TcpForwarder
 * target and a UdpTunnel arg, which is how readLoop builds the relay reader it submits.
 */
public final class TunnelTask implements Runnable {
    /**
     * Selects the branch in run. Any value without its own case falls to the default branch, which
     * treats target as an ErrorCallback and arg as a String message.
     */
    public final int kind;
    public final Object target;
    public final Object arg;

    /**
     * The parameter order is target, kind, arg, not the order in which the fields are declared, so
     * call sites pass the object first and the kind second.
     */
    public TunnelTask(Object target, int kind, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    // Reads IPv4 packets from the TUN device and dispatches TCP and UDP traffic.
    private final void readLoop() {
        // Both casts fix what a kind 8 task must carry: a TcpForwarder to read from and a restart
        // action that runs only if the loop ends while the forwarder is still marked running.
        TcpForwarder forwarder = (TcpForwarder) this.target;
        ForwarderRestartTask restartTask = (ForwarderRestartTask) this.arg;
        Log.i("TcpForwarder", "readLoop starting");
        // 65536 bytes covers the largest IPv4 total length of 65535, so one read from the TUN
        // stream holds a whole packet and no reassembly across reads is needed.
        byte[] packet = new byte[65536];
        StructPollfd[] pollFds = {forwarder.tunPollFd};
        packetLoop:
        while (forwarder.running.get()) {
            try {
                // The 500 ms timeout caps the wait before the loop rechecks forwarder.running. A
                // poll exception ends the loop the same way a read error does.
                Os.poll(pollFds, 500);
            } catch (Exception pollError) {
                Log.e("TcpForwarder", "readLoop poll: " + pollError.getMessage());
                break;
            }
            int read;
            try {
                read = forwarder.tunInput.read(packet);
            } catch (Exception readError) {
                Log.e("TcpForwarder", "readLoop read: " + readError.getClass().getSimpleName() + ": " + readError.getMessage());
                break;
            }
            // A negative count means end of stream. Leaving the loop here reaches the restart
            // check at the bottom, so an EOF while still running brings the reader back up.
            if (read < 0) {
                Log.i("TcpForwarder", "readLoop EOF");
                break;
            }
            if (read == 0) {
                continue;
            }
            // nextId counts every non-empty read, including packets dropped below. Only packets 0
            // to 19 and every hundredth one (100, 200, ...) are logged, which keeps the log small
            // under load.
            int packetNumber = forwarder.nextId;
            if (packetNumber < 20 || packetNumber % 100 == 0) {
                // The version is the high nibble of byte 0. The protocol byte is read only when at
                // least 10 bytes arrived, and -1 is logged otherwise.
                Log.i("TcpForwarder", "pkt#" + packetNumber + " len=" + read + " ver=" + ((packet[0] & 240) >>> 4) + " proto=" + (read >= 10 ? packet[9] & 255 : -1));
            }
            forwarder.nextId++;
            // 20 bytes is the smallest IPv4 header. Shorter reads cannot be parsed and are
            // dropped.
            if (read < 20) {
                continue;
            }
            byte versionByte = packet[0];
            // Only version 4 is handled, so IPv6 and malformed packets are skipped without any
            // reply.
            if ((versionByte & 240) >>> 4 != 4) {
                continue;
            }
            // The low nibble is the header length in 32-bit words. For example, a first byte of
            // 0x45 gives 5 * 4 = 20 bytes, and options would push the transport header further in.
            int headerLength = (versionByte & 15) * 4;
            // Requires at least 8 bytes past the IP header, which is the UDP header size, so the
            // port reads below stay inside the packet.
            if (read < headerLength + 8) {
                continue;
            }
            // Protocol 6 is TCP and 17 is UDP. Every other protocol falls through to the next
            // read.
            int protocol = packet[9] & 255;
            if (protocol != 6) {
                if (protocol != 17) {
                    continue;
                }
                // Source and destination addresses sit at IPv4 offsets 12 and 16. Ports are the
                // first four bytes of the transport header.
                int srcIp = TcpForwarder.readInt32(packet, 12);
                int dstIp = TcpForwarder.readInt32(packet, 16);
                int srcPort = TcpForwarder.readUint16(packet, headerLength);
                int dstPort = TcpForwarder.readUint16(packet, headerLength + 2);
                // A datagram with no payload is dropped. With a 20-byte IP header, read must be at
                // least 29 for anything to be forwarded.
                if (headerLength + 8 >= read) {
                    continue;
                }
                byte[] payload = ArraysKt.copyOfRange(packet, headerLength + 8, read);
                // Everything except port 53 goes here. DNS is handled separately after this block.
                if (dstPort != 53) {
                    // Traffic to local networks is sent directly
                    for (int netIndex = 0; netIndex < MimicApi.localNets.length; netIndex += 2) {
                        int[] localNets = MimicApi.localNets;
                        if ((localNets[netIndex + 1] & dstIp) == localNets[netIndex]) {
                            forwarder.sendUdp(srcIp, srcPort, dstIp, dstPort, payload, dstIp);
                            continue packetLoop;
                        }
                    }
                    // Remembers which app address owns this source port, so relay replies that
                    // carry only the client port can be addressed back. A later datagram from the
                    // same port with another source address overwrites the entry.
                    forwarder.udpSocketMap.put(srcPort, new UdpFlow(srcIp));
                    UdpTunnel relayTunnel = forwarder.relayTunnel;
                    // The unlocked check is a fast path. The second check under udpLock is needed
                    // because the kind 6 reader clears relayTunnel under the same lock when its
                    // tunnel dies.
                    if (relayTunnel == null || relayTunnel.closed) {
                        synchronized (forwarder.udpLock) {
                            relayTunnel = forwarder.relayTunnel;
                            if (relayTunnel == null || relayTunnel.closed) {
                                relayTunnel = null;
                                try {
                                    MimicVpnService mimicVpnService = forwarder.vpnService;
                                    UdpTunnel newTunnel = new UdpTunnel(mimicVpnService, mimicVpnService.host, mimicVpnService.port, mimicVpnService.sni, mimicVpnService.getAccessKey());
                                    // The tunnel is connected before it is published in
                                    // relayTunnel, so no sender ever gets an unconnected tunnel.
                                    // If creation throws, relayTunnel stays null, this datagram is
                                    // dropped, and the next one tries again.
                                    newTunnel.connect();
                                    forwarder.relayTunnel = newTunnel;
                                    // Each new relay tunnel gets its own kind 6 reader. Without
                                    // it, replies sent over this tunnel would never reach the
                                    // apps.
                                    forwarder.executor.submit(new TunnelTask(forwarder, 6, newTunnel));
                                    relayTunnel = newTunnel;
                                } catch (Exception createError) {
                                    Log.e("TcpForwarder", "UDP tunnel create failed: " + createError.getMessage());
                                }
                            }
                        }
                    }
                    if (relayTunnel == null) {
                        continue;
                    }
                    // The send runs on the executor, so a slow tunnel write cannot block the TUN
                    // read loop.
                    forwarder.executor.submit(new UdpSendTask(relayTunnel, forwarder, dstIp, dstPort, srcPort, payload));
                    continue;
                }
                // DNS queries for the "mim" zone are answered locally
                byte[] dnsResponse = null;
                // Parses only queries at least 12 bytes long (the DNS header) whose question count
                // in bytes 4 and 5 is exactly 1. Anything else is forwarded unchanged.
                if (payload.length >= 12 && (((payload[4] & 255) << 8) | (payload[5] & 255)) == 1) {
                    ArrayList labels = new ArrayList();
                    int offset = 12;
                    // Walks the length-prefixed labels of the question name, starting right after
                    // the 12-byte header.
                    while (offset < payload.length) {
                        byte lengthByte = payload[offset];
                        int labelLength = lengthByte & 255;
                        int labelStart = offset + 1;
                        // A zero length marks the end of the name. QTYPE and QCLASS take the next
                        // 4 bytes, so the question ends at offset + 5, and a packet cut short
                        // there is forwarded rather than answered.
                        if (labelLength == 0) {
                            int questionEnd = offset + 5;
                            if (questionEnd > payload.length) {
                                break;
                            }
                            int queryType = ((payload[labelStart] & 255) << 8) | (payload[offset + 2] & 255);
                            int queryClass = ((payload[offset + 3] & 255) << 8) | (payload[offset + 4] & 255);
                            // Answers only names whose last label is "mim" in class IN (1).
                            // Because labels are lowercased, "Host.MIM" matches too. Other names
                            // leave dnsResponse null and fall through to forwarding.
                            if (!labels.isEmpty() && Intrinsics.areEqual(CollectionsKt.last(labels), "mim") && queryClass == 1) {
                                // Only type A queries get an answer record. Any other type in the
                                // zone gets a reply with zero answers and response code 0, so the
                                // name exists but has no data of that type.
                                int answerCount = queryType == 1 ? 1 : 0;
                                // The capacity is the exact size for an A reply. For "a.mim", the
                                // zero label sits at offset 18, so the capacity is 39: 12 header
                                // bytes, 11 question bytes and a 16-byte answer.
                                ArrayList answer = new ArrayList(offset + 21);
                                // The transaction ID bytes are echoed unchanged, so the resolver
                                // can match the reply to its query.
                                answer.add(Byte.valueOf(payload[0]));
                                answer.add(Byte.valueOf(payload[1]));
                                // 132 is 0x84, which sets the QR (response) and AA (authoritative)
                                // flags and copies only the query's RD bit. The zero second flags
                                // byte means no recursion is available and the response code is 0.
                                answer.add(Byte.valueOf((byte) (132 | (payload[2] & 1))));
                                answer.add(Byte.valueOf((byte) 0));
                                // Each header count is two bytes, big-endian. The question count
                                // is 1 here, and the answer count below is 1 or 0 depending on the
                                // query type.
                                Iterable questionCount = CollectionsKt.listOf(new Integer[]{0, 1});
                                ArrayList questionCountBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(questionCount, 10));
                                Iterator questionCountIterator = questionCount.iterator();
                                while (questionCountIterator.hasNext()) {
                                    questionCountBytes.add(Byte.valueOf((byte) ((Number) questionCountIterator.next()).intValue()));
                                }
                                answer.addAll(questionCountBytes);
                                Iterable answerCountValue = CollectionsKt.listOf(new Integer[]{0, answerCount});
                                ArrayList answerCountBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(answerCountValue, 10));
                                Iterator answerCountIterator = answerCountValue.iterator();
                                while (answerCountIterator.hasNext()) {
                                    answerCountBytes.add(Byte.valueOf((byte) ((Number) answerCountIterator.next()).intValue()));
                                }
                                answer.addAll(answerCountBytes);
                                Iterable authorityCount = CollectionsKt.listOf(new Integer[]{0, 0});
                                ArrayList authorityCountBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(authorityCount, 10));
                                Iterator authorityCountIterator = authorityCount.iterator();
                                while (authorityCountIterator.hasNext()) {
                                    authorityCountBytes.add(Byte.valueOf((byte) ((Number) authorityCountIterator.next()).intValue()));
                                }
                                answer.addAll(authorityCountBytes);
                                Iterable additionalCount = CollectionsKt.listOf(new Integer[]{0, 0});
                                ArrayList additionalCountBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(additionalCount, 10));
                                Iterator additionalCountIterator = additionalCount.iterator();
                                while (additionalCountIterator.hasNext()) {
                                    additionalCountBytes.add(Byte.valueOf((byte) ((Number) additionalCountIterator.next()).intValue()));
                                }
                                answer.addAll(additionalCountBytes);
                                // Copies the original question bytes up to questionEnd, so the
                                // echoed name keeps the client's own letter case, as resolvers
                                // expect.
                                for (int questionIndex = 12; questionIndex < questionEnd; questionIndex++) {
                                    answer.add(Byte.valueOf(payload[questionIndex]));
                                }
                                if (answerCount != 0) {
                                    // A record pointing back to the question name
                                    Iterable namePointer = CollectionsKt.listOf(new Integer[]{192, 12});
                                    ArrayList namePointerBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(namePointer, 10));
                                    Iterator namePointerIterator = namePointer.iterator();
                                    while (namePointerIterator.hasNext()) {
                                        namePointerBytes.add(Byte.valueOf((byte) ((Number) namePointerIterator.next()).intValue()));
                                    }
                                    answer.addAll(namePointerBytes);
                                    // Type A, class IN.
                                    Iterable recordType = CollectionsKt.listOf(new Integer[]{0, 1});
                                    ArrayList recordTypeBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(recordType, 10));
                                    Iterator recordTypeIterator = recordType.iterator();
                                    while (recordTypeIterator.hasNext()) {
                                        recordTypeBytes.add(Byte.valueOf((byte) ((Number) recordTypeIterator.next()).intValue()));
                                    }
                                    answer.addAll(recordTypeBytes);
                                    Iterable recordClass = CollectionsKt.listOf(new Integer[]{0, 1});
                                    ArrayList recordClassBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(recordClass, 10));
                                    Iterator recordClassIterator = recordClass.iterator();
                                    while (recordClassIterator.hasNext()) {
                                        recordClassBytes.add(Byte.valueOf((byte) ((Number) recordClassIterator.next()).intValue()));
                                    }
                                    answer.addAll(recordClassBytes);
                                    // A TTL of 60 seconds, so clients ask again after a minute.
                                    Iterable timeToLive = CollectionsKt.listOf(new Integer[]{0, 0, 0, 60});
                                    ArrayList timeToLiveBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(timeToLive, 10));
                                    Iterator timeToLiveIterator = timeToLive.iterator();
                                    while (timeToLiveIterator.hasNext()) {
                                        timeToLiveBytes.add(Byte.valueOf((byte) ((Number) timeToLiveIterator.next()).intValue()));
                                    }
                                    answer.addAll(timeToLiveBytes);
                                    // RDLENGTH 4, matching the four IPv4 address bytes taken from
                                    // MimicApi.addressBytes.
                                    Iterable dataLength = CollectionsKt.listOf(new Integer[]{0, 4});
                                    ArrayList dataLengthBytes = new ArrayList(CollectionsKt.collectionSizeOrDefault(dataLength, 10));
                                    Iterator dataLengthIterator = dataLength.iterator();
                                    while (dataLengthIterator.hasNext()) {
                                        dataLengthBytes.add(Byte.valueOf((byte) ((Number) dataLengthIterator.next()).intValue()));
                                    }
                                    answer.addAll(dataLengthBytes);
                                    byte[] addressBytes = MimicApi.addressBytes;
                                    for (int addressIndex = 0; addressIndex < 4; addressIndex++) {
                                        answer.add(Byte.valueOf(addressBytes[addressIndex]));
                                    }
                                }
                                dnsResponse = CollectionsKt.toByteArray(answer);
                            }
                            // Parsing stops after the terminating label whether or not an answer
                            // was built.
                            break;
                        }
                        // Labels with either of the top two bits set (compression pointers or
                        // reserved types) are not followed, so such queries are forwarded instead
                        // of answered.
                        if ((lengthByte & 192) != 0) {
                            break;
                        }
                        offset = labelStart + labelLength;
                        // A label running past the end of the payload ends parsing, which keeps
                        // the String constructor below inside bounds.
                        if (offset > payload.length) {
                            break;
                        }
                        // Lowercasing with Locale.ROOT keeps the "mim" match independent of the
                        // device locale.
                        String label = new String(payload, labelStart, labelLength, Charsets.UTF_8).toLowerCase(Locale.ROOT);
                        labels.add(label);
                    }
                }
                // The local reply is sent as if from the queried server's port 53 back to the
                // client's port, so the client's socket accepts it.
                if (dnsResponse != null) {
                    forwarder.sendUdpPacket(dstIp, 53, srcIp, srcPort, dnsResponse);
                } else if (dstIp == 1681915957) {
                    forwarder.sendUdp(srcIp, srcPort, MimicApi.upstreamDns, 53, payload, 1681915957);
                } else {
                    // Any other DNS server gets the query unchanged through sendUdp.
                    forwarder.sendUdp(srcIp, srcPort, dstIp, 53, payload, dstIp);
                }
                continue;
            }
            // A TCP header is at least 20 bytes. Shorter segments are dropped.
            if (read < headerLength + 20) {
                continue;
            }
            int srcIp = TcpForwarder.readInt32(packet, 12);
            int dstIp = TcpForwarder.readInt32(packet, 16);
            int srcPort = TcpForwarder.readUint16(packet, headerLength);
            int dstPort = TcpForwarder.readUint16(packet, headerLength + 2);
            // The int is masked to an unsigned 32-bit value. All sequence arithmetic below stays
            // in the range 0 to 4294967295 by masking again after each addition.
            long sequence = TcpForwarder.readInt32(packet, headerLength + 4) & 4294967295L;
            byte flags = packet[headerLength + 13];
            // The data offset is the high nibble of header byte 12, in 32-bit words. Shifting the
            // masked byte right by 2 multiplies the nibble by 4, so 0x50 gives 20 bytes.
            int dataOffset = headerLength + ((packet[headerLength + 12] & 240) >>> 2);
            // Segments with no payload, such as pure ACKs, get an empty array instead of a copy.
            byte[] data = dataOffset < read ? ArraysKt.copyOfRange(packet, dataOffset, read) : new byte[0];
            // The key is in app-to-remote direction. Replies to the app swap the endpoints, which
            // is why sends below use dstIp and dstPort as the source.
            TcpKey tcpKey = new TcpKey(srcIp, srcPort, dstIp, dstPort);
            // An RST from the app drops the session and closes its tunnel without sending anything
            // back.
            if ((flags & 4) != 0) {
                TcpSession resetSession = (TcpSession) forwarder.sessions.remove(tcpKey);
                if (resetSession != null) {
                    resetSession.active.set(false);
                    resetSession.tunnel.close();
                }
                continue;
            }
            int syn = flags & 2;
            if (syn != 0) {
                // DNS-over-TLS connections to listed servers are refused with RST
                boolean blocked = false;
                // A SYN to port 853 on any address in DNS_SERVERS is refused at once with RST plus
                // ACK (flags 20), acknowledging seq + 1, and no session or tunnel is created.
                if (dstPort == 853) {
                    int[] blockedServers = PacketConstants.DNS_SERVERS;
                    for (int server : blockedServers) {
                        if (server == dstIp) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (blocked) {
                    TcpForwarder.sendTcpPacket(forwarder, dstIp, dstPort, srcIp, srcPort, 0L, sequence + 1L & 4294967295L, 20, new byte[0]);
                    continue;
                }
            }
            // Only a SYN without ACK opens a session. A SYN that also carries ACK falls through to
            // the lookup below.
            if (syn != 0 && (flags & 16) == 0) {
                // The client's next expected byte comes after its SYN. For example, seq 4294967295
                // wraps to 0 after the mask.
                long clientSeq = sequence + 1L & 4294967295L;
                // The server ISN is chosen at random from 0 up to just below 2^32. serverSeq is
                // one past it because the SYN-ACK consumes one sequence number.
                long serverIsn = (long) (Math.random() * 4294967295L);
                long serverSeq = serverIsn + 1L & 4294967295L;
                byte[] dstAddress = TcpForwarder.intToBytes(dstIp);
                // Same local-network test as the UDP path. Matching destinations get a
                // DirectTunnel instead of a pooled or new protocol tunnel.
                boolean isLocal = false;
                for (int netIndex = 0; netIndex < MimicApi.localNets.length; netIndex += 2) {
                    int[] localNets = MimicApi.localNets;
                    if ((localNets[netIndex + 1] & dstIp) == localNets[netIndex]) {
                        isLocal = true;
                        break;
                    }
                }
                Tunnel tunnel;
                if (isLocal) {
                    tunnel = new DirectTunnel(forwarder.vpnService);
                } else {
                    ConnectionPool connectionPool = forwarder.connectionPool;
                    MimicProtocol pooledProtocol = null;
                    if (connectionPool != null) {
                        Object pooledValue = null;
                        // Pool entries are taken oldest first under the pool lock. Each entry aged
                        // 50000 clock units or more is passed to onClose and discarded, until a
                        // fresh one turns up or the queue is empty. For example, at clock 120000,
                        // entries stamped 60000 and 100000 are aged 60000 and 20000, so the first
                        // is closed and the second reused.
                        synchronized (connectionPool.lock) {
                            if (!connectionPool.closed) {
                                while (!connectionPool.queue.isEmpty()) {
                                    TimestampedValue timestampedValue = (TimestampedValue) connectionPool.queue.removeFirst();
                                    // Only sufficiently fresh pooled connections are reused
                                    if (((Number) connectionPool.clock.invoke()).longValue() - timestampedValue.timestamp < 50000L) {
                                        pooledValue = timestampedValue.value;
                                        break;
                                    }
                                    connectionPool.onClose.invoke(timestampedValue.value);
                                }
                            }
                        }
                        pooledProtocol = (MimicProtocol) pooledValue;
                    }
                    if (connectionPool != null) {
                        // refill runs after every take, whether or not a pooled tunnel was found.
                        connectionPool.refill();
                    }
                    if (pooledProtocol == null) {
                        MimicVpnService mimicVpnService = forwarder.vpnService;
                        // Used when there is no pool, it is closed, or it held no fresh entry. The
                        // new tunnel is not connected here; TunnelConnectTask does that.
                        tunnel = new MimicProtocol(mimicVpnService, mimicVpnService.host, mimicVpnService.port, mimicVpnService.sni, mimicVpnService.getAccessKey(), mimicVpnService.protectionProfile);
                    } else {
                        tunnel = pooledProtocol;
                    }
                }
                // The session goes into the map before the SYN-ACK is sent, so the app's ACK and
                // first data already find it.
                TcpSession newSession = new TcpSession(tcpKey, tunnel, clientSeq, serverSeq);
                forwarder.sessions.put(tcpKey, newSession);
                // Flags 18 are SYN plus ACK, sent with sequence serverIsn, acknowledgment
                // clientSeq, and the MSS option from PacketConstants.
                forwarder.writeTcpPacket(tcpKey.dstIp, tcpKey.dstPort, tcpKey.srcIp, tcpKey.srcPort, serverIsn, clientSeq, 18, new byte[0], PacketConstants.MSS_OPTION);
                // The remote connect runs on the executor, so the read loop never waits on the
                // network. Data arriving before it completes is queued through the CONNECTING
                // check below.
                forwarder.executor.submit(new TunnelConnectTask(tunnel, dstAddress, dstPort, forwarder, dstIp, newSession, tcpKey, serverIsn, clientSeq));
                continue;
            }
            // Packets for unknown or inactive keys are dropped silently. Pure ACKs with no data
            // and no FIN change nothing.
            TcpSession session = (TcpSession) forwarder.sessions.get(tcpKey);
            if (session != null && session.active.get()) {
                // For a FIN the client sequence advances by one. The reply carries FIN plus ACK
                // (flags 17), the tunnel is closed, and the session is removed, which also marks
                // it inactive for its kind 7 reader.
                if ((flags & 1) != 0) {
                    session.clientSeq = session.clientSeq + 1L & 4294967295L;
                    TcpKey finKey = session.key;
                    TcpForwarder.sendTcpPacket(forwarder, finKey.dstIp, finKey.dstPort, finKey.srcIp, finKey.srcPort, session.serverSeq, session.clientSeq, 17, new byte[0]);
                    session.tunnel.close();
                    TcpSession removedSession = (TcpSession) forwarder.sessions.remove(tcpKey);
                    if (removedSession != null) {
                        removedSession.active.set(false);
                        removedSession.tunnel.close();
                    }
                } else if (data.length != 0) {
                    // The acknowledgment is set to the end of this segment, not added to the
                    // previous value. For example, seq 1000 with 500 bytes gives 1500, so a
                    // retransmitted segment acknowledges the same point again.
                    session.clientSeq = sequence + data.length & 4294967295L;
                    TcpKey ackKey = session.key;
                    TcpForwarder.sendTcpPacket(forwarder, ackKey.dstIp, ackKey.dstPort, ackKey.srcIp, ackKey.srcPort, session.serverSeq, session.clientSeq, 16, new byte[0]);
                    // Upload bytes are counted when the data is acknowledged, even if it then only
                    // goes into the pending queue.
                    forwarder.uploadBytes.addAndGet(data.length);
                    // Locking pendingData makes the state check and the enqueue one step, so no
                    // code that locks the same deque can switch the state between them.
                    synchronized (session.pendingData) {
                        // Data arriving while the tunnel is still connecting is queued
                        if (session.state == SessionState.CONNECTING) {
                            session.pendingData.addLast(data);
                            continue;
                        }
                    }
                    try {
                        // The send happens outside the lock. If it fails, the session is only
                        // removed and closed, and the app receives no RST.
                        session.tunnel.send(data);
                    } catch (Exception sendError) {
                        session.active.set(false);
                        session.tunnel.close();
                        forwarder.sessions.remove(session.key);
                    }
                }
            }
        }
        Log.i("TcpForwarder", "readLoop exited, running=" + forwarder.running.get());
        // A stop clears running before the loop notices, so only unexpected exits (poll or read
        // errors, or EOF) invoke the restart task.
        if (forwarder.running.get()) {
            restartTask.invoke();
        }
    }

    /**
     * Each branch handles one kind, and most end by calling a single callback with arg. Kinds 6, 7
     * and 8 are long-running loops and should run on an executor rather than a UI thread.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 finishes a successful map snapshot. It draws a logo and attribution onto
                // the snapshot bitmap in place, encodes it as PNG, and does nothing when the
                // snapshotter's d field is null.
                MapSnapshotter mapSnapshotter = (MapSnapshotter) this.target;
                MapSnapshot mapSnapshot = (MapSnapshot) this.arg;
                if (mapSnapshotter.d != null) {
                    Bitmap bitmap = mapSnapshot.getBitmap();
                    Canvas canvas = new Canvas(bitmap);
                    Context context = mapSnapshotter.a;
                    // The cast truncates the density before multiplying. For example, density 2.75
                    // gives 2 * 4 = 8 pixels of margin.
                    int margin = (int) context.getResources().getDisplayMetrics().density * 4;
                    // The logo drawable is turned into a bitmap at its intrinsic size, either by
                    // reusing or rescaling its bitmap or by drawing it into a new one.
                    Drawable drawable = context.getResources().getDrawable(2131165326, null);
                    Bitmap logoBitmap = null;
                    if (drawable != null) {
                        int intrinsicWidth = drawable.getIntrinsicWidth();
                        int intrinsicHeight = drawable.getIntrinsicHeight();
                        if (drawable instanceof BitmapDrawable) {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                            // A BitmapDrawable without a bitmap aborts the whole snapshot with
                            // IllegalArgumentException.
                            if (bitmapDrawable.getBitmap() == null) {
                                throw new IllegalArgumentException("bitmap is null");
                            }
                            if (intrinsicWidth != bitmapDrawable.getBitmap().getWidth() || intrinsicHeight != bitmapDrawable.getBitmap().getHeight()) {
                                logoBitmap = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), intrinsicWidth, intrinsicHeight, true);
                            } else {
                                logoBitmap = bitmapDrawable.getBitmap();
                            }
                        } else {
                            // The drawable's bounds are saved and restored around the temporary
                            // setBounds, so other users of the same drawable keep their layout.
                            Rect bounds = drawable.getBounds();
                            int left = bounds.left;
                            int top = bounds.top;
                            int right = bounds.right;
                            int bottom = bounds.bottom;
                            Bitmap createBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
                            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                            drawable.draw(new Canvas(createBitmap));
                            drawable.setBounds(left, top, right, bottom);
                            logoBitmap = createBitmap;
                        }
                    }
                    // If the drawable resource could not be loaded, logoBitmap is still null and
                    // this check throws.
                    Intrinsics.checkNotNull(logoBitmap);
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    // Both ratios use int division before conversion to float. A 1080x1920 screen
                    // with a 512x512 snapshot gives 2 and 3. A snapshot larger than the screen
                    // gives 0, and the float divisions below then yield Infinity.
                    float widthRatio = displayMetrics.widthPixels / bitmap.getWidth();
                    float heightRatio = displayMetrics.heightPixels / bitmap.getHeight();
                    float scaledWidth = logoBitmap.getWidth() / widthRatio;
                    float scaledHeight = logoBitmap.getHeight() / heightRatio;
                    // The result equals twice the smaller of 1/widthRatio and 1/heightRatio, then
                    // clamped to 0.6 through 1. With ratios 2 and 3 that is 2 * (1/3) ≈ 0.667.
                    // Ratios of 0 give Infinity, which clamps to 1.
                    float scale = (Math.min(scaledWidth / logoBitmap.getWidth(), scaledHeight / logoBitmap.getHeight()) * 2) * 1.0f;
                    if (scale > 1.0f) {
                        scale = 1.0f;
                    } else if (scale < 0.6f) {
                        scale = 0.6f;
                    }
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    // A second logo bitmap is decoded and scaled with the same matrix. Layouts 5
                    // and 6 fall back to it when the first logo leaves too little room.
                    Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), 2131165325, null);
                    Bitmap scaledLogo = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, true);
                    Bitmap scaledAltLogo = Bitmap.createBitmap(decodeResource, 0, 0, decodeResource.getWidth(), decodeResource.getHeight(), matrix, true);
                    TextView primaryText = mapSnapshotter.a(mapSnapshot, false, scale);
                    TextView secondaryText = mapSnapshotter.a(mapSnapshot, true, scale);
                    SnapshotOverlay snapshotOverlay = new SnapshotOverlay();
                    snapshotOverlay.snapshot = bitmap;
                    snapshotOverlay.logo = scaledLogo;
                    snapshotOverlay.altLogo = scaledAltLogo;
                    snapshotOverlay.primaryTextView = primaryText;
                    snapshotOverlay.secondaryTextView = secondaryText;
                    snapshotOverlay.margin = margin;
                    // Candidate layouts, tried in order until one fits
                    Iterator positions = Arrays.asList(new AttributionPosition(0), new AttributionPosition(1), new AttributionPosition(5), new AttributionPosition(6), new AttributionPosition(2), new AttributionPosition(4), new AttributionPosition(3)).iterator();
                    SnapshotLabel snapshotLabel = null;
                    while (positions.hasNext()) {
                        switch (((AttributionPosition) positions.next()).type) {
                            case 0:
                                // Primary layouts must fit in 80% of the snapshot width, computed
                                // in int. A 500-pixel snapshot allows 400. Text 250, margin 8 and
                                // logo 100 need 250 + 8 + (16 + 100) = 374, which fits.
                                if (snapshotOverlay.primaryTextView.getMeasuredWidth() + snapshotOverlay.margin + (snapshotOverlay.margin * 2.0f + snapshotOverlay.logo.getWidth()) <= snapshotOverlay.snapshot.getWidth() * 8 / 10) {
                                    snapshotLabel = new SnapshotLabel(snapshotOverlay.logo, SnapshotOverlay.textPosition(snapshotOverlay.snapshot, snapshotOverlay.primaryTextView, snapshotOverlay.margin), false);
                                    break;
                                } else {
                                    snapshotLabel = null;
                                    break;
                                }
                            case 1:
                                // Secondary layouts may use the full snapshot width rather than
                                // 80%.
                                if (snapshotOverlay.secondaryTextView.getMeasuredWidth() + snapshotOverlay.margin + (snapshotOverlay.margin * 2.0f + snapshotOverlay.logo.getWidth()) <= snapshotOverlay.snapshot.getWidth()) {
                                    snapshotLabel = new SnapshotLabel(snapshotOverlay.logo, SnapshotOverlay.textPosition(snapshotOverlay.snapshot, snapshotOverlay.secondaryTextView, snapshotOverlay.margin), true);
                                    break;
                                } else {
                                    snapshotLabel = null;
                                    break;
                                }
                            case 2:
                                if (snapshotOverlay.primaryTextView.getMeasuredWidth() + snapshotOverlay.margin + snapshotOverlay.margin <= snapshotOverlay.snapshot.getWidth() * 8 / 10) {
                                    snapshotLabel = new SnapshotLabel(null, SnapshotOverlay.textPosition(snapshotOverlay.snapshot, snapshotOverlay.primaryTextView, snapshotOverlay.margin), false);
                                    break;
                                } else {
                                    snapshotLabel = null;
                                    break;
                                }
                            case 3:
                                // The last resort draws neither logo nor text. Its null text
                                // position sends attribution to the log instead.
                                snapshotLabel = new SnapshotLabel(null, null, false);
                                break;
                            case 4:
                                if (snapshotOverlay.secondaryTextView.getMeasuredWidth() + snapshotOverlay.margin + snapshotOverlay.margin <= snapshotOverlay.snapshot.getWidth()) {
                                    snapshotLabel = new SnapshotLabel(null, SnapshotOverlay.textPosition(snapshotOverlay.snapshot, snapshotOverlay.secondaryTextView, snapshotOverlay.margin), true);
                                    break;
                                } else {
                                    snapshotLabel = null;
                                    break;
                                }
                            case 5:
                                if (snapshotOverlay.primaryTextView.getMeasuredWidth() + snapshotOverlay.margin + (2.0f * snapshotOverlay.margin + snapshotOverlay.altLogo.getWidth()) <= snapshotOverlay.snapshot.getWidth() * 8 / 10) {
                                    snapshotLabel = new SnapshotLabel(snapshotOverlay.altLogo, SnapshotOverlay.textPosition(snapshotOverlay.snapshot, snapshotOverlay.primaryTextView, snapshotOverlay.margin), false);
                                    break;
                                } else {
                                    snapshotLabel = null;
                                    break;
                                }
                            default:
                                if (snapshotOverlay.secondaryTextView.getMeasuredWidth() + snapshotOverlay.margin + (snapshotOverlay.margin * 2.0f + snapshotOverlay.altLogo.getWidth()) <= snapshotOverlay.snapshot.getWidth()) {
                                    snapshotLabel = new SnapshotLabel(snapshotOverlay.altLogo, SnapshotOverlay.textPosition(snapshotOverlay.snapshot, snapshotOverlay.secondaryTextView, snapshotOverlay.margin), true);
                                    break;
                                } else {
                                    snapshotLabel = null;
                                    break;
                                }
                        }
                        if (snapshotLabel != null) {
                            break;
                        }
                    }
                    // useSecondary decides which of the two text views is drawn below.
                    snapshotOverlay.useSecondary = snapshotLabel.useSecondary;
                    if (mapSnapshot.isShowLogo()) {
                        Bitmap logoTarget = mapSnapshot.getBitmap();
                        Bitmap labelLogo = snapshotLabel.logo;
                        if (labelLogo != null) {
                            // The logo sits in the bottom-left corner, margin pixels in from the
                            // left and bottom edges.
                            canvas.drawBitmap(labelLogo, margin, logoTarget.getHeight() - labelLogo.getHeight() - margin, null);
                        }
                    }
                    if (mapSnapshot.isShowAttribution()) {
                        PointF textPosition = snapshotLabel.textPosition;
                        if (textPosition != null) {
                            // save and restore keep the translation from affecting anything drawn
                            // on this canvas afterwards.
                            canvas.save();
                            canvas.translate(textPosition.x, textPosition.y);
                            (snapshotOverlay.useSecondary ? snapshotOverlay.secondaryTextView : snapshotOverlay.primaryTextView).draw(canvas);
                            canvas.restore();
                        } else {
                            // When no layout left room for text, the attribution is not drawn.
                            // Instead an error is logged with the snapshot size and every
                            // attribution joined by ", ".
                            Bitmap attributionTarget = mapSnapshot.getBitmap();
                            int snapshotWidth = attributionTarget.getWidth();
                            int snapshotHeight = attributionTarget.getHeight();
                            String[] attributions = mapSnapshot.getAttributions();
                            StringBuilder sb = new StringBuilder();
                            sb.append((CharSequence) "");
                            int count = 0;
                            for (String attribution : attributions) {
                                if (++count > 1) {
                                    sb.append((CharSequence) ", ");
                                }
                                AttributionFormatter.appendAttribution(sb, attribution, null);
                            }
                            sb.append((CharSequence) "");
                            Logger.e("Mbgl-MapSnapshotter", "Could not generate attribution for snapshot size: " + snapshotWidth + " x " + snapshotHeight + ". You are required to provide your own attribution for the used sources: " + sb.toString());
                        }
                    }
                    // The result is the same bitmap drawn on above, sent as PNG bytes through
                    // success. d and e are cleared afterwards, and the owner's activeSnapshot is
                    // reset.
                    SnapshotRequest snapshotRequest = mapSnapshotter.d;
                    Intrinsics.checkNotNull(snapshotRequest);
                    snapshotRequest.owner.activeSnapshot = null;
                    Bitmap resultBitmap = mapSnapshot.getBitmap();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    snapshotRequest.result.success(byteArrayOutputStream.toByteArray());
                    mapSnapshotter.d = null;
                    mapSnapshotter.e = null;
                    break;
                }
                break;
            case 1:
                // Kind 1 reports a failed snapshot. It acts only when the snapshotter's e field is
                // set, and sends error code "SNAPSHOT_ERROR" with the message from arg.
                MapSnapshotter failedSnapshotter = (MapSnapshotter) this.target;
                String errorMessage = (String) this.arg;
                SnapshotRequest failedRequest = failedSnapshotter.e;
                if (failedRequest != null) {
                    failedRequest.owner.activeSnapshot = null;
                    failedRequest.result.error("SNAPSHOT_ERROR", errorMessage, null);
                    failedSnapshotter.d = null;
                    failedSnapshotter.e = null;
                    break;
                }
                break;
            case 2:
                ResultCallback resultCallback = (ResultCallback) this.target;
                // Kind 2 turns a ValidateInfo into a 14-entry map for the result callback. Fields
                // that are null stay null values under their keys.
                Pair[] entries = new Pair[14];
                ValidateInfo validateInfo = (ValidateInfo) this.arg;
                int requestCode = MainActivity.vpnRequestCode;
                Boolean valid = validateInfo.valid;
                Pair validEntry = new Pair("valid", valid);
                String label = validateInfo.label;
                Pair labelEntry = new Pair("label", label);
                String host = validateInfo.host;
                Pair hostEntry = new Pair("host", host);
                Integer port = validateInfo.port;
                Pair portEntry = new Pair("port", port);
                String sni = validateInfo.sni;
                Pair sniEntry = new Pair("sni", sni);
                String reason = validateInfo.reason;
                Pair reasonEntry = new Pair("reason", reason);
                Long quotaDailyMb = validateInfo.quotaDailyMb;
                Pair quotaDailyEntry = new Pair("quota_daily_mb", quotaDailyMb);
                Long quotaMonthlyMb = validateInfo.quotaMonthlyMb;
                Pair quotaMonthlyEntry = new Pair("quota_monthly_mb", quotaMonthlyMb);
                Long bytesToday = validateInfo.bytesToday;
                Pair bytesTodayEntry = new Pair("bytes_today", bytesToday);
                Long bytesMonth = validateInfo.bytesMonth;
                Pair bytesMonthEntry = new Pair("bytes_month", bytesMonth);
                Long rateLimitKbps = validateInfo.rateLimitKbps;
                Pair rateLimitEntry = new Pair("rate_limit_kbps", rateLimitKbps);
                Long expiresAt = validateInfo.expiresAt;
                Pair expiresAtEntry = new Pair("expires_at", expiresAt);
                Integer maxActiveIps = validateInfo.maxActiveIps;
                Pair maxActiveIpsEntry = new Pair("max_active_ips", maxActiveIps);
                String planId = validateInfo.planId;
                Pair planIdEntry = new Pair("plan_id", planId);
                entries[0] = validEntry;
                entries[1] = labelEntry;
                entries[2] = hostEntry;
                entries[3] = portEntry;
                entries[4] = sniEntry;
                entries[5] = reasonEntry;
                entries[6] = quotaDailyEntry;
                entries[7] = quotaMonthlyEntry;
                entries[8] = bytesTodayEntry;
                entries[9] = bytesMonthEntry;
                entries[10] = rateLimitEntry;
                entries[11] = expiresAtEntry;
                entries[12] = maxActiveIpsEntry;
                entries[13] = planIdEntry;
                // mapOf keeps the entries in array order, so the keys come out from "valid" to
                // "plan_id".
                resultCallback.success(MapsKt.mapOf(entries));
                break;
            case 3:
                ResultCallback mapCallback = (ResultCallback) this.target;
                Map map = (Map) this.arg;
                int mapRequestCode = MainActivity.vpnRequestCode;
                // Kind 3 passes the map through unchanged.
                mapCallback.success(map);
                break;
            case 4:
                ResultCallback errorCallback = (ResultCallback) this.target;
                Exception exception = (Exception) this.arg;
                int errorRequestCode = MainActivity.vpnRequestCode;
                // Kind 4 uses the fixed code "ERROR". The message is whatever the exception holds,
                // which may be null.
                errorCallback.error("ERROR", exception.getMessage(), null);
                break;
            case 5:
                // Kind 5 needs the VPN service as target and an access key as arg, and sends one
                // validation request for that key and device.
                Context serviceContext = (MimicVpnService) this.target;
                String key = (String) this.arg;
                boolean serviceRunning = MimicVpnService.isRunning;
                try {
                    SharedPreferences sharedPreferences = serviceContext.getSharedPreferences("mimic_vpn", 0);
                    // The first run creates a random UUID and stores it in the "mimic_vpn"
                    // preferences. Later runs reuse it, so the server sees the same device id
                    // across calls.
                    String deviceId = sharedPreferences.getString("device_id", null);
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString();
                        sharedPreferences.edit().putString("device_id", deviceId).apply();
                    }
                    String encodedDeviceId = URLEncoder.encode(deviceId, "UTF-8");
                    // Only the status is read. Any failure, including encoding, is swallowed.
                    MimicApi.openApiConnection("/api/keys/validate?key=" + URLEncoder.encode(key, "UTF-8") + "&device_id=" + encodedDeviceId).getResponseCode();
                    break;
                } catch (Exception ignored) {
                    break;
                }
            case 6:
                // Kind 6 reads datagrams from one relay tunnel until the forwarder stops or the
                // tunnel is marked closed, and writes each reply back into the TUN device.
                TcpForwarder tcpForwarder = (TcpForwarder) this.target;
                UdpTunnel udpTunnel = (UdpTunnel) this.arg;
                Log.i("TcpForwarder", "UDP tunnel read loop started");
                while (tcpForwarder.running.get() && !udpTunnel.closed) {
                    UdpResponse udpResponse;
                    if (!udpTunnel.closed) {
                        try {
                            byte frameType;
                            byte[] frame;
                            // Frames other than datagram responses are skipped
                            do {
                                // Each frame is a 15-byte header whose bytes 13 and 14 give the
                                // body length, followed by that many bytes plus 16 more. For
                                // bodyLength 100 the body is 116 bytes, and the combined buffer is
                                // 131 bytes with the header first.
                                byte[] header = new byte[15];
                                InputStream inputStream = udpTunnel.ins;
                                if (inputStream == null) {
                                    // An unset input stream throws here. The catch below turns
                                    // that, like any read or decrypt error, into a null response
                                    // that ends the loop.
                                    Intrinsics.throwUninitializedPropertyAccessException("ins");
                                    throw null;
                                }
                                MimicApi.readFully(inputStream, header);
                                int bodyLength = TcpForwarder.readUint16(header, 13);
                                byte[] body = new byte[bodyLength + 16];
                                InputStream bodyStream = udpTunnel.ins;
                                if (bodyStream == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("ins");
                                    throw null;
                                }
                                MimicApi.readFully(bodyStream, body);
                                frameType = header[0];
                                byte[] sharedKey = udpTunnel.sharedKey;
                                // Arrays.copyOf pads the header to the full frame length. The body
                                // is then copied in at offset 15, so decryptFrame gets header and
                                // body as one array.
                                byte[] combined = Arrays.copyOf(header, bodyLength + 31);
                                System.arraycopy(body, 0, combined, 15, body.length);
                                frame = MimicApi.decryptFrame(sharedKey, combined);
                            } while (frameType == 4 || frameType != 5 || frame.length < 8);
                            // The decrypted frame holds the remote address (4 bytes), the remote
                            // port (2), the app's local port (2), then the data. A 20-byte frame
                            // carries 12 data bytes.
                            udpResponse = new UdpResponse(TcpForwarder.readInt32(frame, 0), TcpForwarder.readUint16(frame, 4), TcpForwarder.readUint16(frame, 6), ArraysKt.copyOfRange(frame, 8, frame.length));
                        } catch (Exception e) {
                            // Errors are logged only while the tunnel is still open, so a
                            // deliberate close ends the loop without a log line.
                            if (!udpTunnel.closed) {
                                Log.i("MimicProtocol", "UDP readDatagram: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                            }
                            udpResponse = null;
                        }
                    } else {
                        udpResponse = null;
                    }
                    if (udpResponse == null) {
                        break;
                    }
                    // Download bytes are counted even for datagrams that are dropped for lack of a
                    // matching flow.
                    tcpForwarder.downloadBytes.addAndGet(udpResponse.data.length);
                    // Replies are matched by the app's source port recorded by readLoop. An
                    // unknown port drops the datagram and the loop keeps reading.
                    UdpFlow udpFlow = (UdpFlow) tcpForwarder.udpSocketMap.get(udpResponse.clientPort);
                    if (udpFlow == null) {
                        continue;
                    }
                    // The reply is written as coming from the remote endpoint and going to the app
                    // address recorded in the flow.
                    tcpForwarder.sendUdpPacket(udpResponse.srcIp, udpResponse.srcPort, udpFlow.appSrcIp, udpResponse.clientPort, udpResponse.data);
                }
                Log.i("TcpForwarder", "UDP tunnel read loop ended");
                synchronized (tcpForwarder.udpLock) {
                    // The field is cleared only if it still points to this tunnel, so a
                    // replacement that readLoop created meanwhile is kept. Once cleared, the next
                    // outbound datagram opens a new relay.
                    if (tcpForwarder.relayTunnel == udpTunnel) {
                        tcpForwarder.relayTunnel = null;
                    }
                }
                udpTunnel.close();
                break;
            case 7:
                // Kind 7 copies data from one session's tunnel to the app as TCP segments until
                // the session goes inactive, the forwarder stops, or receive returns null.
                TcpForwarder sessionForwarder = (TcpForwarder) this.target;
                TcpSession tcpSession = (TcpSession) this.arg;
                while (tcpSession.active.get() && sessionForwarder.running.get()) {
                    byte[] received = tcpSession.tunnel.receive();
                    if (received == null) {
                        break;
                    }
                    // An empty array is skipped without ending the session.
                    if (received.length == 0) {
                        continue;
                    }
                    sessionForwarder.downloadBytes.addAndGet(received.length);
                    int chunkEnd;
                    for (int chunkStart = 0; chunkStart < received.length; chunkStart = chunkEnd) {
                        // Data is cut into chunks of at most 8460 bytes. For 20000 bytes that
                        // gives 8460, 8460 and 3080. The first two carry ACK only (16) and the
                        // last carries PSH plus ACK (24). Each chunk is sent with the sequence
                        // number from before the advance.
                        int chunkLength = Math.min(8460, received.length - chunkStart);
                        long seq = tcpSession.serverSeq;
                        tcpSession.serverSeq = (seq + chunkLength) & 4294967295L;
                        chunkEnd = chunkStart + chunkLength;
                        int chunkFlags = chunkEnd >= received.length ? 24 : 16;
                        TcpKey sessionKey = tcpSession.key;
                        TcpForwarder.sendTcpPacket(sessionForwarder, sessionKey.dstIp, sessionKey.dstPort, sessionKey.srcIp, sessionKey.srcPort, seq, tcpSession.clientSeq, chunkFlags, ArraysKt.copyOfRange(received, chunkStart, chunkEnd));
                    }
                }
                // A FIN plus ACK goes out only when the session is still active, meaning the
                // remote side ended. After an app FIN or RST, readLoop has already marked it
                // inactive.
                if (tcpSession.active.get()) {
                    TcpKey closingKey = tcpSession.key;
                    TcpForwarder.sendTcpPacket(sessionForwarder, closingKey.dstIp, closingKey.dstPort, closingKey.srcIp, closingKey.srcPort, tcpSession.serverSeq, tcpSession.clientSeq, 17, new byte[0]);
                }
                tcpSession.active.set(false);
                // Removal by key also covers endings that readLoop never saw, such as the remote
                // side closing first.
                sessionForwarder.sessions.remove(tcpSession.key);
                break;
            case 8:
                // Kind 8 runs the TUN read loop on the calling thread until it exits.
                readLoop();
                break;
            case 9:
                // Kind 9 passes arg to the callback's delegate, which must itself be a
                // ResultCallback.
                ResultCallback delegatingCallback = (ResultCallback) this.target;
                Object value = this.arg;
                ((ResultCallback) delegatingCallback.delegate).success(value);
                break;
            case 10:
                // Kind 10 forwards a message from a webview JavaScript channel to the Flutter
                // side, but only if that channel instance is registered.
                JavaScriptChannel javaScriptChannel = (JavaScriptChannel) this.target;
                String message = (String) this.arg;
                InstanceManager instanceManager = javaScriptChannel.api;
                DispatchFunction dispatchFunction = new DispatchFunction(9);
                ApiHelper apiHelper = instanceManager.apiHelper;
                if (!((InstanceStore) apiHelper.instanceStore).containsInstance(javaScriptChannel)) {
                    // An unregistered channel is reported once through ErrorReporter, and no
                    // message is sent.
                    ErrorReporter.report("missing-instance-error", "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.", "");
                } else {
                    ChannelMessenger messenger = (ChannelMessenger) apiHelper.messenger;
                    ChannelCodec codec = apiHelper.codec();
                    // The call sends the channel instance and the message as a two-element list on
                    // the webview_flutter_android postMessage pigeon channel.
                    new PigeonCall(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null).send(CollectionsKt.listOf(javaScriptChannel, message), new ReplyHandler(22, dispatchFunction));
                }
                break;
            case 11:
                // Kind 11 runs target and then arg, each only if it is not null. The order is
                // fixed, so the second runnable can rely on the first having finished.
                Runnable runnable = (Runnable) this.target;
                Runnable runnable2 = (Runnable) this.arg;
                if (runnable != null) {
                    runnable.run();
                }
                if (runnable2 != null) {
                    runnable2.run();
                    return;
                }
                return;
            case 12:
                ((TypefaceCallback) this.target).applyTypeface((Typeface) this.arg);
                break;
            case 13:
                // Kind 13 passes the error string from arg to the offline error callback.
                OfflineErrorCallback offlineErrorCallback = (OfflineErrorCallback) this.target;
                String offlineError = (String) this.arg;
                OfflineManagerHolder offlineManagerHolder = OfflineManager.d;
                offlineErrorCallback.onError(offlineError);
                break;
            case 14:
                // Kinds 14 to 16 deactivate the offline manager's a field before notifying. Only
                // kind 14 accepts a null callback.
                OfflineManager offlineManager = (OfflineManager) this.target;
                OfflineManager.FileSourceCallback fileSourceCallback = (OfflineManager.FileSourceCallback) this.arg;
                offlineManager.a.deactivate();
                if (fileSourceCallback != null) {
                    fileSourceCallback.onSuccess();
                    break;
                }
                break;
            case 15:
                OfflineManager offlineManager2 = (OfflineManager) this.target;
                OfflineSuccessCallback offlineSuccessCallback = (OfflineSuccessCallback) this.arg;
                offlineManager2.a.deactivate();
                offlineSuccessCallback.onSuccess();
                break;
            case 16:
                OfflineManager offlineManager3 = (OfflineManager) this.target;
                OfflineDeleteCallback offlineDeleteCallback = (OfflineDeleteCallback) this.arg;
                offlineManager3.a.deactivate();
                offlineDeleteCallback.onSuccess();
                break;
            case 17:
                // Kind 17 deactivates the region's b field, reports the deletion, and then
                // finalizes the region right away.
                OfflineRegion offlineRegion = (OfflineRegion) this.target;
                OfflineRegionDeleteCallback offlineRegionDeleteCallback = (OfflineRegionDeleteCallback) this.arg;
                offlineRegion.b.deactivate();
                offlineRegionDeleteCallback.onDelete();
                try {
                    offlineRegion.finalize();
                } catch (Throwable throwable) {
                    // finalize is declared to throw Throwable, so any failure is rethrown
                    // unchecked through sneakyThrow rather than wrapped.
                    throw sneakyThrow(throwable);
                }
                break;
            case 18:
                // Kinds 18 and 19 notify a region observer of an error or a status change. A null
                // observer makes them do nothing.
                OfflineRegion.OfflineRegionObserver offlineRegionObserver = (OfflineRegion.OfflineRegionObserver) this.target;
                OfflineRegionError offlineRegionError = (OfflineRegionError) this.arg;
                if (offlineRegionObserver != null) {
                    offlineRegionObserver.onError(offlineRegionError);
                    break;
                }
                break;
            case 19:
                OfflineRegion.OfflineRegionObserver offlineRegionObserver2 = (OfflineRegion.OfflineRegionObserver) this.target;
                OfflineRegionStatus offlineRegionStatus = (OfflineRegionStatus) this.arg;
                if (offlineRegionObserver2 != null) {
                    offlineRegionObserver2.onStatusChanged(offlineRegionStatus);
                    break;
                }
                break;
            default:
                ((ErrorCallback) this.target).onError((String) this.arg);
                return;
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the cast is erased at runtime,
        // so the original throwable propagates with its own type and stack. The method never
        // returns normally, so its return type exists only to let callers write throw.
        throw (T) thrown;
    }
}
