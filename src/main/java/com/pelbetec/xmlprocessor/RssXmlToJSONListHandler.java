/*
 * Callbacks for list-of-JSONObject output, each posted to the main thread.
 */
package com.pelbetec.xmlprocessor;

import java.util.List;

import org.json.JSONObject;

public interface RssXmlToJSONListHandler {
    void onStart();
    void onSuccess(List<JSONObject> feeds);
    void onFail(Exception ex);
    void onComplete();
}
