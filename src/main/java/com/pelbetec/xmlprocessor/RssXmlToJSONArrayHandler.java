/*
 * Callbacks for JSONArray output, each posted to the main thread.
 */
package com.pelbetec.xmlprocessor;

import org.json.JSONArray;

public interface RssXmlToJSONArrayHandler {
    void onStart();
    void onSuccess(JSONArray feeds);
    void onFail(Exception ex);
    void onComplete();
}
