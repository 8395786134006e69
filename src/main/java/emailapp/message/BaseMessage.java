package emailapp.message;

/**
 * Common base of the payloads handed to listeners: SyncMessage and multipart.HttpResponse.
 */
public class BaseMessage {
}
