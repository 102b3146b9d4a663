/*
 * Builds the JSON message sent for a command: user, command and api_key are gathered, their string
 * values are joined with colons and hashed with StringEncryption.SHA1, the hash is added as
 * signature, and api_key is removed before the message is returned. The key thus shapes the
 * signature without travelling in the message. setUser and setApiKey must be called before
 * getServerMessage, which rebuilds the message on each call.
 */
package net.ixmelor.naremote;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class ServerMessage extends Command
{
    private JSONObject _server_message;
    private JSONObject response;
    StringEncryption encrypt;

    URL url;
    HttpURLConnection conn;
    private Command command ;
    private String user;
    private String apiKey;

    public void initSM()
    {
        _server_message = new JSONObject();
    }

    public ServerMessage(Command cmd)
    {
        super(cmd);
        initSM();
        encrypt = new StringEncryption();
    }

    public ServerMessage()
    {
        _server_message = new JSONObject();
        encrypt = new StringEncryption();
        command = new Command();
    }

    public void execute(Command cmd) {

    }

    public void setApiKey(String key)
    {
        apiKey = key;
    }

    private String getApiKey()
    {
        return apiKey;
    }

    // Collects all leaf values of the JSON object, descending into nested objects
    private void concatValues(JSONObject value, List<String> output)
    {
        // Walks keys recursively; a nested object's values join the list in place of the object
        // itself.
        Iterator<?> keys = value.keys();

        while (keys.hasNext())
        {
            String key = (String)keys.next();

            try
            {
                if (value.get(key) instanceof JSONObject)
                {
                    concatValues(value.getJSONObject(key), output);
                }
                else
                {
                    // A non-string leaf such as a number fails this cast; the exception is printed
                    // and that value is left out of the signature.
                    output.add((String) value.get(key));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    private void assembleMessage()
    {
        // Starts from a fresh object, so repeated calls don't carry over an earlier signature.
        initSM();
        try
        {
            // JSONObject.put with a null value removes the key, so an unset user or api key is
            // simply absent from the signed values.
            _server_message.put("user", getUser());
            _server_message.put("command", getCommand());
            _server_message.put("api_key", getApiKey());
        }
        catch(Exception e){
            e.printStackTrace();}
    }

    public String getConcatedValues()
    {
        List<String> output = new ArrayList<>();
        String concated = "";

        assembleMessage();
        concatValues(_server_message, output);
        // For example, string values u, c and k give u:c:k, in the order the keys are iterated.
        concated = TextUtils.join(":", output);

        return concated;
    }

    public String getSignature() {
        String concated;
        String signature = null;

        concated = getConcatedValues();

        try
        {
            signature = StringEncryption.SHA1(concated);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // null when hashing throws; appendSignature then puts null, which leaves no signature key.
        return signature;
    }

    private void appendSignature()
    {
        String signature;

        signature = getSignature();
        try
        {
            _server_message.put("signature", signature);
        }
        catch(Exception e){e.printStackTrace();}
    }

    // Removes the api key from the output JSON so it isn't sent with the message
    private void cleanKey()
    {
        _server_message.remove("api_key");
    }

    @Override
    public boolean isComplete()
    {
        // A message counts as complete only with a non-empty user, a non-empty api key and
        // whatever Command itself requires.
        if(!TextUtils.isEmpty(getUser())
                &&
           super.isComplete()
            &&
           !TextUtils.isEmpty(getApiKey()))
            return true;
        else
            return false;
    }

    public JSONObject getServerMessage()
    {
        try
        {
            // Signing must come before cleanKey, because the api key has to be among the hashed
            // values.
            appendSignature();
            cleanKey();
        }
        catch (Exception e){e.printStackTrace();}

        return (_server_message);
    }

    public void setUser(String s) {user = s; }

    public String getUser() {return user; }

}
