/*
 * Reads a sync reply body as plain text, finding elements by name with find, end, first and
 * elements instead of a full XML parser, and forwards each decoded record to a BaseScreen sink.
 * parse first maps every Status's CmdRef to its numeric code and reports Put, Delete, Move and
 * Replace statuses as status rows. It then looks up each Results element's code by CmdRef and
 * hands every Item's OzMail data to parseData. parseData picks a handler from the TargetRef root,
 * or from the request tag when there is no root: folder rows, header rows plus a page status row,
 * body parts with attachments, profile entries, upgrade text or provider groups. All members are
 * static and nothing is kept between calls.
 */
package emailapp.sync2;

import java.util.Hashtable;
import java.util.Vector;

import emailapp.display.BaseScreen;
import emailapp.message.BaseMessage;
import emailapp.util.EmailUtils;

/**
 * Turns the Status and Results elements of a sync reply into calls on the event sink. The reply
 * form is written down in coord/protocol-results.md; element names are those of WbxmlCodec.
 */
public final class OzMailParser {
    /**
     * Labels for the two counter values passed to addFolderRow, in the same order as the Unseen
     * and Total texts sent beside them.
     */
    private static final String[] COUNTER_NAMES = {"Unseen", "Total"};
    /**
     * Only a Status whose Cmd is one of these names yields a status row of its own.
     */
    private static final String[] COMMANDS = {"Put", "Delete", "Move", "Replace"};
    /**
     * Read from GroupInformation in this order; indices 0, 1, 4 and 9 are also passed to
     * showEditor on their own, so reordering changes those arguments.
     */
    private static final String[] GROUP_FIELDS = {"SelectorName", "BrandedBarName", "TextStringIndex",
            "BrandingIndex", "UniqueUserID", "DomainReadOnly", "AllowOtherDomain", "ShowDomains",
            "TimeAsNew", "TermsOfUse"};
    private static final String[] SERVER_FIELDS = {"Name", "IncomingAddress", "IncomingSecurity",
            "IncomingAuthScheme", "OutgoingAddress", "OutgoingSecurity", "OutgoingAuthScheme",
            "ServiceType"};

    private OzMailParser() {
    }

    /**
     * tag is the command the request was sent with; it picks the handler when a Results has no
     * TargetRef (1 folders, 2 headers, 3 and 22 bodies, 14/23/26 profile, 16 upgrade, 18 find).
     */
    public static void parse(BaseMessage message, BaseScreen sink, short tag) {
        // A message of any other type, or no sink to report to, produces no calls.
        if (!(message instanceof SyncMessage) || sink == null) {
            return;
        }
        String body = ((SyncMessage) message).getBody();
        if (EmailUtils.isEmpty(body)) {
            return;
        }

        // The header Status is already cut off; each later Status answers one command.
        Hashtable codes = new Hashtable();
        // A Status without a number in Data gets code -1; a repeated CmdRef keeps the later code.
        Vector statuses = elements(body, "Status");
        for (int i = 0; i < statuses.size(); i++) {
            String status = (String) statuses.elementAt(i);
            int code = toInt(text(first(status, "Data"), "Data"), -1);
            String cmdRef = text(first(status, "CmdRef"), "CmdRef");
            if (!EmailUtils.isEmpty(cmdRef)) {
                codes.put(cmdRef, new Integer(code));
            }
            String cmd = text(first(status, "Cmd"), "Cmd");
            // The names differ, so one Status adds at most one row, carrying the target's name
            // part, e.g. "Inbox" from "./MailboxView/Inbox".
            for (int k = 0; k < COMMANDS.length; k++) {
                if (COMMANDS[k].equals(cmd)) {
                    String[] ref = splitRef(text(first(status, "TargetRef"), "TargetRef"));
                    sink.addStatusRow(code, cmd, ref[1], true, statusText(code));
                }
            }
        }

        // Results are read only after every Status, so a code is found wherever its Status sits in
        // the body.
        Vector results = elements(body, "Results");
        for (int i = 0; i < results.size(); i++) {
            String result = (String) results.elementAt(i);
            Integer code = (Integer) codes.get(text(first(result, "CmdRef"), "CmdRef"));
            String[] ref = splitRef(text(first(result, "TargetRef"), "TargetRef"));
            Vector items = elements(result, "Item");
            for (int j = 0; j < items.size(); j++) {
                String data = first((String) items.elementAt(j), "OzMail");
                // A Results with no matching Status is treated as code 200.
                parseData(sink, tag, ref, code == null ? 200 : code.intValue(), data);
            }
        }
    }

    private static void parseData(BaseScreen sink, short tag, String[] ref, int code, String data) {
        String root = ref[0];
        // && binds tighter than ||, so the tag only decides when the TargetRef root is empty;
        // named views keep their trailing slash, while "./ProfileView" and "./SoftwareUpgrade"
        // come back whole from splitRef without one.
        if ("./AccountView/".equals(root) || root.length() == 0 && tag == 1) {
            Vector boxes = elements(data, "Mailbox");
            for (int i = 0; i < boxes.size(); i++) {
                String box = (String) boxes.elementAt(i);
                String name = text(first(box, "MailboxName"), "MailboxName");
                // props[0] is the function attribute and props[1] the Type; addFolderRow takes the
                // type before the function.
                String[] props = attrs(first(box, "Properties"), "Properties", new String[]{"function", "Type"});
                sink.addFolderRow(name, name, props[1], props[0], COUNTER_NAMES,
                        new String[]{text(first(box, "Unseen"), "Unseen"), text(first(box, "Total"), "Total")});
            }
        } else if ("./MailboxView/".equals(root) || root.length() == 0 && tag == 2) {
            Vector messages = elements(data, "Message");
            for (int row = 0; row < messages.size(); row++) {
                parseHeader(sink, (String) messages.elementAt(row), row, ref[1]);
            }
            // Only the exact text "true" marks the last page; a missing Page or attribute reads as
            // "" and so as not ended.
            String ended = attrs(first(data, "Page"), "Page", new String[]{"ended"})[0];
            // Here the mailbox name stands in the command argument and the query part of the
            // TargetRef follows it.
            sink.addStatusRow(code, ref[1], ref[2], "true".equals(ended), statusText(code));
        } else if ("./MessageView/".equals(root) || "./MessagePreview/".equals(root)
                || root.length() == 0 && (tag == 3 || tag == 22)) {
            Vector messages = elements(data, "Message");
            for (int i = 0; i < messages.size(); i++) {
                parseBody(sink, (String) messages.elementAt(i), ref[1]);
            }
        } else if ("./ProfileView".equals(root) || root.length() == 0 && (tag == 14 || tag == 23 || tag == 26)) {
            Vector profiles = elements(data, "Profile");
            for (int i = 0; i < profiles.size(); i++) {
                String profile = (String) profiles.elementAt(i);
                Vector entries = elements(profile, "ProfileEntry");
                String[] ids = new String[entries.size()];
                String[] values = new String[entries.size()];
                for (int k = 0; k < ids.length; k++) {
                    String entry = (String) entries.elementAt(k);
                    // Each entry's id comes from its attribute and its value from its text, kept
                    // at the same index in ids and values.
                    ids[k] = attrs(entry, "ProfileEntry", new String[]{"id"})[0];
                    values[k] = text(entry, "ProfileEntry");
                }
                sink.addTextRow(ids, attrs(profile, "Profile", new String[]{"category"})[0], "", values,
                        null, null);
            }
        } else if ("./SoftwareUpgrade".equals(root) || root.length() == 0 && tag == 16) {
            sink.addTextRow(new String[]{"Upgrade"}, "upgrade", "",
                    new String[]{text(first(data, "Upgrade"), "Upgrade")}, null, null);
        } else if ("./ProviderView/".equals(root) || root.length() == 0 && tag == 18) {
            Vector groups = elements(data, "Group");
            for (int i = 0; i < groups.size(); i++) {
                parseGroup(sink, (String) groups.elementAt(i));
            }
        }
    }

    /**
     * One header row: its summary, then its recipients.
     */
    private static void parseHeader(BaseScreen sink, String message, int row, String mailbox) {
        // attr[0] is the message id and attr[1] the seen attribute; only "true" gives read state
        // 1.
        String[] attr = attrs(message, "Message", new String[]{"id", "seen"});
        String header = first(message, "Header");
        String from = first(header, "From");
        String replyTo = attrs(first(header, "ReplyTo"), "ReplyTo", new String[]{"address"})[0];
        // The flag counts as set for either "true" or "1".
        String flag = text(first(header, "Flag"), "Flag");
        Vector toNames = new Vector();
        Vector toAddresses = new Vector();
        recipients(first(header, "To"), toNames, toAddresses);
        Vector ccNames = new Vector();
        Vector ccAddresses = new Vector();
        recipients(first(header, "Cc"), ccNames, ccAddresses);
        // The attachment count is the number of Attachment elements anywhere inside the message.
        sink.addSummaryRow(text(first(header, "Subject"), "Subject"), text(from, "From"),
                attrs(from, "From", new String[]{"address"})[0],
                "true".equals(attr[1]) ? 1 : 0, toInt(text(first(header, "Size"), "Size"), 0), attr[0], row,
                elements(message, "Attachment").size(), "true".equals(flag) || "1".equals(flag) ? 1 : 0);
        // The recipients follow in a second row keyed by the same message id, after its summary
        // row.
        sink.addListRow(toArray(toNames), toArray(toAddresses), toArray(ccNames), attr[0],
                text(first(header, "Date"), "Date"), replyTo, mailbox, toArray(ccAddresses));
    }

    /**
     * One part of a message text: ContentData holds the part that starts at offset; complete when
     * offset + currentsize reaches totalsize. Then the attachment list.
     */
    private static void parseBody(BaseScreen sink, String message, String target) {
        String id = attrs(message, "Message", new String[]{"id"})[0];
        if (EmailUtils.isEmpty(id)) {
            // A Message without an id attribute takes the name part of the TargetRef.
            id = target;
        }
        String content = first(first(message, "Content"), "ContentData");
        String text = text(content, "ContentData");
        String[] sizes = attrs(content, "ContentData", new String[]{"currentsize", "totalsize", "offset"});
        // Missing sizes default to the text length, then to current, and the offset to 0; e.g.
        // currentsize 500, totalsize 1200, offset 700 gives 700 + 500 >= 1200, so the body is
        // complete, and a bare 40-char text is complete at 40 of 40.
        int current = toInt(sizes[0], text.length());
        int total = toInt(sizes[1], current);
        int offset = toInt(sizes[2], 0);
        sink.tryAddMessage(current, total, id, null, text, offset + current >= total, null, null);

        Vector attachments = elements(message, "Attachment");
        for (int i = 0; i < attachments.size(); i++) {
            String attachment = (String) attachments.elementAt(i);
            String[] a = attrs(attachment, "Attachment",
                    new String[]{"id", "size", "downloadable", "mimeType", "estimateTransferSize"});
            // Any downloadable value but "false", including a missing one, counts as downloadable;
            // the estimated size is passed on as text.
            sink.addAttachmentRow(a[0], text(attachment, "Attachment"), a[3], toInt(a[1], 0),
                    !"false".equals(a[2]), false, id, a[4], "");
        }
    }

    private static void parseGroup(BaseScreen sink, String group) {
        String info = first(group, "GroupInformation");
        String[] values = new String[GROUP_FIELDS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = text(first(info, GROUP_FIELDS[i]), GROUP_FIELDS[i]);
        }
        Vector domains = elements(info, "Domain");
        String[] domainNames = new String[domains.size()];
        for (int i = 0; i < domainNames.length; i++) {
            domainNames[i] = text((String) domains.elementAt(i), "Domain");
        }
        String server = first(group, "Server");
        String[] serverFields = new String[SERVER_FIELDS.length];
        for (int i = 0; i < serverFields.length; i++) {
            serverFields[i] = text(first(server, SERVER_FIELDS[i]), SERVER_FIELDS[i]);
        }
        // These are SelectorName, BrandedBarName, UniqueUserID and TermsOfUse, besides the full
        // values array.
        sink.showEditor(domainNames, GROUP_FIELDS, values, values[0], values[1], serverFields, values[4],
                values[9]);
    }

    /**
     * Names and addresses are appended in step, so one index in both vectors is one recipient.
     */
    private static void recipients(String list, Vector names, Vector addresses) {
        Vector items = elements(list, "Recipient");
        for (int i = 0; i < items.size(); i++) {
            String item = (String) items.elementAt(i);
            names.addElement(text(item, "Recipient"));
            addresses.addElement(attrs(item, "Recipient", new String[]{"address"})[0]);
        }
    }

    /**
     * "./MailboxView/Inbox?q" gives {"./MailboxView/", "Inbox", "q"}; a root without a name
     * ("./ProfileView") is returned whole.
     */
    private static String[] splitRef(String ref) {
        String[] parts = {"", "", ""};
        // The query is cut off first, so a '/' inside it cannot split the path.
        int query = ref.indexOf('?');
        if (query != -1) {
            parts[2] = ref.substring(query + 1);
            ref = ref.substring(0, query);
        }
        // The search starts at index 2 to skip the leading "./"; e.g. "./ProfileView" has no later
        // slash and stays whole, and "" leaves an empty root that sends parseData to the tag.
        int slash = ref.indexOf('/', 2);
        if (slash == -1) {
            parts[0] = ref;
        } else {
            parts[0] = ref.substring(0, slash + 1);
            parts[1] = ref.substring(slash + 1);
        }
        return parts;
    }

    private static String statusText(int code) {
        // 200, 210 and 212 count as success and get no status text.
        return code == 200 || code == 210 || code == 212 ? "" : SyncMessage.statusText((short) code);
    }

    private static String text(String element, String tag) {
        return SyncMessage.parseElement(element, tag, null, null);
    }

    private static String[] attrs(String element, String tag, String[] names) {
        // Prefilled with "" so a missing attribute reads as "" rather than null, which the
        // callers' equals and toInt rely on.
        String[] values = new String[names.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = "";
        }
        SyncMessage.parseElement(element, tag, names, values);
        return values;
    }

    /**
     * Start of the first element named exactly tag at or after from, or -1.
     */
    private static int find(String xml, String tag, int from) {
        // Checks the character after the name so a prefix does not match, e.g. "To" is not found
        // in "<Total>"; a name that ends the string is not matched.
        int i = xml.indexOf("<" + tag, from);
        while (i != -1) {
            int next = i + tag.length() + 1;
            if (next < xml.length()) {
                char c = xml.charAt(next);
                if (c == '>' || c == ' ' || c == '/') {
                    return i;
                }
            }
            i = xml.indexOf("<" + tag, next);
        }
        return -1;
    }

    /**
     * End of the element that starts at start: just after "/>" or after its closing tag.
     */
    private static int end(String xml, int start, String tag) {
        int open = xml.indexOf('>', start);
        if (open == -1) {
            return xml.length();
        }
        // A '/' just before the first '>' marks a self-closing element that ends there.
        if (xml.charAt(open - 1) == '/') {
            return open + 1;
        }
        int close = xml.indexOf("</" + tag + ">", open);
        // Without a closing tag the element runs to the end; otherwise it ends after "</", the
        // name and ">", e.g. "<A>x</A>" from 0 ends at 4 + 1 + 3 = 8.
        return close == -1 ? xml.length() : close + tag.length() + 3;
    }

    /**
     * The first element named tag, whole, or "".
     */
    private static String first(String xml, String tag) {
        int start = find(xml, tag, 0);
        return start == -1 ? "" : xml.substring(start, end(xml, start, tag));
    }

    /**
     * Every element named tag, each whole, in order.
     */
    private static Vector elements(String xml, String tag) {
        Vector found = new Vector();
        int start = 0;
        while ((start = find(xml, tag, start)) != -1) {
            int stop = end(xml, start, tag);
            found.addElement(xml.substring(start, stop));
            // The next search starts after this element, so same-named elements inside it are not
            // returned separately.
            start = stop;
        }
        return found;
    }

    private static int toInt(String s, int fallback) {
        try {
            // A null string throws and is caught like a bad number, giving the fallback.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }
}
