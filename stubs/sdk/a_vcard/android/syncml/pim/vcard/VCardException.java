// Stand-in for the a_vcard library (a_vcard.android.syncml.pim.vcard): raised when vCard text
// can't be read.
package a_vcard.android.syncml.pim.vcard;

public class VCardException extends Exception {
    public VCardException() {
        super();
    }

    public VCardException(String message) {
        super(message);
    }
}
