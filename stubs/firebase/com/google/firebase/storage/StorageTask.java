// In-process stand-in for the Firebase Storage client, written for this project.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * A cancellable storage operation. The work is posted to the main looper when the task is made, so
 * a cancel() made right after still stops it. Results go through a real play-services Task, so
 * listeners are called on the main looper. A canceled task calls its canceled listeners and also
 * its failure listeners, with a StorageException ERROR_CANCELED.
 */
public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final List<Runnable> canceledCalls = new ArrayList<>();
    private boolean finished;
    private boolean canceled;

    StorageTask() {
    }

    /** Does the work on the main looper; throws to fail the task. */
    abstract ResultT run() throws Exception;

    final void start() {
        // Firebase runs transfers on its own background executors; here run() does its file work
        // on the main thread itself, so a large upload or download blocks the UI while it runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (StorageTask.this) {
                if (canceled) return;
                finished = true;
            }
            try {
                source.setResult(run());
            } catch (StorageException e) {
                source.setException(e);
            } catch (Exception e) {
                source.setException(new StorageException(StorageException.ERROR_UNKNOWN, 0,
                        "An unknown error occurred", e));
            }
        });
    }

    /** Stops the task if its work has not run yet; returns false when it is too late. */
    public boolean cancel() {
        List<Runnable> calls;
        synchronized (this) {
            if (finished || canceled) return false;
            canceled = true;
            calls = new ArrayList<>(canceledCalls);
            canceledCalls.clear();
        }
        source.setException(new StorageException(StorageException.ERROR_CANCELED, 0,
                "The operation was cancelled.", null));
        for (Runnable call : calls) call.run();
        return true;
    }

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    @Override
    public synchronized boolean isCanceled() {
        return canceled;
    }

    @Override
    public ResultT getResult() {
        if (isCanceled()) throw new CancellationException("Task was cancelled.");
        return source.getTask().getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> type) throws X {
        if (isCanceled()) throw new CancellationException("Task was cancelled.");
        return source.getTask().getResult(type);
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
        source.getTask().addOnCompleteListener(task -> listener.onComplete(StorageTask.this));
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Executor executor, final OnCompleteListener<ResultT> listener) {
        source.getTask().addOnCompleteListener(executor, task -> listener.onComplete(StorageTask.this));
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Activity activity, final OnCompleteListener<ResultT> listener) {
        source.getTask().addOnCompleteListener(activity, task -> listener.onComplete(StorageTask.this));
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener listener) {
        return addOnCanceledListener(command -> new Handler(Looper.getMainLooper()).post(command), listener);
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(final Executor executor, final OnCanceledListener listener) {
        Runnable call = () -> executor.execute(listener::onCanceled);
        synchronized (this) {
            if (!canceled) {
                canceledCalls.add(call);
                return this;
            }
        }
        call.run();
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        // The activity is ignored here; Firebase drops an activity-scoped listener when that
        // activity stops, but this one stays and is posted to the main looper.
        return addOnCanceledListener(listener);
    }

    @Override
    public <R> Task<R> continueWith(Continuation<ResultT, R> continuation) {
        // Continuations get the inner play-services task, not this StorageTask, so after cancel()
        // they see a failed task whose isCanceled() is false; Firebase passes the StorageTask
        // itself.
        return source.getTask().continueWith(continuation);
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation<ResultT, R> continuation) {
        return source.getTask().continueWith(executor, continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> continuation) {
        return source.getTask().continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor executor, Continuation<ResultT, Task<R>> continuation) {
        return source.getTask().continueWithTask(executor, continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<ResultT, R> continuation) {
        return source.getTask().onSuccessTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<ResultT, R> continuation) {
        return source.getTask().onSuccessTask(executor, continuation);
    }
}
