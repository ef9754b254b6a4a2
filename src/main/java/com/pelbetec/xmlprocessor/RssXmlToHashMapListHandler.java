/*
 * Callbacks for list-of-maps output, each posted to the main thread.
 */
package com.pelbetec.xmlprocessor;

import java.util.HashMap;
import java.util.List;

public interface RssXmlToHashMapListHandler {
    void onStart();
    void onSuccess(List<HashMap<String, String>> feeds);
    void onFail(Exception ex);
    void onComplete();
}
