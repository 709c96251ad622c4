/*
 * Static helpers that forward single platform or Java API calls: registering a broadcast receiver
 * with flags, building a class loader that searches its own dex path before its parent, wrapping
 * primitives in OptionalInt or OptionalLong, and closing a stream.
 */
package com.google.common.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import dalvik.system.DelegateLastClassLoader;

import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

public final /* synthetic */ class Internal$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Intent m(CastRemoteDisplayLocalService castRemoteDisplayLocalService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        // The flags value passes through unchanged; the returned intent is the matching sticky
        // broadcast, or null if none.
        return castRemoteDisplayLocalService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static /* synthetic */ OptionalInt m(int value) {
        return OptionalInt.of(value);
    }

    public static /* synthetic */ OptionalLong m(long value) {
        return OptionalLong.of(value);
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(BaseStream baseStream) {
        // Runs the stream's registered close handlers; a null stream throws NullPointerException
        // here.
        baseStream.close();
    }
}
