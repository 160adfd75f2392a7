/*
 * Builds and checks 64-byte random tokens, encoded with Base64Decoder, in which four bytes are
 * derived from four other bytes by XOR with fixed constants. generateToken sets those relations
 * and verifyToken decodes the text and re-tests all four. Two integer helpers, fillPlaceholders
 * and computeChecksum, do not touch the token code.
 */
package fr.torralio.android.crosswords.billing;

import fr.torralio.android.common.ArrayUtils;
import fr.torralio.android.common.Base64Decoder;
import fr.torralio.android.common.CommonException;
import fr.torralio.android.common.MathUtils;

import java.security.SecureRandom;

/**
 * Generates and verifies self-checking developer payload tokens.
 */
public class PurchaseTokens {
    /**
     * One shared generator serves every token.
     */
    static final SecureRandom random = new SecureRandom();

    public static String generateToken() {
        byte[] tk = new byte[64];

        // fill with random values
        random.nextBytes(tk);

        // build checksum
        tk[16] = (byte)(tk[0]  ^ 8);
        // The derived bytes 16, 15, 8 and 4 never serve as source bytes (0, 55, 38 and 63), so the
        // four assignments do not overwrite each other. They only need to follow nextBytes.
        tk[15] = (byte)(tk[55] ^ 0x8c);
        tk[8]  = (byte)(tk[38] ^ 0x31);
        tk[4]  = (byte)(tk[63] ^ 0x9f);

        // encode
        return Base64Decoder.encode(tk);
    }

    /**
     * Returns false for a decoded length other than 64 or for a CommonException while decoding.
     * Any other exception type is not caught here.
     */
    public static boolean verifyToken(String developerPayload){
        boolean ok = false;

        try {
            byte[] tk = Base64Decoder.decode(developerPayload);

            if (ArrayUtils.sizeOf(tk) == 64) {
                ok = (tk[16] == (byte) (tk[0] ^ 8)) &&
                     (tk[15] == (byte)(tk[55] ^ 0x8c)) &&
                     (tk[8] == (byte)(tk[38] ^ 0x31)) &&
                     (tk[4] == (byte)(tk[63] ^ 0x9f));
            }
        }
        catch(CommonException e){
            // swallow
        }

        return ok;
    }

    /**
     * Every "{}" gets the same string, which is built once: a random number from the 1000-9999
     * range, then cs XOR the constant in decimal (this may be negative), then a random number from
     * the 100-999 range.
     */
    public static String fillPlaceholders(String text, int cs){
        return text.replace("{}",
            Integer.toString(MathUtils.nextRandomInRange(1000, 9999)) +
            (cs ^ 0x36f5e939) +
            Integer.toString(MathUtils.nextRandomInRange(100, 999)));
    }

    /**
     * XORs the four bytes of acc and a constant, so the result is always 0-255. For example,
     * 0x01020304 gives 1^3^2^4 = 4, and 4^0x9c = 0x98 = 152.
     */
    public static int computeChecksum(int acc){
        int flm = (acc >>> 24) & 0xff;
        int slm = (acc >>> 16) & 0xff;
        int flx = (acc >>> 8)  & 0xff;
        int slx = acc & 0xff;

        return flm ^ (flx ^ slm ^ slx) ^ 0x9c;
    }
}
