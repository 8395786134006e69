package emailapp.prefs;

import emailapp.media.ResultListener;

/**
 * One attachment of a message. path is the server attachment key (or, in a draft, the local file)
 * and the key of the attachment cache. A thumbnail answer sets imagePath.
 */
public class MailEntry implements ResultListener {
    public String path;
    public String displayName;
    public String fileName = "";
    public String mimeType = "";
    public String contentId = "";
    public String imagePath;
    public String description;
    public int size;
    public boolean available;
    public boolean selected;

    /** The file name, else the display name; its extension names the cached file. */
    public String getFolder() {
        return fileName != null && fileName.length() > 0 ? fileName : displayName != null ? displayName : "";
    }

    public void onResult(String result, int id) {
        if (result != null) {
            imagePath = result;
        }
    }
}
