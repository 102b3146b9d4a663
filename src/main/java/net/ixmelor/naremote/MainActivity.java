/*
 * Login screen: it hands the shared Feathers object the settings preferences, connects, and shows
 * the connection status. A connect listener updates the status text, and the auth failure listener
 * clears the password and refocuses it; the login button sends the typed credentials through
 * Feathers.auth. A successful login is reported only through whatever onAuth listener Feathers
 * currently holds, since this activity registers none.
 */
package net.ixmelor.naremote;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.socket.emitter.Emitter;

// TODO
// delegate UserAuth to separate Class

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public final static String EXTRA_MESSAGE        = "net.ixmelor.naremote.MESSAGE";

    EditText                   login                ;
    EditText                   password             ;
    Button                     loginButton          ;
    TextView                   outputText           ;
    TextView                   errorText;
    Feathers                   feathers;
    SharedPreferences          sharedPref;
    StringBuffer               buffer;
    ProgressDialog pd;



    @Override
    public void onBackPressed() {
        // Sends the user to the home screen, finishes, then ends the whole process with
        // System.exit, so the shared Feathers instance and its socket go too.
        Intent a = new Intent(Intent.ACTION_MAIN);
        a.addCategory(Intent.CATEGORY_HOME);
        a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(a);
        finish();
        System.exit(0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPref = super.getSharedPreferences("settings", Context.MODE_PRIVATE);

        feathers = Feathers.getInstance();
        feathers.setSharedPref(sharedPref);
        feathers.connect();

        login = findViewById(R.id.editText);
        password = findViewById(R.id.editText2);
        outputText = findViewById(R.id.outputText);
        errorText = findViewById(R.id.errorText);
        loginButton = findViewById(R.id.loginButton);


        // connect works asynchronously, so right after the call this usually shows the connecting
        // text; the listener below replaces it once the socket connects.
        if(feathers.getSocket().connected())
            outputText.setText("Połączono z serwerem.");
        else
            outputText.setText("Próba nawiązania połączenia z serwerem...");


        loginButton.setOnClickListener(this);


        // Added beside the connect handler Feathers registered itself, which runs reauth; each
        // onCreate adds one more listener.
        feathers.getSocket().on(feathers.getSocket().EVENT_CONNECT, new Emitter.Listener()
        {
            @Override
            public void call(Object... args)
            {
                // socket.io calls listeners off the main thread, so view changes are posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        outputText.setText("Połączenie z serwerem ustanowione! Podaj login i hasło by się zalogować!");
                    }
                });

            }
        });

        // Replaces whatever failure listener Feathers held before, such as the one set by
        // RouterActivity.
        feathers.setOnAuthFailureEventListener(new Feathers.onAuthFailureEventListener() // TODO ?refactor
        {
            @Override
            public void onAuthFailure()
            {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setText("Logowanie nieudane, spróbuj ponownie");
                        password.setText(null);
                        password.setFocusableInTouchMode(true);
                        password.requestFocus();
                    }
                });
            }

        });

    }



    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.loginButton)
        {
            Log.d("socketio", "Try to send login&pw");

            // The boolean result is ignored; the outcome arrives later through the Feathers
            // listeners, and the password field is cleared at once.
            feathers.auth(login.getText().toString(), password.getText().toString());
            password.setText("");

        }
    }

}
