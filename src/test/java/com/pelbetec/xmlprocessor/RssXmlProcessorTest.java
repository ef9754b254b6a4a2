/*
 * Tests RssXmlProcessor in its hash-map-list, JSON-list and JSON-array modes. Recorder captures
 * the callbacks of one run, and each subclass adapts it to one handler interface through
 * executeOn. Recorder.run starts a run, then pumps the main looper until onComplete arrives or ten
 * seconds pass, and finally asserts that no callback ran off the main thread. The cases cover
 * several behaviours: a missing key becomes an empty string, and a malformed document fails in
 * every mode without spoiling later runs on the same processor. Entry tags match in any case while
 * keys match exactly, and text inside one element is joined.
 */
package com.pelbetec.xmlprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class RssXmlProcessorTest {
    /**
     * Two entries, the second without a link; the channel's own title lies outside any item and
     * must not appear.
     */
    private static final String FEED = "<rss><channel><title>Channel</title>"
            + "<item><title>First</title><link>http://example.org/1</link></item>"
            + "<item><title>Second</title></item></channel></rss>";
    /**
     * Compared as exact strings, so this pins both the key order and the escaping of each slash as
     * \/.
     */
    private static final String FIRST_JSON = "{\"title\":\"First\",\"link\":\"http:\\/\\/example.org\\/1\"}";
    private static final String SECOND_JSON = "{\"title\":\"Second\",\"link\":\"\"}";
    private static final List<String> IN_ORDER = Arrays.asList("onStart", "onSuccess", "onComplete");

    /** Records the callbacks of one run, in order, and whether any ran off the main thread. */
    abstract static class Recorder {
        final List<String> events = new ArrayList<>();
        boolean offMainThread;
        /**
         * Typed Object because each subclass stores a different result type: a list of maps, a
         * list of JSONObjects or a JSONArray.
         */
        Object feeds;
        Exception error;

        /**
         * Each subclass passes itself, so the execute overload for its handler type is chosen at
         * compile time.
         */
        abstract void executeOn(RssXmlProcessor processor, String xml);

        void record(String event) {
            // Looper.myLooper() is null on a thread without a looper, which also counts as off.
            // The |= keeps the flag set once any callback trips it.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            events.add(event);
        }

        public void onStart() { record("onStart"); }

        public void onFail(Exception ex) { error = ex; record("onFail"); }

        public void onComplete() { record("onComplete"); }

        /** Executes xml on a new processor with entry tag "item" and the given keys. */
        void run(String xml, String... keys) throws InterruptedException {
            run(new RssXmlProcessor("item", new ArrayList<>(Arrays.asList(keys))), xml);
        }

        /** Executes xml on processor, then idles the main looper until onComplete. */
        void run(RssXmlProcessor processor, String xml) throws InterruptedException {
            executeOn(processor, xml);
            // The deadline turns a callback that never comes into an assertion failure instead of
            // a hung test.
            long deadline = System.currentTimeMillis() + 10000;
            while (!events.contains("onComplete")) {
                assertTrue("onComplete did not arrive", System.currentTimeMillis() < deadline);
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Checked only after onComplete, so every callback of the run has been seen.
            assertFalse("a callback ran off the main thread", offMainThread);
        }
    }

    static class MapRecorder extends Recorder implements RssXmlToHashMapListHandler {
        void executeOn(RssXmlProcessor processor, String xml) { processor.execute(xml, this); }

        public void onSuccess(List<HashMap<String, String>> feeds) { this.feeds = feeds; record("onSuccess"); }

        /** The one entry of a successful run, as a map. */
        HashMap<String, String> only(String xml, String... keys) throws InterruptedException {
            run(xml, keys);
            List<?> entries = (List<?>) feeds;
            assertEquals(1, entries.size());
            // The cast is unchecked; it holds because MapRecorder only ever stores a list of maps.
            return (HashMap<String, String>) entries.get(0);
        }
    }

    static class JSONListRecorder extends Recorder implements RssXmlToJSONListHandler {
        void executeOn(RssXmlProcessor processor, String xml) { processor.execute(xml, this); }

        public void onSuccess(List<JSONObject> feeds) { this.feeds = feeds; record("onSuccess"); }
    }

    static class JSONArrayRecorder extends Recorder implements RssXmlToJSONArrayHandler {
        void executeOn(RssXmlProcessor processor, String xml) { processor.execute(xml, this); }

        public void onSuccess(JSONArray feeds) { this.feeds = feeds; record("onSuccess"); }
    }

    @Test
    public void hashMapListHoldsEveryKeyOfEachEntry() throws Exception {
        MapRecorder recorder = new MapRecorder();
        recorder.run(FEED, "title", "link");
        assertEquals(IN_ORDER, recorder.events);
        List<HashMap<String, String>> expected = new ArrayList<>();
        expected.add(new HashMap<String, String>());
        expected.get(0).put("title", "First");
        expected.get(0).put("link", "http://example.org/1");
        expected.add(new HashMap<String, String>());
        expected.get(1).put("title", "Second");
        // The second item has no link element, yet the key is present with an empty value.
        expected.get(1).put("link", "");
        assertEquals(expected, recorder.feeds);
    }

    @Test
    public void jsonListHoldsEveryKeyOfEachEntry() throws Exception {
        JSONListRecorder recorder = new JSONListRecorder();
        recorder.run(FEED, "title", "link");
        assertEquals(IN_ORDER, recorder.events);
        List<JSONObject> feeds = (List<JSONObject>) recorder.feeds;
        assertEquals(2, feeds.size());
        assertEquals(FIRST_JSON, feeds.get(0).toString());
        assertEquals(SECOND_JSON, feeds.get(1).toString());
    }

    @Test
    public void jsonArrayHoldsEveryKeyOfEachEntry() throws Exception {
        JSONArrayRecorder recorder = new JSONArrayRecorder();
        recorder.run(FEED, "title", "link");
        assertEquals(IN_ORDER, recorder.events);
        // The array's text is the two objects' texts joined by a comma, in document order.
        assertEquals("[" + FIRST_JSON + "," + SECOND_JSON + "]", recorder.feeds.toString());
    }

    @Test
    public void malformedDocumentFailsInEachModeAndLeavesNoKeyOpen() throws Exception {
        // The title is never closed, so the parser meets the end tag of item while title is still
        // open.
        String xml = "<rss><item><title>Open</item></rss>";
        RssXmlProcessor processor = new RssXmlProcessor("item", new ArrayList<>(Arrays.asList("title")));
        // One processor serves all three modes in turn. Each run must end with onStart, onFail,
        // onComplete, with an XmlPullParserException as the error.
        for (Recorder recorder : Arrays.asList(new MapRecorder(), new JSONListRecorder(), new JSONArrayRecorder())) {
            recorder.run(processor, xml);
            assertEquals(Arrays.asList("onStart", "onFail", "onComplete"), recorder.events);
            assertTrue(String.valueOf(recorder.error), recorder.error instanceof XmlPullParserException);
        }
        MapRecorder next = new MapRecorder();
        // Run after the three failures on the same processor: "Kept" must come back clean. The
        // stray text "loose", directly inside item, is not stored.
        next.run(processor, "<rss><item>loose <title>Kept</title></item></rss>");
        assertEquals("Kept", ((List<HashMap<String, String>>) next.feeds).get(0).get("title"));
    }

    @Test
    public void entryTagMatchesAnyCaseKeysExactCaseAndOutsideTextIsDropped() throws Exception {
        // ITEM still matches the entry tag "item", but Title does not match the key "title".
        // Titles before and after the entry are ignored, so only "Kept" is taken.
        HashMap<String, String> entry = new MapRecorder().only(
                "<feed><title>Feed</title><ITEM><Title>Wrong case</Title><title>Kept</title></ITEM>"
                        + "<title>After the entry</title></feed>", "title");
        assertEquals("Kept", entry.get("title"));
    }

    @Test
    public void textOfOneElementIsJoinedAndRawAmpersandSurvives() throws Exception {
        // The raw ampersand is not valid XML, yet a result is expected. The CDATA section comes
        // back literally, and the text inside the inline i element joins the description.
        HashMap<String, String> entry = new MapRecorder().only(
                "<rss><item><title>Tom & Jerry</title>"
                        + "<description>plain <![CDATA[<b>bold</b>]]> and <i>inline</i> text</description></item></rss>",
                "title", "description");
        assertEquals("Tom & Jerry", entry.get("title"));
        assertEquals("plain <b>bold</b> and inline text", entry.get("description"));
    }
}
