/*
 * Plays the uni-app runtime against a live TCP peer: it loads the registered plugin class by
 * reflection, binds it to a Robolectric Activity, and then calls connect, send, sendHexStr, the
 * Wi-Fi methods and close in the order a page would. One latch holds the sends until connect has
 * answered. A fixed sleep leaves time for the peer's replies to print before the connection
 * closes.
 */
package io.dcloud.uniplugin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start. It does the uni-app runtime's part and no more: it reads the app's plugin registration,
 * creates the module that it names, hands it the page, and calls its JS methods as a page would,
 * printing each answer and each callback's payload as the JSON that the page receives.
 * Settings: -Dhost (127.0.0.1), -Dport (7000), -Dtext (Hi), -Dhex (48 65 6c 6c 6f).
 */
@RunWith(RobolectricTestRunner.class)
public class TcpModuleExample {
    /**
     * Counted down by the first payload of any callback built by print, so a connect error
     * releases the wait just as a success does.
     */
    private final CountDownLatch connected = new CountDownLatch(1);

    private UniJSCallback print(String name) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                System.out.println(name + ": " + JSON.toJSONString(data));
                connected.countDown();
            }

            // Kept-alive payloads, such as received chunks, print and count down the same way; a
            // countDown once the latch is at zero has no effect.
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject registration;
        try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
            registration = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
        }
        // Takes the class of the first plugin in the first nativePlugins entry; the cast below
        // throws ClassCastException if that class is not a TcpModule.
        String name = registration.getJSONArray("nativePlugins").getJSONObject(0)
                .getJSONArray("plugins").getJSONObject(0).getString("class");
        TcpModule module = (TcpModule) Class.forName(name).getDeclaredConstructor().newInstance();
        // Set before any JS method is called, as the runtime does; toWifiSet starts its settings
        // screen from this page.
        module.mUniSDKInstance = new UniModule.UniSDKInstance(page);

        System.out.println("testSyncFunc: " + JSON.toJSONString(module.testSyncFunc()));
        System.out.println("GetData: " + JSON.toJSONString(module.GetData()));
        module.connect(System.getProperty("host", "127.0.0.1"), Integer.getInteger("port", 7000), 0,
                print("receive"), print("success"), print("error"));
        // Returns at the first callback or after 6 seconds, whichever comes first, and the sends
        // run in either case.
        connected.await(6, TimeUnit.SECONDS);
        module.send(System.getProperty("text", "Hi").getBytes(UTF_8));
        module.sendHexStr(System.getProperty("hex", "48 65 6c 6c 6f"));
        Thread.sleep(1000);
        System.out.println("GetWifiData: " + JSON.toJSONString(module.GetWifiData()));
        module.toWifiSet();
        // Robolectric records the started intent instead of launching it, so its action shows
        // which screen toWifiSet asked for.
        System.out.println("toWifiSet: " + shadowOf(page).getNextStartedActivity().getAction());
        module.close();
        module.onActivityDestroy();
    }
}
