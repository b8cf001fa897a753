/*
 * Loads a small controller key map XML through ConfigStore.loadKeyMaps into a KeyMapLoader, looks
 * up a device row by name, and rebuilds that row from its Bundle. Both controllermap rows share
 * keymap 3 but differ in source, which decides whether findDevice returns them.
 */
package com.app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.download.task.KeyMapLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class KeyMapProfileTest {

    /**
     * Each key's text is the value stored at the index given by controllerkey. With action 2, 96
     * is kept as it is; with action 0, 19 (0x13) is stored as 0xff13.
     */
    private static final String XML = "<controllerkeymap timeStamp=\"5\" version=\"2\">"
            + "<keymap keymapid=\"3\">"
            + "<key controllerkey=\"188\" action=\"2\">96</key>"
            + "<key controllerkey=\"189\" action=\"0\">19</key>"
            + "</keymap>"
            + "<controllermap name=\"Pad X\" source=\"4\" driver=\"1\" type=\"1\" keymapid=\"3\" addr=\"aa\"/>"
            + "<controllermap name=\"Pad Y\" source=\"2\" driver=\"1\" type=\"0\" keymapid=\"3\" addr=\"bb\"/>"
            + "</controllerkeymap>";

    @Test
    public void keyMapRowsAreLoadedAndSurviveTheirBundle() {
        // The loader is built with no context or listener, so only the XML fed below fills it.
        KeyMapLoader loader = KeyMapLoader.getInstance(null, null);
        ConfigStore.loadKeyMaps(new ByteArrayInputStream(XML.getBytes()), loader);

        DeviceState row = loader.findDevice("Pad X");
        // The type comes from the Pad X row, whose type attribute is 1.
        assertEquals(1, row.getControllerType());
        assertEquals(96, row.getKeyMap()[188]);
        assertEquals(0xff13, row.getKeyMap()[189]);
        // findDevice takes source 4 only
        assertNull(loader.findDevice("Pad Y"));

        // Rebuilding from toBundle keeps the name, source, keymap id and table entries, as the
        // checks below show.
        DeviceState copy = new DeviceState(row.toBundle());
        assertEquals("Pad X", copy.getName());
        assertEquals(4, copy.getSource());
        assertEquals(3, copy.getKeymapId());
        assertEquals(96, copy.getKeyMap()[188]);
    }
}
