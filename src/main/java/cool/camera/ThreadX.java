package cool.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * A named thread that runs its own Looper and hands every message sent through sendMessage to
 * handleMessage on that thread. Messages sent before the Looper is running wait and are delivered
 * once it starts. A subclass that overrides run does its setup first and then calls super.run,
 * which loops until the Looper quits.
 */
public class ThreadX {
    private final Thread thread;
    private final Object lock = new Object();
    private Handler threadHandler;
    private final ArrayList<Message> pending = new ArrayList<>();
    private final ArrayList<Long> pendingWhen = new ArrayList<>();

    public ThreadX(String name) {
        thread = new Thread(this::run, name);
    }

    public void start() {
        thread.start();
    }

    public void run() {
        Looper.prepare();
        synchronized (lock) {
            threadHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ThreadX.this.handleMessage(msg);
                }
            };
            for (int i = 0; i < pending.size(); i++) {
                Message msg = pending.get(i);
                threadHandler.sendMessageAtTime(Message.obtain(threadHandler, msg.what, msg.arg1, msg.arg2, msg.obj), pendingWhen.get(i));
            }
            pending.clear();
            pendingWhen.clear();
        }
        Looper.loop();
    }

    public void handleMessage(Message msg) {
    }

    /**
     * The message may come from any Handler: only its what, arg1, arg2 and obj are delivered, after
     * delayMs.
     */
    public void sendMessage(Message msg, long delayMs) {
        long when = SystemClock.uptimeMillis() + delayMs;
        synchronized (lock) {
            if (threadHandler == null) {
                pending.add(msg);
                pendingWhen.add(when);
            } else {
                threadHandler.sendMessageAtTime(Message.obtain(threadHandler, msg.what, msg.arg1, msg.arg2, msg.obj), when);
            }
        }
    }

    /**
     * Waits for the thread to end. Called from the thread itself it returns at once instead of
     * waiting for itself forever.
     */
    public void join() throws InterruptedException {
        if (Thread.currentThread() != thread) {
            thread.join();
        }
    }
}
