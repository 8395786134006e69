/*
 * Factory methods each build a request tagged with a numeric command type and store its arguments
 * in arrays of strings, ints, flags and objects. The static encode method turns an array of such
 * requests into one SyncML XML document and returns it as bytes. Encode takes the session header
 * from the first request only, then appends one command per request, chosen by its type. Each
 * request draws a three-digit prefix from a class-wide counter when it is built, and every command
 * id it issues is that prefix plus a two-character sequence, recorded as a ParamItem in the
 * request's item list. Header field arrays are held by reference, so setAuthHeader and the header
 * builder write into the caller's array; setAuthHeader must run before encode for credentials to
 * appear.
 */
package emailapp.sync;

import emailapp.crypto.Base64Decoder;
import emailapp.prefs.AccountManager;
import emailapp.prefs.MailDetails;
import emailapp.prefs.MailEntry;
import emailapp.protocol.ParamItem;
import emailapp.protocol.ParamTable;
import emailapp.sync2.SyncMessage;
import emailapp.template.MessageTemplate;
import emailapp.util.EmailUtils;

import java.util.Vector;

/**
 * Builds the SyncML requests sent to the mail server and encodes them
 * into a UTF-8 request body.
 */
public final class Attachment extends MessageTemplate {
    /**
     * Returns the ParamItem recorded for the index-th command id this request issued. The
     * constructor adds the first one, and encoding a preview request adds more. An index out of
     * range makes Vector.elementAt throw rather than return null.
     */
    public final ParamItem getItem(int index) {
        if (this.items != null)
            return (ParamItem) this.items.elementAt(index);
        return null;
    }

    /**
     * Returns -1 rather than 0 when the list is absent, so callers can tell a missing list from an
     * empty one.
     */
    public final int size() {
        if (this.items == null)
            return -1;
        return this.items.size();
    }

    /**
     * Holds one ParamItem per command id, appended by nextRequestId with status 200. It is
     * initialised here so that it already exists when the constructor calls nextRequestId.
     */
    private Vector items = new Vector(1);
    /**
     * Selects which command encode writes for this request, and which header adjustments
     * buildHeader makes.
     */
    public short type;
    /**
     * Shared by all instances and guarded by the class lock in nextPrefix; the values it produces
     * cycle from 100 to 199.
     */
    private static int messageCounter = 100;
    /**
     * Per-request counter behind the two-character tail of each command id; it wraps from 99 back
     * to 0.
     */
    private int sequence = 0;
    private String requestId;
    /**
     * Header array taken by reference from the caller. It holds SessionID [0], target name [1],
     * credential data [3], DevID [4], target query [5] and auth-type suffix [6].
     */
    private String[] fields;
    /**
     * Layout depends on type; the factory methods below fix which index holds mailbox, message,
     * query or other text.
     */
    private String[] values;
    /**
     * The first element is the message count for preview and filtered gets, and the number for a
     * profile replace.
     */
    private int[] intArgs;
    /**
     * The first element is the seen value that a set-seen Replace writes.
     */
    private boolean[] flags;
    private String prefix;
    /**
     * Recipient arrays for send-style requests, message and query arrays for previews, or other
     * objects returned through getObject.
     */
    private Object[] objects;
    /**
     * Created fresh for each request. Depending on type, encode reads selectedValues,
     * accountIntParams, settingValues, modeValues or answerValues from it.
     */
    public ParamTable paramTable;

    // Indices into the values of a move request.
    private static int moveSlotCount;
    public static final int srcMailboxId;
    private static int srcMailboxName;
    public static final int dstMailboxId;
    private static int dstMailboxName;
    public static final int msgMailboxId;
    private static int msgId;
    
    static {
    	moveSlotCount= 0;
    	// Slot 0 is assigned directly, so the counter starts at 1. Each post-increment hands out
    	// its current value: the move slots get 1 to 5, and moveSlotCount ends at 6, the array
    	// length newMove allocates.
    	moveSlotCount = 0 + 1;
    	srcMailboxId = 0;
    	srcMailboxName = moveSlotCount++;
    	dstMailboxId = moveSlotCount++;
    	dstMailboxName = moveSlotCount++;
    	msgMailboxId = moveSlotCount++;
    	msgId = moveSlotCount++;
    }

    // Indices into the values of a create-service request.
    private static int createSlotCount;
    private static int emailAddressIdx;
    private static int incomingAddressIdx;
    private static int incomingSecurityIdx;
    private static int incomingAuthIdx;
    private static int outgoingAddressIdx;
    private static int outgoingSecurityIdx;
    private static int outgoingAuthIdx;
    private static int serviceTypeIdx;


    static{
    	createSlotCount= 0;
    	// The same scheme gives the create-service slots indices 1 to 7 after emailAddressIdx 0,
    	// leaving createSlotCount at 8.
    	createSlotCount = 0 + 1;
    	emailAddressIdx = 0;
    	incomingAddressIdx= createSlotCount++;
    	incomingSecurityIdx= createSlotCount++;
    	incomingAuthIdx= createSlotCount++;
    	outgoingAddressIdx= createSlotCount++;
    	outgoingSecurityIdx= createSlotCount++;
    	outgoingAuthIdx= createSlotCount++;
    	serviceTypeIdx= createSlotCount++;
    }
    
    // Indices into the values of an attachment upload request.
    private static int attachmentSlotCount;
    private static int attachmentIdIdx;
    private static int attachmentNameIdx;
    private static int attachmentDataIdx;

    static{
    	attachmentSlotCount= 0;
    	// The name slot gets 1 and the data slot gets 2, so attachmentSlotCount ends at 3.
    	attachmentSlotCount = 0 + 1;
    	attachmentIdIdx = 0;
    	attachmentNameIdx = attachmentSlotCount++;
    	attachmentDataIdx = attachmentSlotCount++;
    }

    
    
    private Attachment() {
    }

    /**
     * The order of assignments matters: prefix and paramTable must be set before nextRequestId
     * runs, because it prefixes the id and builds the ParamItem from them.
     */
    private Attachment(short type, String[] headerFields, String[] values, int[] intArgs, boolean[] flags, Object[] objects) {
        this.type = type;
        this.prefix = nextPrefix();
        this.fields = headerFields;
        this.values = values;
        this.intArgs = intArgs;
        this.flags = flags;
        this.objects = objects;
        this.paramTable = new ParamTable();
        // Issues the request's first command id and adds its item; most command types write this
        // id as CmdID.
        this.requestId = nextRequestId();
    }

    /**
     * For a preview request that has been encoded, this returns the last preview's id rather than
     * the first.
     */
    public String getRequestId() {
        return this.requestId;
    }

    /**
     * Throws for requests created with no values array, such as the account, profile and
     * upload-limits gets.
     */
    public String getValue(int index) {
        return this.values[index];
    }

    public Object getObject(int index) {
        return this.objects[index];
    }

    /**
     * Returns an empty byte array when given no requests. Otherwise it returns header, SyncBody
     * and one command per request, closed by </SyncBody></SyncML>. Request type 24 contributes
     * nothing, and a type with no branch is skipped silently.
     */
    public static byte[] encode(Attachment[] requests) {
        StringBuffer unusedBuffer = new StringBuffer();
        StringBuffer buffer = null;
        for (int i = 0; i < requests.length; ++i) {
            Attachment request = requests[i];
            short s = request.type;
            // Only the first request's type, prefix and header fields shape the SyncHdr, so later
            // requests' headers are ignored.
            if (i == 0) {
                buffer = new StringBuffer();
                buffer.append(buildHeader(s, request.prefix, request.fields));
                buffer.append("<SyncBody>");
            }
            String part;
            if (s == 6) {
                // Delete targets the message path values[1]?values[3] under the mailbox parent
                // values[0]?values[2], using the layout newDelete builds.
                part = buildPath("./MessageView/", request.values[1], request.values[3]);
                buffer.append(MessageTemplate.format("<Delete><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>Delete</LocName></Target><TargetParent><LocURI>%3</LocURI></TargetParent></Item></Delete>", new String[]{request.requestId, part, buildPath("./MailboxView/", request.values[0], request.values[2])}));
            } else
                if (s == 1) {
                buffer.append(MessageTemplate
                    .format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./AccountView/</LocURI></Target></Item></Get>",
                            new String[]{request.requestId}));
            } else if (s == 2) {
                part = "";
                // A relative filter is added only when an anchor message (values[2]) is given.
                // Otherwise part stays empty and the Get targets the whole mailbox.
                if ((request.paramTable != null) && (!EmailUtils.isEmpty(request.values[2]))) {
                    part = buildPath("./MessageView/", request.values[2], request.values[3]);
                    StringBuffer filterBuffer = new StringBuffer();
                    // The direction comes from the request's paramTable, and the message PropParam
                    // is the anchor's MessageView path.
                    filterBuffer.append(MessageTemplate.format("<Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"mode\">relative</PropParam><PropParam name=\"direction\">%1</PropParam><PropParam name=\"message\">%2</PropParam></OzMail></Data></Item></Record></Filter>", new String[]{request.paramTable.selectedValues[1], part}));
                    part = filterBuffer.toString();
                }
                // The target is the mailbox path from values[0] and its query values[1], matching
                // newFilteredGet's order.
                buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI>%3</Target></Item></Get>", new String[]{request.requestId, buildPath("./MailboxView/", request.values[0], request.values[1]), part}));
            } else if (s == 11) {
                // Writes only the seen attribute, taken from flags[0] as the literal true or
                // false.
                buffer.append(MessageTemplate.format("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI></Target><TargetParent><LocURI>%3</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header seen=\"%4\"/></Message></OzMail></Data></Item></Replace>", new String[]{request.requestId, buildPath("./MessageView/", request.values[1], request.values[3]), buildPath("./MailboxView/", request.values[0], request.values[2]), request.flags[0] ? "true" : "false"}));
            } else if ((s == 4) || (s == 12) || (s == 5) || (s == 0)) {
                // LocName names the action: type 5 gives Send, 12 ReplyAll, 4 Reply, and any other
                // type reaching here (only 0) Forward. The layout is newSendRequest's.
                part = buildPath("./MessageView/", request.values[1], request.values[3]);
                // The arguments fill %1 to %f in order. From takes values[6] as its address and
                // values[5] as its text. To is always written, self-closed when empty, while Cc
                // and Bcc appear only when their arrays yield recipients. %c is empty. currentsize
                // is the raw body length before escaping, so "hello" gives 5. values[9] is
                // inserted unescaped.
                buffer.append(MessageTemplate.format("<Put><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><LocName>%3</LocName></Target><TargetParent><LocURI>%4</LocURI></TargetParent><Data><OzMail xmlns=\"syncml:ozmail\"><Message><Header><Subject>%5</Subject><From address=\"%6\">%7</From>%8%9%a%b%c</Header><Content><ContentData currentsize=\"%d\">%e</ContentData></Content>%f</Message></OzMail></Data></Item></Put>", new String[]{request.requestId, part, s == 5 ? "Send" : s == 12 ? "ReplyAll" : s == 4 ? "Reply" : "Forward", buildPath("./MailboxView/", request.values[0], request.values[2]), escapeXml(request.values[4]), escapeXml(request.values[6]), escapeXml(request.values[5]), element("To", buildRecipients((String[]) (String[]) request.objects[1], (request.objects[0] != null) ? (String[]) (String[]) request.objects[0] : null), ""), ((request.objects[2] == null) ? "" : ((((String[]) (String[]) request.objects[2]).length != 0) ? buildRecipients((String[]) (String[]) request.objects[2], null) : "")).length() == 0 ? "" : element("Cc", buildRecipients((String[]) (String[]) request.objects[2], null), ""), ((request.objects[3] == null) ? "" : ((((String[]) (String[]) request.objects[3]).length != 0) ? buildRecipients((String[]) (String[]) request.objects[3], null) : "")).length() == 0 ? "" : element("Bcc", buildRecipients((String[]) (String[]) request.objects[3], null), ""), element("Date", escapeXml(request.values[7]), ""), "", (EmailUtils.isEmpty(request.values[8])) ? "0" : Integer.toString(request.values[8].length()), (EmailUtils.isEmpty(request.values[8])) ? "" : escapeXml(request.values[8]), (EmailUtils.isEmpty(request.values[9])) ? "" : request.values[9] }));
            } else if (s == 3) {
                // Fetches a message with offset and maxsize taken from accountIntParams[0] and [1]
                // of this request's paramTable.
                buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>", new String[]{request.requestId, buildPath("./MessageView/", request.values[1], request.values[3]), Integer.toString(request.paramTable.accountIntParams[0]), Integer.toString(request.paramTable.accountIntParams[1]), buildPath("./MailboxView/", request.values[0], request.values[2])}));
            } else if (s == 22) {
                // j never changes, so every preview's parent is the mailbox path
                // values[0]?values[1].
                int j = 0;
                String previewRoot = "./MessagePreview/";
                // Each previewed message gets its own command id.
                for (int k = 0; k < request.intArgs[0]; ++k) {
                    // nextRequestId also appends a ParamItem. With count 2, items ends with three
                    // entries: the constructor's, whose id never appears in the body, and one per
                    // message. Encoding the same request again issues further ids.
                    request.requestId = request.nextRequestId();
                    // The message and query arrays must hold at least intArgs[0] entries, or
                    // indexing throws.
                    String message = ((String[]) (String[]) request.objects[0])[k];
                    String messageQuery = ((String[]) (String[]) request.objects[1])[k];
                    buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>%2</LocURI><Filter><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"all\"/><PropParam name=\"offset\">%3</PropParam><PropParam name=\"maxsize\">%4</PropParam></OzMail></Data></Item></Field></Filter></Target><TargetParent><LocURI>%5</LocURI></TargetParent></Item></Get>", new String[]{request.requestId, buildPath(previewRoot, message, messageQuery), Integer.toString(request.paramTable.accountIntParams[0]), Integer.toString(request.paramTable.accountIntParams[1]), buildPath("./MailboxView/", request.values[j], request.values[1])}));
                }
            } else if (s == 23) {
            	// Asks the profile view for the preloadcount and preloadtype entries of the
            	// category in settingValues[0].
            	buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item>\t<Data><OzMail xmlns=\"syncml:ozmail\">\t<PropParam name=\"category\">%2</PropParam></OzMail></Data></Item></Record><Field><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"entry\">preloadcount</PropParam><PropParam name=\"entry\">preloadtype</PropParam></OzMail></Data></Item></Field></Filter></Target></Item></Get>", new String[]{request.requestId, request.paramTable.settingValues[0]}));
            } else if (s == 24) {
                // nothing is written for this request type
            } else if (s == 15) {
            // The category and entry id come from ParamTable constants, and the value from
            // modeValues[0]; the request's own values are not written.
            buffer.append(MessageTemplate.format("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>", new String[]{request.requestId, ParamTable.MESSAGE_BOOL_PARAM_NAMES[1], ParamTable.MESSAGE_STATUS_NAMES[0], request.paramTable.modeValues[0]}));
            } else if (s == 17) {
            // Same shape as the mode replace, but with the answer category, entry id and
            // answerValues[0].
            buffer.append(MessageTemplate.format("<Replace><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><Profile category=\"%2\"><ProfileEntry id=\"%3\">%4</ProfileEntry></Profile></OzMail></Data></Item></Replace>", new String[]{request.requestId, ParamTable.MESSAGE_BOOL_PARAM_NAMES[0], ParamTable.MESSAGE_ANSWER_STATUS_NAMES[0], request.paramTable.answerValues[0]}));
            } else if (s == 14) {
            // Fetches every entry of the category in settingValues[0], without a Field filter.
            buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"category\">%2</PropParam></OzMail></Data></Item></Record></Filter></Target></Item></Get>", new String[]{request.requestId, request.paramTable.settingValues[0]}));
            } else if (s == 16) {
                // When this is the first request, buildHeader blanks header fields 1 and 5, so the
                // SyncHdr carries no Target.
                buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./SoftwareUpgrade</LocURI></Target></Item></Get>", new String[]{request.requestId}));
            } else if (s == 18) {
            // Only the email address is sent, escaped; as the first request, this type also has
            // its header target cleared.
            buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProviderView/Find</LocURI><Filter><Record><Item><Data><OzMail xmlns='syncml:ozmail'><FindService><Email>%2</Email></FindService></OzMail></Data></Item></Record></Filter></Target></Item></Get>", new String[]{request.requestId, escapeXml(request.values[0])}));
            } else if (s == 19) {
            // Each slot is read through the indices fixed in the create-service static block, so
            // the element order matches newCreateService's arguments.
            buffer.append(MessageTemplate.format("<Put><CmdID>%1</CmdID><Meta><Format xmlns='syncml:metinf'>xml</Format><Type xmlns='syncml:metinf'>application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProviderView/Create</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><CreateService><EmailAddress>%2</EmailAddress><IncomingAddress>%3</IncomingAddress><IncomingSecurity>%4</IncomingSecurity><IncomingAuthScheme>%5</IncomingAuthScheme><OutgoingAddress>%6</OutgoingAddress><OutgoingSecurity>%7</OutgoingSecurity><OutgoingAuthScheme>%8</OutgoingAuthScheme><ServiceType>%9</ServiceType></CreateService></OzMail></Data></Item></Put>", new String[]{request.requestId, escapeXml(request.values[emailAddressIdx]), escapeXml(request.values[incomingAddressIdx]), escapeXml(request.values[incomingSecurityIdx]), escapeXml(request.values[incomingAuthIdx]), escapeXml(request.values[outgoingAddressIdx]), escapeXml(request.values[outgoingSecurityIdx]), escapeXml(request.values[outgoingAuthIdx]), escapeXml(request.values[serviceTypeIdx])}));
            } else if (s == 9) {
                // The Move source is the mailbox path, narrowed by a filter naming the message;
                // the target is the destination mailbox path.
                part = buildPath("./MailboxView/", request.values[srcMailboxId], request.values[srcMailboxName]);
                String messagePath = buildPath("./MessageView/", request.values[msgMailboxId], request.values[msgId]);
                String targetPath = buildPath("./MailboxView/", request.values[dstMailboxId], request.values[dstMailboxName]);
                buffer.append(MessageTemplate.format("<Move><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Source><LocURI>%2</LocURI><Filter><Record><Item><Target><LocURI>%3</LocURI></Target></Item></Record></Filter></Source><Target><LocURI>%4</LocURI></Target></Item></Move>", new String[]{request.requestId, part, messagePath, targetPath}));
            } else if (s == 25) {
            // The attachment id fills both the id attribute and the cid reference, because
            // newAttachmentPut stores it in both slots.
            buffer.append(MessageTemplate.format("<Put><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./AttachmentView</LocURI></Target><Data><OzMail xmlns=\"syncml:ozmail\"><AttachmentContent id=\"%2\" name=\"%3\"><Data><Include xmlns=\"http://www.w3.org/2004/08/xop/include\" href=\"cid:%4\"/></Data></AttachmentContent></OzMail></Data></Item></Put>", new String[]{request.requestId, escapeXml(request.values[attachmentIdIdx]), escapeXml(request.values[attachmentNameIdx]), escapeXml(request.values[attachmentDataIdx])}));
            } else if (s == 26) {
            // Requests the upload limits maxSizeKb, maxFileSizeKb and maxCount from the
            // uploadAttachment profile category.
            buffer.append(MessageTemplate.format("<Get><CmdID>%1</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml</Type></Meta><Item><Target><LocURI>./ProfileView</LocURI><Filter><Record><Item><Data><OzMail xmlns=\"syncml:ozmail\"><PropParam name=\"category\">uploadAttachment</PropParam></OzMail></Data></Item></Record><Field><Item><Data><OzMail xmlns='syncml:ozmail'><PropParam name=\"entry\">maxSizeKb</PropParam><PropParam name=\"entry\">maxFileSizeKb</PropParam><PropParam name=\"entry\">maxCount</PropParam></OzMail></Data></Item></Field></Filter></Target></Item></Get>", new String[]{request.requestId}));
            }
        }
        // buffer stays null only when the array is empty, since the first iteration always creates
        // it.
        if (buffer != null) {
            buffer.append("</SyncBody></SyncML>");
            try {
                return buffer.toString().getBytes("UTF-8");
            } catch (Exception exception) {
                // If UTF-8 encoding throws, the platform default charset is used instead.
                return buffer.toString().getBytes();
            }
        }
        return "".getBytes();
    }

    
    /**
     * No values are stored, so encode needs nothing but the id and header.
     */
    public static final Attachment newAccountGet(Attachment previous, String[] headerFields) {
        return new Attachment((short) 1, headerFields, null, null, null, null);
    }

    /**
     * Slot order is mailbox, message, mailboxQuery, messageQuery, the order the type-3 branch of
     * encode reads.
     */
    public static final Attachment newMessageListGet(Attachment previous, String[] headerFields, String mailbox, String message, String mailboxQuery, String messageQuery) {
        return new Attachment((short) 3, headerFields, new String[] { mailbox, message, mailboxQuery, messageQuery }, null, null, null);
    }

    /**
     * intArgs[0] sets how many entries of the message and query arrays encode reads.
     */
    public static final Attachment newPreviewGet(Attachment previous, String[] headerFields, String mailbox, String mailboxQuery, int count, String[] messages, String[] messageQueries) {
        return new Attachment((short) 22, headerFields, new String[]{mailbox, mailboxQuery}, new int[]{count}, null, new Object[]{messages, messageQueries});
    }

    public static final Attachment newPreloadProfileGet(Attachment previous, String[] headerFields) {
        return new Attachment((short) 23, headerFields, null, null, null, null);
    }
    
    

    /**
     * Type 24 writes no command. The entry and details come back through getObject(0) and
     * getObject(1), and the three strings through getValue.
     */
    public static final Attachment newEntryWithDetails(Attachment previous, String[] headerFields, MailEntry entry, MailDetails details, String firstValue, String secondValue, String thirdValue) {
        return new Attachment((short) 24, headerFields, new String[] { firstValue, secondValue, thirdValue }, null, null, new Object[]{entry, details });
    }

    /**
     * The count and flag are stored, but the filter the encoder writes depends only on the anchor
     * message and the paramTable.
     */
    public static final Attachment newFilteredGet(Attachment previous, String[] headerFields, int count, String mailbox, String mailboxQuery, String anchorMessage, String anchorQuery, boolean flag) {
        return new Attachment((short) 2, headerFields, new String[]{mailbox, mailboxQuery, anchorMessage, anchorQuery}, new int[]{count}, new boolean[]{flag}, null);
    }

    /**
     * Maps the action to a request type: COMMAND_DELETE to 5 (Send), STATE_NONE to 0 (Forward),
     * COMMAND_REPLACE to 4 (Reply) and COMMAND_MAP to 12 (ReplyAll). Any other action returns
     * null.
     */
    public static final Attachment newSendRequest(Short action, Attachment previous, String[] headerFields, String mailbox, String message, String mailboxQuery, String messageQuery, String subject, String fromName, String fromAddress, String[] toNames, String[] toAddresses, String[] ccAddresses, String[] bccAddresses, String date, String body, String extraXml) {
        if (action == SyncRequest.COMMAND_DELETE) {
            return new Attachment((short) 5, headerFields, new String[]{mailbox, message, mailboxQuery, messageQuery, subject, fromName, fromAddress, date, body, extraXml}, null, null, new Object[]{toNames, toAddresses, ccAddresses, bccAddresses});
        } else if (action == SyncRequest.STATE_NONE) {
            return new Attachment((short) 0, headerFields, new String[]{mailbox, message, mailboxQuery, messageQuery, subject, fromName, fromAddress, date, body, extraXml}, null, null, new Object[]{toNames, toAddresses, ccAddresses, bccAddresses});
        } else if (action == SyncRequest.COMMAND_REPLACE) {
            return new Attachment((short) 4, headerFields, new String[]{mailbox, message, mailboxQuery, messageQuery, subject, fromName, fromAddress, date, body, extraXml}, null, null, new Object[]{toNames, toAddresses, ccAddresses, bccAddresses});
        } else if (action == SyncRequest.COMMAND_MAP) {
            return new Attachment((short) 12, headerFields, new String[]{mailbox, message, mailboxQuery, messageQuery, subject, fromName, fromAddress, date, body, extraXml}, null, null, new Object[]{toNames, toAddresses, ccAddresses, bccAddresses});
        }
        return null;
    }

    public static final Attachment newDelete(Attachment previous, String[] headerFields, String mailbox, String message, String mailboxQuery, String messageQuery) {
        return new Attachment((short) 6, headerFields, new String[]{mailbox, message, mailboxQuery, messageQuery}, null, null, null);
    }

    /**
     * The seen flags become flags, which encode reads at index 0; the states array is kept as
     * objects[0].
     */
    public static final Attachment newSetSeen(Attachment previous, String[] headerFields, String mailbox, String message, String mailboxQuery, String messageQuery, short[] states, boolean[] seenFlags) {
        return new Attachment((short) 11, headerFields, new String[]{mailbox, message, mailboxQuery, messageQuery}, null, seenFlags, new Object[]{states});
    }

    public static final Attachment newProfileGet(Attachment previous, String[] headerFields) {
        return new Attachment((short) 14, headerFields, null, null, null, null);
    }

    public static final Attachment newProfileReplace(Attachment previous, String[] headerFields, String firstValue, String secondValue, String thirdValue, int number) {
        // The values are stored as second, first, third.
        return new Attachment((short) 15, headerFields, new String[]{secondValue, firstValue, thirdValue}, new int[]{number}, null, null);
    }

    public static final Attachment newProfileReplaceInt(Attachment previous, String[] headerFields, int number) {
        return new Attachment((short) 17, headerFields, null, new int[]{0}, null, null);
    }

    
    public static final Attachment newMove(Attachment previous, String[] headerFields, String sourceMailbox, String sourceQuery, String targetMailbox, String targetQuery, String messageMailbox, String messageQuery) {
        // Each slot is indexed through the move constants, so reordering the static block changes
        // both writer and reader together.
        String[] slots;
        (slots = new String[moveSlotCount])[srcMailboxId]   = sourceMailbox;
        slots[srcMailboxName] = sourceQuery;
        slots[dstMailboxId]   = targetMailbox;
        slots[dstMailboxName] = targetQuery;
        slots[msgMailboxId]   = messageMailbox;
        slots[msgId]          = messageQuery;
        return new Attachment((short) 9, headerFields, slots, null, null, null);
    }

    public static final Attachment newFindService(Attachment previous, String[] headerFields, String email) {
        return new Attachment((short) 18, headerFields, new String[]{email}, null, null, null);
    }

    /**
     * Fills an eight-slot array through the create-service indices read by the type-19 branch of
     * encode.
     */
    public static final Attachment newCreateService(Attachment previous, String[] headerFields, String emailAddress, String incomingAddress, String incomingSecurity, String incomingAuth, String outgoingAddress, String outgoingSecurity, String outgoingAuth, String serviceType) {
        String[] slots;
        (slots = new String[createSlotCount])[emailAddressIdx]      = emailAddress;
        slots[incomingAddressIdx]  = incomingAddress;
        slots[incomingSecurityIdx] = incomingSecurity;
        slots[incomingAuthIdx]     = incomingAuth;
        slots[outgoingAddressIdx]  = outgoingAddress;
        slots[outgoingSecurityIdx] = outgoingSecurity;
        slots[outgoingAuthIdx]     = outgoingAuth;
        slots[serviceTypeIdx]      = serviceType;
        return new Attachment((short) 19, headerFields, slots, null, null, null);
    }

    public static final Attachment newAttachmentPut(Attachment previous,String[] headerFields, String attachmentId, String fileName) {
        String[] slots;
        (slots = new String[attachmentSlotCount])[attachmentIdIdx]   = attachmentId;
        // The file name is percent-unescaped before storage, and encode later XML-escapes it.
        slots[attachmentNameIdx] = EmailUtils.unescapePercent(fileName);
        // The same id fills the data slot, which encode writes as the cid: reference.
        slots[attachmentDataIdx] = attachmentId;
        return new Attachment((short) 25, headerFields, slots, null, null, null);
    }

    public static final Attachment newUploadLimitsGet(Attachment previous,String[] headerFields) {
        return new Attachment((short) 26, headerFields, null, null, null, null);
    }

    /**
     * Does nothing if either argument is empty. Otherwise it writes the encoded "user:password"
     * text into header slot 3 of the shared array, which switches buildHeader to a variant with
     * credentials.
     */
    public void setAuthHeader(String user, String password) {
        if ((EmailUtils.isEmpty(user)) || (EmailUtils.isEmpty(password)))
            return;
        this.fields[3] = Base64Decoder.encode(new StringBuffer().append(user).append(":").append(password).toString().getBytes());
    }

    /**
     * Example: when the counter is 100 the next prefix is 101, and at 199 the formula gives
     * (199+1-100)%100+100 = 100. Prefixes therefore cycle through three-digit values from 100 to
     * 199.
     */
    private String nextPrefix() {
        synchronized (Attachment.class) {
            return Integer.toString(messageCounter = (messageCounter + 1 -100) % 100 + 100);
        }
    }

    /**
     * Advances sequence modulo 100, pads short ids to two characters with '0', prepends the prefix
     * and records a ParamItem for the id. With prefix 101, every id has five characters, and ids
     * repeat after 100 calls.
     */
    private String nextRequestId() {
        this.sequence = ((this.sequence + 1) % 100);
        String id = Integer.toString(this.sequence);
        // "100".length() - 1 is 2, so only one-digit sequences are padded.
        if (id.length() < "100".length() - 1)
            id = AccountManager.padOrTruncate(true, '0', "100".length() - 1, id);
        id = new StringBuffer().append(this.prefix).append(id).toString();
        this.items.addElement(this.paramTable.createParam(this.type, id, (short) 200));
        return id;
    }

    /**
     * Types 16 and 18 blank the target name, and type 16 also blanks the query, in the caller's
     * array before a variant is chosen.
     */
    private static String buildHeader(short type, String messageId, String[] headerFields) {
        if (type == 16) {
            headerFields[1] = "";
            headerFields[5] = "";
        }
        if (type == 18)
            headerFields[1] = "";
        String header;
        // Four variants, chosen by whether credentials [3] and target name [1] are empty: neither
        // present, target only, credentials only, or both. Credentials add a Cred block whose type
        // is "syncml:auth-basic" followed by field 6.
        if (EmailUtils.isEmpty(headerFields[3]))
            if (EmailUtils.isEmpty(headerFields[1])) {
                header = MessageTemplate.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%3</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{headerFields[0], messageId, headerFields[4]});
            } else {
                // Target without credentials: with field 1 "inbox" and field 5 "a=1", LocURI
                // becomes /email/inbox?a=1 and LocName becomes inbox.
                header = MessageTemplate.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{headerFields[0], messageId, new StringBuffer().append(headerFields[1]).append((EmailUtils.isEmpty(headerFields[5])) ? "" : new StringBuffer().append("?").append(headerFields[5]).toString()).toString(), headerFields[1], headerFields[4]});
            }
        else if (EmailUtils.isEmpty(headerFields[1])) {
            header = MessageTemplate.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%3</Type></Meta><Data>%4</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%5</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{headerFields[0], messageId, headerFields[6], headerFields[3], headerFields[4]});
        } else {
            // With credentials, the LocURI is /email/ plus field 1 only; field 5 is not used.
            header = MessageTemplate.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto><SessionID>%1</SessionID><MsgID>%2</MsgID><Target><LocURI>/email/%3</LocURI><LocName>%4</LocName></Target><Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic%5</Type></Meta><Data>%6</Data></Cred><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-devinf+xml</Type><Data><Devinf xmlns=\"syncml:devinf\"><DevID>%7</DevID></Devinf></Data></Meta></SyncHdr>", new String[]{headerFields[0], messageId, headerFields[1], headerFields[1], headerFields[6], headerFields[3], headerFields[4]});
        }
        return header;
    }

    /**
     * Appends "?query" only for a non-empty query. buildPath("./MailboxView/", "7", "q") gives
     * ./MailboxView/7?q, and a null query gives ./MailboxView/7.
     */
    private static String buildPath(String root, String name, String query) {
        String path = new StringBuffer().append(root).append(name).toString();
        return new StringBuffer().append(path).append((query != null) && (query.length() > 0) ? new StringBuffer().append("?").append(query).toString() : "").toString();
    }

    /**
     * Returns "" for empty input. Otherwise it makes one pass per entry of the SyncMessage tables,
     * replacing each match of html_core[l] with '&', plain_core[l] and ';'. Each pass scans the
     * previous pass's output, including entities already inserted.
     */
    private static String escapeXml(String text) {
        if (EmailUtils.isEmpty(text))
            return "";
        int i = SyncMessage.html_core.length;
        int j = 0;
        int k = 0;
        String result = text;
        for (int l = 0; l < i; ++l) {
            // Matches are found in the pass's input string but written into this growing copy, so
            // offset maps each original position to its shifted place.
            StringBuffer buffer = new StringBuffer(result);
            int offset = 0;
            k = result.indexOf(SyncMessage.html_core[l], 0);
            while (k != -1) {
                buffer.setCharAt(k + offset, '&');
                buffer.insert(k + offset + 1, new StringBuffer().append(SyncMessage.plain_core[l]).append(";").toString());
                // Example: if the name has 3 characters, each match grows the text by 4, so a
                // second match at original index 9 after one at index 2 is written at buffer index
                // 13.
                offset += SyncMessage.plain_core[l].length() + 1;
                if (k >= result.length())
                    k = -1;
                else
                    k = result.indexOf(SyncMessage.html_core[l], k + 1);
            }
            result = buffer.toString();
        }
        return result;
    }

    private static final String buildRecipients(String[] addresses, String[] names) {
        String tag = "Recipient";
        String attribute = "address";
        StringBuffer buffer = new StringBuffer();
        if (addresses == null)
            return "";
        // With names, recipients are paired by index up to the shorter array, and an empty name
        // gives a self-closed element. Without names, every address gives <Recipient
        // address="..."/>. Addresses and names are both escaped.
        if (names != null)
            for (int i = 0; (i < names.length) && (i < addresses.length); ++i)
                buffer.append(element(tag, escapeXml(names[i]), new StringBuffer().append((EmailUtils.isEmpty(attribute)) ? "" : new StringBuffer().append(attribute).append("=\"").toString()).append(escapeXml(addresses[i])).append("\"").toString()));
        else
            for (int j = 0; j < addresses.length; ++j)
                buffer.append(element(tag, "", new StringBuffer().append((EmailUtils.isEmpty(attribute)) ? "" : new StringBuffer().append(attribute).append("=\"").toString()).append(escapeXml(addresses[j])).append("\"").toString()));
        return buffer.toString();
    }

    /**
     * Writes the attributes only when non-empty and self-closes the tag when the content is empty.
     * For example, ("Date", "", "") gives <Date/>.
     */
    private static String element(String tag, String content, String attributes) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<");
        buffer.append(tag);
        if (!EmailUtils.isEmpty(attributes)) {
            buffer.append(" ");
            buffer.append(attributes);
        }
        if (EmailUtils.isEmpty(content)) {
            buffer.append("/>");
        } else {
            buffer.append(">");
            buffer.append(content);
            buffer.append("</");
            buffer.append(tag);
            buffer.append(">");
        }
        return buffer.toString();
    }

}
