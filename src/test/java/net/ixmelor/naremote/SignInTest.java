/*
 * Robolectric tests of how the app signs in against the FeathersStub server. RouterActivity
 * chooses a route from the stored settings: a valid saved token goes to StartActivity and no token
 * goes to MainActivity's login form. A rejected token is renewed with the stored refresh token and
 * user id, or else the user is sent to login. Each test closes the other socket and disconnects
 * the app's socket afterwards.
 */
package net.ixmelor.naremote;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Socket other;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        other = StandIn.connect();
    }

    @After
    public void tearDown() {
        other.close();
        Feathers.getInstance().disconnect();
    }

    @Test
    public void savedTokenSignsInAndOpensDeviceList() throws Exception {
        // The token comes from the other socket's sign-in, and the app must accept it as its own
        // saved session.
        StandIn.settings().edit().putString("accessToken", StandIn.signIn(other).getString("accessToken")).commit();

        RouterActivity router = Robolectric.buildActivity(RouterActivity.class).setup().get();

        assertEquals(StartActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        // Progress 10 with the signed-in text is what the router shows once sign-in is done.
        StandIn.waitFor(() -> ((ProgressBar) router.findViewById(R.id.progressBar)).getProgress() == 10);
        assertEquals("Zalogowano", ((TextView) router.findViewById(R.id.progressText)).getText().toString());
        assertEquals("jan", Feathers.getInstance().getUsername());
    }

    @Test
    public void noTokenOpensLoginWhereOnlyTheRightPasswordSignsIn() throws Exception {
        Robolectric.buildActivity(RouterActivity.class).setup();
        Intent login = StandIn.nextStarted();
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        TextView password = main.findViewById(R.id.editText2);
        TextView errorText = main.findViewById(R.id.errorText);
        assertNotNull(main.findViewById(R.id.outputText));
        ((TextView) main.findViewById(R.id.editText)).setText("jan");

        // Wrong password first: the error text appears, the password field is cleared and no token
        // is stored.
        password.setText("zle");
        main.findViewById(R.id.loginButton).performClick();
        StandIn.waitFor(() -> errorText.getText().length() > 0);
        assertEquals("Logowanie nieudane, spróbuj ponownie", errorText.getText().toString());
        assertEquals("", password.getText().toString());
        assertFalse(StandIn.settings().contains("accessToken"));

        password.setText("tajne1");
        main.findViewById(R.id.loginButton).performClick();
        // nextStarted waits for the launch itself, so the sign-in with the right password needs no
        // separate wait.
        assertEquals(StartActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        assertNotNull(StandIn.settings().getString("accessToken", null));
        assertNotNull(StandIn.settings().getString("refreshToken", null));
        // The stored user id is sent along with the refresh token when renewing; the server
        // refuses the pair if the ids differ.
        assertEquals(1, StandIn.settings().getInt("userId", -1));

        Feathers.getInstance().logout();
        // auth is called directly here, and for a wrong password it returns false instead of
        // throwing.
        assertFalse(Feathers.getInstance().auth("jan", "zle"));
    }

    @Test
    public void rejectedTokenIsRenewedWithTheRefreshToken() throws Exception {
        JSONObject auth = StandIn.signIn(other);
        // The server never issued this token, so jwt sign-in fails and the app has to fall back on
        // the refresh token.
        StandIn.settings().edit().putString("accessToken", "expired-token-0000")
                .putString("refreshToken", auth.getString("refreshToken"))
                .putInt("userId", auth.getJSONObject("user").getInt("id")).commit();

        Robolectric.buildActivity(RouterActivity.class).setup();

        assertEquals(StartActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
        String renewed = StandIn.settings().getString("accessToken", null);
        assertNotEquals("expired-token-0000", renewed);
        // An ack of two elements, null and the result, means the renewed token signs in; a
        // rejection acks with the error alone.
        assertEquals(2, StandIn.call(other, "create", "authentication",
                new JSONObject().put("strategy", "jwt").put("accessToken", renewed)).length);
    }

    @Test
    public void rejectedTokenWithoutRefreshTokenFailsToLogin() throws Exception {
        // The server knows neither token, so both jwt sign-in and refresh fail and the router
        // sends the user to login.
        StandIn.settings().edit().putString("accessToken", "expired-token-0000")
                .putString("refreshToken", "not-a-refresh-token").putInt("userId", 1).commit();

        Robolectric.buildActivity(RouterActivity.class).setup();

        assertEquals(MainActivity.class.getName(), StandIn.nextStarted().getComponent().getClassName());
    }
}
