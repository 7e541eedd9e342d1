/*
 * Robolectric tests drive MainActivity's Start, Stop and Close buttons and the Background service
 * against a local HTTP server, which counts each read and serves a page whose first price is the
 * mutable price field. setUp clears the static state in MainActivity and FetchData, which persists
 * between tests, then starts the server and builds the activity. Each test calls start() to type
 * inputs, press Start and wait until the fetched price is on screen. It then calls service() to
 * run the service that Start launched.
 */
package uk.co.garlelor.urltest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it
     * mid-test.
     */
    private volatile String price = "£1,234.50";
    /**
     * Incremented on server threads, so an atomic counter keeps the read counts exact.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private HttpServer server;
    private String page;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Statics outlive a test, so a previous test's URL or price would otherwise leak into this
        // one.
        MainActivity.url = null;
        FetchData.price = Double.NaN;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                reads.incrementAndGet();
                // The tested price comes first, so FetchData's pattern, which takes the first
                // match, never picks up the trailing £99.
                byte[] body = ("Now " + price + ", was £99").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/item";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Types the URL and target, presses Start and returns what fetched_data shows then. */
    private String start(String url, String target) throws Exception {
        activity.urlEditText.setText(url);
        MainActivity.targetPrice.setText(target);
        activity.start.performClick();
        activity.background.join();
        // runs once FetchData is done
        FutureTask<Void> fetched = new FutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        // SERIAL_EXECUTOR runs tasks in order, so this empty task finishes only after FetchData's
        // doInBackground. Idling the main looper afterwards runs onPostExecute, which writes the
        // text read below.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched);
        fetched.get();
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivity.fetchedData.getText().toString();
    }

    /**
     * Builds the service from the last intent the activity started, then calls onCreate and
     * onStartCommand with flags 0 and startId 1.
     */
    private ServiceController<Background> service() {
        return Robolectric.buildService(Background.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void launcherStartsMainActivityAndStartFetchesThePrice() throws Exception {
        assertEquals(new ComponentName(activity, MainActivity.class), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent());
        // The page reads "Now £1,234.50, was £99". The commas are stripped to give 1234.50, which
        // String.valueOf shows as "1234.5".
        assertEquals("1234.5", start(page, "10"));
        assertEquals(new ComponentName(activity, Background.class),
                shadowOf(activity).getNextStartedService().getComponent());
        // a malformed URL is reported and neither read nor watched
        assertEquals("Enter a valid URL", start("not a url", "10"));
        assertNull(shadowOf(activity).getNextStartedService());
        // Only the first Start read the page.
        assertEquals(1, reads.get());
    }

    @Test
    public void backgroundAlertsOnceThePriceFallsBelowTheTarget() throws Exception {
        price = "£50";
        // a service that Start replaces polls no more after its first poll and sends no alert
        start(page, "60");
        ServiceController<Background> replaced = service();
        // Waits up to 500 × 10 ms = 5 s for the replaced service's first poll.
        for (int i = 0; reads.get() < 2 && i < 500; i++) {
            Thread.sleep(10);
        }
        replaced.destroy();
        start(page, "30");
        Background service = service().get();
        assertEquals("50.0 30.0", MainActivity.fetchedData.getText().toString());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Channel_Id"));
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("Service is running in background", shadowOf(ongoing).getContentText());

        // the polls at 0 s and 8 s read £50 and £20; the checks at 8 s and 16 s see them
        Thread.sleep(4000);
        price = "£20";
        Thread.sleep(8000);
        // At about 12 s, only the 8 s check has run, and it saw £50, which is not below the target
        // of 30.
        assertNull(shadowOf(manager).getNotification(0));
        // By about 18 s, the 16 s check has seen £20, below 30.
        Thread.sleep(6000);
        Notification alert = shadowOf(manager).getNotification(0);
        assertEquals("Channel_Id", alert.getChannelId());
        assertEquals("Price has dropped!", shadowOf(alert).getContentTitle());
        assertEquals("The current price is: 20.0", shadowOf(alert).getContentText());
        // The alert's tap intent carries the page that was read.
        assertEquals(page, shadowOf(alert.contentIntent).getSavedIntent().getDataString());
        // two Starts' reads and three polls, none after the alert
        assertEquals(5, reads.get());
        // a target that is no number does not crash the service
        start(page, ".");
        service();
    }

    @Test
    public void stopEndsTheServiceTheTaskAndTheProcess() {
        final int[] status = {-1};
        // checkPermission allows everything, including removing this manager later. checkExit
        // records the status and throws, so System.exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException();
            }
        });
        try {
            activity.stop.performClick();
        } catch (SecurityException e) {
            // System.exit was called
        } finally {
            // Removed in finally so later tests run without it, even if the click throws something
            // else.
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
        assertTrue(activity.isFinishing());
        assertEquals(new ComponentName(activity, Background.class),
                shadowOf(activity).getNextStoppedService().getComponent());
    }

    @Test
    public void closeFinishesOnlyTheScreen() {
        // Close finishes the activity but, unlike Stop, stops no service.
        activity.close.performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStoppedService());
    }

    @Test
    public void recreateKeepsTheUrlAndThePrice() throws Exception {
        start(page, "10");
        // The price is checked through the static fetchedData view after recreation.
        controller.recreate();
        assertEquals(page, controller.get().urlEditText.getText().toString());
        assertEquals("1234.5", MainActivity.fetchedData.getText().toString());
    }
}
