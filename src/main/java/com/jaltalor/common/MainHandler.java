/*
 * Posts Runnables to an Android Handler without the message queue holding them strongly. Each task
 * is wrapped in a TaskNode linked right after the head node. The node keeps the Runnable reachable
 * while the queue holds only a TaskRunnable with weak references. When the TaskRunnable runs it
 * unlinks its node and then runs the task, so a posted task stays alive as long as this
 * MainHandler does. Messages go to a Callback that the handler reaches through a weak reference
 * and a field here keeps alive.
 */
package com.jaltalor.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handler that blocks garbage-collection for the Runnable Task.
 */
public class MainHandler {

    /**
     * One lock shared by the head and every node, guarding all link updates in the task list.
     */
    private Lock lock = new ReentrantLock();

    /**
     * Sentinel with no Runnable. New nodes are inserted right after it, so the list runs newest
     * first and is rooted in this object.
     */
    final TaskNode head = new TaskNode(lock, null);

    private final WeakCallbackHandler handler;
    /**
     * Strong reference that keeps the callback alive while the handler itself only sees it weakly.
     */
    private final Handler.Callback callback;

    public MainHandler() {
        callback = null;
        handler = new WeakCallbackHandler();
    }

    public MainHandler(Looper looper) {
        callback = null;
        handler = new WeakCallbackHandler(looper);
    }

    public MainHandler(Looper looper, Handler.Callback callback) {
        this.callback = callback;
        handler = new WeakCallbackHandler(looper, new WeakReference<Handler.Callback>(callback));
    }

    public final boolean post(Runnable task) {
        return handler.post(wrapTask(task));
    }

    public final boolean runDelayed(Runnable task, long delayMillis) {
        return handler.postDelayed(wrapTask(task), delayMillis);
    }

    public final boolean sendEmptyDelayed(int what, long delayMillis) {
        // Messages go straight to the handler and reach the callback; they are not tracked in the
        // task list.
        return handler.sendEmptyMessageDelayed(what, delayMillis);
    }

    public final boolean sendMessageDelayed(Message msg, long delayMillis) {
        return handler.sendMessageDelayed(msg, delayMillis);
    }

    public final void removeMessages(int what) {
        handler.removeMessages(what);
    }

    private TaskRunnable wrapTask(Runnable task) {
        if (task == null) {
            throw new NullPointerException("Runnable can't be null");
        }

        // Linking the node into the list keeps the Runnable strongly reachable until it runs.
        TaskNode node = new TaskNode(lock, task);

        head.insertAfter(node);
        return node.task;
    }

    static class TaskNode {
        final Runnable runnable;

        Lock lock;

        final TaskRunnable task;
        TaskNode next;
        TaskNode prev;

        public TaskNode(Lock lock, Runnable runnable) {
            this.runnable = runnable;
            this.lock = lock;
            task = new TaskRunnable(new WeakReference<Runnable>(runnable), new WeakReference<TaskNode>(this));
        }

        /**
         * Unlinks this node under the shared lock and clears its own links, so a second call finds
         * null links and changes nothing.
         */
        public TaskRunnable remove() {
            lock.lock();
            try {
                if (prev != null) {
                    prev.next = next;
                }
                if (next != null) {
                    next.prev = prev;
                }
                prev = null;
                next = null;
            } finally {
                lock.unlock();
            }
            return task;
        }

        /**
         * Splices node between this one and its current successor; for the head of an empty list
         * the result is head <-> node.
         */
        public void insertAfter(TaskNode node) {
            lock.lock();
            try {
                if (next != null) {
                    next.prev = node;
                }
                node.next = next;
                next = node;
                node.prev = this;
            } finally {
                lock.unlock();
            }
        }
    }

    static class TaskRunnable implements Runnable {
        private final WeakReference<Runnable> runnableRef;
        private final WeakReference<TaskNode> nodeRef;

        TaskRunnable(WeakReference<Runnable> runnableRef, WeakReference<TaskNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            // Either reference may be cleared. The node is unlinked when it is still present, and
            // the task runs only when it is still reachable.
            Runnable task = runnableRef.get();
            TaskNode node = nodeRef.get();
            if(node != null) {
                node.remove();
            }
            if (task != null) {
                task.run();
            }
        }
    }

    private static class WeakCallbackHandler extends Handler {
        private final WeakReference<Handler.Callback> callbackRef;

        WeakCallbackHandler() {
            callbackRef = null;
        }

        WeakCallbackHandler(Looper looper) {
            super(looper);
            callbackRef = null;
        }

        WeakCallbackHandler(Looper looper, WeakReference<Callback> callbackRef) {
            super(looper);
            this.callbackRef = callbackRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // Without a callback, or once it has been collected, messages are dropped silently.
            if(this.callbackRef == null) {
                return;
            }
            Handler.Callback callback = this.callbackRef.get();
            if(callback == null) {
                return;
            }
            callback.handleMessage(msg);
        }
    }
}
