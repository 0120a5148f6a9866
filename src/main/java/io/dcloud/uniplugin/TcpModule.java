/*
 * Gives uni-app JavaScript a TCP client and a few Wi-Fi helpers. connect closes any earlier
 * connection and starts Tcprun on a fresh pool. Tcprun opens the socket with a 5-second timeout,
 * reports success, then loops on reads. It hands each chunk to callback_receive as raw bytes plus
 * a spaced hex string until the stream ends or fails, then reports through callback_error and
 * closes. send and sendHexStr queue writes to the shared static output stream, so they depend on a
 * connect having succeeded. GetWifiData starts a scan and returns whatever list the scan receiver
 * last stored.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//socket 插件类
public class TcpModule extends UniModule {
    /**
     * Writes queued here run on pool threads, so send and sendHexStr return before any bytes are
     * written.
     */
    private ExecutorService mThreadPool = Executors.newCachedThreadPool();
    /**
     * These are static, so all module instances share one connection. A later connect closes
     * and replaces the socket used by send, sendHexStr and close.
     */
    private static InputStream inputStream;
    private static OutputStream outputStream;
    private static Socket socket;

    //同步的方式
    @UniJSMethod(uiThread =false)
    public JSONObject testSyncFunc() {
        JSONObject data = new JSONObject();
        data.put("code", "success");
        return data;
    }
    
    @UniJSMethod(uiThread =false)
    public void connect(String ip, int port,int type, UniJSCallback callback_receive, UniJSCallback callback_success, UniJSCallback callback_error) {

        // Each connect creates its own pool. Send and sendHexStr queue their writes on the pool
        // from the latest connect. The previous connection is closed and its pool left to finish.
        close();
        // shutdown refuses new tasks but lets the old Tcprun keep running; that reader then fails
        // on the socket close() just closed.
        mThreadPool.shutdown();
        mThreadPool = Executors.newCachedThreadPool();
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Tcprun catches its own failures, so this catch only logs what escapes them,
                    // such as an exception thrown by callback_error itself.
                    Tcprun(ip,port,type,callback_receive,callback_success,callback_error);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public void Tcprun(String ip, int port,int type, UniJSCallback callback_receive, UniJSCallback callback_success, UniJSCallback callback_error){
        Socket connSocket = new Socket();
        try {
            // The socket is published before connecting so a close() during the 5-second wait can
            // abort the attempt.
            socket = connSocket;
            connSocket.connect(new InetSocketAddress(ip, port),5000);
            connSocket.setKeepAlive(true);
            // The local copy keeps this loop reading its own connection after a later connect
            // replaces the static field.
            InputStream connInput = inputStream = connSocket.getInputStream();
            outputStream = connSocket.getOutputStream();
            //开始
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            JSONObject data = new JSONObject();
            int len = 0;
            // Each read yields 1 to 5120 bytes and message boundaries are not kept: a 6000-byte
            // message may arrive as 5120 and then 880 bytes.
            byte[] bytes = new byte[5120];
            data.put("code", "200");
            data.put("data", "链接成功");
            callback_success.invoke(data);
            while ((len = connInput.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, len);

                // Because the buffer is reset after every callback, each callback carries exactly
                // one read's bytes.
                byte[] receivedBytes = byteArrayOutputStream.toByteArray();
                String hexStr = toHexString(receivedBytes);
                JSONObject dataMsg = new JSONObject();
                dataMsg.put("code", "200");
                dataMsg.put("data", receivedBytes);
                dataMsg.put("hexString", hexStr);
                // invokeAndKeepAlive lets this callback fire once per chunk, whereas the success
                // and error callbacks use invoke and fire once.
                callback_receive.invokeAndKeepAlive(dataMsg);
                byteArrayOutputStream.reset();
            }

            byteArrayOutputStream.close();
            // The peer has closed: report the disconnect and close, as a failed read does.
            throw new EOFException("Connection closed by peer");
        } catch (ConnectException e) {
            // A refused connection lands here; a connect timeout is a SocketTimeoutException and
            // takes the general branch below with the same code 4000 payload.
            JSONObject data = new JSONObject();
            data.put("code", "4000");
            data.put("data", "断开连接");
            data.put("error", e);
            callback_error.invoke(data);
            // A later connect has already closed this socket; its successor stays open.
            if (socket == connSocket) processException();
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("code", "4000");
            data.put("data", "断开连接");
            data.put("error", e);
            callback_error.invoke(data);
            if (socket == connSocket) processException();
        }
    }

    //发送字节数据
    @UniJSMethod(uiThread = false)
    public void send(byte[] msg) {
        // Before any connect, outputStream is null and the write throws NullPointerException,
        // which is caught and only printed.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    outputStream.write(msg);
                    outputStream.flush();
                } catch (ConnectException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @UniJSMethod(uiThread = false)
    public void sendHexStr(String msg) {
        // The hex string is parsed on the caller's thread, so malformed input throws there instead
        // of on the pool.
        byte[] dataBytes = hexStrToBytes(msg);
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    outputStream.write(dataBytes);
                    outputStream.flush();
                } catch (ConnectException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private static WifiManager wifiManager;
    private static List<ScanResult> scanResults;
    /**
     * Each time the system broadcasts finished scan results, it stores them in the static list
     * that GetWifiData returns.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                scanResults = wifiManager.getScanResults();
            }
        };
        //获取wifi列表
    @UniJSMethod(uiThread = false)
    public JSONObject GetWifiData() {
        // startScan is asynchronous, so this returns the list from an earlier broadcast, or null
        // if none has arrived yet.
        onStartWifi();
        JSONObject data = new JSONObject();
        data.put("code", "success");
        data.put("data", scanResults);
        return data;
    }

    private void onStartWifi() {
        wifiManager = (WifiManager) mUniSDKInstance.getContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // This registration pairs with the unregister in onStopWifi.
        mUniSDKInstance.getContext().registerReceiver(broadcastReceiver, intentFilter);
    }

    private void onStopWifi() {
        mUniSDKInstance.getContext().unregisterReceiver(broadcastReceiver);
    }

    // The runtime calls this when it destroys the page. A page that never scanned has no receiver.
    @Override
    public void onActivityDestroy() {
        try {
            onStopWifi();
        } catch (IllegalArgumentException e) {
        }
    }

    @UniJSMethod(uiThread = false)
    public void  toWifiSet() {
        // The cast requires the instance context to be an Activity; it opens the system Wi-Fi
        // settings screen.
        Intent toWifiSetIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        ((Activity) mUniSDKInstance.getContext()).startActivity(toWifiSetIntent);
    }




    //断开连接
    private void processException() {
        // Called only from Tcprun's failure paths, and only when the failing socket is still the
        // current one.
        close();
    }

    @UniJSMethod(uiThread = false)
    public void close () {
        // Each field is nulled only after its close succeeds, so a repeated close skips streams
        // that are already closed.
        if (outputStream != null) {// 输出流关闭
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inputStream != null) {// 输入流关闭
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        CloseSocket();
    }

    private void CloseSocket() {
        // Closing the socket also closes its streams, so this step runs even if the stream closes
        // above failed.
        if (socket != null) {// scoket关闭
            try {
                socket.close();
                socket = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /***
     * 字节数组转16进制
     *
     * @param bytes 需要转换的byte数组
     * @return 转换后的Hex字符串
     */
    private String toHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking turns the signed byte into 0–255, e.g. -86 becomes 170, written as "aa ".
            int v = aByte & 0xFF;
            // Values 0–15 get a leading zero, so {1, -86} becomes "01 aa ", including the trailing
            // space.
            if (v > 15) {
                stringBuilder.append(Integer.toHexString(v) + " ");
            } else {
                stringBuilder.append("0" + Integer.toHexString(v) + " ");
            }
        }
        return stringBuilder.toString();
    }


    /**
     * 十六进制字符串转字节数组，空格会被忽略
     * @param str 十六进制字符串
     * @return 转换后的byte数组
     */
    private byte[] hexStrToBytes(String str) {
        // After spaces are removed, an odd trailing character is dropped: "0A 1" becomes "0A1",
        // byteLength is 1, and the result is {0x0A}.
        str = str.replace(" ","");
        int byteLength = str.length()/2;
        byte[] bytes = new byte[byteLength];
        for (int i=0;i<byteLength;i++){
            bytes[i] = hexStrToByte(str.substring(i*2,i*2+2));
        }
        return bytes;
    }

    private byte hexStrToByte(String s)
    {
        // A pair such as "ff" parses to 255 and the cast yields -1; a non-hex pair throws
        // NumberFormatException.
        return (byte) Integer.parseInt(s, 16);
    }

    //返回普通值
    @UniJSMethod(uiThread = false)
    public String GetData() {
        // Returns the fixed string "Test" to the JavaScript caller.
        return "Test";
    }

}
