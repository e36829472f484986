/*
 * Checks BackgroundWorker. A task runs off the main thread and delivers its result on it, while
 * cancelled or replaced tasks deliver nothing. A task's exception surfaces on the main looper only
 * while its activity lives, and put/get storage survives activity recreation. Recorder notes the
 * worker thread and collects results. Its latch holds a task until the test has issued its cancel
 * or restart calls.
 */
package torvito.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkerTest {

    /**
     * Idles the main looper for up to 500 rounds of 10 ms, about 5 s, so that posted results get
     * delivered; it then fails unless exactly size results arrived, so extra results fail it too.
     */
    static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 500 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(size, list.size());
    }

    /** Records where each callback runs and what it gets. */
    static class Recorder implements BackgroundWorker.Callbacks {
        final List<String> done = new ArrayList<>();
        /**
         * One latch serves every task of a Recorder, so a single countDown releases all the
         * waiting tasks at once.
         */
        final CountDownLatch gate = new CountDownLatch(1);
        /**
         * volatile because the worker thread writes it and the test thread reads it.
         */
        volatile Thread backgroundThread;

        @Override
        public Result doInBackground(String name, Bundle args) {
            backgroundThread = Thread.currentThread();
            if (args != null && args.getBoolean("wait")) {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // The data is the name, a colon and v, such as "b:second"; with null args it becomes
            // "live:null".
            return new Result(null, name + ":" + (args != null ? args.getString("v") : null));
        }

        @Override
        public void onPostExecute(String name, Result result) {
            // An assertion error here means delivery happened off the main thread.
            assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
            done.add((String) result.getData());
        }
    }

    private static Bundle args(String v, boolean wait) {
        Bundle b = new Bundle();
        b.putString("v", v);
        b.putBoolean("wait", wait);
        return b;
    }

    @Test
    public void resultIsDeliveredOnTheMainThreadFromAnotherThread() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Recorder recorder = new Recorder();
        new BackgroundWorker(activity).execute("task", args("1", false), recorder);
        waitFor(recorder.done, 1);
        assertEquals("task:1", recorder.done.get(0));
        assertNotSame(Looper.getMainLooper().getThread(), recorder.backgroundThread);
    }

    @Test
    public void cancelledAndRestartedTasksDropTheirResult() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BackgroundWorker worker = new BackgroundWorker(activity);
        Recorder recorder = new Recorder();
        // Task a is cancelled while it waits, b "first" is held by the latch, the second start of
        // b is ignored, and the restart replaces b with "second"; once the latch opens, only
        // b:second may arrive.
        worker.executeParallel("a", args("dropped", true), recorder);
        worker.cancel("a");
        worker.startTask("b", args("first", true), recorder);
        // a task of that name is running, so this start is ignored
        worker.startTask("b", args("ignored", false), recorder);
        worker.restartTask("b", args("second", false), recorder);
        recorder.gate.countDown();
        waitFor(recorder.done, 1);
        // The extra wait and idle give any late result from a dropped task time to show up as a
        // second entry before the check.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[b:second]", recorder.done.toString());
    }

    @Test
    public void whatATaskThrowsReachesTheMainThreadOnlyWhileItsActivityLives() throws Exception {
        Recorder thrower = new Recorder() {
            @Override
            public Result doInBackground(String name, Bundle args) {
                super.doInBackground(name, args);
                throw new IllegalStateException(name);
            }
        };
        ActivityController<FragmentActivity> finished = Robolectric.buildActivity(FragmentActivity.class).setup();
        new BackgroundWorker(finished.get()).execute("finished", args(null, true), thrower);
        // Waits until the task has started, so the activity is destroyed while the task is still
        // running.
        for (int i = 0; i < 500 && thrower.backgroundThread == null; i++) {
            Thread.sleep(10);
        }
        finished.pause().stop().destroy();
        thrower.gate.countDown();
        // The finished activity's worker ends its thread once the task has thrown.
        thrower.backgroundThread.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        FragmentActivity live = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new BackgroundWorker(live).execute("live", null, thrower);
        try {
            // For the live activity, waitFor's idling rethrows the task's exception, whose message
            // is the task name; if nothing were thrown, done would stay empty and waitFor would
            // fail.
            waitFor(thrower.done, 1);
        } catch (IllegalStateException e) {
            assertEquals("live", e.getMessage());
        }
    }

    @Test
    public void storeOutlivesRecreation() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Object backend = new Object();
        // The object is stored through one worker and read through a new worker built on the
        // recreated activity, and the test expects the same instance back.
        new BackgroundWorker(controller.get()).put("backend", backend);

        controller.recreate();
        BackgroundWorker worker = new BackgroundWorker(controller.get());
        assertSame(backend, worker.get("backend"));
        // After remove, get returns null for that key.
        worker.remove("backend");
        assertNull(worker.get("backend"));
    }
}
