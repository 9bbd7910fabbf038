// The start: runs the plugin in its Cordova host (MainActivity under Robolectric), drops the files
// named by -Dfiles=<path>,<path>,... on the window and prints whether the drop was consumed, the
// call that reached the page and each local copy with its size:
//     mvn -B test -Dtest=DragDropExample -Dfiles=<path>,<path>
package com.valdanix.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.net.Uri;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class DragDropExample {

    private static final String ON_DROP = "javascript:DragDrop.onDrop(";

    /** starts the app and lets the page's DragDrop.init() reach the plugin as the JS bridge does */
    static MainActivity startApp() {
        Robolectric.setupContentProvider(DraggedFilesProvider.class, DraggedFilesProvider.AUTHORITY);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.webView().getPluginManager().exec("DragDrop", "init", "DragDrop0", "[]");
        return activity;
    }

    /** drops the URIs on the window as the system does and returns whether the drop was consumed */
    static boolean drop(MainActivity activity, Uri... uris) {
        final ClipData clip = new ClipData("files", new String[] { "*/*" }, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        final View window = activity.getWindow().getDecorView();
        window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
        final boolean consumed = window.dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setClipData(clip).build());
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    /** the last URL that the page's WebView loaded: the script that the plugin sent */
    static String page(MainActivity activity) {
        return shadowOf((WebView) activity.webView().getView()).getLastLoadedUrl();
    }

    @Test
    public void run() throws Exception {
        final MainActivity activity = startApp();
        final String[] paths = System.getProperty("files", "").split(",");
        final Uri[] uris = new Uri[paths.length];
        for (int i = 0; i < paths.length; i++) {
            uris[i] = DraggedFilesProvider.uriOf(new File(paths[i]));
        }
        System.out.println("consumed: " + drop(activity, uris));
        final String call = page(activity);
        System.out.println("page: " + call);
        if (call != null && call.startsWith(ON_DROP)) {
            final JSONArray files = new JSONArray(call.substring(ON_DROP.length(), call.length() - 1));
            for (int i = 0; i < files.length(); i++) {
                final File copy = new File(Uri.parse(files.getString(i)).getPath());
                System.out.println("copy: " + copy + " (" + copy.length() + " bytes)");
            }
        }
    }

}
