/*
 * Passes string encryption and decryption to a HaxeObject by calling its "encrypt" or "decrypt"
 * function through call2 with the text and a second argument of 0, then casts the answer to
 * String. setHxObject must be called first; until then, and for null or empty input, both getters
 * return null without making the call.
 */
package de.syritia.blaetterkatalog.android.bkapp.haxe.model;

import android.util.Log;

import org.velritor.nme.HaxeObject;

@Deprecated
public class HxCryptionInterface {
    private static final String LOG_TAG = HxCryptionInterface.class.getSimpleName();

    public static final String FUNC_ENCRYPT_NAME = "encrypt";
    public static final String FUNC_DECRYPT_NAME = "decrypt";

    private HaxeObject mHxObject = null;

    /**
     * @param pDecryptedString decrypted string
     * @return encrypted string
     */
    public String getEncryptedString(String pDecryptedString) {
        String myEncryptedString = null;
        // Only the plaintext's length is logged, while the encrypted side is logged in full.
        Log.d(LOG_TAG, "Decrypted string length: " + (pDecryptedString != null ? pDecryptedString.length() : -1) + ".");
        if(pDecryptedString != null &&
                !pDecryptedString.isEmpty() &&
                this.mHxObject != null) {
            // A result that is not a String makes the cast below throw ClassCastException.
            Object myHxResult = this.mHxObject.call2(FUNC_ENCRYPT_NAME, pDecryptedString, 0);
            if(myHxResult != null) {
                myEncryptedString = (String)myHxResult;
            }
        }
        Log.d(LOG_TAG, "Returning encrypted string: '" + myEncryptedString + "'.");
        return myEncryptedString;
    }

    /**
     * @param pEncryptedString encrypted string
     * @return decrypted string
     */
    public String getDecryptedString(String pEncryptedString) {
        String myDecryptedString = null;
        Log.d(LOG_TAG, "Encrypted string: '" + pEncryptedString + "'.");
        if(pEncryptedString != null &&
                !pEncryptedString.isEmpty() &&
                this.mHxObject != null) {
            Object myHxResult = this.mHxObject.call2(FUNC_DECRYPT_NAME, pEncryptedString, 0);
            if(myHxResult != null) {
                myDecryptedString = (String)myHxResult;
            }
        }
        // -1 in the log means no result was produced.
        Log.d(LOG_TAG, "Returning decrypted string length: " + (myDecryptedString != null ? myDecryptedString.length() : -1));
        return myDecryptedString;
    }

    public HaxeObject getHxObject() {
        return this.mHxObject;
    }

    public void setHxObject(HaxeObject pHxObject) {
        this.mHxObject = pHxObject;
    }
}
