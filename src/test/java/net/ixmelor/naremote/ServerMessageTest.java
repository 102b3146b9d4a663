/*
 * Tests ServerMessage, which wraps a Command together with a user and an API key. The JSON it
 * builds holds the user, target, instruction and a SHA-1 signature but never the key, and
 * isComplete needs user, key and target.
 */
package net.ixmelor.naremote;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerMessageTest {
    /**
     * Builds a message for target dom and instruction open with the given user and key, so each
     * test varies only those two.
     */
    private ServerMessage message(String user, String apiKey) {
        Command command = new Command();
        command.setTarget("dom");
        command.setInstruction("open");
        ServerMessage message = new ServerMessage(command);
        message.setUser(user);
        message.setApiKey(apiKey);
        return message;
    }

    // SHA-1 of "jan:dom:open:klucz", worked out apart from the app
    @Test
    public void signsTheValuesWithTheKeyAndLeavesTheKeyOut() throws Exception {
        ServerMessage message = message("jan", "klucz");
        assertTrue(message.isComplete());

        JSONObject out = message.getServerMessage();
        assertEquals("jan", out.getString("user"));
        assertEquals("dom", out.getJSONObject("command").getString("target"));
        assertEquals("open", out.getJSONObject("command").getString("instruction"));
        // The key appears only inside this hash; the next check confirms that no api_key field is
        // sent.
        assertEquals("bb9c2fe6791da7eef58301c3d13be6e352992c75", out.getString("signature"));
        assertFalse(out.has("api_key"));
    }

    @Test
    public void isIncompleteWithoutUserKeyOrTarget() throws Exception {
        assertFalse(message("", "klucz").isComplete());
        assertFalse(message("jan", "").isComplete());
        // Null values count as missing, just as empty strings do.
        assertFalse(message(null, null).isComplete());

        Command noTarget = new Command();
        noTarget.setInstruction("open");
        ServerMessage message = new ServerMessage(noTarget);
        message.setUser("jan");
        message.setApiKey("klucz");
        assertFalse(message.isComplete());
        // An incomplete message can still be built: the instruction is present even though the
        // target is not.
        assertEquals("open", message.getServerMessage().getJSONObject("command").getString("instruction"));
    }
}
