/*
 * Reads the install referrer purely by reflection, so the SDK compiles and runs without the
 * referrer library on the class path. It builds a client, starts a connection with a dynamic proxy
 * standing in for the listener interface, and waits on a latch for the setup callback. Only when
 * that callback reports code 0 does it read the referrer string, and it always ends the connection
 * afterwards.
 */
package com.talrinix.sdk.utils;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks Google Play's install referrer service, where the host app has its client, for the install
 * referrer. Blocks for at most 5 s, so it is called off the UI thread; "" where the service is
 * absent or fails.
 */
public class ReferrerUtil {

    private static final String CLIENT = "com.android.installreferrer.api.InstallReferrerClient";
    private static final String LISTENER = "com.android.installreferrer.api.InstallReferrerStateListener";

    public static String getReferrer(Context context) {
        try {
            Class<?> clientClass = Class.forName(CLIENT);
            Class<?> listenerClass = Class.forName(LISTENER);
            Object builder = clientClass.getMethod("newBuilder", Context.class).invoke(null, context);
            Object client = builder.getClass().getMethod("build").invoke(builder);
            // Stays -1 when no setup callback arrives within the wait, which then counts as
            // failure.
            final AtomicInteger responseCode = new AtomicInteger(-1);
            final CountDownLatch latch = new CountDownLatch(1);
            // The proxy answers every listener method, but only the two named ones release the
            // latch; a disconnect leaves the code at -1.
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if ("onInstallReferrerSetupFinished".equals(method.getName())) {
                                responseCode.set((Integer) args[0]);
                                latch.countDown();
                            } else if ("onInstallReferrerServiceDisconnected".equals(method.getName())) {
                                latch.countDown();
                            }
                            return null;
                        }
                    });
            clientClass.getMethod("startConnection", listenerClass).invoke(client, listener);
            // The await result is not checked: after a timeout the code is still -1, so the method
            // returns "".
            latch.await(5, TimeUnit.SECONDS);
            try {
                // 0 is the service's OK.
                if (responseCode.get() != 0) {
                    return "";
                }
                Object details = clientClass.getMethod("getInstallReferrer").invoke(client);
                Object referrer = details.getClass().getMethod("getInstallReferrer").invoke(details);
                return referrer == null ? "" : referrer.toString();
            } finally {
                // endConnection runs on both the failing and the successful path once the
                // connection was started.
                clientClass.getMethod("endConnection").invoke(client);
            }
        } catch (Throwable e) {
            // Throwable is caught, so a missing class, a missing method or an exception inside the
            // reflected calls all end here with "".
            DeveloperLog.LogD("no install referrer : " + e);
            return "";
        }
    }
}
