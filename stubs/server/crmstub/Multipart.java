// Stand-in for the CRM server: reads the text fields of a multipart/form-data post (the app's
// uploads, e.g. a task saved with its attachments) into the request's fields, and its file parts
// (name, file name and bytes) into the request's files.
package crmstub;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The form fields of a multipart body.
 */
final class Multipart {

    /** A file part: the file name it was sent with and its bytes. */
    static final class FilePart {
        final String fileName;
        final byte[] bytes;

        FilePart(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    private Multipart() {
    }

    /** Puts the body's text parts into the fields and its file parts into the files if the content type is multipart; false if it is not. */
    static boolean parse(String contentType, byte[] body, Map<String, String> fields, Map<String, FilePart> files) {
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
            if (name == null) {
                continue;
            }
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                files.put(name, new FilePart(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                        value.getBytes(StandardCharsets.ISO_8859_1)));
                continue;
            }
            fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return true;
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }
}
