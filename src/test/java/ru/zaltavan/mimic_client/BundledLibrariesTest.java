/*
 * Runs small library callbacks and helpers of the app directly. Most go through TunnelTask,
 * DispatchTask and DispatchTask2, each built with a receiver, an integer and sometimes an
 * argument; each test pairs an integer with the receiver type it acts on. Results are collected in
 * answers by the ResultCallback ui, which records successes, error codes with their messages, and
 * not-implemented calls in order. Work posted to the main looper is checked only after idle() has
 * drained it.
 */
package ru.zaltavan.mimic_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.io.File;
import java.lang.ref.Reference;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import app.handler.MainHandler;
import app.messaging.ChannelMessenger;
import app.mimic.protocol.DispatchFunction;
import app.mimic.protocol.DispatchTask;
import app.mimic.protocol.DispatchTask2;
import app.service.binding.ServiceUnbinder;
import app.webview.InstanceStore;
import app.webview.ProxyApi;
import app.webview.ProxyApiRegistrar;
import app.webview.WebViewClientImpl;
import bridge.ApiHelper;
import channel.ResultCallback;
import common.BoundServiceConnection;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;
import org.maplibre.android.storage.FileSource;
import plugin.SnapshotRequest;
import vpn.forwarder.TunnelTask;
import webview.InstanceManager;
import webview.JavaScriptChannel;

@RunWith(RobolectricTestRunner.class)
public class BundledLibrariesTest {
    private final android.content.Context context = RuntimeEnvironment.getApplication();
    private final List<Object> answers = new ArrayList<>();
    /**
     * ui overrides all three methods so each result goes straight into answers. Later checks that
     * wrap ui in another ResultCallback read their results only after idle().
     */
    private final ResultCallback ui = new ResultCallback(null) {
        @Override
        public void success(Object result) {
            answers.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            answers.add(code + ": " + message);
        }

        @Override
        public void notImplemented() {
            answers.add("not implemented");
        }
    };

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock on to delayed
        // ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapSnapshotsGetTheLogoAndAttributionAndOfflineCallbacksFollowDeactivation() {
        MapSnapshotter snapshotter = new MapSnapshotter(context);
        SnapshotRequest.Owner owner = new SnapshotRequest.Owner();
        owner.activeSnapshot = snapshotter;
        snapshotter.d = new SnapshotRequest(owner, ui);
        // The map image starts as a fully transparent 400 by 300 bitmap, so any opaque pixel
        // afterwards was drawn by the snapshot step. The NATIVE graphics mode gives the bitmap and
        // the PNG decoding real pixels.
        Bitmap map = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Task 0 turns the snapshot into PNG bytes for ui. Afterwards both owner.activeSnapshot
        // and snapshotter.d are null.
        new TunnelTask(snapshotter, 0, new MapSnapshot(map, new String[] {"<a href='x'>© Map data</a>"}, true, true)).run();
        byte[] png = (byte[]) answers.get(0);
        Bitmap result = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, result.getWidth());
        // The pixel six in from the bottom-left corner must have the exact colour asserted, so
        // something was drawn over that transparent corner; the width of 400 shows the image kept
        // its size.
        assertEquals(0xFF1E5AC8, result.getPixel(6, 300 - 6));
        assertNull(owner.activeSnapshot);
        assertNull(snapshotter.d);

        snapshotter.e = new SnapshotRequest(owner, ui);
        // Task 1 reports a failure to ui as SNAPSHOT_ERROR with the message, and snapshotter.e is
        // null afterwards.
        new TunnelTask(snapshotter, 1, "style failed").run();
        assertEquals("SNAPSHOT_ERROR: style failed", answers.get(1));
        assertNull(snapshotter.e);

        FileSource source = new FileSource();
        source.activate();
        // The source is activated first, yet the callback for task 15 reads false, so the source
        // has been deactivated by the time the callback runs.
        new TunnelTask(new OfflineManager(source), 15, (plugin.OfflineSuccessCallback) () -> answers.add(source.isActivated())).run();
        assertEquals(false, answers.get(2));
        OfflineRegion region = new OfflineRegion(source);
        // Task 17 runs the delete callback and leaves the region released.
        new TunnelTask(region, 17, (plugin.OfflineRegionDeleteCallback) () -> answers.add("deleted")).run();
        assertTrue(region.released);
        // Task 19 passes the status to onStatusChanged, which records the completed count 7 as a
        // long. Task 99 hands its message to the error callback.
        new TunnelTask(new OfflineRegion.OfflineRegionObserver() {
            public void onError(org.maplibre.android.offline.OfflineRegionError error) {
            }

            public void onStatusChanged(OfflineRegionStatus status) {
                answers.add(status.completedResourceCount);
            }
        }, 19, new OfflineRegionStatus(7, 9)).run();
        new TunnelTask((plugin.ErrorCallback) answers::add, 99, "offline error").run();
        // The false from task 15 is at index 2. The next three answers follow in the order run:
        // "deleted", 7L and the error text.
        assertEquals(List.of("deleted", 7L, "offline error"), answers.subList(3, 6));
    }

    @Test
    public void webViewCallbacksGoOverTheChannelOnlyForKnownInstances() {
        List<Object> sent = new ArrayList<>();
        ChannelMessenger messenger = new ChannelMessenger();
        // A handler is set only for this channel name, so sent grows only when a form resubmission
        // callback reaches the messenger.
        String channel = "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission";
        messenger.setMessageHandler(channel, message -> sent.add(message));
        InstanceStore store = new InstanceStore();
        WebViewClientImpl client = new WebViewClientImpl(new ProxyApi(new ProxyApiRegistrar(store, messenger)));
        WebView view = new WebView(context);
        Message dontResend = Message.obtain();
        Message resend = Message.obtain();
        ShadowLog.clear();
        // The client is not in the store yet, so task 3 sends nothing and logs
        // missing-instance-error under the ErrorReporter tag. ShadowLog.clear() above makes this
        // the first log under that tag.
        new DispatchTask(client, view, dontResend, resend, 3).run();
        assertTrue(sent.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").get(0).msg.startsWith("missing-instance-error"));
        store.addHostCreatedInstance(client);
        new DispatchTask(client, view, dontResend, resend, 3).run();
        // Once the client is registered, the message carries the client, the view and both
        // messages in argument order.
        assertEquals(List.of(client, view, dontResend, resend), sent.get(0));

        JavaScriptChannel javaScriptChannel = new JavaScriptChannel(new InstanceManager(new ApiHelper(store, messenger)));
        messenger.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", message -> sent.add(message));
        store.addHostCreatedInstance(javaScriptChannel);
        // Task 10 sends the channel instance and the text "hi" as one list on the postMessage
        // channel.
        new TunnelTask(javaScriptChannel, 10, "hi").run();
        assertEquals(List.of(javaScriptChannel, "hi"), sent.get(1));

        messenger.setMessageHandler("dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference", message -> sent.add(message));
        // addHostCreatedInstance stores the object under id 5. Enqueuing manager.c's entry for 5
        // as a Reference and then running manager.h yields one removeStrongReference message
        // carrying 5L.
        i2.c_2 manager = new i2.c_2(new b0.e_2(new i2.e_2(messenger)), new Handler(Looper.getMainLooper()), 30000);
        manager.h = new DispatchTask2(11, manager);
        manager.addHostCreatedInstance(new Object(), 5L);
        ((Reference<?>) manager.c.get(5L)).enqueue();
        manager.h.run();
        assertEquals(List.of(5L), sent.get(2));
        // Afterwards manager.d and manager.f are empty and another task is queued on the main
        // looper.
        assertTrue(manager.d.isEmpty() && manager.f.isEmpty());
        assertFalse(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        // Results sent through a wrapping ResultCallback are read after idle() and reach ui in
        // call order. That answers holds just these two also shows no earlier step in this test
        // wrote to it.
        new ResultCallback(ui).success("posted");
        new ResultCallback(ui).error("E", "failed", null);
        idle();
        assertEquals(List.of("posted", "E: failed"), answers);
    }

    @Test
    public void emojiFontsLifecycleExecutorsAndSmallCallbacks() throws Exception {
        File font = File.createTempFile("emoji", ".ttf");
        // Read as two big-endian 32-bit numbers, the eight bytes give 0x00010000, which is 65536,
        // and 2, the values expected in metadata.
        Files.write(font.toPath(), new byte[] {0, 1, 0, 0, 0, 0, 0, 2});
        L0.a_2 loaded = new L0.a_2();
        T.o_2 loader = new T.o_2(context, font, loaded);
        // Task 6 loads the font file into loaded, and loader.h is null afterwards.
        new DispatchTask2(6, loader).run();
        assertEquals(List.of(65536, 2), loaded.repo.metadata);
        assertNull(loader.h);
        L0.a_2 missing = new L0.a_2();
        // A path that does not exist fails with result code 1 in the message, which is recorded in
        // missing.failure.
        new DispatchTask2(6, new T.o_2(context, new File(font.getPath() + ".gone"), missing)).run();
        assertEquals("fetchFonts result is not OK. (1)", missing.failure.getMessage());

        V1.a_2 engine = new V1.a_2(new V1.b_2());
        // Task 7 leaves engine.b.f.defaultFont set.
        new DispatchTask2(7, engine).run();
        assertNotNull(engine.b.f.defaultFont);
        Q2.q_2 listeners = new Q2.q_2();
        // Task 8 runs cleanly once, but once a listener has been added a second run throws
        // IllegalStateException.
        new DispatchTask2(8, listeners).run();
        listeners.h.add("late listener");
        assertThrows(IllegalStateException.class, () -> new DispatchTask2(8, listeners).run());

        androidx.lifecycle.A_2 process = new androidx.lifecycle.A_2();
        // Task 9 on a fresh A_2 records ON_PAUSE then ON_STOP; with f set to 1 it records nothing.
        new DispatchTask2(9, process).run();
        assertEquals(List.of(androidx.lifecycle.Lifecycle.Event.ON_PAUSE, androidx.lifecycle.Lifecycle.Event.ON_STOP), process.j.events);
        androidx.lifecycle.A_2 resumed = new androidx.lifecycle.A_2();
        resumed.f = 1;
        new DispatchTask2(9, resumed).run();
        assertTrue(resumed.j.events.isEmpty());

        List<Runnable> executed = new ArrayList<>();
        // The executor only collects runnables. Task 5 runs the first queued item at once and
        // hands one runnable to the executor, and running that runnable runs the second item. Two
        // queued items therefore cost a single executor call.
        S1.h_2 serial = new S1.h_2(executed::add);
        serial.b.add((Runnable) () -> answers.add("first"));
        serial.b.add((Runnable) () -> answers.add("second"));
        new DispatchTask2(5, serial).run();
        assertEquals(List.of("first"), answers);
        executed.get(0).run();
        assertEquals(List.of("first", "second"), answers);
        assertEquals(1, executed.size());

        f.g activity = new f.g();
        new DispatchTask2(10, activity).run();
        io.flutter.plugin.platform.q_2 platformView = new io.flutter.plugin.platform.q_2();
        new DispatchTask2(12, platformView).run();
        MapView mapView = new MapView(context);
        // The map view is made the content of a started activity, so it is attached to a window
        // before task 13 runs.
        org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(mapView);
        new DispatchTask2(13, mapView).run();
        // Task 4 on ui calls notImplemented, which is recorded as "not implemented".
        new DispatchTask2(4, ui).run();
        // Task 11 runs the first runnable and then the second, adding "a" before "b". Task 12
        // hands the typeface to the callback.
        new TunnelTask((Runnable) () -> answers.add("a"), 11, (Runnable) () -> answers.add("b")).run();
        new TunnelTask((widget.TypefaceCallback) answers::add, 12, Typeface.MONOSPACE).run();
        // The effects of tasks 10, 12 and 13 are checked only after idle(): one menu invalidation,
        // a platform view that is not visible, and one render request.
        idle();
        assertEquals(1, activity.menuInvalidations);
        assertFalse(platformView.visible);
        assertEquals(1, mapView.renderRequests);
        // "first" and "second" from the serial executor stay at the front, followed by the later
        // answers in the order they ran.
        assertEquals(List.of("first", "second", "not implemented", "a", "b", Typeface.MONOSPACE), answers);
    }

    @Test
    public void helpersHandlersUnbinderAndFactories() throws Exception {
        // Work posted to the async handler runs once the main looper is idled, as for any handler
        // on that looper.
        Handler async = MainHandler.createAsyncHandler(Looper.getMainLooper());
        async.post(() -> answers.add("async"));
        idle();
        assertEquals(List.of("async"), answers);
        app.handler.DefaultRequestHandler preHandler = new app.handler.DefaultRequestHandler();
        // The handler returns itself for the CoroutineExceptionHandler key, so a coroutine context
        // that holds it finds it under that key.
        assertEquals(preHandler, preHandler.get(kotlinx.coroutines.CoroutineExceptionHandler.Key));

        BoundServiceConnection connection = new BoundServiceConnection();
        // The unbind goes through the context's unbindService, which Robolectric records.
        new ServiceUnbinder().unbind(context, connection);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(connection));
        // A context whose unbindService throws IllegalArgumentException does not make unbind
        // throw, since this call has no catch around it.
        new ServiceUnbinder().unbind(new ContextWrapper(context) {
            @Override
            public void unbindService(ServiceConnection conn) {
                throw new IllegalArgumentException("Service not registered");
            }
        }, connection);

        // Function 0 gives the byte as two lowercase hex digits of its unsigned value, so -1 is
        // ff. Function 1 gives the unsigned decimal value, so -64 is 256 - 64 = 192.
        assertEquals("ff", new DispatchFunction(0).invoke((byte) -1));
        assertEquals("192", new DispatchFunction(1).invoke((byte) -64));
        DatagramSocket socket = new DatagramSocket();
        // Function 4 closes the socket it is given.
        new DispatchFunction(4).invoke(socket);
        assertTrue(socket.isClosed());
        R2.b_2 parent = new R2.b_2(null, "user", "ann");
        // Function 7 returns the first constructor argument, which is null for the one built with
        // null. Function 8 joins the second and third arguments with "=".
        assertEquals(parent, new DispatchFunction(7).invoke(new R2.b_2(parent, "a", "b")));
        assertNull(new DispatchFunction(7).invoke(parent));
        assertEquals("user=ann", new DispatchFunction(8).invoke(parent));
    }
}
