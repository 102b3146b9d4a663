/*
 * Keeps one shared socket.io connection to a Feathers-style server and runs the login flow over
 * it, reporting results through two listener interfaces. Every connect triggers reauth, which
 * sends the stored accessToken with the jwt strategy, while auth sends login, password and device
 * model with the local strategy; both go through sendAuth. An error acknowledgement in sendAuth
 * leads to refreshToken, which asks the server for a new accessToken and, on success, calls reauth
 * again. Tokens and the user id live in the SharedPreferences given to setSharedPref, which must
 * be called before connect because the connect handler reads them.
 */
package net.ixmelor.naremote;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Feathers
{
    /**
     * Single slot: setOnAuthEventListener overwrites it, so only the activity that set it last
     * hears about logins.
     */
    private onAuthEventListener         mOnAuthEventListener;
    /**
     * Written from socket.io callback threads and read from the UI thread, hence volatile; it
     * becomes true only after a successful authentication acknowledgement and logout clears it.
     */
    private volatile boolean            isAuthed = false;
    protected  String                   username;
    /**
     * The server address comes from the naremote.host system property, falling back to the
     * built-in default.
     */
    String                              host = System.getProperty("naremote.host", "https://sio02.server.example");
    private Socket                      mSocket;
    protected JSONObject user           ;

    SharedPreferences                   sharedPref;
    private onAuthFailureEventListener  mOnAuthFailureEventListener;
    String deviceId;
    /**
     * Lazily created by getInstance; every activity shares this object and therefore one socket
     * and one pair of listeners.
     */
    private static Feathers INSTANCE = null;
    /**
     * Outcome of the latest attempt: reset to false when sendAuth starts or reauth finds no token,
     * set true by a successful acknowledgement and false on a refresh error.
     */
    volatile boolean    result;

    // private constructor prevents instantiation
    private Feathers()
    {
        try {
            IO.Options opts = new IO.Options();
            // Websocket only, so the client does not fall back to HTTP long-polling.
            opts.transports = new String[]{"websocket"};
            opts.secure = true;
            mSocket = IO.socket(host, opts);
        } catch (URISyntaxException e) {
            Log.e("socketio", e.getMessage());
            // A malformed host leaves no usable socket, so construction fails instead of returning
            // an instance with a null socket.
            throw new RuntimeException(e);
        }

        // The device model is sent as deviceId with every password login.
        deviceId = Build.MODEL;

        Log.d("socketio", "Trying to connect socket.io: " + host);
        Log.d("socketio", "Device ID: "+ deviceId);


        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener()
        {
            @Override
            public void call(Object... args)
            {
                Log.d("socketio", "Connected");
                try {
                    // Each connect or reconnect tries the stored token first; reauth throws when
                    // none is stored, and that is reported as an auth failure.
                    reauth();
                }
                catch (Exception e) {
                    if(mOnAuthFailureEventListener != null)
                        mOnAuthFailureEventListener.onAuthFailure();
                    e.printStackTrace();
                }
            }
        });

        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener()
        {
            @Override
            public void call(Object... args)
            {
                // socket.io passes the disconnect reason as the first argument.
                Log.d("socketio", "Disconnected: " + args[0]);
            }
        });
    }

    /**
     * The first call builds the instance and its socket; later calls return the same object.
     */
    public static Feathers getInstance() {
        if (INSTANCE == null)
        {
            INSTANCE = new Feathers();
        }
        return INSTANCE;
    }

    //gettery i settery
    public void connect()
    {
        mSocket.connect();
    }

    public void setOnAuthEventListener(onAuthEventListener listener) {
        this.mOnAuthEventListener = listener;
    }

    public void setOnAuthFailureEventListener(onAuthFailureEventListener listener) {
        this.mOnAuthFailureEventListener = listener;
    }

    public void setSharedPref(SharedPreferences shr)
    {
        sharedPref = shr;
    }

    public boolean isAuthed()
    {
        return isAuthed;
    }

    public Socket getSocket() { return mSocket; }

    public String shortenToken(String token)
    {
        // Keeps the first and last five characters for logging, e.g. abcdefghijkl becomes
        // abcde..hijkl; a token shorter than five characters makes substring throw.
        return token.substring(0,5) + ".." + token.substring(token.length()-5);
    }

    public boolean hasToken()
    {
        return (sharedPref.getString("accessToken", null) != null) ? true : false;
    }

    public boolean auth(String username, String password)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("strategy", "local");
            obj.put("login", username);
            obj.put("password", password);
            obj.put("deviceId", deviceId);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return sendAuth(obj);
    }

    public boolean reauth() throws Exception
    {
        JSONObject obj = new JSONObject();
        String accessToken = sharedPref.getString("accessToken", null);

        // With no stored token there is nothing to send, so the caller gets an exception instead
        // of a request; the connect handler turns it into onAuthFailure.
        if(accessToken == null) {
            result = false;
            throw new Exception("Can't auth, no accessToken.");
        }
        else {
            Log.d("socketio", "Trying to Auth with existing token: " + shortenToken(accessToken));
        }

        try
        {
            obj.put("strategy", "jwt");
            obj.put("accessToken", accessToken);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return sendAuth(obj);
    }

    public void logout()
    {
        // The flag drops first and the three stored values are removed, so the next connect finds
        // no token and reauth fails; then the socket disconnects.
        isAuthed = false;
        sharedPref.edit().remove("accessToken").commit();
        sharedPref.edit().remove("refreshToken").commit();
        sharedPref.edit().remove("userId").commit();

        mSocket.disconnect();
    }

    public void disconnect()
    {
        // Unlike logout, this keeps the stored tokens, so a later connect can reauthenticate with
        // them.
        mSocket.disconnect();
        mSocket.close();
    }

    public void refreshToken()
    {
        String refreshToken;
        Integer userId;

        // Both keys are needed; if either is missing the failure listener is told. If they exist
        // but userId is -1 or the token is empty, the method returns with no request and no
        // listener call.
        if (sharedPref.contains("refreshToken") && sharedPref.contains("userId"))
        {
            refreshToken = sharedPref.getString("refreshToken", "");
            userId = sharedPref.getInt("userId", -1);

            if (userId > -1 && !refreshToken.isEmpty())
            {
                Log.d("socketio", "refreshToken found in sharedPrefs, trying to auth with it.");

                JSONObject obj = new JSONObject();
                try
                {
                    obj.put("id", userId);
                    obj.put("refreshToken", refreshToken);
                    Log.d("socketio", "Trying to refresh token...");

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Asks the refresh-tokens service to create a new access token for this user; the
                // acknowledgement arrives later on a socket thread.
                mSocket.emit("create", "refresh-tokens", obj, new Ack() {
                    @Override
                    public void call(Object... args) {
                        String accessToken = "";

                        // The acknowledgement carries only an error object when the request
                        // failed, and the error plus a result object when it succeeded.
                        if( args.length == 1 )
                        {
                            Log.e("socketio", "Error using refreshToken: " + ((JSONObject)args[0]).toString());
                            result = false;
                            if(mOnAuthFailureEventListener != null)
                                mOnAuthFailureEventListener.onAuthFailure();
                        }
                        else
                        {
                            JSONObject obj = (JSONObject)args[1];

                            try
                            {
                                accessToken = obj.getString("accessToken");
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            Log.d("socketio", "accessToken refresh success! accessToken:" + shortenToken(accessToken));

                            // Stored with commit so reauth reads the new token back from
                            // preferences.
                            sharedPref.edit().putString("accessToken", accessToken).commit();

                            try {
                                // Sends the fresh token through sendAuth; if the server rejects
                                // it, that error acknowledgement calls refreshToken again.
                                reauth();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        }
        else
        {
            Log.e("socketio", "Can't refreshToken, userId or refreshToken not available.");
            if(mOnAuthFailureEventListener != null)
                mOnAuthFailureEventListener.onAuthFailure();
        }
    }

    public boolean sendAuth(JSONObject obj)
    {
        result = false;
        // Connecting here lets auth be called before the socket's connect handler has run.
        if(!mSocket.connected())
            mSocket.connect();

        mSocket.emit("create", "authentication", obj, new Ack()
        {
            @Override
            public void call(Object... args)
            {
                // A single argument is the server's error; the client then falls back to the
                // stored refresh token.
                if( args.length == 1 )
                {
                    Log.e("socketio", "Server returns auth error: "+((JSONObject) args[0]).toString());

                    refreshToken();
                }

                // If success
                if(args.length>1)
                {
                    try
                    {
                        JSONObject obj  = (JSONObject) args[1];
                        String accessToken = obj.getString("accessToken");
                        user = obj.getJSONObject("user");
                        username = user.getString("login");
                        Integer userId = user.getInt("id");

                        Log.d("socketio", "Auth OK, My JWT token: " + shortenToken(accessToken));
                        Log.d("socketio", "Logged in as: " + username );

                        // apply writes to disk asynchronously, but the in-memory preferences
                        // already hold the new values for the next getString.
                        sharedPref.edit().putString("accessToken", accessToken).putInt("userId", userId).apply();

                        String refreshToken;
                        // refreshToken is optional in the response; when absent, the one stored
                        // earlier stays.
                        if(obj.has("refreshToken"))
                        {
                            refreshToken = obj.getString("refreshToken");
                            sharedPref.edit().putString("refreshToken", refreshToken).apply();
                        }

                        result = true;
                        isAuthed = true;

                        // The listener runs on the socket thread, so activities post their UI work
                        // themselves.
                        if(mOnAuthEventListener != null)
                            mOnAuthEventListener.onAuth();
                    }
                    catch(Exception e)
                    {
                        // A missing field such as user.login or user.id lands here before anything
                        // is stored, leaving isAuthed false and no listener called.
                        Log.e("socketio", e.getMessage());
                    }
                }
            }
        });

        // Holds the value of result at the moment emit returns; the acknowledgement updates result
        // and isAuthed later, and the listeners report the outcome.
        return result;
    }

    public interface onAuthEventListener
    {
        void onAuth();
    }

    public interface onAuthFailureEventListener
    {
        void onAuthFailure();
    }

    public String getUsername() {
        return username;
    }
}
