/*
 * Evaluates formulas for nodes in a hidden WebView that loads an evaluator page from the app
 * assets, so results come back asynchronously. A call to evaluate registers a per-node callback on
 * the JavaScript bridge. It then calls the page's evaluator function through loadUrl. The page
 * answers through the bridge, which stores the result in lastResults and fires that callback once.
 * The singleton also keeps a pool of field values keyed by field id and list item. getInstance
 * must be called with a context first, because init builds the WebView from it.
 */
package com.brisalia.crit.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.brisalia.crit.Core;
import com.brisalia.crit.database.model.FieldValue;
import com.brisalia.crit.database.model.ListItem;
import com.brisalia.crit.interfaces.ConditionalCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ConditionalManager {

    /**
     * Static, so it is shared by every caller; the constructor and setContext overwrite it.
     */
    public static Context context = null;

    private static ConditionalManager instance = null;

    private WebView evaluatorWebView = null;
    private ConditionalManager.EvaluatorJavaScriptInterface javascriptInterface = null;

    // Written on the bridge thread and read on the app's threads.
    public Map<String, Boolean> lastResults = new ConcurrentHashMap<>();

    /**
     * Keyed by field id, then by list item; setFV fills it, getFV reads it, and
     * flushLastResultCache empties it together with lastResults.
     */
    public final HashMap<String, HashMap<ListItem, FieldValue>> fieldValuesPool = new HashMap<>();

    public final HashMap<String, Boolean> evalCache = new HashMap<>();


    private ConditionalManager(Context ctx) {
        context = ctx;
        init();
    }

    /**
     * Only the first call's context is used; later calls ignore the argument and return the same
     * object, so switching context needs setContext.
     */
    public static ConditionalManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConditionalManager(context);
        }
        return instance;
    }

    public void setContext(Context ctx) {
        context = ctx;
        // Builds a new WebView and bridge for the new context. The old WebView is destroyed, so
        // callbacks registered on its bridge never fire.
        if (evaluatorWebView != null) {
            evaluatorWebView.destroy();
        }
        init();
    }


    /**
     * The bridge is added before the page loads, so the page's script can reach it under the name
     * AndroidFunction.
     */
    private void init() {
        evaluatorWebView = new WebView(context);
        javascriptInterface = new ConditionalManager.EvaluatorJavaScriptInterface(context);
        evaluatorWebView.addJavascriptInterface(javascriptInterface, "AndroidFunction");
        evaluatorWebView.getSettings().setJavaScriptEnabled(true);
        evaluatorWebView.loadUrl("file:///android_asset/evaluator/index.html");
    }


    /**
     * nodeId and formula pass through JSONObject.quote and become JavaScript string literals,
     * while the context JSON is pasted in as an object literal. For example, node n1, context
     * {"a":2} and formula a>1 give javascript:evaluator("n1", {"a":2}, "a>1"). The callback is
     * stored before the call so a fast reply finds it. A second call for the same node before the
     * reply replaces the first callback, which then never fires.
     */
    public void evaluate(final String nodeId, JSONObject context, final String formula, ConditionalCallback callback) {
        String string_ctx = context.toString();

        javascriptInterface.addCallback(nodeId, callback);
        String cmd = "javascript:evaluator("+JSONObject.quote(nodeId)+", "+string_ctx+", "+JSONObject.quote(formula)+")";
        evaluatorWebView.loadUrl(cmd);

    }


    /**
     * Returns null when no result was recorded for the node or after a flush, and logs that case.
     */
    public Boolean getLastResult(String nodeId) {
        Boolean b = null;
        if (lastResults.get(nodeId) == null) {
            Core.getInstance(null).debug("[ConditionalManager]>getLastResult No lastResult for node <"+nodeId+">");
        } else {
            b = lastResults.get(nodeId);
        }
        return b;
    }

    public void flushLastResultCache() {
        lastResults.clear();
        fieldValuesPool.clear();
    }


    /**
     * Creates the inner map the first time a field id is seen; putting the same item again
     * overwrites its value.
     */
    public void setFV(String fieldId, ListItem item, FieldValue fv) {
        HashMap<ListItem, FieldValue> tmp = fieldValuesPool.get(fieldId);
        if (tmp == null) {
            fieldValuesPool.put(fieldId, new HashMap<ListItem, FieldValue>());
        }
        fieldValuesPool.get(fieldId).put(item, fv);
    }

    public FieldValue getFV(String fieldId, ListItem item) {
        HashMap<ListItem, FieldValue> tmp = fieldValuesPool.get(fieldId);
        return (tmp == null) ? null : tmp.get(item);
    }

    private class EvaluatorJavaScriptInterface {

        /**
         * Callbacks are added on the app's thread and removed on the bridge thread, hence the
         * concurrent map.
         */
        private Map<String, ConditionalCallback> callbacks = new ConcurrentHashMap<>();

        EvaluatorJavaScriptInterface(Context c) { }

        @JavascriptInterface
        public void evaluationDone(String nodeId, String formula, String context, boolean result) {
            // The result is stored before the callback runs, so getLastResult called inside the
            // callback already sees it.
            lastResults.put(nodeId, result);
            // Removing the callback makes each registration fire at most once.
            ConditionalCallback callback = callbacks.remove(nodeId);
            if (callback != null) {
                callback.onResult(result);
            }
        }

        @JavascriptInterface
        public void evaluationError(String nodeId, String formula, String context, String error) {
            // A failed evaluation is recorded as false, so getLastResult returns false for it
            // rather than null.
            boolean result = false;
            lastResults.put(nodeId, result);
            ConditionalCallback callback = callbacks.remove(nodeId);
            if (callback != null) {
                callback.onError(result, error);
            }
            Core.getInstance(null).debug("Evaluator error for node "+nodeId+" ("+error+")");
        }

        public void addCallback(String nodeId, ConditionalCallback callback) {
            callbacks.put(nodeId, callback);
        }

    }


}
