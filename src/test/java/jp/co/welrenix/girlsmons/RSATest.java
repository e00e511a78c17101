/*
 * Checks RSA against the publisher.der certificate in the assets, using the matching private key
 * from the test resources. A SHA1withRSA signature over a file verifies until one bit of the file
 * changes. Text encrypted with the public key decrypts with the private key under PKCS#1 padding.
 */
package jp.co.welrenix.girlsmons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The private key of the stand-in certificate in the assets lives only in the test resources. */
@RunWith(RobolectricTestRunner.class)
public class RSATest {
    private PrivateKey privateKey;

    @Before
    public void setUp() throws Exception {
        // The activity is built first because the tests reach their files through
        // AppActivity.getContext.
        Robolectric.buildActivity(AppActivity.class).setup();
        byte[] key = getClass().getResourceAsStream("/publisher-private.der").readAllBytes();
        // The resource holds an unencrypted PKCS#8 DER key, the form PKCS8EncodedKeySpec reads.
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
    }

    @Test
    public void signatureVerifiesOnlyForTheSignedFile() throws Exception {
        File dir = AppActivity.getContext().getExternalFilesDir(null);
        byte[] data = "downloaded game data".getBytes();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(privateKey);
        signer.update(data);
        // Both files go to the external files directory; verifySignature receives only their
        // names.
        Files.write(new File(dir, "data.bin").toPath(), data);
        Files.write(new File(dir, "data.sig").toPath(), signer.sign());
        assertTrue(RSA.verifySignature("data.bin", "data.sig", "publisher.der"));

        // Flipping the lowest bit of the first byte turns 'd' into 'e'. The signature file is
        // unchanged but no longer matches the data.
        data[0] ^= 1;
        Files.write(new File(dir, "data.bin").toPath(), data);
        assertFalse(RSA.verifySignature("data.bin", "data.sig", "publisher.der"));
    }

    @Test
    public void encryptedTextDecryptsWithThePrivateKey() throws Exception {
        String cipherText = RSA.encryptWithPublickey("user=1234", "publisher.der");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The cipher text comes back as Base64, so it is decoded before decryption.
        assertEquals("user=1234", new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT))));
    }
}
