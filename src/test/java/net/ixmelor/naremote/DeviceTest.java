/*
 * Checks how Device parses commands. A device with no commands reports "no-cmd", and
 * setAvailableCommands turns a JSON array into Command objects aimed at the device's serial,
 * skipping an entry that has no cmd_name.
 */
package net.ixmelor.naremote;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void buildsCommandsFromTheArrayAndSkipsBrokenOnes() throws Exception {
        Device device = new Device();
        device.setSerial("G100");
        assertEquals("no-cmd", device.getAvailableCommands());

        JSONArray commands = new JSONArray("[{\"cmd_title\":\"Otwórz\",\"cmd_descript\":\"Otwiera\",\"cmd_name\":\"open\"},"
                + "{\"cmd_title\":\"Bez nazwy\",\"cmd_descript\":\"Nic\"}]");
        device.setAvailableCommands(commands);

        assertEquals(1, device.getAvailableCommandList().size());
        assertEquals("Otwórz", device.getCommand(0).getTitle());
        assertEquals("Otwiera", device.getCommand(0).getDescript());
        assertEquals("open", device.getCommand(0).getInstruction());
        assertEquals("G100", device.getCommand(0).getTarget());
        // The stored string is still the whole array, the skipped entry included.
        assertEquals(commands.toString(), device.getAvailableCommands());
    }
}
