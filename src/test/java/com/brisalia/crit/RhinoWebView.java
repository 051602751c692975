/*
 * Loading an asset page reads its file from src/main/assets and takes the text between the first
 * script tags. It prefixes JavaScript that defines AndroidFunction and evaluates the result in a
 * new Rhino scope. Later javascript: URLs run in that same scope, so an asset page has to be
 * loaded first. The page's calls to AndroidFunction reach the registered Java object through
 * Bridge.
 */
package com.brisalia.crit;

import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView runs no JavaScript. In tests this shadow runs the scripts of the asset
 * page a WebView loads, and the "javascript:" calls made on it, in Rhino, with the objects added
 * by addJavascriptInterface, so that the app's own evaluator page decides.
 */
@Implements(WebView.class)
public class RhinoWebView extends ShadowWebView {

    /**
     * Created by bridges on each asset load and reused by every javascript: call until the next
     * asset load.
     */
    private ScriptableObject scope;

    /** What the page sees as a bridge object: calls reach the app's object by reflection. */
    public static class Bridge {
        private final Object target;

        Bridge(Object target) {
            this.target = target;
        }

        public void call(String method, Object[] args) throws Exception {
            for (Method m : target.getClass().getDeclaredMethods()) {
                // Matches by name and argument count only, and the loop calls every method that
                // matches.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // Rhino hands over JavaScript values in its own types, so a boolean last
                    // parameter and any String parameter are converted before invoke.
                    Class<?> last = m.getParameterTypes()[args.length - 1];
                    if (last == boolean.class) {
                        args[args.length - 1] = Context.toBoolean(args[args.length - 1]);
                    }
                    for (int i = 0; i < args.length; i++) {
                        if (m.getParameterTypes()[i] == String.class) {
                            args[i] = Context.toString(args[i]);
                        }
                    }
                    m.invoke(target, args);
                }
            }
        }
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        try {
            if (url.startsWith("file:///android_asset/")) {
                String page = new String(Files.readAllBytes(Paths.get("src/main/assets", url.substring(22))), StandardCharsets.UTF_8);
                // Adding 8 skips the opening script tag itself.
                String script = page.substring(page.indexOf("<script>") + 8, page.indexOf("</script>"));
                run(bridges() + script);
            } else if (url.startsWith("javascript:")) {
                // 11 is the length of the javascript: prefix.
                run(url.substring(11));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String bridges() {
        Object bridge = getJavascriptInterface("AndroidFunction");
        Context cx = Context.enter();
        try {
            // Level -1 makes Rhino interpret the script instead of compiling it to classes.
            cx.setOptimizationLevel(-1);
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "javaBridge", Context.javaToJS(new Bridge(bridge), scope));
        } finally {
            Context.exit();
        }
        // Each of the two AndroidFunction methods forwards its arguments as an array to
        // Bridge.call under the same method name.
        return "var AndroidFunction = {"
                + "evaluationDone: function() { javaBridge.call('evaluationDone', Array.prototype.slice.call(arguments)); },"
                + "evaluationError: function() { javaBridge.call('evaluationError', Array.prototype.slice.call(arguments)); } };\n";
    }

    private void run(String code) {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            cx.evaluateString(scope, code, "webview", 1, null);
        } finally {
            Context.exit();
        }
    }
}
