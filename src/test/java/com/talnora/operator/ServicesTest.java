/*
 * Runs under Robolectric on top of CenterCase and checks four behaviours: NoticeService posts the
 * center's notifications for the logged-in user and records their ids, Api.normalize builds center
 * addresses and refuses malformed ones, Api keeps its token encrypted and rejects unlisted calls
 * and short keys, and AppUpdater refuses a record signed by a foreign key and parses only
 * well-formed version strings.
 */
package com.talnora.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** NoticeService, the Api's connection rules and the updater's signature check. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends CenterCase {
    @Test
    public void noticeServicePostsEachUnreadNotificationOnce() throws Exception {
        login("mehmet");
        ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The condition is that the shadow manager holds exactly two notifications; reading them
        // before that could see fewer than the service will post.
        await(() -> shadowOf(manager).size() == 2);
        String text = "";
        // Texts are joined and searched with contains, so the assertion does not depend on the
        // order the notifications were posted in.
        for (Notification notification : shadowOf(manager).getAllNotifications())
            text += notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
        assertTrue(text.contains("Kalıp boşluğu ince sepeti teslime hazır."));
        // The null default makes a missing "seen" set fail the test with a NullPointerException
        // instead of passing.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("talnora", 0)
                .getStringSet("seen", null).contains("nt-1"));
        service.destroy();
    }

    @Test
    public void centerAddressesAreNormalizedAndBadOnesRefused() throws Exception {
        assertEquals("http://merkez-pc:57421", Api.normalize(" merkez-pc "));
        assertEquals("https://10.0.0.5:8443", Api.normalize("HTTPS://10.0.0.5:8443/"));
        for (String bad : new String[]{"", "57421", "ftp://merkez", "http://merkez/api", "http://kim@merkez", "http://merkez?a=1"}) {
            try {
                Api.normalize(bad);
                // fail throws AssertionError, which is an Error and not an Exception, so the catch
                // below cannot swallow it and only a real refusal passes.
                fail("accepted " + bad);
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("Merkez"));
            }
        }
    }

    @Test
    public void theTokenIsKeptEncryptedAndOnlyListedPathsAreCalled() throws Exception {
        Api api = new Api(RuntimeEnvironment.getApplication());
        api.secure("token", "gizli-oturum");
        assertEquals("gizli-oturum", api.secure("token"));
        // A plaintext copy stored under secure_token would contain "gizli" and fail this check.
        assertTrue(!api.prefs.getString("secure_token", "").contains("gizli"));
        try {
            api.call("POST", "state", null);
            fail("POST state is not an API call");
        } catch (IllegalArgumentException expected) {
            assertEquals("Desteklenmeyen API isteği.", expected.getMessage());
        }
        try {
            api.useManualConnection("127.0.0.1:" + port, "kisa");
            fail("a short key was kept");
        } catch (Exception expected) {
            assertEquals("Bağlantı anahtarı eksik.", expected.getMessage());
        }
    }

    @Test
    public void updatesSignedByAnotherKeyAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // A fresh key pair is generated here, so the signature is valid for its payload yet comes
        // from a key the updater was never given.
        KeyPair pair = generator.generateKeyPair();
        String payload = new JSONObject().put("product", "TalnoraSuite").put("file", "Talnora-Mobil.apk")
                .put("size", 10).put("sha256", String.join("", java.util.Collections.nCopies(64, "a")))
                .put("version", "9.0.0").toString();
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(pair.getPrivate());
        signer.update(payload.getBytes("UTF-8"));
        String record = new JSONObject().put("payload", payload)
                .put("signature", android.util.Base64.encodeToString(signer.sign(), 0)).toString();
        // verify must give null for that record even though its payload and signature match each
        // other.
        assertNull(AppUpdater.verify(record));
        // 20513 is 2*10000 + 5*100 + 13; a two-part version and a three-digit third part are both
        // expected to give 0.
        assertEquals(20513, AppUpdater.versionCode("2.5.13"));
        assertEquals(0, AppUpdater.versionCode("2.5"));
        assertEquals(0, AppUpdater.versionCode("1.2.345"));
    }
}
