// In-process stand-in for the Firebase Cloud Functions client, written for this project.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** One named callable function. */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * Sends a copy of data (Maps, Lists, Strings, numbers, booleans) to Backend. The function runs
     * on the main looper after this returns, like a reply from the network, and the task completes
     * with its reply there.
     */
    public Task<HttpsCallableResult> call(Object data) {
        final Object request = copy(data);
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        // The function runs on the main thread here, with no network or time limit; the real
        // client sends an HTTPS request that by default times out after 70 seconds.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(new HttpsCallableResult(Backend.handle(name, request)));
            } catch (FirebaseFunctionsException e) {
                source.setException(e);
            } catch (RuntimeException e) {
                source.setException(new FirebaseFunctionsException("INTERNAL", String.valueOf(e)));
            }
        });
        return source.getTask();
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    /** A deep copy, as if the data went through JSON. */
    private static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return out;
        }
        if (value instanceof Collection) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : (Collection<?>) value) out.add(copy(item));
            return out;
        }
        return value;
    }
}
