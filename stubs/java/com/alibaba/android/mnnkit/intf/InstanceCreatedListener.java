// Stand-in for MNN Kit's InstanceCreatedListener (com.alibaba.android.mnnkit), as the app calls it.
package com.alibaba.android.mnnkit.intf;

public interface InstanceCreatedListener<T> {
    void onSucceeded(T instance);

    void onFailed(int errorCode, Error e);
}
