/*
 * Makes AsyncHttpClients referenced from AndroidAsync's AsyncServer queue carry a
 * TsAsyncHttpClientMiddleware. init runs once and uses reflection to replace a static AsyncServer
 * field with a subclass whose store method also calls injectMiddleware on the stored server. It
 * first tries threadServer with a ThreadLocal subclass, then mServers with a WeakHashMap subclass.
 * injectMiddleware walks the server's queued tasks by reflection and depends on queueField and
 * getMiddlewareMethod, which init sets.
 */
package com.valvivik.net.androidasync;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.valvivik.MLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Queue;
import java.util.WeakHashMap;

public class TsAndroidAsyncProxy {

    /**
     * Set before any attempt, so an init that fails is not retried.
     */
    private static boolean initialized;
    /**
     * AsyncServer.mQueue and AsyncHttpClient.getMiddleware, both found in init and used by every
     * injectMiddleware call.
     */
    private static Field queueField;
    private static Method getMiddlewareMethod;

    // Adds TsAsyncHttpClientMiddleware to every AsyncHttpClient referenced by tasks queued on the server.
    private static void injectMiddleware(AsyncServer server) {
        if (server == null) {
            return;
        }
        try {
            // Walks each queued task, finds its Runnable fields, and then finds AsyncHttpClient
            // fields inside those runnables. Empty Runnable fields are passed over; any reflection
            // error stops the walk without reporting it.
            queueField.setAccessible(true);
            Queue queue = (Queue) queueField.get(server);
            for (Object task : queue) {
                Field[] taskFields = task.getClass().getDeclaredFields();
                for (Field taskField : taskFields) {
                    // Only fields declared in the task's own class with type exactly Runnable
                    // match, and likewise exactly AsyncHttpClient below; subtypes and inherited
                    // fields are not examined.
                    if (taskField.getType() == Runnable.class) {
                        taskField.setAccessible(true);
                        Object runnable = taskField.get(task);
                        if (runnable == null) {
                            continue;
                        }
                        Field[] runnableFields = runnable.getClass().getDeclaredFields();
                        for (Field runnableField : runnableFields) {
                            if (runnableField.getType() == AsyncHttpClient.class) {
                                runnableField.setAccessible(true);
                                AsyncHttpClient client = (AsyncHttpClient) runnableField.get(runnable);
                                if (client != null) {
                                    Collection<AsyncHttpClientMiddleware> middlewares = (Collection<AsyncHttpClientMiddleware>) getMiddlewareMethod.invoke(client);
                                    // The presence check keeps one middleware per client even when
                                    // the same client is reached from several tasks or several
                                    // server stores.
                                    boolean has = false;
                                    for (AsyncHttpClientMiddleware middleware : middlewares) {
                                        if (middleware instanceof TsAsyncHttpClientMiddleware) {
                                            has = true;
                                            break;
                                        }
                                    }
                                    if (!has) {
                                        client.insertMiddleware(new TsAsyncHttpClientMiddleware());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ex) {
        }
    }

    static public void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The first attempt targets the static threadServer field; on success it returns before
        // the fallback runs.
        try {
            Field threadServerField = AsyncServer.class.getDeclaredField("threadServer");
            queueField = AsyncServer.class.getDeclaredField("mQueue");
            getMiddlewareMethod = AsyncHttpClient.class.getDeclaredMethod("getMiddleware");
            threadServerField.setAccessible(true);
            threadServerField.set(null, new ThreadLocalServerHook());
            // Resets only this Field object's accessibility flag; the replacement stays in place.
            threadServerField.setAccessible(false);
            MLog.print(MLog.LOG_CODE_HOOK_ANDROID_ASYNC_OK);
            return;
        } catch (Throwable ex) {
        }

        try {
            // The fallback replaces mServers with a new empty ServerMapHook; mappings held by the
            // previous map are not copied over.
            Field serversField = AsyncServer.class.getDeclaredField("mServers");
            queueField = AsyncServer.class.getDeclaredField("mQueue");
            getMiddlewareMethod = AsyncHttpClient.class.getDeclaredMethod("getMiddleware");
            serversField.setAccessible(true);
            serversField.set(null, new ServerMapHook());
            serversField.setAccessible(false);
            MLog.print(MLog.LOG_CODE_HOOK_ANDROID_ASYNC_OK);
        } catch (Throwable ex) {
            // Logged only when both attempts have thrown.
            MLog.print(MLog.LOG_CODE_HOOK_ANDROID_ASYNC_NG);
        }
    }

    /**
     * Stores the server for the current thread as a plain ThreadLocal would, then injects
     * middleware into the clients it has queued.
     */
    private static final class ThreadLocalServerHook extends ThreadLocal {
        @Override
        public final void set(Object value) {
            AsyncServer server = (AsyncServer) value;
            super.set(server);
            injectMiddleware(server);
        }
    }

    private static final class ServerMapHook extends WeakHashMap {
        @Override
        public final Object put(Object thread, Object value) {
            AsyncServer server = (AsyncServer) value;
            super.put(thread, server);
            injectMiddleware(server);
            // Returns the server just stored rather than the value previously mapped to that
            // thread.
            return server;
        }
    }
}
