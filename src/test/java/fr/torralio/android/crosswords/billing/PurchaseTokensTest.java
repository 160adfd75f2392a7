/*
 * Checks that a generated purchase token verifies, and that verification fails after flipping one
 * bit at byte 4, 8, 15 or 16, after cutting the token to 63 decoded bytes, or after putting '!' at
 * character 20 of its text.
 */
package fr.torralio.android.crosswords.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fr.torralio.android.common.Base64Decoder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTokensTest {

	@Test
	public void payloadPassesOnlyAsSixtyFourBase64BytesWithItsFourCheckBytes() throws Exception {
		final String good = PurchaseTokens.generateToken();
		assertTrue(PurchaseTokens.verifyToken(good));
		final byte[] tk = Base64Decoder.decode(good);
		for (final int i : new int[] { 4, 8, 15, 16 }) {
			final byte[] bad = tk.clone();
			bad[i] ^= 1;
			assertFalse(PurchaseTokens.verifyToken(Base64Decoder.encode(bad)));
		}
		assertFalse(PurchaseTokens.verifyToken(Base64Decoder.encode(Arrays.copyOf(tk, 63))));
		assertFalse(PurchaseTokens.verifyToken(good.substring(0, 20) + "!" + good.substring(21)));
	}
}
