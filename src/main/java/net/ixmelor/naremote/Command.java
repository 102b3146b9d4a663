/*
 * Holds one command for a device: its target, title, description, instruction, optional parameters
 * and a flag saying a reply is awaited. getCommand builds a JSON object from the target and
 * instruction only, reusing one JSONObject per instance. The flag is changed only through
 * setAwaitingResponse and resetAwaitingResponse.
 */
package net.ixmelor.naremote;

import android.text.TextUtils;

import org.json.JSONObject;

public class Command {

    private String target;
    private String title;
    private String descript;
    private String instruction;
    /**
     * Starts false and is not carried over by the copy constructor, so a copy never starts out
     * awaiting.
     */
    private boolean awaitingResponse = false;
    private JSONObject parameters;

    /**
     * Created once per instance and filled by assembleCommand; getCommand hands out this same
     * object each time.
     */
    private JSONObject _json_command = new JSONObject();

    public Command(){    }

    /**
     * Copies five fields but not the awaiting flag. The parameters JSONObject is shared by
     * reference, so changes through one command show in the other. The copy gets its own
     * _json_command.
     */
    public Command(Command other){
        setTarget(other.getTarget());
        setDescript(other.getDescript());
        setInstruction(other.getInstruction());
        setTitle(other.getTitle());
        setParameters(other.getParameters());
    }

    public void setTarget(String value){
        target = value;
    }
    public void setTitle(String value){
        title = value;
    }
    public void setDescript(String value){
        descript = value;
    }
    public void setParameters(JSONObject value){
        parameters = value;
    }
    public void setInstruction(String value){
        instruction = value;
    }
    public void setAwaitingResponse(){
        awaitingResponse = true;
    }
    public void resetAwaitingResponse(){
        awaitingResponse = false;
    }
    public boolean isAwaitingResponse(){ return awaitingResponse; }

    public String getTarget(){
        return target;
    }
    public String getTitle(){
        return title;
    }
    public String getDescript(){
        return descript;
    }
    public String getInstruction(){
        return instruction;
    }
    public JSONObject getParameters(){
        return parameters;
    }

    /**
     * This writes into the same _json_command on every call, so keys from earlier calls stay. An
     * empty or null target leaves any earlier "target" in place.
     */
    private void assembleCommand(){
        try {
            if (!TextUtils.isEmpty(getTarget()))
                _json_command.put("target", target);
            // A null instruction removes the "instruction" key, because org.json's put drops a key
            // whose value is null.
            _json_command.put("instruction", getInstruction());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Callers that change the returned object change what later calls return, since the same
     * instance is rebuilt in place.
     */
    public JSONObject getCommand(){
        assembleCommand();
        return _json_command;
    }

    /**
     * Both fields must be non-empty; a null one counts as empty.
     */
    public boolean isComplete(){
        if (TextUtils.isEmpty(getInstruction()) || TextUtils.isEmpty(getTarget()))
            return false;
        return true;
    }
}
