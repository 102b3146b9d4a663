/*
 * Hosts the device list after sign-in. onCreate puts the signed-in username in the action-bar
 * subtitle and places a DeviceListFragment in fragment_container. The options menu either opens
 * ProceduresActivity or logs out through Feathers and goes back to MainActivity.
 */
package net.ixmelor.naremote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

public class StartActivity extends AppCompatActivity implements DeviceListFragment.OnFragmentInteractionListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        getSupportActionBar().setSubtitle(Feathers.getInstance().getUsername());

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and adding another one would stack a second list in the same
        // container.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new DeviceListFragment())
                    .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_procedures) {
            startActivity(new Intent(this, ProceduresActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_logout) {
            Feathers.getInstance().logout();
            startActivity(new Intent(this, MainActivity.class));
            // finish drops this screen from the back stack, so Back on the login screen cannot
            // return to the list of a session that has ended.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentInteraction(Uri uri) { }
}
