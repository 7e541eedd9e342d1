/*
 * Runs a foreground service that reads the target price from MainActivity's static field and then
 * polls on a worker thread. Each cycle starts a FetchData task, sleeps 8 seconds, and compares
 * FetchData's static price with the target. When the price falls below the target, it posts an
 * alert whose tap opens FetchData's URL, and the loop ends. The volatile priceGoal flag is shared
 * by the polling thread and onDestroy. The foreground notification is posted before the target is
 * checked, so it stays up even when the input is rejected.
 */
package uk.co.garlelor.urltest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class Background extends Service {
    private static final String NOTIF_CHANNEL_ID = "Channel_Id";
    private static final int NOTIF_ID = 1;
    /**
     * Parsed on each start; a rejected input returns before the polling thread exists, so the loop
     * never compares against this default.
     */
    double targetPrice = 0.0;
    /**
     * Volatile because onDestroy writes it on the main thread while the polling thread reads it.
     */
    volatile boolean priceGoal = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command runs this again, and each valid target launches another polling
        // thread.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForeground() {
        Intent notificationIntent = new Intent(this, MainActivity.class);

        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // the channel must exist before a notification is posted on it
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(NOTIF_CHANNEL_ID, getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT));

        startForeground(NOTIF_ID,
                new NotificationCompat.Builder(this,
                        NOTIF_CHANNEL_ID)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher_background)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Service is running in background")
                        .setContentIntent(pendingIntent)
                        .build());

        // If the field is empty or not a number, the prompt stays and nothing is polled.
        if (MainActivity.targetPrice.getText().toString() != null &&
                !MainActivity.targetPrice.getText().toString().isEmpty()) {

            try {
                // For example, "12.50" gives 12.5, while "abc" throws and is caught below.
                targetPrice = Double.parseDouble(MainActivity.targetPrice.getText().toString());
            } catch (NumberFormatException e) {
                MainActivity.fetchedData.setText("Enter target price");
                return;
            }
        } else {
            MainActivity.fetchedData.setText("Enter target price");
            return;
        }

        // stuff that will be done in the background
        Thread network = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks once every 8 seconds. The loop ends after the first alert, or once the
                // service is destroyed, because priceGoal is never reset to false.
                while (!priceGoal) {
                    new FetchData().execute();
                    // wait

                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The flag is checked again because onDestroy may set it during the sleep,
                    // which prevents an alert after stopping. The test is strict: with price 9.5
                    // and target 10.0 an alert fires, but a price of exactly 10.0 does not.
                    if (!priceGoal && FetchData.price < targetPrice) {
                        priceGoal = true;
                        sendNotification();
                    }
                }

            }

        });

        // Shows whatever FetchData holds before this thread's first poll, next to the target, for
        // example "9.5 10.0".
        MainActivity.fetchedData.setText(FetchData.price + " " + targetPrice);

        network.start();
    }

    private void sendNotification() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Tapping the alert opens the watched URL with ACTION_VIEW.
        intent.setData(Uri.parse(FetchData.url.toString()));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification notification = new NotificationCompat.Builder(this, NOTIF_CHANNEL_ID)
                .setTicker("Hey")
                .setSmallIcon(android.R.drawable.ic_menu_report_image)
                .setContentTitle("Price has dropped!")
                .setContentText("The current price is: " + FetchData.price)
                .setContentIntent(pendingIntent).setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Id 0 differs from NOTIF_ID (1), so the alert appears separately and does not replace the
        // ongoing foreground notification. Auto-cancel clears it on tap.
        notificationManager.notify(0, notification);

    }

    @Override
    public void onDestroy() {
        // ends the polling thread without an alert
        priceGoal = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }
}
