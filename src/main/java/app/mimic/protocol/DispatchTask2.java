/*
 * Packs several unrelated one-shot jobs into one Runnable: the constructor stores a selector and a
 * target, and run() switches on the selector, casts the target to the type that branch expects and
 * acts on it. Some branches work on tunnels, sending empty frames or building a new tunnel for a
 * connection pool. Others report a download error, drain a serial task queue one task per pass,
 * load emoji font metadata for a callback, dispatch lifecycle events, sweep collected WebView
 * instances or post work to a map view. A wrong target type makes run() throw ClassCastException
 * unless the cast sits inside a swallowing catch, and a selector with no branch does nothing.
 */
package app.mimic.protocol;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Trace;
import android.view.View;

import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.maplibre.android.maps.MapView;

import ru.zaltavan.mimic_client.MimicVpnService;

public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch of run(); only 0 to 13 have a job, and any other value returns at once.
     */
    public final int kind;
    /**
     * Receiver of the selected job; its runtime type must match the cast in that branch.
     */
    public final Object target;

    public DispatchTask2(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Work for selector 6: it fetches the font and builds a typeface and metadata repository, then
     * passes either the repository (O) or the failure (N) to the callback under lock d; b() runs
     * after both outcomes but not after the early return.
     */
    private final void buildEmojiTypeface() {
        T.o_2 metadataLoader = (T.o_2) this.target;
        synchronized (metadataLoader.d) {
            // With no callback (h null) nobody can receive a result, so the fetch is skipped
            // entirely.
            if (metadataLoader.h == null) {
                return;
            }
        }
        try {
            G.j_2 fetch = metadataLoader.c();
            int i = fetch.f;
            if (i == 2) {
                synchronized (metadataLoader.d) {
                }
            }
            // Any nonzero status counts as failure and is not retried; e.g. status 1 throws
            // "fetchFonts result is not OK. (1)", which the catch below reports through N.
            if (i != 0) {
                throw new RuntimeException("fetchFonts result is not OK. (" + i + ")");
            }
            G3.c_2 repo;
            try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                Context context = metadataLoader.a;
                Typeface typeface = A.g.a(context, new G.j_2[]{fetch}, 0);
                MappedByteBuffer buffer = L0.a_2.M(metadataLoader.a, fetch.a);
                // Both the typeface and the mapped font file are needed for the repository; either
                // one being null becomes a failure reported to the callback.
                if (buffer == null || typeface == null) {
                    throw new RuntimeException("Unable to open file.");
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                    repo = new G3.c_2(typeface, android.support.v4.media.session.a_2.z(buffer));
                } finally {
                    Trace.endSection();
                }
            } finally {
                Trace.endSection();
            }
            synchronized (metadataLoader.d) {
                // The callback is read again under the lock rather than reused from the first
                // check; if it is null now, the built repository is dropped.
                L0.a_2 callback = metadataLoader.h;
                if (callback != null) {
                    callback.O(repo);
                }
            }
            metadataLoader.b();
        } catch (Throwable th) {
            synchronized (metadataLoader.d) {
                L0.a_2 callback = metadataLoader.h;
                if (callback != null) {
                    callback.N(th);
                }
            }
            metadataLoader.b();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The cast is outside the try, so a wrong target type propagates; only a failing
                // sendPacket is swallowed.
                UdpTunnel udpTunnel = (UdpTunnel) this.target;
                try {
                    // empty frame of type 4
                    udpTunnel.sendPacket((byte) 4, new byte[0]);
                } catch (Exception ignored) {
                }
                return;
            }
            case 1: {
                Tunnel tunnel = (Tunnel) this.target;
                try {
                    // A Tunnel that is not a MimicProtocol throws here. The exception is swallowed,
                    // so nothing is sent.
                    MimicProtocol mimicTunnel = (MimicProtocol) tunnel;
                    if (!mimicTunnel.closed) {
                        mimicTunnel.sendFrame((byte) 4, new byte[0]);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
            case 2: {
                ConnectionPool pool = (ConnectionPool) this.target;
                MimicProtocol created = null;
                boolean ok = true;
                // Any Throwable, including one from onEvict.g, leaves created null, so the tunnel
                // is neither pooled nor discarded.
                try {
                    // The tunnel's host, port, SNI, access key and protection profile are all read
                    // from the VPN service of the pool's upstream forwarder.
                    TcpForwarder forwarder = (TcpForwarder) pool.upstream.f;
                    MimicVpnService service;
                    MimicProtocol tunnel = new MimicProtocol(service = forwarder.vpnService, service.host, service.port,
                            service.sni, service.getAccessKey(), service.protectionProfile);
                    pool.onEvict.invoke(tunnel);
                    created = tunnel;
                } catch (Throwable th) {
                    ok = false;
                }
                synchronized (pool.lock) {
                    // pending drops by exactly one per attempt, whether creation succeeded or
                    // not.
                    pool.pending--;
                    if (created != null && ok) {
                        if (pool.closed) {
                            // pool no longer accepts tunnels: hand the new one off for disposal
                            pool.onClose.invoke(created);
                        } else {
                            // Each tunnel is stamped with the pool clock's current reading and
                            // appended at the tail, so entries stay in insertion order.
                            pool.queue.addLast(new TimestampedValue(((Number) pool.clock.invoke()).longValue(), created));
                        }
                    }
                }
                return;
            }
            case 3: {
                Exception error = (Exception) this.target;
                // When the static updateState is null the error is dropped; the message passed on
                // may itself be null.
                channel.ResultCallback result = UpdateNotifier.updateState;
                if (result != null) {
                    result.error("DOWNLOAD_ERROR", error.getMessage(), null);
                }
                return;
            }
            case 4:
                ((channel.ResultCallback) this.target).notImplemented();
                return;
            case 5: {
                S1.h_2 serial = (S1.h_2) this.target;
                Executor executor = serial.a;
                ConcurrentLinkedQueue queue = serial.b;
                // A pass that loses the compareAndSet on c returns at once without polling, so
                // this path never runs two queued tasks at the same time.
                AtomicBoolean running = serial.c;
                // run one queued task at a time, then reschedule while more are waiting
                if (running.compareAndSet(false, true)) {
                    try {
                        Runnable runnable = (Runnable) queue.poll();
                        if (runnable != null) {
                            runnable.run();
                        }
                    } finally {
                        // Cleared in finally so a task that throws does not leave the queue stuck;
                        // the emptiness check then schedules a fresh pass for what remains.
                        running.set(false);
                        if (!queue.isEmpty()) {
                            executor.execute(new DispatchTask2(5, serial));
                        }
                    }
                }
                return;
            }
            case 6:
                buildEmojiTypeface();
                return;
            case 7:
                ((V1.a_2) this.target).b.f.prefetchDefaultFontManager();
                return;
            case 8: {
                Iterator iterator = ((ArrayList) ((Q2.q_2) this.target).h).iterator();
                if (iterator.hasNext()) {
                    throw A.d_2.c(iterator);
                }
                return;
            }
            case 9: {
                androidx.lifecycle.A_2 owner = (androidx.lifecycle.A_2) this.target;
                androidx.lifecycle.u_2 registry = owner.j;
                // f at 0 fires ON_PAUSE and sets g, and ON_STOP follows only when e is also 0 and
                // g is set; with f 0 and e 0 both fire in order, while with f 1, e 0 and g false
                // neither does.
                if (owner.f == 0) {
                    owner.g = true;
                    registry.e(androidx.lifecycle.Lifecycle.Event.ON_PAUSE);
                }
                if (owner.e == 0 && owner.g) {
                    registry.e(androidx.lifecycle.Lifecycle.Event.ON_STOP);
                    owner.h = true;
                }
                return;
            }
            case 10:
                f.g.c((f.g) this.target);
                return;
            case 11: {
                i2.c_2 manager = (i2.c_2) this.target;
                // When j is set, the sweep neither drains nor reschedules.
                if (!manager.j) {
                    // release the strong references of instances that were garbage collected
                    while (true) {
                        i2.b_2 reference = (i2.b_2) manager.e.poll();
                        if (reference == null) {
                            break;
                        }
                        HashMap map = manager.f;
                        Long removed = (Long) map.remove(reference);
                        // Only references still mapped in f carry an identifier; for each one, the
                        // identifier is dropped from c and d and sent, boxed, on the
                        // removeStrongReference channel.
                        if (removed != null) {
                            manager.c.remove(removed);
                            manager.d.remove(removed);
                            b0.e_2 holder = manager.a;
                            long identifier = removed;
                            i2.e_2 api = (i2.e_2) holder.e;
                            i2.h_2 reply = new i2.h_2(identifier);
                            new G3.c_2(api.a,
                                    "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference",
                                    (b2.m_2) i2.e_2.b.invoke(), null).K(L0.a_2.J(removed), new D1.d_2(8, reply));
                        }
                    }
                    // Scheduling h with delay k happens only on this path, so once j is set this
                    // branch schedules nothing further.
                    manager.g_2.postDelayed(manager.h, manager.k);
                }
                return;
            }
            case 12:
                ((io.flutter.plugin.platform.q_2) this.target).e(false);
                return;
            case 13: {
                // post defers the work to the view's UI-thread message queue instead of running it
                // inside this run().
                View mapView = (MapView) this.target;
                mapView.post(new org.maplibre.android.maps.A_2(0, mapView));
                return;
            }
            default:
                return;
        }
    }
}
