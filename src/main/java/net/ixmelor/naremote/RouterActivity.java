/*
 * Entry screen that waits for the stored-token login and routes the user onward. It gives Feathers
 * the settings preferences and connects; the Feathers connect handler then runs reauth, whose
 * outcome arrives through the listeners set here. Success opens StartActivity, failure opens
 * MainActivity, and a progress bar out of ten marks connection (5), login (10) or failure (8).
 */
package net.ixmelor.naremote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

public class RouterActivity extends AppCompatActivity
{
    Feathers            feathers;
    ProgressBar         mProgressBar;
    TextView            mProgressText ;

    @Override
    public void onBackPressed() {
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

        SharedPreferences sharedPref = super.getSharedPreferences("settings", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_router);
        mProgressBar = findViewById(R.id.progressBar);
        // Progress is shown out of 10 and starts at 1 before any connection.
        mProgressBar.setMax(10);
        mProgressBar.setProgress(1);
        mProgressText = findViewById(R.id.progressText);

        feathers = Feathers.getInstance();
        feathers.setSharedPref(sharedPref);
        feathers.connect();

        Socket mSocket = feathers.getSocket();

        // Runs alongside the Feathers connect handler and only updates progress, on the UI thread
        // because socket callbacks arrive elsewhere.
        mSocket.on(feathers.getSocket().EVENT_CONNECT, new Emitter.Listener()
        {
            @Override
            public void call(Object... args)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressText.setText("Połączono");
                        mProgressBar.setProgress(5);
                    }
                });


            }
        });

        feathers.setOnAuthEventListener(new Feathers.onAuthEventListener()
        {            // AUTH OK
            @Override
            public void onAuth()
            {
                Log.d("socketio", "Redirecting to StartActivity");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressText.setText("Zalogowano");
                        mProgressBar.setProgress(10);
                    }
                });

                // The activity finishes and StartActivity starts straight from the socket thread;
                // the progress update above is only queued for the UI thread.
                finish();

                Intent intent = new Intent(RouterActivity.this, StartActivity.class);
                startActivity(intent);
            }
        });

        // Reached when no token is stored or the token refresh fails; MainActivity later replaces
        // this listener with its own.
        feathers.setOnAuthFailureEventListener(new Feathers.onAuthFailureEventListener()
        {
            @Override
            public void onAuthFailure()
            {
                Log.d("socketio", "Auth failed, redirecting to MainAcitivity");

                finish();
                Intent intent = new Intent(RouterActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(8);
                        mProgressText.setText("Logowanie nie powiodło się");
                    }
                });
            }

        });


        // EVENT DISCONNECT
        mSocket.on(feathers.getSocket().EVENT_DISCONNECT, new Emitter.Listener()
        {
            @Override
            public void call(Object... args)
            {
                // On every disconnect all listeners for these three server events are removed, so
                // handlers registered elsewhere for them do not survive a reconnect.
                feathers.getSocket().off("resources created");
                feathers.getSocket().off("resources removed");
                feathers.getSocket().off("executes patched");
            }
        });

    }

}
