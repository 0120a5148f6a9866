/*
 * Checks TcpModule against a ServerSocket on the loopback interface that acts as the peer, with
 * Robolectric shadowing the Android side (the Wi-Fi scan, started activities, registered
 * receivers). JUnit builds a new instance for each test, so each test gets a fresh Activity,
 * module and three queue-backed callbacks. The connect helper opens the peer, connects the module,
 * accepts the connection and takes the success payload. tearDown closes the module after every
 * test, so close must also work on a module that never connected.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TcpModuleTest {
    /** A page's callback: each payload goes to the queue; kept tells whether it stays alive. */
    static class Callback implements UniJSCallback {
        /**
         * An unbounded queue lets the module's threads hand payloads to the test thread without
         * blocking.
         */
        final BlockingQueue<JSONObject> payloads = new LinkedBlockingQueue<>();
        boolean kept;

        public void invoke(Object data) {
            // The cast assumes every payload is a JSONObject; any other payload type fails the
            // test with ClassCastException.
            payloads.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            kept = true;
            invoke(data);
        }

        JSONObject next() throws InterruptedException {
            // poll gives null after 6 seconds without a payload, which assertNotNull turns into a
            // failure instead of a hang.
            JSONObject data = payloads.poll(6, TimeUnit.SECONDS);
            assertNotNull("no callback", data);
            return data;
        }
    }

    /**
     * Field initializers run in order, so activity must be declared before module, because
     * newModule reads it.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final TcpModule module = newModule();
    private final Callback receive = new Callback(), success = new Callback(), error = new Callback();
    private ServerSocket server;

    private TcpModule newModule() {
        TcpModule module = new TcpModule();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
        return module;
    }

    /** Connects the module to a loopback peer and returns the peer's end. */
    private Socket connect() throws Exception {
        // Port 0 lets the system choose a free port; the server is kept in a field so that
        // tearDown closes it.
        server = new ServerSocket(0);
        module.connect("127.0.0.1", server.getLocalPort(), 0, receive, success, error);
        Socket peer = server.accept();
        // The code is the string "200", not a number.
        assertEquals("{\"code\":\"200\",\"data\":\"链接成功\"}", success.next().toJSONString());
        return peer;
    }

    @After
    public void tearDown() throws Exception {
        module.close();
        if (server != null) server.close();
    }

    @Test
    public void syncMethodsAnswerAtOnce() {
        assertEquals("{\"code\":\"success\"}", module.testSyncFunc().toJSONString());
        assertEquals("Test", module.GetData());
    }

    @Test
    public void connectToNothingGivesError4000() throws Exception {
        // Binding and then closing gives a port where nothing listens, so the connection is
        // refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        module.connect("127.0.0.1", closed.getLocalPort(), 0, receive, success, error);
        JSONObject data = error.next();
        assertEquals("4000", data.get("code"));
        assertEquals("断开连接", data.get("data"));
        assertNotNull(data.get("error"));
        // A refused connection is reported only through error.
        assertTrue(success.payloads.isEmpty());
    }

    @Test
    public void everyChunkReachesReceive() throws Exception {
        OutputStream out = connect().getOutputStream();
        out.write("Hi".getBytes());
        out.flush();
        JSONObject data = receive.next();
        assertArrayEquals("Hi".getBytes(), (byte[]) data.get("data"));
        // Each byte becomes two lowercase hex digits and a space, including a trailing space after
        // the last byte.
        assertEquals("48 69 ", data.get("hexString"));
        out.write(new byte[] {10, -1});
        out.flush();
        // Bytes count as unsigned: 10 gives "0a" and -1 gives "ff".
        assertEquals("0a ff ", receive.next().get("hexString"));
        // Shows that receive is delivered with invokeAndKeepAlive, so it can fire once for each
        // chunk.
        assertTrue(receive.kept);
    }

    @Test
    public void sendAndSendHexStrReachThePeer() throws Exception {
        InputStream in = connect().getInputStream();
        module.send("Hi".getBytes());
        assertArrayEquals("Hi".getBytes(), in.readNBytes(2));
        try {
            // "zz" is not hex, so the call throws NumberFormatException; the "Hello" read below
            // also proves that no byte of the bad call reached the peer, since a stray 0x48 would
            // shift it.
            module.sendHexStr("48 zz");
            fail("a bad pair is sent");
        } catch (NumberFormatException expected) {
        }
        module.sendHexStr("48 65 6c 6c 6f");
        assertEquals("Hello", new String(in.readNBytes(5)));
    }

    @Test
    public void closeEndsThePeersStream() throws Exception {
        Socket peer = connect();
        // The 5-second timeout makes the read fail instead of hanging if the module keeps its
        // socket open.
        peer.setSoTimeout(5000);
        module.close();
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void peerClosingIsReportedAndCloses() throws Exception {
        Socket peer = connect();
        peer.setSoTimeout(5000);
        // Ending the peer's output is what the module's reader sees as end of stream; it must then
        // report code 4000 and close its own socket, which the -1 read checks.
        peer.shutdownOutput();
        assertEquals("4000", error.next().get("code"));
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void getWifiDataAnswersTheLastScan() {
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        ScanResult home = new ScanResult(), work = new ScanResult();
        home.SSID = "home";
        work.SSID = "work";
        shadowOf(wifi).setScanResults(Arrays.asList(home, work));
        // Two calls before the looper runs check that a repeated call leaves no extra receiver
        // once onActivityDestroy has run.
        module.GetWifiData();
        module.GetWifiData();
        // Runs the main-looper work the earlier calls queued, so the third call answers with the
        // shadowed scan list in its order.
        shadowOf(Looper.getMainLooper()).idle();
        List<ScanResult> answer = (List<ScanResult>) module.GetWifiData().get("data");
        assertEquals("work", answer.get(1).SSID);
        assertEquals("home", answer.get(0).SSID);
        module.onActivityDestroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void destroyingAPageThatNeverScannedDoesNotThrow() {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that was
        // never registered, so a destroy without any scan must skip unregistering.
        module.onActivityDestroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void toWifiSetOpensWifiSettings() {
        module.toWifiSet();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void weChatEntryActivitiesAreDeclaredAndStart() {
        for (Class<? extends Activity> entry : Arrays.asList(
                com.pelbero.android.wxapi.WXEntryActivity.class, com.pelbero.android.wxapi.WXPayEntryActivity.class)) {
            Intent intent = new Intent().setComponent(new ComponentName("com.pelbero.android", entry.getName()));
            // Non-null only if the manifest declares the activity under that package name.
            assertNotNull(entry.getName(), activity.getPackageManager().resolveActivity(intent, 0));
            // isFinishing is true because the stub base classes call finish in onCreate.
            assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
        }
    }
}
