package ibase.android.BaseE12.Metis;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches Metis as the launcher does, and hands out its plugins and their answers to the tests. */
final class MetisApp {

    final ActivityController<Metis> controller;
    final Metis metis;
    final CordovaWebView appView;

    MetisApp() throws Exception {
        controller = Robolectric.buildActivity(Metis.class).create().start();
        metis = controller.get();
        appView = field(CordovaActivity.class, "appView", metis);
        // The page's cordova.js turns on the eval bridge once loaded.
        NativeToJsMessageQueue queue = field(CordovaWebViewImpl.class, "nativeToJsMessageQueue", appView);
        queue.setBridgeMode(3);
        controller.postCreate(null).resume().visible();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, String name, Object of) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(of);
    }

    WebView webView() {
        return (WebView) appView.getView();
    }

    /** The last JavaScript that the app sent to the page. */
    String lastJavascript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /** Calls a plugin as the bridge does: feature name, action, raw JSON arguments. */
    Answer call(String feature, String action, String args) throws Exception {
        Answer answer = new Answer();
        answer.returned = appView.getPluginManager().getPlugin(feature).execute(action, args, answer);
        return answer;
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static final class Answer extends CallbackContext {
        private final CountDownLatch answered = new CountDownLatch(1);
        volatile PluginResult result;
        boolean returned;

        Answer() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            if (result == null) {
                result = pluginResult;
                answered.countDown();
            }
        }

        /** Waits for an answer given on another thread. */
        Answer await() throws InterruptedException {
            answered.await(10, SECONDS);
            return this;
        }

        int status() {
            return result.getStatus();
        }

        String text() {
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }
    }
}
