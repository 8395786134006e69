/*
 * Formats message templates by replacing percent placeholders with parameters by position, and
 * encodes Attachment arrays to bytes.
 */
package emailapp.template;

import emailapp.sync.Attachment;

public class MessageTemplate
{
  /**
   * Encoding depends on the first element being an Attachment; otherwise null is returned, and an
   * empty array throws ArrayIndexOutOfBoundsException.
   */
  public static byte[] toBytes(MessageTemplate[] data, short p2) {
    if (data[0] instanceof Attachment) {
      return Attachment.encode( (Attachment[])data);
    }
    return null;
  }

    /**
     * A token's position is its parameter index: '%1' is 0, '%9' is 8, '%a' is 9 and '%]' is 36.
     */
    private static final String[] PLACEHOLDER_TOKENS = {
        "%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8", "%9",
        "%a", "%b", "%c", "%d", "%e", "%f", "%g", "%h", "%i", "%j", "%k", "%l",
        "%m", "%n", "%o", "%p", "%q", "%r", "%s", "%t", "%u", "%v", "%w", "%x",
        "%y", "%z", "%[", "%]"};

    public MessageTemplate() {
    }

    /**
     * With no params the template is returned untouched, even '%%'. Example: 'Hi %1, %2%%' with
     * {'Ann','Bob'} gives 'Hi Ann, Bob%'. An unknown or out-of-range token such as '%9' with two
     * params keeps its '%' and resumes one character later, so it stays literal.
     */
    public static String format(String template, String[] params) {
        String result;
        if (params.length > 0) {
            StringBuffer sb = new StringBuffer();
            int startIndex = 0;
            int markerIndex = template.indexOf('%');
            // A '%' in the last position cannot start a two-character token, so it ends the scan
            // and is copied by the final append.
            if (markerIndex + 2 > template.length()) {
                markerIndex = -1;
            }
            while (markerIndex != -1) {
                sb.append(template.substring(startIndex, markerIndex));
                String token = template.substring(markerIndex,
                                                  markerIndex + 2);
                String replacement = null;
                if ("%%".equals(token)) {
                    replacement = "%";
                }
                else {
                    int index = indexOfToken(token, PLACEHOLDER_TOKENS);
                    if (index >= 0 && index < params.length) {
                        replacement = params[index];
                    }
                }

                if (replacement != null) {
                    sb.append(replacement);
                    startIndex = markerIndex + 2;
                }
                else {
                    sb.append('%');
                    startIndex = markerIndex + 1;
                }

                markerIndex = template.indexOf('%',  startIndex);
                if (markerIndex + 2 > template.length()) {
                    markerIndex = -1;
                }

            }
            if (startIndex < template.length()) {
                sb.append(template.substring(startIndex));
            }


            result = sb.toString();
        }
        else {
          result = template;
        }
        return result;
    }



    private static int indexOfToken(String token, String[] tokens) {
        for (int index = 0; index < tokens.length; index++) {
            if (tokens[index].equals(token)) {
                return index;
            }
        }
        return -1;
    }

}
