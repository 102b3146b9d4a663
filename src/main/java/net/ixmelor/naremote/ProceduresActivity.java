/*
 * Screen that only inflates the procedures layout when created; it reads no preferences and talks
 * to no server.
 */
package net.ixmelor.naremote;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ProceduresActivity extends AppCompatActivity {

    SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_procedures);
    }


}
