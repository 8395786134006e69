/*
 * Parses a sync server's XML reply with plain string searches instead of an XML parser. The
 * constructor reads the session id and source URI from SyncHdr, takes the SyncBody text, reads
 * status, next anchor and passcode challenge from the body's first Status element, and cuts that
 * element off the body. It also indexes the first item of each attachment by value and by id;
 * getCodeFor, getDataFor and setCodeFor later read and update those shared items. The static
 * helpers find elements and attributes by index searches and decode a small set of character
 * entities, and collectTagValues walks repeated elements by carrying an ElementResult offset from
 * call to call.
 */
package emailapp.sync2;

import emailapp.cache.ResourceManager;
import emailapp.message.BaseMessage;
import emailapp.prefs.AccountManager;
import emailapp.protocol.ParamItem;
import emailapp.protocol.ParamTable;
import emailapp.sync.Attachment;
import emailapp.util.EmailUtils;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 解析同步服务器返回的XML消息
 */
public final class SyncMessage
        extends BaseMessage {
    /**
     * The reply exactly as passed in, kept for getRawXml.
     */
    private String source = null;

    private String sessionId = null;

    private String sourceUri = null;

    /**
     * The SyncBody content; when a Status element was found, only the text after its closing tag
     * is kept.
     */
    private String body = null;

    /**
     * -1 until parsed; the constructor sets 200 when the body has no Status and -1 when its Data
     * is not a number.
     */
    private short status = -1;

    public String nextAnchor = null;

    /**
     * True only when the first Status holds a Chal whose Type equals the fixed passcode string
     * checked in the constructor.
     */
    public boolean passcodeRequired;

    /**
     * Maps each attachment's first ParamItem by its value string; setCodeFor looks items up here.
     */
    private Hashtable byName;

    /**
     * Maps the same ParamItem objects by their id wrapped in a Short, for getCodeFor and
     * getDataFor.
     */
    private Hashtable byCode;

    /**
     * entities, plain_core and html_core are parallel: position i in each stands for the same
     * character, so "#60", "lt" and "<" all share index 1.
     */
    private static String[] entities = {"#38", "#60", "#62", "#39", "#34"};
    public static final String[] plain_core = {"amp", "lt", "gt", "apos",
            "quot"};
    public static final String[] html_core = {"&", "<", ">", "'", "\""};

    /**
     * Tag names whose text decodeEntities decodes; text of any other named tag comes back
     * unchanged.
     */
    private static String[] elements = {"ProfileEntry", "Attachment",
            "Recipient", "DevID", "CmdRef", "LocURI", "Unseen", "Total",
            "TargetRef", "Subject", "Date", "DisplaySize", "MimeType",
            "Encoding", "VerDTD", "VerProto", "SessionID", "MsgID", "Target",
            "Source", "Next", "Type", "MailboxName", "Properties", "Page",
            "From", "ReplyTo", "To", "Cc", "Bcc", "Flag", "ContentData",
            "Upgrade", "Data"};

    public final String getSessionId() {
        return (sessionId);
    }

    public final String getSourceUri() {
        return (sourceUri);
    }

    public final String getBody() {
        return (body);
    }

    /**
     * Normalizes first, so any code outside the three accepted values and
     * ParamTable.MESSAGE_ERROR_CODES becomes -1 and counts as an error; 205 and 405 count as
     * success only if they survive that step.
     */
    public final boolean isErrorCode(short status) {
        status = normalizeStatus(status);
        return (status != 200 && status != 212 && status != 210 && status != 205
                && status != 405);
    }

    //读取status
    public final short getValidStatus() {
        // Unlike getStatus, an unrecognised code comes back as -1.
        return (normalizeStatus(status));
    }

    public final short getStatus() {
        return (status);
    }

    /**
     * Falls back to message 231 for an unlisted code. MESSAGE_ERROR_POSITIONS must stay parallel
     * to MESSAGE_ERROR_CODES.
     */
    public static String statusText(short paramShort) {
        short index = 0;
        boolean isStatusOkey = false;
        // When nothing matches, index ends equal to the table length and is not used, because the
        // fallback message is returned instead.
        while (index < ParamTable.MESSAGE_ERROR_CODES.length) {
            if (paramShort == ParamTable.MESSAGE_ERROR_CODES[index]) {
                isStatusOkey = true;
                break;
            }
            index = (short) (index + 1);
        }
        return (isStatusOkey ? ResourceManager.getStringFromObject(ParamTable.MESSAGE_ERROR_POSITIONS[index])
                : ResourceManager.getMessage(231));
    }

    /**
     * Keeps 200, 212, 210 and any code in ParamTable.MESSAGE_ERROR_CODES; anything else becomes -1.
     */
    private static short normalizeStatus(short status) {
        if ((status == 200) || (status == 212) || (status == 210)) {
            return status;
        }
        for (int i = 0; i < ParamTable.MESSAGE_ERROR_CODES.length; i++) {
            if (status == ParamTable.MESSAGE_ERROR_CODES[i]) {
                return status;
            }
        }
        return -1;
    }

    /**
     * Returns two strings: the text after the first marker, cut at the first '?' when the marker
     * lies before it, and the text after that '?'; either is "" when its delimiter is absent. For
     * marker "id=" and "x/id=42?a=1" the result is {"42", "a=1"}.
     */
    public static final String[] splitAtMarker(String marker, String s) {
        String first = "";
        String second = "";

        int markerPos = s.indexOf(marker);
        if (markerPos > -1) {
            // extract first value
            markerPos += marker.length();
            first = s.substring(markerPos);
        }

        int queryPos = s.indexOf("?");
        if (queryPos > -1) {
            // extract second content
            second = s.substring(queryPos + 1);
            // Trimmed only when the marker was found before the '?'; otherwise markerPos is -1 or past it.
            if (!EmailUtils.isEmpty(first) && markerPos <= queryPos) {
                // extract first content
                first = s.substring(markerPos, queryPos);
            }
        }

        String[] putParts = new String[2];
        putParts[0] = first;
        putParts[1] = second;
        return putParts;
    }

    /**
     * Appends, in document order, the content and the attrName value of each tag element from
     * elementResult.offset on, keeping tagValues and attrValues parallel. The loop stops at the
     * first element whose attribute is missing or empty, or when no element is left. With "<Item
     * id='a'>x</Item><Item id='b'>y</Item>" it adds x, y to tagValues and a, b to attrValues.
     */
    public static final void collectTagValues(ElementResult elementResult,
                                              String xmlString, Vector tagValues, Vector attrValues,
                                              String tag, String attrName) {
        String[] attributes = new String[1];
        String tagValue = parseElementWithAttrs(xmlString, tag,
                new String[]{attrName}, attributes, elementResult,
                elementResult.offset, false);
        while (!EmailUtils.isEmpty(attributes[0])) {
            tagValues.addElement(tagValue);
            attrValues.addElement(new String(attributes[0]));

            attributes = new String[1];
            tagValue = parseElementWithAttrs(xmlString, tag,
                    new String[]{attrName}, attributes, elementResult,
                    elementResult.offset, false);
        }
    }

    /**
     * Content of the first tag element anywhere in xmlString, decoded if tag is in elements; ""
     * when the element is absent or never closed.
     */
    public static final String getTagValue(String xmlString, String tag) {
        return parseElementWithAttrs(xmlString, tag, null, null, null, -1,
                false);
    }

    //替换特殊字符为原来编码
    private static final String decodeEntities(String tag, String string) {
        // Returns "" for empty input and the input unchanged when tag is non-empty and not in
        // elements; an empty tag, as used for attribute values, always decodes. Each "&...;" run
        // of the original string is handled in turn: known entities found by matchEntity become
        // their html_core character, other "&#N;" forms become the character with code N or '?'
        // when N is not a number, and any other name stays in place.
        String processed = "";

        if (EmailUtils.isEmpty(string)) {
            return processed;
        }

        boolean processable = false;
        if (!EmailUtils.isEmpty(tag)) {
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].equals(tag)) {
                    processable = true;
                    break;
                }
            }
        } else {
            processable = true;
        }

        if (!processable) {
            return string;
        }
        processed = string;

        StringBuffer resultBuffer = new StringBuffer(processed);
        int start = string.indexOf('&');
        int end = -1;

        if (start > -1) {
            end = string.indexOf(';', start);
        }

        int[] indexes;
        // How much shorter the buffer is than string so far. It maps positions in string into the
        // buffer: in "a&lt;b", the four characters "&lt;" become "<", so later positions shift by
        // 3.
        int currentOffset = 0;
        while (start > -1 && end > -1) {
            String current = string.substring(start, end);
            indexes = matchEntity(string, start + 1, end);
            if (indexes[0] > -1 && indexes[1] > 0) {
                resultBuffer.delete(start - currentOffset, start
                        - currentOffset + indexes[1] + 2);
                resultBuffer.insert(start - currentOffset,
                        html_core[indexes[0]]);
                currentOffset = currentOffset + 1 + indexes[1];
            } else {
                // current excludes the ';', so for "&#65;" offset is 4: five characters are
                // deleted, one is inserted, and later positions shift by 4.
                int offset = current.length();
                char value = '?';
                if (current.indexOf("&#") == 0) {
                    try {
                        int charCode = Integer.parseInt(current.substring(2));
                        value = (char) charCode;
                    } catch (Exception ex) {
                        value = '?';
                    }

                    // 删除
                    resultBuffer.delete(start - currentOffset, start
                            - currentOffset + offset + 1);
                    resultBuffer.insert(start - currentOffset, value);

                    currentOffset = currentOffset + offset;
                }
            }
            // The next search starts from this ';' in the original string, so inserted characters
            // are never rescanned.
            start = string.indexOf('&', end);
            if (start > -1) {
                end = string.indexOf(';', start);
            }
        }
        processed = resultBuffer.toString();

        return processed;
    }

    //匹配实体，返回实体下标和长度
    private static final int[] matchEntity(String string, int start, int end) {
        // {-1, -1} means no match or bad bounds. The text strictly between start and end, without
        // the '&' and ';', is compared with each entities code and then each plain_core name:
        // "#60" yields {1, 3} and "quot" yields {4, 4}.
        int[] matchResult = new int[2];
        matchResult[0] = -1;
        matchResult[1] = -1;

        if (EmailUtils.isEmpty(string)) {
            return matchResult;
        }
        //防止下标越界
        if (start > string.length() - 1 || end > string.length() - 1
                || end <= start) {
            return matchResult;
        }

        String sub = string.substring(start, end);
        for (int i = 0; i < entities.length; i++) {
            if (entities[i].equals(string.substring(start, end))) {
                matchResult[0] = i;
                matchResult[1] = entities[i].length();
                return matchResult;
            } else if (plain_core[i].equals(string.substring(start, end))) {
                matchResult[0] = i;
                matchResult[1] = plain_core[i].length();
                return matchResult;
            }
        }
        return matchResult;
    }

    //从offset开始查找<tag>元素
    public static final boolean findElement(String xmlString, int offset,
                                            String tag, ElementResult elementResult) {
        // Finds the first tag element at or after offset and stores its raw content and the
        // position just past its closing '>' in elementResult; for
        // "<Status><Data>200</Data></Status><Sync>" the text is "<Data>200</Data>" and the offset
        // points at "<Sync>". With no opening tag the text becomes "" and offset is kept; with no
        // closing tag it returns false and leaves elementResult as it was.
        int elementStart = xmlString.indexOf("<" + tag, offset);
        if (elementStart == -1) {
            elementResult.text = "";
            elementResult.offset = offset;
            return false;
        }
        int valueStart = xmlString.indexOf(">", elementStart) + 1;
        int valueEnd = xmlString.indexOf("</" + tag + ">", valueStart);
        int tagCloseEnd = xmlString.indexOf(">", valueEnd) + 1;//加1把">"补上

        if (valueEnd < valueStart) {
            return false;
        }
        elementResult.text = xmlString.substring(valueStart, valueEnd);
        elementResult.offset = tagCloseEnd;
        return true;
    }

    /**
     * Like getTagValue, but also fills attrValues for the names in attrs from the first element's
     * opening tag.
     */
    public static final String parseElement(String xmlString, String tag,
                                            String[] attrs, String[] attrValues) {
        return parseElementWithAttrs(xmlString, tag, attrs, attrValues, null,
                -1, false);
    }

    /**
     * Finds the tag element, at or after offset when elementResult is given and otherwise the
     * first one, and returns its entity-decoded content or "". With an elementResult it also
     * records the text and the position to resume from; without one, parsingAttribute true makes
     * it return "checkOK" instead of the content when a closing tag exists. Attributes are read
     * only when attrs and attrValues are both given with equal lengths, since needToFillAttrValues
     * being true skips that step.
     */
    public static final String parseElementWithAttrs(String xmlString,
                                                     String tag, String[] attrs, String[] attrValues,
                                                     ElementResult elementResult, int offset, boolean parsingAttribute) {
        String processedString = "";

        if (!EmailUtils.isEmpty(xmlString) && !EmailUtils.isEmpty(tag)) {
            String tagOpenStart = "<" + tag;
            int tagOpenEnd = -1;
            boolean needToFillAttrValues = false;
            if (attrs == null) {
                needToFillAttrValues = true;
            }
            if (attrValues == null || attrValues.length != attrs.length) {
                needToFillAttrValues = true;
            }
            // Every attrValues entry is reset to "" first, so a missing element or attribute
            // leaves "" there.
            if (attrValues != null) {
                for (int i = 0; i < attrValues.length; i++) {
                    attrValues[i] = "";
                }
            }
            if (elementResult != null && offset > -1) {
                tagOpenEnd = xmlString.indexOf(tagOpenStart, offset);
            } else {
                tagOpenEnd = xmlString.indexOf(tagOpenStart);
            }
            // When no element remains, the ElementResult gets empty text and the starting offset,
            // which ends the loop in collectTagValues.
            if (tagOpenEnd == -1) {
                if (elementResult != null) {
                    elementResult.text = processedString;
                    elementResult.offset = offset;
                }
                return processedString;
            }
            boolean selfClosingTag = false;
            if (elementResult != null) {
                int tagCloseEnd = xmlString.indexOf(">", tagOpenEnd) + 1;
                int subTagOpenEnd = -1;
                int subTagOpenEnd2 = -1;
                String tagOpenStartForMatch = "<" + tag + " ";
                subTagOpenEnd = xmlString.indexOf(tagOpenStartForMatch,
                        tagCloseEnd);
                String tagCloserToMatch = "</" + tag + ">";
                subTagOpenEnd2 = xmlString.indexOf(tagCloserToMatch, tagCloseEnd);
                // If another opening "<tag " comes before the next closing tag, or nothing closes
                // it, the element is treated as having no content: text "" and resume point just
                // past its own '>'. Otherwise the content runs up to "</tag>" and the resume point
                // is after that closing '>'.
                if (subTagOpenEnd > -1 && subTagOpenEnd < subTagOpenEnd2) {
                    subTagOpenEnd2 = -1;
                }
                if (subTagOpenEnd2 <= -1) {
                    selfClosingTag = true;
                    elementResult.text = "";
                    elementResult.offset = tagCloseEnd;
                } else {
                    int valueEnd = xmlString.indexOf(">", subTagOpenEnd2) + 1;
                    if (subTagOpenEnd2 < tagCloseEnd) {
                        return processedString;
                    }
                    elementResult.text = xmlString.substring(tagCloseEnd,
                            subTagOpenEnd2);
                    elementResult.offset = valueEnd;
                }
                processedString = decodeEntities(tag, elementResult.text);
            } else {
                int tagCloseEnd = xmlString.indexOf(">", tagOpenEnd) + 1;
                int subTagOpenEnd2 = -1;
                String tagCloserToMatch = "</" + tag + ">";
                subTagOpenEnd2 = xmlString.indexOf(tagCloserToMatch, tagCloseEnd);
                if (subTagOpenEnd2 > -1) {
                    if (subTagOpenEnd2 < tagCloseEnd) {
                        return processedString;
                    }
                    if (!parsingAttribute) {
                        processedString = xmlString.substring(tagCloseEnd,
                                subTagOpenEnd2);
                        processedString = decodeEntities(tag, processedString);
                    } else {
                        processedString = "checkOK";
                    }
                } else {
                    selfClosingTag = true;
                    processedString = "";
                }
            }
            // Attributes are sliced from just after "<tag" up to the first '>', or the first "/>"
            // when no closing tag was found; if that end is missing the whole call returns "",
            // even when content was found.
            if (!needToFillAttrValues) {
                String endTag = ">";
                if (selfClosingTag) {
                    endTag = "/>";
                }
                int tagEnd = xmlString.indexOf(endTag, tagOpenEnd);
                if (tagEnd == -1) {
                    return "";
                }
                String tagAttributes = xmlString.substring(tagOpenEnd
                                + (new StringBuffer()).append("<").append(tag)
                                .toString().length(),
                        tagEnd);
                for (int i = 0; i < attrs.length; i++) {
                    // Each attribute is located as the text "name=" anywhere in the slice; its
                    // value lies between the next double quotes, or single quotes when no double
                    // quote follows, so id="7" and id='7' both give "7". Values are decoded with
                    // an empty tag, so entities in them are always replaced.
                    int subTagOpenEnd = tagAttributes.indexOf((new StringBuffer())
                            .append(attrs[i]).append("=").toString());
                    if (subTagOpenEnd == -1) {
                        attrValues[i] = "";
                    } else {
                        String attrText = tagAttributes
                                .substring(subTagOpenEnd
                                        + (new StringBuffer()).append(attrs[i])
                                        .append("=").toString().length());

                        int separartorIndex = attrText.indexOf("\"");
                        String separator = "";
                        if (separartorIndex > -1) {
                            separator = "\"";
                        }
                        if (separartorIndex <= -1) {
                            separartorIndex = attrText.indexOf("'");
                            separator = "'";
                        }
                        if (separartorIndex <= -1) {
                            attrValues[i] = "";
                        } else {
                            String temp = attrText
                                    .substring(separartorIndex + 1);
                            temp = temp.substring(0, temp.indexOf(separator));
                            attrValues[i] = decodeEntities("", temp);
                        }
                    }
                }
            }
            return processedString;
        }
        return processedString;
    }

    /**
     * attrs must hold at least one element, because attrs[0] decides where sourceUri comes from;
     * an empty array throws.
     */
    public SyncMessage(String buffer, Attachment[] attrs) {
        source = buffer;
        Attachment attrObjs;
        //解析SyncHdr
        String tempSrc = getTagValue(source, "SyncHdr");

        String verDTD_Hdr = SyncMessage.getTagValue(tempSrc, "VerDTD");
        String verProto_Hdr = SyncMessage.getTagValue(tempSrc, "VerProto");
        sessionId = SyncMessage.getTagValue(tempSrc, "SessionID");
        String mgsId_Hdr = SyncMessage.getTagValue(tempSrc, "MsgID");

        //获取SyncHdr中的Source
        if (attrs[0].type != 16) {
            // For a first attachment of any type other than 16, the source URI is the LocURI
            // inside the header's Source element.
            String tempTarget = SyncMessage.getTagValue(tempSrc, "Target");
            String target_Hdr = tempTarget;
            String targetLocURI_hdr = SyncMessage.getTagValue(target_Hdr, "LocURI");

            String tempSource = SyncMessage.getTagValue(tempSrc, "Source");
            String source_Hdr = tempSource;
            sourceUri = SyncMessage.getTagValue(source_Hdr, "LocURI");
        } else {
            // For type 16 the source URI is built from field 20 of the first provider instead of
            // being read from the reply.
            String deviceID = AccountManager.getProviderField(
                    (int) AccountManager.getFirstProviderId(), (short) 20);
            sourceUri = "/email/" + deviceID;
        }

        body = SyncMessage.getTagValue(source, "SyncBody");
        ElementResult elementResult = new ElementResult();
        String statusString = "";
        // Only the body's first Status is read; findElement moves the offset past its closing tag,
        // and the body is cut there so that getBody starts after it.
        if (SyncMessage.findElement(body, elementResult.offset, "Status",//寻找<Status>返回结果</Status>对应的文本
                elementResult)) {
            //skip the Status tag
            statusString = elementResult.text;
            body = body.substring(elementResult.offset, body.length());
        }
        // A reply without Status counts as 200. A Status whose Data is missing or not a number
        // gives -1, because getTagValue then yields "" or non-digits and parseInt throws;
        // "<Data>212</Data>" gives 212.
        if (EmailUtils.isEmpty(statusString)) {
            status = 200;
        } else {
            try {
                status = (short) Integer.parseInt(SyncMessage.getTagValue(
                        statusString, "Data"));
            } catch (NumberFormatException ex) {
                status = -1;
            }
            // 读取nextAnchor
            String anchor = SyncMessage.getTagValue(statusString, "Anchor");
            if (!EmailUtils.isEmpty(anchor)) {
                nextAnchor = SyncMessage.getTagValue(anchor, "Next");
            }
            // 读取password or passcode required
            String chal = SyncMessage.getTagValue(statusString, "Chal");
            if (!EmailUtils.isEmpty(chal)) {
                String type = SyncMessage.getTagValue(chal, "Type");
                // Stays false unless the challenge Type equals this exact string.
                passcodeRequired = "ozmail:auth-passcode".equals(type);
            }
        }

        byName = new Hashtable(attrs.length);
        byCode = new Hashtable(attrs.length);
        // Each attachment's first item is indexed by value and by id, and a later duplicate
        // replaces the earlier one.
        for (int i = 0; i < attrs.length; i++) {
            attrObjs = attrs[i];
            ParamItem composedItem = attrObjs.getItem(0);
            byName.put(composedItem.value, composedItem);
            byCode.put(new Short(composedItem.id), composedItem);
        }
    }

    public final short getCodeFor(short id) {
        // Short keys compare by value, so a new wrapper finds the entry stored in the constructor;
        // an unknown id gives -1.
        ParamItem item = (ParamItem) byCode.get(new Short(id));
        if (item == null) {
            return (-1);
        }
        return (item.kind);
    }

    /**
     * Returns the item's value string, or "" for an unknown id.
     */
    public final String getDataFor(short id) {
        ParamItem item = (ParamItem) byCode.get(new Short(id));
        if (item == null) {
            return ("");
        }
        return (item.value);
    }

    /**
     * Changes kind on the item whose value equals id. byName and byCode hold the same object, so
     * getCodeFor on that item's id returns the new code; an empty or unknown id does nothing.
     */
    public final void setCodeFor(String id, short code) {
        if (EmailUtils.isEmpty(id)) {
            return;
        }
        ParamItem item = (ParamItem) byName.get(id);
        if (item == null) {
            return;
        }
        item.kind = code;
    }

    /**
     * The whole reply as passed to the constructor, unlike getBody, which holds only SyncBody
     * content after the first Status.
     */
    public final String getRawXml() {
        return (source);
    }
}
