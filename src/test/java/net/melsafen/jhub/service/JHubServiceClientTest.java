/*
 * Starts StubServer, points the app's preferences at it, and fetches the "plus" screen through the
 * client. It expects error code 0 and a BOOK category first row with items. It then saves a
 * freshly generated RSA public key in place of the stored one and reloads it. With that key the
 * server's signed answers no longer verify, and a new client's request returns 401.
 */
package net.melsafen.jhub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.KeyPairGenerator;
import java.util.Base64;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonComplexScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

/** A request through the real client to the server stand-in, whose answers must pass the signature check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = JHubServiceClientTest.App.class)
public class JHubServiceClientTest {

    /** Of JHubApp.onCreate only what the client needs: the native library and the app itself. */
    public static class App extends JHubApp {
        /**
         * Replaces JHubApp's startup with only two steps: load the native "jhub" library and set
         * the static me.
         */
        @Override
        public void onCreate() {
            System.loadLibrary("jhub");
            me = this;
        }
    }

    @Test
    public void signedAnswerPassesAndForeignKeyGives401() throws Exception {
        StubServer.start();
        StubServer.pointPreferences(RuntimeEnvironment.getApplication());

        SonComplexScreen screen = JHubServiceClient.parsePublicKey().getComplexScreenByName("plus");
        assertEquals(Integer.valueOf(0), screen.getErrorCode());
        assertEquals("BOOK", screen.getRows().get(0).getCategoryRow().getType());
        assertFalse(screen.getRows().get(0).getCategoryRow().getSonItems().isEmpty());

        // A new 1024-bit pair cannot match the key the server signs with; getEncoded gives the
        // public key's standard X.509 bytes, which are then Base64-encoded for savePublicKey.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        JSonService.savePublicKey(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded()));
        // Reloads after the save, so the client checks answers against the saved key.
        JSonService.loadPublicKey();
        assertEquals(Integer.valueOf(401), new JHubServiceClient().getComplexScreenByName("plus").getErrorCode());
    }
}
