/*
 * Checks the tables KeymapLoader builds from the app's assets, and checks that
 * StoragePaths.getKeymapDir leaves the app's data folder permissions alone. The tables are int
 * arrays indexed by key code, with -1 where nothing is mapped. The static attachKeymap is read
 * only after loadGameKeymap has run, and its content follows that call: taken from the asset with
 * a context, and -1 without one.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeymapLoaderTest {

    @Test
    public void gameKeymapAndAttachTableComeFromTheKeymapAsset() {
        Context context = RuntimeEnvironment.getApplication();
        int[] game = KeymapLoader.loadGameKeymap(context);
        // Code 96 maps to 23 in the game table, while 97 has no entry.
        assertEquals(23, game[96]);
        assertEquals(-1, game[97]);
        // The attach table is filled by the loadGameKeymap call above.
        assertEquals(66, KeymapLoader.attachKeymap[96]);
        assertEquals(-1, KeymapLoader.attachKeymap[23]);
    }

    @Test
    public void controllerKeymapComesFromTheControllerAsset() {
        int[] keymap = KeymapLoader.loadControllerKeymap(RuntimeEnvironment.getApplication());
        // The controller table maps the controller codes 188 and 197; ordinary key code 96 has no
        // entry.
        assertEquals(96, keymap[188]);
        assertEquals(108, keymap[197]);
        assertEquals(-1, keymap[96]);
    }

    @Test
    public void noContextGivesEmptyTables() {
        // A null context still yields a full table, with every checked entry at -1.
        int[] game = KeymapLoader.loadGameKeymap(null);
        assertEquals(-1, game[96]);
        assertEquals(-1, KeymapLoader.attachKeymap[96]);
    }

    @Test
    public void gettingTheKeymapFolderKeepsTheDataFolderPrivate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's data folder is the parent of its cache folder.
        Path data = context.getCacheDir().getParentFile().toPath();
        Files.setPosixFilePermissions(data, PosixFilePermissions.fromString("rwx------")); // as Android makes it
        // getKeymapDir is called only for its side effects on the file system; the return value is
        // ignored.
        StoragePaths.getKeymapDir(context);
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(data)));
    }
}
