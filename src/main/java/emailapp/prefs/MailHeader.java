package emailapp.prefs;

/**
 * The stored text of one message (a draft's body).
 */
public class MailHeader {
    public String value;

    public MailHeader (String value) {
        this.value = value;
    }
}
