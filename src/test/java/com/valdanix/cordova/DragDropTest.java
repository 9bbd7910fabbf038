/*
 * Exercises the DragDrop plugin end to end under Robolectric: its registration in plugin.xml,
 * drops delivered through the window, refusal of an unhandled action, silence after destroy, and
 * the naming rules of FileUtil.from. Most tests start the Cordova host with startApp, which
 * registers DraggedFilesProvider and sends init as the page would. Drops then go through drop,
 * which idles the main looper before returning, so page() already sees any script the plugin
 * loaded. Source files live in a per-test TemporaryFolder, and the copies are expected in the JVM
 * temp directory under each source's display name.
 */
package com.valdanix.cordova;

import static com.valdanix.cordova.DragDropExample.drop;
import static com.valdanix.cordova.DragDropExample.page;
import static com.valdanix.cordova.DragDropExample.startApp;
import static com.valdanix.cordova.DraggedFilesProvider.uriOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class DragDropTest {

    /**
     * The directory where the tests expect the plugin's copies to appear, checked as new
     * File(TEMP, displayName).
     */
    private static final File TEMP = new File(System.getProperty("java.io.tmpdir"));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * folder.newFile throws if the name already exists, so each name can be used only once per
     * test.
     */
    private File file(String name, String text) throws Exception {
        final File file = folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void pluginXmlRegistersTheFeature() throws Exception {
        final XmlPullParser xml = Xml.newPullParser();
        // The path is resolved against the working directory, so this test needs to run from the
        // folder that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        final ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        // Only the first entry is checked, so the DragDrop feature must come first in plugin.xml.
        final PluginEntry entry = parser.getPluginEntries().get(0);
        assertEquals("DragDrop", entry.service);
        assertEquals(DragDrop.class.getName(), entry.pluginClass);
    }

    @Test
    public void dropCopiesTheFilesAndCallsThePage() throws Exception {
        final MainActivity activity = startApp();
        final File hello = file("hello.txt", "hello");
        final File ab = file("ab.stl", "solid ab");
        // The middle URI names a file that is never created, so it cannot be opened. The drop is
        // still consumed, and only the other two items are copied, in drop order.
        assertTrue(drop(activity, uriOf(hello), uriOf(new File(folder.getRoot(), "gone.txt")), uriOf(ab)));
        final File[] copies = { new File(TEMP, "hello.txt"), new File(TEMP, "ab.stl") };
        final JSONArray files = new JSONArray();
        files.put(Uri.fromFile(copies[0]).toString()).put(Uri.fromFile(copies[1]).toString());
        assertEquals("javascript:DragDrop.onDrop(" + files + ")", page(activity));
        assertArrayEquals(Files.readAllBytes(hello.toPath()), Files.readAllBytes(copies[0].toPath()));
        assertArrayEquals(Files.readAllBytes(ab.toPath()), Files.readAllBytes(copies[1].toPath()));
    }

    @Test
    public void dropOfNothingCopiableIsNotConsumed() {
        final MainActivity activity = startApp();
        final String before = page(activity);
        // A drop in which no item can be opened is not consumed, and no script is loaded, so the
        // last loaded URL stays whatever it was before.
        assertFalse(drop(activity, uriOf(new File(folder.getRoot(), "gone.txt"))));
        assertEquals(before, page(activity));
    }

    @Test
    public void otherActionsAreRefused() throws Exception {
        final MainActivity activity = startApp();
        // drop is not an action the plugin handles, so execute is expected to return false. The
        // callback context is passed as null.
        assertFalse(activity.webView().getPluginManager().getPlugin("DragDrop").execute("drop", new JSONArray(), null));
    }

    @Test
    public void noScriptReachesThePageAfterDestroy() throws Exception {
        final MainActivity activity = startApp();
        // Cordova's CordovaActivity.onDestroy hands the destroy on to each plugin.
        activity.onDestroy();
        // Read after onDestroy, so the comparison covers only the drop that follows.
        final String before = page(activity);
        // The drop's return value is ignored: the test checks only that no script reached the
        // page.
        drop(activity, uriOf(file("late.txt", "late")));
        assertEquals(before, page(activity));
    }

    @Test
    public void fromFollowsTheNameRules() throws Exception {
        // This test skips startApp, so it registers the provider itself to make the content URI
        // resolvable.
        Robolectric.setupContentProvider(DraggedFilesProvider.class, DraggedFilesProvider.AUTHORITY);
        final Context context = RuntimeEnvironment.getApplication();
        final Uri uri = uriOf(file("source.txt", "text"));
        // The display name carries directory parts, but the copy keeps only its last segment, so
        // it lands at TEMP/inner.txt.
        assertEquals(new File(TEMP, "inner.txt"), FileUtil.from(context, named(uri, "../outer/inner.txt")));
        assertNull(FileUtil.from(context, named(uri, ".")));
        assertNull(FileUtil.from(context, named(uri, "..")));
        // "nameless" removes the DISPLAY_NAME column, and from returns null when no name is
        // available.
        assertNull(FileUtil.from(context, uri.buildUpon().appendQueryParameter("nameless", "true").build()));
    }

    private static Uri named(Uri uri, String name) {
        // The path still points at the source file; only the display name that query reports
        // changes.
        return uri.buildUpon().appendQueryParameter("name", name).build();
    }

}
