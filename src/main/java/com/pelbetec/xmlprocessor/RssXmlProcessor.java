/*
 * Parses an RSS-style XML string on a background thread into one record per entry element, where
 * each record holds the text of a fixed set of key elements. The result is reported through
 * callbacks on the main thread. Each execute overload picks the output form (a list of maps, a
 * list of JSON objects, or a JSON array), stores the escaped XML and the listener, then starts a
 * thread that runs run. run posts onStart, calls parse, posts onSuccess with the result or onFail
 * with the exception, and finally posts onComplete. parse walks pull-parser events and uses
 * entryKeyStates, which persists across calls, to track which key elements are open.
 */
package com.pelbetec.xmlprocessor;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssXmlProcessor implements Runnable {
    private Thread thread;
    /**
     * Bound to the main looper in each execute, so every callback runs on the main thread in the
     * order it was posted.
     */
    private Handler handler;
    private RssXmlToHashMapListHandler listenerHashMapList;
    private RssXmlToJSONListHandler listenerJSONList;
    private RssXmlToJSONArrayHandler listenerJSONArray;
    private String entryTag;
    private ArrayList<String> entryKeys;
    /**
     * Open-or-closed flag for each key element name: parse sets a key to true at its start tag and
     * false at its end tag, and only open keys receive text.
     */
    private HashMap<String, Boolean> entryKeyStates;
    /**
     * Selects both the container that parse builds and which of the three listener fields run
     * notifies.
     */
    private enum OUTPUT_MODE {
        HASHMAP_LIST, JSON_LIST, JSON_ARRAY;
    }
    private OUTPUT_MODE output_mode = OUTPUT_MODE.HASHMAP_LIST;

    /**
     * Read by run on the worker thread; execute sets it before starting that thread.
     */
    private String xml;

    @Override
    public void run() {
        // Lowers the worker thread's scheduling priority so parsing competes less with the main
        // thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // onStart is posted before parsing begins; a null listener simply receives no callbacks.
        if(output_mode == OUTPUT_MODE.JSON_LIST) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerJSONList != null) {
                        listenerJSONList.onStart();
                    }
                }
            });
        } else if(output_mode == OUTPUT_MODE.HASHMAP_LIST) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerHashMapList != null) {
                        listenerHashMapList.onStart();
                    }
                }
            });
        } else if(output_mode == OUTPUT_MODE.JSON_ARRAY) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerJSONArray != null) {
                        listenerJSONArray.onStart();
                    }
                }
            });
        }
        try {
            // parse returns a JSONArray in JSON_ARRAY mode and an ArrayList otherwise, which
            // matches the casts below.
            Object feeds = parse(xml);
            if(output_mode == OUTPUT_MODE.JSON_LIST) {
                final List<JSONObject> feedsJSONList = (List<JSONObject>) feeds;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerJSONList != null) {
                            listenerJSONList.onSuccess(feedsJSONList);
                        }
                    }
                });
            } else if(output_mode == OUTPUT_MODE.HASHMAP_LIST) {
                final List<HashMap<String, String>> feedsHashMap = (List<HashMap<String, String>>) feeds;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerHashMapList != null) {
                            listenerHashMapList.onSuccess(feedsHashMap);
                        }
                    }
                });
            } else if(output_mode == OUTPUT_MODE.JSON_ARRAY) {
                final JSONArray feedsJSONArray = (JSONArray) feeds;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerJSONArray != null) {
                            listenerJSONArray.onSuccess(feedsJSONArray);
                        }
                    }
                });
            }
        } catch(Exception ex){
            // Any exception from parse, including malformed XML reported by the pull parser, ends
            // up here; entries built before the error are dropped and only onFail is posted.
            if(output_mode == OUTPUT_MODE.JSON_LIST) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerJSONList != null) {
                            listenerJSONList.onFail(ex);
                        }
                    }
                });
            } else if(output_mode == OUTPUT_MODE.HASHMAP_LIST) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerHashMapList != null) {
                            listenerHashMapList.onFail(ex);
                        }
                    }
                });
            } else if(output_mode == OUTPUT_MODE.JSON_ARRAY) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listenerJSONArray != null) {
                            listenerJSONArray.onFail(ex);
                        }
                    }
                });
            }
        }
        // Sits outside the try, so onComplete is posted after onSuccess or onFail on every run.
        if(output_mode == OUTPUT_MODE.JSON_LIST) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerJSONList != null) {
                        listenerJSONList.onComplete();
                    }
                }
            });
        } else if(output_mode == OUTPUT_MODE.HASHMAP_LIST) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerHashMapList != null) {
                        listenerHashMapList.onComplete();
                    }
                }
            });
        } else if(output_mode == OUTPUT_MODE.JSON_ARRAY) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listenerJSONArray != null) {
                        listenerJSONArray.onComplete();
                    }
                }
            });
        }
    }

    /**
     * A null entryTag becomes empty and a null entryKeys becomes an empty list, so parse never
     * sees null; duplicate keys collapse into one entryKeyStates entry.
     */
    public RssXmlProcessor(String entryTag, ArrayList<String> entryKeys) {
        this.entryTag = entryTag;
        this.entryKeys = entryKeys;
        if(this.entryTag==null) this.entryTag = "";
        if(this.entryKeys==null) this.entryKeys = new ArrayList<String>();
        entryKeyStates = new HashMap<String, Boolean>();
        for(String key: this.entryKeys) {
            entryKeyStates.put(key, false);
        }
    }

    /**
     * Returns at once, and callbacks arrive later on the main thread. A null xml throws
     * NullPointerException here, before any thread starts. output_mode must be set before start
     * because run and parse branch on it.
     */
    public void execute(String xml, RssXmlToHashMapListHandler listener){
        output_mode = OUTPUT_MODE.HASHMAP_LIST;
        // Every ampersand is escaped, including ones that already begin an entity. For example,
        // "&amp;" becomes "&amp;amp;", and "&" in a title parses back to "&".
        this.xml = xml.replace("&", "&amp;");
        listenerHashMapList = listener;
        handler = new Handler(Looper.getMainLooper());
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Same flow as the map overload, but parse builds JSONObjects into a List.
     */
    public void execute(String xml, RssXmlToJSONListHandler listener){
        output_mode = OUTPUT_MODE.JSON_LIST;
        this.xml = xml.replace("&", "&amp;");
        listenerJSONList = listener;
        handler = new Handler(Looper.getMainLooper());
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Same flow, but parse builds a single JSONArray of entry objects.
     */
    public void execute(String xml, RssXmlToJSONArrayHandler listener){
        output_mode = OUTPUT_MODE.JSON_ARRAY;
        this.xml = xml.replace("&", "&amp;");
        listenerJSONArray = listener;
        handler = new Handler(Looper.getMainLooper());
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns records in document order. For example, with entryTag "item" and keys [title, link],
     * <item><title>A</title></item> yields one record {title: "A", link: ""}: a key absent from an
     * entry stays empty, and text outside any entry is ignored.
     */
    private Object parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // With namespaces enabled, getName returns the local name, so media:title and title both
        // match a key "title".
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        List<Object> list = new ArrayList<>();
        JSONArray array = new JSONArray();
        xpp.setInput(new StringReader(xml));
        int eventType = xpp.getEventType();
        // True from an entry start tag until the next entry end tag; nested entries are not
        // tracked separately.
        boolean inEntryTag = false;
        // A run that failed inside a key element leaves that key open, so every run closes all keys
        for (String key : entryKeys) entryKeyStates.put(key, false);
        while(eventType!=XmlPullParser.END_DOCUMENT) {
            if(eventType==XmlPullParser.START_DOCUMENT || eventType==XmlPullParser.END_DOCUMENT) {
            } else if(eventType==XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                // The entry tag is compared case-insensitively, while key tags below use an
                // exact-case map lookup.
                if(tag.equalsIgnoreCase(entryTag)) {
                    inEntryTag = true;
                    if(output_mode == OUTPUT_MODE.HASHMAP_LIST) {
                        HashMap<String, String> item = new HashMap<>();
                        // Every key is pre-filled with an empty string, so each record carries all
                        // keys even when an element never appears.
                        for (String key : entryKeys) item.put(key, "");
                        list.add(item);
                    } else {
                        JSONObject item = new JSONObject();
                        try {
                            // A failure while pre-filling is ignored, which leaves that key out of
                            // the JSON object.
                            for (String key : entryKeys) item.put(key, "");
                        } catch(Exception ex) {}
                        if(output_mode == OUTPUT_MODE.JSON_LIST) {
                            list.add(item);
                        } else if(output_mode == OUTPUT_MODE.JSON_ARRAY) {
                            try {
                                array.put(item);
                            } catch(Exception ex) {}
                        }
                    }
                } else if(entryKeyStates.containsKey(tag)) entryKeyStates.put(tag, true);
            } else if(eventType==XmlPullParser.END_TAG) {
                String tag = xpp.getName();
                if(tag.equalsIgnoreCase(entryTag)) {
                    inEntryTag = false;
                } else if(entryKeyStates.containsKey(tag)) entryKeyStates.put(tag, false);
            } else if(eventType==XmlPullParser.TEXT) {
                // One element's content can arrive as several TEXT events; each is appended to the
                // existing value, so they concatenate.
                String text = xpp.getText();
                if(inEntryTag) {
                    // Text goes only to the first key that is currently open
                    for (Map.Entry<String, Boolean> entry : entryKeyStates.entrySet()) {
                        String key = entry.getKey();
                        Boolean inKey = entry.getValue();
                        if (inKey) {
                            try {
                                if (output_mode == OUTPUT_MODE.HASHMAP_LIST) {
                                    // Text always goes to the most recently started entry.
                                    HashMap<String, String> obj = (HashMap<String, String>) list.get(list.size() - 1);
                                    String val = "";
                                    try {
                                        val = obj.get(key);
                                    } catch (Exception ex){}
                                    val += text;
                                    obj.put(key, val);
                                } else {
                                    JSONObject obj = null;
                                    if (output_mode == OUTPUT_MODE.JSON_LIST) {
                                        obj = (JSONObject) list.get(list.size() - 1);
                                    } else if (output_mode == OUTPUT_MODE.JSON_ARRAY) {
                                        obj = array.getJSONObject(array.length() - 1);
                                    }
                                    String val = "";
                                    try {
                                        // getString throws when the key is missing, so val then
                                        // starts from an empty string.
                                        val = obj.getString(key);
                                    } catch (Exception ex){}
                                    val += text;
                                    if(obj!=null) obj.put(key, val);
                                }
                            } catch(Exception ex){}
                            break;
                        }
                    }
                }
            }

            // next throws XmlPullParserException on malformed input, which ends parse and sends
            // run into its failure branch.
            eventType = xpp.next();
        }

        if(output_mode==OUTPUT_MODE.JSON_ARRAY) return array;

        return list;
    }
}
