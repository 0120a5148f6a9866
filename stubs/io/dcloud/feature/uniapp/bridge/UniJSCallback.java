package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's handle on a page's JavaScript callback. invoke calls it once;
 * invokeAndKeepAlive calls it and keeps it usable for later calls.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
