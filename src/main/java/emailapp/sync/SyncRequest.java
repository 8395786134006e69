/*
 * Builds and sends sync requests for one mailbox and interprets their responses. The constructor
 * sets requestPath and the Base64 authToken, and builds the class-wide sessionTemplate once;
 * applySyncHeaders copies that template, messageInfo, flags and folderType into each RequestInfo
 * before sendRequest. A numeric state gates traffic: at state 1 sendCommand drops every command
 * outside a fixed set, and any of that set moves it to 2, while dispatchCommand ignores responses;
 * at state 2 replies to six of those codes move it to 3. dispatchCommand maps transport codes and
 * login status onto eventSink.onComplete calls and writes retry and folder details back into
 * AccountManager.
 */
package emailapp.sync;

import emailapp.display.MailboxController;
import emailapp.display.MainController;
import emailapp.prefs.AccountManager;
import emailapp.prefs.Account2;
import emailapp.cache.ResourceManager;
import emailapp.transfer.RequestInfo;
import emailapp.transfer.ResultCallback;
import emailapp.transfer.ResponseHandler;
import emailapp.transfer.ListenerRegistry;
import emailapp.message.BaseMessage;
import emailapp.sync2.SyncMessage;
import emailapp.sync2.ElementResult;
import emailapp.util.EmailUtils;
import emailapp.crypto.Base64Decoder;

public final class SyncRequest extends MailboxSync {
    /**
     * Codes are boxed Shorts matched against the command object with equals(), so a caller may
     * pass any Short of the same value.
     */
    public static final Short STATE_NONE = new Short( (short) 0);
    public static final Short STATE_SYNC_START = new Short( (short) 2);
    public static final Short COMMAND_ADD = new Short( (short) 3);
    public static final Short COMMAND_REPLACE = new Short( (short) 4);
    public static final Short COMMAND_DELETE = new Short( (short) 5);
    public static final Short COMMAND_GET = new Short( (short) 6);
    public static final Short STATE_PENDING = new Short( (short) 9);

    public static final Short COMMAND_ALERT = new Short( (short) 11);
    public static final Short COMMAND_STATUS = new Short( (short) 12);
    public static final Short COMMAND_MAP = new Short( (short) 13);
    public static final Short CODE_PRE_AUTH = new Short( (short) 14);
    public static final Short CODE_LOGIN = new Short( (short) 15);
    public static final Short CODE_SESSION = new Short( (short) 16);
    public static final Short CODE_TOKEN = new Short( (short) 17);
    public static final Short CODE_RETRY = new Short( (short) 18);
    /**
     * Unlike the other codes this one is private and not final; within this class only
     * sendCommand's state-1 check reads it.
     */
    private static Short CODE_RESET = new Short( (short) 19);
    public static final Short CODE_PAUSE = new Short( (short) 20);
    public static final Short CODE_SECURITY = new Short( (short) 21);
    public static final Short CODE_CHALLENGE = new Short( (short) 22);
    public static final Short CODE_FINAL = new Short( (short) 25);
    public static final Short CODE_CLOSE = new Short( (short) 26);
    public static final Short CODE_ERROR = new Short( (short) 27);
    private String remoteId;
    private String syncKey;
    private String userName;
    private String authToken;
    private String requestPath;
  private static String sessionTemplate;

    public SyncRequest(String name, String id, short itemType, String
                       remoteId, String userName, String model, String password,
                       String serverHost, String serverPath, String syncKey,
                       String proxyHost, short proxyPort, MailboxController session,
                       MainController controller, boolean secure, String initialDraft,
                       ListenerRegistry listeners) {
        super(name, id, itemType, model, password, serverHost, serverPath,
              proxyHost, (short) 3, session, controller, secure, initialDraft,
              listeners);
        this.remoteId = remoteId;
        this.syncKey = syncKey;

        // requestPath comes from the session lookup for this item type and id; setContainer can
        // replace it, listFolders reports it second, and dispatchCommand uses it to split response
        // URIs.
        requestPath =session.lookupField(itemType, id );
        // Runs storeDraft so authToken exists before any request is built; an empty userName falls
        // back to folderKey.
        storeDraft(userName);
        // sessionTemplate is static, so the first instance builds it and every later one shares
        // it; cookieNames takes column 1 of each non-null provider row and stays null where a row
        // is null.
        if ( sessionTemplate == null)   {
            String cookieNames[] = new String[(int)AccountManager.getProviderCount()];
                String currentProvider[][] = AccountManager.copyProviders();
                for (int cookieIdx=0; cookieIdx<cookieNames.length; cookieIdx++) {
                    if ( currentProvider[cookieIdx] != null)
                    cookieNames[ cookieIdx ] = currentProvider[cookieIdx][ 1 ];
                }
                sessionTemplate= transport.addCookie(
            "ozdata", "OZ=", "Max-Age=", cookieNames, false);
    }
    }

    /**
     * Ignores type and userInput and always creates the entry with 10 and false.
     */
    protected final Account2 createDraftEntry(String userName, String id, int type, boolean
                                       userInput) {
        return new Account2(userName, id, 10, false);
    }

    public final void setContainer(String sessionId) {
        this.requestPath = sessionId;
    }

    /**
     * Returns seven strings in fixed order: name, requestPath, remoteId, token, syncKey, folder
     * and an auth suffix. As a side effect it refreshes blocked from AccountManager, which
     * dispatchCommand later overwrites from a response.
     */
    public final String[] listFolders() {
        int getTimeoutB = AccountManager.findAccountIndex(name);

        blocked = AccountManager.isAccountBlocked(getTimeoutB);

        String auth = "";
        // An unknown account (index -1) gets ';userId,pwd'. Otherwise provider setting 2 gives
        // ';cached'; if not, settings 0 and 1 add 'userId' and 'pwd' comma-joined, so both give
        // ';userId,pwd', only 1 gives ';pwd', and neither gives an empty suffix.
        if ( getTimeoutB == -1) {
            auth = ";userId,pwd";
        }
        else {
            if (AccountManager.isProviderSetting(getTimeoutB, 2)) {
                auth = "cached";
            }
            else {
                if ( AccountManager.isProviderSetting( getTimeoutB, 0)) {
                    auth += "userId";
                }

                if (( AccountManager.isProviderSetting( getTimeoutB, 1) )){
                    if (  auth.length() >0 ) {
                        auth += ",";
                    }
                    auth +=  "pwd";
                }
            }
            if ( auth.length() > 0 ) {
                auth = ";" + auth;
            }
        }
        String token = authToken;
        // A blocked account reports an empty token in the array while authToken itself is left
        // unchanged.
        if (  blocked) {
      token ="";
        }
        String folderInfo[] = {
            name, requestPath, remoteId, token, syncKey, folder, auth};
        return folderInfo;
    }



    // Process the download response.
      protected final void dispatchCommand(int code, String text, BaseMessage resultObject, Object command,
                       RequestInfo retrieveInfo) {
    try {
        SyncMessage response = (SyncMessage) resultObject;
        // In state 1 responses are dropped without any eventSink call.
        if (state == 1) {
          return;
      }
        // A reply to one of these six codes in state 2 advances to state 3; CODE_RESET and
        // CODE_SECURITY, which sendCommand accepts in state 1, do not advance it here.
        if (state == 2 &&
            (((Short) command).equals(CODE_PRE_AUTH) ||
             ((Short) command).equals(CODE_LOGIN) ||
             ((Short) command).equals(CODE_PAUSE) ||
             ((Short) command).equals(CODE_SESSION) ||
             ((Short) command).equals(CODE_TOKEN) ||
             ((Short) command).equals(CODE_RETRY) )) {
            state = 3;
        }

                // A null response always lands in this branch, so later lines can dereference
                // response. 200201 is reported with message 223, 2011 with no text, 2012 is passed
                // through with its result, and any other such code becomes 2003 with message 231.
                if (code >= 2000 || response == null) {
                  if ( code == 200201) {
                    text = ResourceManager.getMessage(223);
                    eventSink.onComplete(code, text, null, command, retrieveInfo);
                    return;
                  } else if (code == 2011 ) {
                    eventSink.onComplete(2011, null, null, command, retrieveInfo);
                    return;
                  } else if ( code == 2012 ) {
                    eventSink.onComplete(code, text, resultObject, command, retrieveInfo);
                    return;
                  }
                  text = ResourceManager.getMessage(231);
                  eventSink.onComplete(2003, text, null, command, retrieveInfo);
                  return;
                }

                else if (code == 10) {
                    eventSink.onComplete(code, text, resultObject, command, retrieveInfo);
                    return;
                } else if (!response.getSessionId().equals(name)) {
                    // The session ID contained in the reply doesn't match this request.
                    String text2 = ResourceManager.getMessage(231);
                    // Reported as 2005 so the caller can tell it from the generic 2003 failure.
                    eventSink.onComplete(2005, text2, response, command, retrieveInfo);
                    return;
                }

                // Element 1 of the split, the part after '/email/' plus requestPath, becomes
                // folder; an empty element 1 sets folder to an empty string.
                String urls[] = SyncMessage.splitAtMarker("/email/" + requestPath,   response.getSourceUri());
                
                if ( !EmailUtils.isEmpty( urls[1] ) ) {
                folder = urls[1];
                }
                else {
                  folder = "";
                }


                short loginStatus = response.getValidStatus();
                if (response.getStatus() == 212 ) {
                    // The anchor holds a delay in seconds.
                    long now = Long.MAX_VALUE;
                    // Example: nextAnchor '30' gives 30000 ms, so retryTime is 30 seconds from
                    // now. For any status other than 212, retryTime keeps its earlier value.
                    if ( response.nextAnchor != null ) {
                    try      {
                        now = Long.parseLong(response.nextAnchor );
                        now*= 1000;
                    } catch ( NumberFormatException nfex )      {

                    }

                    }
                    // A missing or non-numeric anchor leaves Long.MAX_VALUE, stored as is because
                    // adding the current time to it would overflow.
                    if ( now != Long.MAX_VALUE) {
                        retryTime =    now + System.currentTimeMillis();
                    }
                    else {
                      retryTime = now;
                    }
                }

                // Login status 401 or 407 clears blocked; any other status sets it.
                switch (loginStatus) {
                    case 407:
                 case 401:
                    blocked = false;
                    break;

                default:

                    blocked = true;
                }

                boolean doUserCheck = false;
                // doUserCheck records whether the account is known and later decides whether
                // clearFolder runs.
                int index = AccountManager.findAccountIndex(name);
                if ( (doUserCheck =( index != -1) ) == true) {
                  // For a known account with 401 or 407, field 18 becomes '0' and field 16 one
                  // millisecond before now, the status is reported, and processing stops before
                  // provider settings are cleared or the body is parsed.
                  if ( !blocked)     {
                      AccountManager.setAccountField(index,
                                                     18, "0", false);
                        AccountManager.setAccountField(index, 16, String.
                            valueOf(System.currentTimeMillis() - 1), true);

                      eventSink.onComplete(loginStatus,
                                           SyncMessage.statusText(
                                               loginStatus), response, command, retrieveInfo);
                      return;
                  }
                  else {

                    // When field 7 is '1', retry data is written only for a 212 response;
                    // otherwise a retryTime still in the future, possibly from an earlier 212, is
                    // recorded, and a past one resets field 18 to '0' and field 16 to just before
                    // now.
                    if ( "1".equals( AccountManager.getAccountField(index, 7))) {
                        if ( response.getStatus() == 212) {
                          AccountManager.setAccountField( index, 18, "1", false);
                          AccountManager.setAccountField( index, 16, String.valueOf( this.retryTime), false);

                    }
                    }
                    else if ( retryTime  > System.currentTimeMillis() ) {
                      AccountManager.setAccountField( index, 18, "1", false);
                      AccountManager.setAccountField( index, 16, String.valueOf( this.retryTime), false);
                    }
                    else {
                      AccountManager.setAccountField( index, 18, "0", false);
                      AccountManager.setAccountField( index, 16, String.valueOf( System.currentTimeMillis()-1), false);
                    }

                  // Record relevant session information.
                  AccountManager.setAccountField(index,
                                                 15, folder, false);
                      // Field 14 is read as an int, 0 when unparsable, and bit 2 is added when a
                      // passcode is required; for example 5 becomes 7 while 6 stays 6.
                      int ciphers = AccountManager.parseIntOr( AccountManager.getAccountField(index, 14), 0);
                      if (response.passcodeRequired && ((ciphers & 2) == 0)) {
                          AccountManager.setAccountField(index,
                                                         14, String.valueOf(ciphers | 2), false);
                      }

                  }
                    // Reached for a known account only when the 401/407 early return was skipped,
                    // so listFolders then builds its suffix with none of these settings.
                    AccountManager.setProviderSetting(index, 0, false);
                      AccountManager.setProviderSetting(index, 1, false);
                    AccountManager.setProviderSetting(index, 2, false);


                }

        // Statuses 200, 212 and 205 count as success: each Status element's CmdRef is mapped to
        // its numeric Data, or -1 when Data is not a number, before the response is reported with
        // code 0.
        if ((response.getStatus() == 200 ||
                     response.getStatus() == 212)

                    || response.getStatus() == 205) {
                // Read the per-command status codes from the response body.
                ElementResult elmt = new ElementResult();
                String body = response.getBody();
                // findElement starts from elmt.offset on each pass and fills elmt; the loop ends
                // when it returns false.
                while (SyncMessage.findElement(body, elmt.offset, "Status", elmt)) {
                    String cmdRef = SyncMessage.getTagValue(elmt.text, "CmdRef");
                    String content = SyncMessage.getTagValue(elmt.text, "Data");
                    short status = -1;
                    try {
                        status = (short) Integer.parseInt(content);
                    } catch (NumberFormatException ex) {
                    }
                    response.setCodeFor(cmdRef, status);
                }
                eventSink.onComplete(0, null, response, command, retrieveInfo);
                if ( doUserCheck ) clearFolder();
            }
            else {
                // Other statuses report the login status and its text rather than the response
                // status.
                eventSink.onComplete(loginStatus, SyncMessage.statusText(
                        loginStatus), response, command, retrieveInfo);
                if ( doUserCheck ) clearFolder();
            }


      } catch (Exception ex) {
        // Any exception, including a failed cast of resultObject or command, is reported with the
        // raw code as its text; a failure inside that callback is swallowed so nothing escapes.
        try {
          eventSink.onComplete(code,Integer.toString(code), null, command, retrieveInfo);
        } catch ( Exception exx ) {}
      }
    }


    /**
     * Uses a fresh sequence number, state 8, transport 4 and the caller's retry count, and skips
     * applySyncHeaders, so no sync header, template or body is attached.
     */
    public final void sendBatch(Attachment[] contents,   Object username, ResultCallback resultListener,    ResponseHandler responseHandler, int retryCount) {
        RequestInfo context = new RequestInfo(
             contents,   responseHandler,   username, nextSequence(),
            resultListener, null);
        context.state = 8;
        context.retryCount = retryCount;
        context.transport = 4;
        sendRequest(context);

        }


    /**
     * Sends a single attachment with the cookie for p3; aborted is set when urlToMatch differs
     * from p3. The sessionId assignment must follow applySyncHeaders, which sets sessionId itself
     * and would overwrite it.
     */
    public final void sendMultipart(Attachment attachment,    Object vector, ResultCallback callback, String urlToMatch, String clearCacheCookie, String host, boolean secure, String p3) {
       Attachment[] contents = new Attachment[1];   contents[0] = attachment;
      String cookie = MainController.cookieFor(p3);
          RequestInfo context = new RequestInfo(contents, this, vector,
                                                host, callback, cookie);
          context.secure =  secure;
          context.token = urlToMatch;
          context.clientCode = clearCacheCookie;
          context.cached = true;
          context.aborted = (urlToMatch.compareTo(p3) != 0);
          applySyncHeaders(context, (short) 0);
      context.sessionId="multipart/related; type=\"application/xop+xml\"; boundary=MIMEBOUNDARYasxcdwfwefadas4q2feff34gsd9";
      context.host="application/vnd.syncml+xml";
          sendRequest(context);
      }


    /**
     * Passes the next sequence number as sessionId and null as p2.
     */
    public final void send(Attachment[] contents, Object vector, ResultCallback
                            callback) {
        sendCommand(contents, vector, callback, nextSequence(),
                    null
                    );
    }


    /**
     * username is the command code and is cast to Short. In state 1 only the eight listed codes
     * pass, moving state to 2; any other is dropped with no callback.
     */
    public final void sendCommand(Attachment[] contents, Object username, ResultCallback callback,
                            String sessionId, String p2 ) {
        if ( state == 1 ) {
              if (((Short) username).equals(CODE_PRE_AUTH) ||
             ((Short) username).equals(CODE_LOGIN) ||
             ((Short) username).equals(CODE_PAUSE) ||
             ((Short) username).equals(CODE_SESSION) ||
             ((Short) username).equals(CODE_TOKEN) ||
             ((Short) username).equals(CODE_RETRY) ||
            ((Short) username).equals(CODE_RESET) ||
             ((Short) username).equals(CODE_SECURITY)) {
              state = 2;
        }
              else return;

        }

        // COMMAND_ADD is sent with type 1, every other command with type 0.
        int writeMode = 0;
        if ( (((Short) username).equals(COMMAND_ADD) )) {
          writeMode =1;
        }

        RequestInfo context = new RequestInfo(
            contents, this, username, sessionId,  callback, p2);
        applySyncHeaders(context,(short) writeMode);
        sendRequest(context);
    }

    /**
     * Fills the shared fields: the x-rel header, sessionTemplate as label, messageInfo as body,
     * flags as state, folderType as priority, p2 as type, both timeouts and transport set to 4,
     * and the sync content type in sessionId and host.
     */
    private void applySyncHeaders(RequestInfo context, short p2) {

        context.putHeader("x-rel", "2.1");

        short code = p2;
        short code1 = folderType;
        String label = sessionTemplate;
        String body = messageInfo;

        String host_syncml = "application/vnd.syncml+xml";

        context.timeoutA = 4;
        context.timeoutB = 4;
        context.label = label;
        context.body = body;
        context.state =  flags;
        context.transport = context.timeoutB;
        context.type = code;
        context.priority = code1;
        context.sessionId =host_syncml;
        context.host = host_syncml;
        context.usesOverride = false;
         context.usesOverride = true;

    }


    /**
     * Stores the new user name, which recomputes authToken, then raises event 27, the same value
     * as CODE_ERROR.
     */
    public final void onError(String s) {
        storeDraft(s);
        eventSink.onEvent(27, s );
    }

    /**
     * An empty s falls back to folderKey (the user name). The token is the Base64 of "user:password", and it is empty
     * if either part is empty.
     */
    public final void storeDraft(String s)  {
      userName = EmailUtils.isEmpty(s)? folderKey : s;

      if (EmailUtils.isEmpty(userName)||EmailUtils.isEmpty(fromAddress)) {
        authToken = "";
        }
      else {
        // getBytes uses the platform default charset, so non-ASCII names can encode differently
        // between platforms.
        authToken = Base64Decoder.
            encode((userName + ":" + fromAddress)
              .getBytes());
      }




    }

    /**
     * The token is emptied only when userName and fromAddress are both empty; unlike storeDraft,
     * one empty part still yields a token. A non-empty field 6 of the current account replaces
     * fromAddress and a non-empty p2 follows a '/': userName 'u', field 6 'k', p2 'x' encode
     * 'u:k/x'.
     */
    @Override
    public final void setMessageInfo(String p1, String p2) {
        super.setMessageInfo(p1, p2);
        if ( EmailUtils.isEmpty(userName)&&EmailUtils.isEmpty(fromAddress)) {
          authToken = "";
          return;
        }


       String auth = fromAddress;

       String pwd = AccountManager.getAccountField(AccountManager.getCurrentAccountIndex(), 6);

       if (!EmailUtils.isEmpty(pwd) )  auth= pwd;

       if ( !EmailUtils.isEmpty(p2)) auth += ("/" + p2);

      authToken = Base64Decoder.
            encode((userName + ":" + auth)
              .getBytes());

    }
}
