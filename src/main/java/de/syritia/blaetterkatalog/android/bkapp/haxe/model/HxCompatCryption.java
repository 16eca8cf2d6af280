/*
 * Reversibly scrambles byte arrays in two formats, both written as a decimal method number, the
 * "#&#" splitter, then the payload. Format 0 shifts every byte up by 8 and puts a random filler
 * byte after each one; format 1 shifts by 8 and Base64-encodes. The constructor fills two parallel
 * command lists, so a command's list position is the number it writes into its prefix. On
 * decryption a parsable prefix overrides the caller's index, which lets one instance read both
 * formats. Shifting changes the caller's array in place.
 */
package de.syritia.blaetterkatalog.android.bkapp.haxe.model;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HxCompatCryption {
    private static final String LOG_TAG = HxCompatCryption.class.getSimpleName();

    /**
     * A command's position in this list is the number it writes into its prefix, so the add order
     * in initEncryption must match initDecryption.
     */
    private final List<EncryptionCommand> mEncryptionCommands = new ArrayList<>();
    private final List<DecryptionCommand> mDecryptionCommands = new ArrayList<>();
    /**
     * Index 1 selects the Base64 format.
     */
    private static final int DEFAULT_ENCRYPTION_METHOD = 1;
    private static final int DEFAULT_DECRYPTION_METHOD = 1;

    private static final int DEFAULT_SHIFT_OFFSET = 8;
    /**
     * Inclusive bounds of the filler bytes, so filler values run from 58 to 65.
     */
    private static final int ENRICH_LOWER = 58;
    private static final int ENRICH_UPPER = 65;

    /**
     * Modulus that keeps shifted values within one byte.
     */
    private static final int CHARCODE_UPPER = 256;

    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Separates the method number from the payload; assigned once in the static block below.
     */
    private static byte[] SPLITTER;

    static {
        try {
            SPLITTER = "#&#".getBytes(DEFAULT_CHARSET);
        }
        catch(UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "'" + DEFAULT_CHARSET + "' is an supported encoding");
            SPLITTER = new byte[] {0x26, 0x23, 0x26};
        }
    }

    public interface EncryptionCommand {
        byte[] encrypt(int pCommandIndex, byte[] pUtf8Bytes);
    }

    public interface DecryptionCommand {
        byte[] decrypt(int pCommandIndex, byte[] pEncryptedBytes);
    }

    public HxCompatCryption() {
        initEncryption();
        initDecryption();
    }

    public byte[] encrypt(byte[] pUtf8Bytes) {
        return this.encrypt(pUtf8Bytes, DEFAULT_ENCRYPTION_METHOD);
    }

    /**
     * The index passed here is only a fallback, because getMethod normally takes the format from
     * the data's own prefix.
     */
    public byte[] decrypt(byte[] pEncryptedBytes) {
        return this.decrypt(pEncryptedBytes, DEFAULT_DECRYPTION_METHOD);
    }

    /**
     * The applied encryption method will be prepended to the encrypted string
     */
    public byte[] encrypt(byte[] pUtf8Bytes, int encryptionCommandIndex) {
        // Stays null for null input or an index at or past the end of the command list.
        byte[] myResult = null;
        if(pUtf8Bytes != null && encryptionCommandIndex < this.mEncryptionCommands.size()) {
            myResult = this.mEncryptionCommands.get(encryptionCommandIndex).encrypt(encryptionCommandIndex, pUtf8Bytes);
        }
        return myResult;
    }

    public byte[] decrypt(byte[] pEncryptedBytes, int decryptionCommandIndex) {
        byte[] myResult = null;

        if(pEncryptedBytes != null && decryptionCommandIndex < this.mDecryptionCommands.size()) {
            // For example, "0#&#..." decrypted through the default overload (index 1) still yields
            // method 0, so format-0 data decodes correctly.
            int methodIndex = this.getMethod(pEncryptedBytes, decryptionCommandIndex);
            // The parsed prefix can be any integer, for example "7#&#" gives 7, which is past both
            // commands and yields null.
            if(methodIndex >= 0 && methodIndex < this.mDecryptionCommands.size()) {
                myResult = this.mDecryptionCommands.get(methodIndex).decrypt(methodIndex, pEncryptedBytes);
            }
        }

        return myResult;
    }

    /**
     * Reads the prefix only when the splitter starts at position 1, so only single-digit prefixes
     * count; "12#&#..." or data with no splitter is logged, and the caller's index is returned.
     */
    private int getMethod(byte[] pEncryptedBytes, int pCommandIndex) {
        int myResult = pCommandIndex;
        if(pEncryptedBytes != null) {
            int index = this.indexOf(pEncryptedBytes, SPLITTER);

            if(index == 1) {
                try {
                    myResult = Integer.parseInt(new String(this.substring(pEncryptedBytes, 0, index)));
                }
                catch(NumberFormatException e) {
                    Log.e(LOG_TAG, "unable to parse method: " + new String(pEncryptedBytes));
                }
            }
            else {
                Log.e(LOG_TAG, "invalid method: " + new String(pEncryptedBytes));
            }

        }
        return myResult;
    }

    private void initEncryption() {
        this.mEncryptionCommands.add(new EncryptionCommand() {
            @Override
            public byte[] encrypt(int pCommandIndex, byte[] pUtf8Bytes) {
                // shiftChars changes pUtf8Bytes itself, then enrichment builds a new array; for
                // example "A" (65) becomes 73, followed by a filler byte from 58 to 65.
                byte[] result = HxCompatCryption.this.shiftChars(pUtf8Bytes);
                result = HxCompatCryption.this.enrichString(result);

                // For example, index 0 gives the prefix bytes "0#&#".
                byte[] prefix = HxCompatCryption.this.concat((pCommandIndex + "").getBytes(), SPLITTER);
                return HxCompatCryption.this.concat(prefix, result);
            }
        });
        this.mEncryptionCommands.add(new EncryptionCommand() {
            @Override
            public byte[] encrypt(int pCommandIndex, byte[] pUtf8Bytes) {
                // Base64.DEFAULT inserts line breaks, which Base64.decode with the same flag
                // accepts.
                byte[] result = Base64.encode(HxCompatCryption.this.shiftChars(pUtf8Bytes), Base64.DEFAULT);
                byte[] prefix = HxCompatCryption.this.concat((pCommandIndex + "").getBytes(), SPLITTER);
                return HxCompatCryption.this.concat(prefix, result);
            }
        });
    }

    private void initDecryption() {
        this.mDecryptionCommands.add(new DecryptionCommand() {
            @Override
            public byte[] decrypt(int pCommandIndex, byte[] pEncryptedBytes) {
                byte[] result = pEncryptedBytes;
                int index = HxCompatCryption.this.indexOf(result, SPLITTER);
                // A splitter counts as a prefix only within the first 4 characters; otherwise the
                // whole array is treated as payload.
                if(index >= 0 && index < 4) {
                    int pos = index + SPLITTER.length;
                    // pos is index + 3; for "0#&#" the index is 1, so pos is 4 and the payload
                    // runs from byte 4 to the end.
                    result = HxCompatCryption.this.substring(result, pos, result.length - pos);
                }
                // Drops the filler at odd positions before undoing the shift; the reverse of the
                // encryption order.
                result = HxCompatCryption.this.derichString(result);
                result = HxCompatCryption.this.unShiftChars(result);
                return result;
            }
        });
        this.mDecryptionCommands.add(new DecryptionCommand() {
            @Override
            public byte[] decrypt(int pCommandIndex, byte[] pEncryptedBytes) {
                byte[] result = pEncryptedBytes;
                int index = HxCompatCryption.this.indexOf(result, SPLITTER);
                if (index >= 0 && index < 4) {
                    int pos = index + SPLITTER.length;
                    result = HxCompatCryption.this.substring(result, pos, result.length - pos);
                }
                // Base64.decode throws IllegalArgumentException on malformed input rather than
                // returning null.
                result = Base64.decode(result, Base64.DEFAULT);
                if (result != null) {
                    result = HxCompatCryption.this.unShiftChars(result);
                }
                return result;
            }
        });
    }

    private byte[] shiftChars(byte[] pUtf8Bytes) {
        return this.shiftChars(pUtf8Bytes, DEFAULT_SHIFT_OFFSET);
    }

    private byte[] unShiftChars(byte[] pShiftedBytes) {
        return this.unShiftChars(pShiftedBytes, DEFAULT_SHIFT_OFFSET);
    }

    /**
     * Adds the offset modulo 256 on the signed value; for example byte -3 (253) with offset 8
     * gives -3+8+256 = 261, and 261 % 256 = 5. The returned array is the one passed in.
     */
    private byte[] shiftChars(byte[] pUtf8Bytes, int offset) {
        for(int i = 0; i < pUtf8Bytes.length; i++) {
            /* Use mod so the shifted value wraps around within the byte range */
            int x = pUtf8Bytes[i];
            pUtf8Bytes[i] = (byte)(((x + offset + CHARCODE_UPPER) % CHARCODE_UPPER) & 0xFF);
        }

        return pUtf8Bytes;
    }

    /**
     * Inverse of shiftChars: 5-8+256 = 253, which casts back to byte -3, so a round trip restores
     * the input.
     */
    private byte[] unShiftChars(byte[] pUtf8Bytes, int offset) {
        for(int i = 0; i < pUtf8Bytes.length; i++) {
            /* Use mod so the shifted value wraps around within the byte range */
            int x = pUtf8Bytes[i];
            pUtf8Bytes[i] = (byte)(((x - offset + CHARCODE_UPPER) % CHARCODE_UPPER) & 0xFF);
        }

        return pUtf8Bytes;
    }

    /**
     * The output is twice the input length, with each original byte at an even position and a
     * filler byte after it. The time-based seed makes output differ between calls without
     * affecting decoding.
     */
    private byte[] enrichString(byte[] pUtf8Bytes) {
        byte[] result = new byte[0];
        Random rand = new Random(System.currentTimeMillis());
        for(int i = 0; i < pUtf8Bytes.length; i++) {
            result = this.concat(result, new byte[] {(byte)(pUtf8Bytes[i] & 0xFF)});
            result = this.concat(result, new byte[] {(byte)((rand.nextInt(ENRICH_UPPER - ENRICH_LOWER + 1) + ENRICH_LOWER) & 0xFF)});
        }

        return result;
    }

    /**
     * Keeps positions 0, 2, 4 and so on, undoing enrichString; for odd-length input the last byte
     * is kept.
     */
    private byte[] derichString(byte[] pEnrichedBytes) {
        byte[] result = new byte[0];
        for(int i = 0; i < pEnrichedBytes.length; i++) {
            if(i % 2 == 0) {
                result = this.concat(result, new byte[] {(byte)(pEnrichedBytes[i] & 0xFF)});
            }
        }

        return result;
    }

    /**
     * Copies pLength bytes starting at pStart, and returns null for null input or a range that
     * runs past the end.
     */
    private byte[] substring(byte[] pBytes, int pStart, int pLength) {
        byte[] c = null;
        if(pBytes != null && pStart + pLength <= pBytes.length) {
            c = new byte[pLength];
            System.arraycopy(pBytes, pStart, c, 0, pLength);
        }
        return c;
    }

    /**
     * Searches the decoded Strings, so the result is a char index, which equals the byte index
     * when the bytes before the match are single-byte characters, as the ASCII digit prefix is; -1
     * means not found.
     */
    private int indexOf(byte[] pHaystackBytes, byte[] pNeedleBytes) {
        String s1 = new String(pHaystackBytes);
        String s2 = new String(pNeedleBytes);
        return s1.indexOf(s2);
    }

    /**
     * Always returns a new array and leaves both inputs unchanged; neither input may be null.
     */
    private byte[] concat(byte[] pSourceBytes, byte[] pAdditionalBytes) {
        byte[] myResultBytes = new byte[pSourceBytes.length + pAdditionalBytes.length];
        System.arraycopy(pSourceBytes, 0, myResultBytes, 0, pSourceBytes.length);
        System.arraycopy(pAdditionalBytes, 0, myResultBytes, pSourceBytes.length, pAdditionalBytes.length);
        return myResultBytes;
    }
}
