// Stand-in for the CRM server: reads the text fields of a multipart/form-data post (the app's
// uploads, e.g. a task saved with its attachments) into the request's fields (the parts of one
// name joined by commas); file parts are skipped.
package crmstub;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The form fields of a multipart body.
 */
final class Multipart {

    private Multipart() {
    }

    /** Puts the body's text parts into the fields if the content type is multipart; false if it is not. */
    static boolean parse(String contentType, byte[] body, Map<String, String> fields) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0 || !contentType.toLowerCase().startsWith("multipart/")) {
            return false;
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String name = attribute(head, "name");
            if (name == null || attribute(head, "filename") != null) {
                continue;
            }
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            // parts of one name (a list, "userIds[]") are kept joined by commas
            fields.merge(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), (a, b) -> a + "," + b);
        }
        return true;
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }
}
