/*
 * Provides the screen that takes a URL and a target price and starts or stops the Background
 * service. A start click hands work to a new thread, which stops any running service, parses the
 * URL into the static url field, starts a FetchData task, and starts the service again so it
 * rereads the target. The static fetchedData and targetPrice views are shared with Background, so
 * they are usable only after onCreate assigns them. The URL input and the status text survive
 * recreation through the instance state bundle.
 */
package uk.co.garlelor.urltest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    /** Set by setUrl; null when the input is malformed. */
    static URL url;
    /**
     * Holds the most recent start thread so the next click can wait for it.
     */
    Thread background;


    Button start;
    Button stop;
    Button close;

    /**
     * Static so Background can write its status text here.
     */
    static TextView fetchedData;
    EditText urlEditText;
    /**
     * Static so Background can read the target price.
     */
    static EditText targetPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        fetchedData = findViewById(R.id.fetched_data);
        urlEditText = findViewById(R.id.url);
        targetPrice = findViewById(R.id.target_price);

        start = findViewById(R.id.button);
        stop = findViewById(R.id.stop);
        close = findViewById(R.id.close);

        // waits for a previous start thread that is still alive before starting a new one
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (background != null && background.isAlive()) {
                    // if the thread is alive then join it
                    try {
                        background.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                Thread startThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // stops service in case it is running
                        stopService(new Intent(MainActivity.this, Background.class));
                        // A malformed URL leaves url null after an error message, so nothing is
                        // fetched or started, and the service stopped above stays stopped.
                        setUrl();
                        if (url == null) {
                            return;
                        }
                        new FetchData().execute();
                        // Starting after the stop makes onStartCommand run again, so the current
                        // target field is read anew.
                        startService(new Intent(MainActivity.this, Background.class));
                    }
                });
                startThread.start();
                background = startThread;
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the service to stop, closes every activity in the task, then ends the
                // process.
                stopService(new Intent(MainActivity.this, Background.class));
                finishAffinity();
                System.exit(0);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike stop, this closes only this screen, and the service keeps running.
                finish();
            }
        });

        // Uses the keys written in onSaveInstanceState; a key that was not saved reads as null.
        if (savedInstanceState != null) {
            String url = savedInstanceState.getString("url");
            String price = savedInstanceState.getString("price");

            urlEditText.setText(url);
            fetchedData.setText(price);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fetchedData.getText().toString() != "" && fetchedData.getText().toString() != null) {
            outState.putString("price", fetchedData.getText().toString());
        }

        if (urlEditText.getText().toString() != "" && urlEditText.getText().toString() != null) {
            outState.putString("url", urlEditText.getText().toString());
        }

    }

    /**
     * Runs on the start thread, so the error text is posted to the UI thread. For example,
     * "example.com" has no protocol, so the URL constructor throws MalformedURLException.
     */
    void setUrl() {
        try {
            url = new URL(urlEditText.getText().toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            url = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchedData.setText("Enter a valid URL");
                }
            });
        }
    }


}
