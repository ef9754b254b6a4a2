/*
 * Reads a feed document, either from the file named by the feed system property or from the
 * bundled sample-feed.xml resource. It runs the document through RssXmlProcessor in hash-map-list
 * mode, using the entry tag and keys given as system properties, and prints each entry as
 * key=value pairs. The test method then polls the complete flag, idling Robolectric's main looper
 * between polls, until the handler's onComplete sets it.
 */
package com.pelbetec.xmlprocessor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Prints the entries of a feed, one a line:
 * mvn -q test -Dtest=FeedExample -Dfeed=PATH -Dentry=TAG -Dkeys=a,b,c
 * Without -Dfeed it reads sample-feed.xml. Robolectric stands in for the Android app here.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedExample {
    /**
     * Written only by onComplete; the wait loop at the end of printEntries exits once it is true.
     */
    private boolean complete;

    @Test
    public void printEntries() throws Exception {
        String feed = System.getProperty("feed", "");
        String xml;
        if (feed.isEmpty()) {
            try (InputStream in = FeedExample.class.getResourceAsStream("/sample-feed.xml")) {
                // The delimiter \A matches only at the start of input, so next() returns the whole
                // stream as one token.
                xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
        } else {
            xml = new String(Files.readAllBytes(Paths.get(feed)), StandardCharsets.UTF_8);
        }
        // Split on commas without trimming, so "title, link" would ask for a key " link". The same
        // list sets both what is extracted and the printed order.
        final List<String> keys = Arrays.asList(System.getProperty("keys", "title,link,pubDate").split(","));
        RssXmlProcessor processor = new RssXmlProcessor(System.getProperty("entry", "item"), new ArrayList<>(keys));
        processor.execute(xml, new RssXmlToHashMapListHandler() {
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(List<HashMap<String, String>> feeds) {
                for (HashMap<String, String> entry : feeds) {
                    StringBuilder line = new StringBuilder();
                    for (String key : keys) line.append(line.length() == 0 ? "" : " | ").append(key).append('=').append(entry.get(key).trim());
                    System.out.println(line);
                }
            }

            @Override
            public void onFail(Exception ex) {
                // The tests show onComplete still follows onFail, so the wait loop ends on failure
                // too.
                System.out.println(ex);
            }

            @Override
            public void onComplete() {
                complete = true;
            }
        });
        // The callbacks arrive on the main looper, which Robolectric runs only when told to.
        while (!complete) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
