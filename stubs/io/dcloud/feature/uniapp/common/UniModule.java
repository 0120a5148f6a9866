package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime's native module base class (the runtime is a host program that
 * no registry serves). The runtime sets mUniSDKInstance, the page, whose context is its Activity.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** The runtime calls this when it destroys the page. */
    public void onActivityDestroy() {
    }

    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
