/*
 * Describes one remote device by serial, string and description, plus the commands it offers.
 * Commands come from addAvailableCommand, which targets them at the device's string, or from
 * setAvailableCommands(JSONArray), which targets them at the serial. The raw command text is kept
 * separately in output, and getAvailableCommands reports "no-cmd" until it is set.
 */
package net.ixmelor.naremote;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device {
    private String serial;
    private String string;
    private String descript;
    /**
     * Null means no command text has been stored yet.
     */
    private String output = null;

    /**
     * getAvailableCommandList returns this live list, so callers see later additions and clears.
     */
    private ArrayList<Command> commands = new ArrayList<Command>();

    public void setSerial(String value){
            serial = value;
    }
    public void setString(String value){
            string = value;
    }
    public void setDescript(String value){
            descript = value;
    }
    /**
     * Replaces the list object, so a list obtained earlier from getAvailableCommandList no longer
     * reflects this device. The command has no target.
     */
    public void setDummyCmds(){
        commands = new ArrayList<>();
        Command command = new Command();
        command.setInstruction("o");
        command.setDescript("Otworz");
        command.setTitle("Otfusz");
        commands.add(command);
    }

    /**
     * Stores the text only; the command list is not touched.
     */
    public void setAvailableCommands(String value){
            output = value;
    }
    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public Command getCommand(int position){
        return commands.get(position);
    }
    public void clearAvailableCommands(){
        commands.clear();
    }
    public String getString(){ return string; }

    /**
     * Parameters are stored as given, and may be null.
     */
    public void addAvailableCommand(String title, String descript, String name, JSONObject parameters){
        Command command = new Command();
        command.setTitle(title);
        command.setTarget(getString());
        command.setDescript(descript);
        command.setInstruction(name);
        command.setParameters(parameters);
        this.commands.add(command);
    }

    /**
     * Any entry missing cmd_title, cmd_descript or cmd_name is skipped and the rest are kept.
     * output is set to the array's text even when every entry fails.
     */
    public void setAvailableCommands (JSONArray commands){
        this.commands.clear();
        for (int i=0; i < commands.length(); i++){
            try {
                JSONObject command = commands.getJSONObject(i);
                Command product = new Command();
                product.setTitle(command.getString("cmd_title"));
                product.setTarget(getSerial());
                product.setDescript(command.getString("cmd_descript"));
                product.setInstruction(command.getString("cmd_name"));
                this.commands.add(product);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.output = commands.toString();
    }

    public String getSerial(){ return serial; }
    public String getDescript() { return descript; }
    public ArrayList<Command> getAvailableCommandList() { return commands; }
    public String getAvailableCommands(){
        if (output == null)
            return "no-cmd";
        else {
            return output;
        }
    }
}
