package uk.co.garlelor.urltest;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the page at MainActivity.url and keeps the first price written on it. */
public class FetchData extends AsyncTask<Void, Void, Void> {
    // the first amount after a currency sign, thousands commas included, e.g. "£1,234.50"
    private static final Pattern PRICE = Pattern.compile("[£$€]\\s*(\\d[\\d,]*(\\.\\d+)?)");

    /** The page that was read last; the price-drop alert opens it. */
    static URL url;
    /** NaN until a price is read, so a price never read does not count as a drop. */
    static double price = Double.NaN;

    @Override
    protected Void doInBackground(Void... voids) {
        // null until a well-formed URL is typed
        URL page = MainActivity.url;
        if (page == null) {
            return null;
        }
        try (InputStream in = page.openStream()) {
            String data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            url = page;
            Matcher matcher = PRICE.matcher(data);
            if (matcher.find()) {
                price = Double.parseDouble(matcher.group(1).replace(",", ""));
            }
        } catch (IOException e) {
            // the price keeps its previous value
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        MainActivity.fetchedData.setText(String.valueOf(price));
    }
}
