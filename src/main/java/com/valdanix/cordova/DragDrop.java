/*
 * A Cordova plugin that, once the page calls the "init" action, listens for drops anywhere in the
 * activity window. On each drop it copies every dropped content URI into a local file via
 * FileUtil.from and collects the resulting file URIs in a JSON array. It then hands the array to
 * the page by running DragDrop.onDrop(...) in the web view on the UI thread. The instance field,
 * set in initialize and cleared in onDestroy, gates that JavaScript call.
 */
package com.valdanix.cordova;

import android.content.ClipData;
import android.net.Uri;
import android.util.Log;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DragDrop extends CordovaPlugin {

    private static final String PLUGIN = "DragDrop";

    /**
     * Set in initialize and cleared in onDestroy; executeJavascript does nothing while it is null.
     */
    private DragDrop instance;

    private CordovaWebView cordovaWebview;

    private CordovaInterface cordovaInterface;

    private DragAndDropPermissions permissions;

    @Override
    public void initialize(CordovaInterface cordova, final CordovaWebView webView) {

        super.initialize(cordova, webView);

        instance = this;

        cordovaWebview = webView;

        cordovaInterface = cordova;

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

        // Only "init" is handled; any other action returns false.
        if ("init".equals(action)) {

            final View rootView = cordova.getActivity().getWindow().getDecorView().getRootView();

            // Attaching to the decor view's root lets drops anywhere in the window reach this
            // listener, and a later "init" replaces the earlier listener.
            rootView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    final int action = event.getAction();

                    // Other drag actions fall through to return true, so the view keeps receiving
                    // the events of the current drag.
                    if (action == DragEvent.ACTION_DROP) {

                        // Reading content URIs that another app shares needs these permissions, so
                        // they are held while each item is copied and released only after the
                        // loop.
                        permissions = cordova.getActivity().requestDragAndDropPermissions(event);

                        final ClipData clipData = event.getClipData();
                        final int length = clipData.getItemCount();
                        final JSONArray files = new JSONArray();

                        if (length > 0) {

                            for (int i = 0; i < length; i++) {

                                final ClipData.Item item = clipData.getItemAt(i);
                                final Uri uri = item.getUri();
                                final String fileUri = resolveUri(uri);

                                // An item whose content could not be copied gives null and is
                                // skipped, so the array holds only successfully copied files.
                                if (fileUri != null && !fileUri.trim().isEmpty()) {
                                    files.put(fileUri);
                                }

                            }

                        }

                        if (permissions != null) {
                            permissions.release();
                        }

                        // When nothing was copied the drop reports false and no JavaScript runs.
                        if (files.length() == 0) {
                            return false;
                        }

                        // For example, two copied files give a JSON array of two "file:" URI
                        // strings, passed to DragDrop.onDrop as one argument.
                        executeDragDropOnDrop(files);

                    }

                    return true;

                }

            });

            return true;

        }

        return false;

    }

    @Override
    public void onDestroy() {
        instance = null;
    }

    /**
     * copy the content behind the URI into a local file and return its file URI
     *
     * @param uri the dropped content URI
     * @return the file URI as string, or null if it could not be resolved
     */
    private String resolveUri(final Uri uri) {

        // An IOException from opening or copying is printed and leads to null; FileUtil.from also
        // returns null itself when the provider gives no usable name.
        File file = null;

        try {
            file = FileUtil.from(cordova.getContext(), uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (file != null) {
            return Uri.fromFile(file).toString();
        }

        return null;

    }

    private void executeDragDropOnDrop(final JSONArray files) {
        // The JSON array's text form is also a valid JavaScript array literal, so it is inserted
        // directly as the call's argument.
        executeJavascript(String.format("DragDrop.onDrop(%s)", files.toString()));
    }

    /**
     * execute some javascript method on the browser ui thread
     *
     * @param javascriptString the js string which must be executed
     */
    private void executeJavascript(final String javascriptString) {

        // After onDestroy a late drop is ignored here instead of touching the web view.
        if (instance == null) {
            return;
        }

        // Web view calls must run on the UI thread; loading a "javascript:" URL evaluates the
        // string in the current page.
        cordovaInterface.getActivity()
                .runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        try {

                            instance.cordovaWebview.loadUrl("javascript:" + javascriptString);

                        } catch (Exception e) {
                            // Failures are only logged under the plugin tag; the page receives
                            // nothing.
                            Log.e(PLUGIN, e.toString());
                        }

                    }

                });

    }

}
