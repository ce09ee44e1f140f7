package com.taltevia.sportmagazine.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.taltevia.sportmagazine.stub.MagazineServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each test with the stub magazine server up, counts the app's "refresh" broadcasts, and
 * closes the activities a test launched once the app's background work is done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MagazineServer server;
    protected Context context;
    protected final AtomicInteger refreshes = new AtomicInteger();
    private final BroadcastReceiver refreshCounter = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            refreshes.incrementAndGet();
        }
    };
    private final List<ActivityController<?>> launched = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        serverUp();
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshCounter, new IntentFilter("refresh"));
    }

    @After
    public void stopAll() throws Exception {
        drain();
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshCounter);
        server.stop();
    }

    /** Starts the stub server anew (a stopped one can't start again). */
    protected void serverUp() throws Exception {
        server = new MagazineServer();
        server.start();
    }

    /**
     * Starts an activity as the system would and brings it to the foreground. Background work
     * waits until then, as on a device, where no result is delivered during a launch.
     */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        hold.countDown();
        launched.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the condition holds, while the background tasks go on. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Waits until every background task queued so far has run and posted its result. */
    protected static void drain() throws Exception {
        for (int round = 0; round < 2; round++) {
            final boolean[] done = {false};
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    done[0] = true;
                }
            }.execute();
            waitFor(() -> done[0]);
        }
    }

    /** Launches the start screen and waits until it has fetched and shown the issues. */
    protected MainActivity launchMain() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) != null);
        drain();
        return main;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
