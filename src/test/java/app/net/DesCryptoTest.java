package app.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Encryption that cannot run answers as decryption does: an empty string, not a crash. */
@RunWith(RobolectricTestRunner.class)
public class DesCryptoTest {

    @Test
    public void aFailedEncryptionGivesAnEmptyString() {
        assertEquals("", DesCrypto.encryptString("hello"));
    }
}
