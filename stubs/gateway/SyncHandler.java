/*
 * Stand-in for the mail gateway that can't be had here: answers one SyncML message of the client
 * (already decoded to XML text) from the state in MailStore, in the reply form the client's
 * parser reads (SyncMessage, OzMailParser; see coord/protocol-results.md).
 */
package gateway;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import gateway.MailStore.Account;
import gateway.MailStore.AttachmentFile;
import gateway.MailStore.Folder;
import gateway.MailStore.Message;

public class SyncHandler {

    private final MailStore store;
    /** Session id (the "sid" of the Source query given at sign-in) -> account address. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public SyncHandler(MailStore store) {
        this.store = store;
    }

    /**
     * One request: xml is the SyncML text, parts the binary parts of a multipart upload by
     * Content-ID, baseUrl "https://host[:port]" for the attachment download addresses.
     */
    public String handle(String xml, Map<String, byte[]> parts, String baseUrl) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element hdr = child(root, "SyncHdr");
        String sessionId = text(child(hdr, "SessionID"));
        String msgId = text(child(hdr, "MsgID"));
        String locName = text(child(child(hdr, "Target"), "LocName"));
        String locUri = text(child(child(hdr, "Target"), "LocURI"));
        Element body = child(root, "SyncBody");
        List<Element> commands = new ArrayList<>();
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                commands.add((Element) n);
            }
        }

        // Sign-in: Cred "user:password[/passcode]", else the session named in the Target query.
        int hdrStatus = 200;
        boolean challenge = false;
        Account account = null;
        String cred = text(child(child(hdr, "Cred"), "Data"));
        if (!cred.isEmpty()) {
            String plain = decodeBase64(cred);
            int colon = plain.indexOf(':');
            String user = colon == -1 ? plain : plain.substring(0, colon);
            String pass = colon == -1 ? "" : plain.substring(colon + 1);
            account = store.findUser(user);
            if (account != null) {
                if (account.password == null) {
                    account.password = pass;
                }
                String code = null;
                if (!pass.equals(account.password) && pass.startsWith(account.password + "/")) {
                    code = pass.substring(account.password.length() + 1);
                    pass = account.password;
                }
                if (!pass.equals(account.password)) {
                    hdrStatus = 401;
                    account = null;
                } else if (account.passcode != null && !account.passcode.equals(code)) {
                    challenge = true;
                }
            } else if (!onlyOpenCommands(commands)) {
                hdrStatus = 401;
            }
        } else {
            String sid = queryParam(locUri, "sid");
            String address = sid == null ? null : sessions.get(sid);
            account = address == null ? null : store.account(address);
            if (account == null && !onlyOpenCommands(commands)) {
                hdrStatus = 401;
            }
        }
        String query = "";
        if (account != null && !challenge) {
            query = "?sid=" + sessionFor(account);
        }

        Reply reply = new Reply(msgId);
        StringBuilder out = new StringBuilder();
        out.append("<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto>")
                .append("<SessionID>").append(esc(sessionId)).append("</SessionID><MsgID>").append(esc(msgId))
                .append("</MsgID><Target><LocURI></LocURI></Target><Source><LocURI>/email/").append(esc(locName))
                .append(esc(query)).append("</LocURI></Source></SyncHdr><SyncBody>");
        out.append("<Status><CmdID>").append(reply.nextCmd()).append("</CmdID><MsgRef>").append(esc(msgId))
                .append("</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>").append(hdrStatus).append("</Data>");
        if (challenge) {
            out.append("<Chal><Meta><Type xmlns=\"syncml:metinf\">ozmail:auth-passcode</Type></Meta></Chal>");
        }
        out.append("</Status>");
        if (hdrStatus == 200) {
            for (Element cmd : commands) {
                if (challenge && !isOpen(cmd)) {
                    reply.status(cmd, targetUri(cmd), 401);
                } else {
                    execute(cmd, account, baseUrl, parts, reply);
                }
            }
        }
        out.append(reply.statuses).append(reply.results).append("</SyncBody></SyncML>");
        return out.toString();
    }

    /** The account's session id, made at its first sign-in. */
    private synchronized String sessionFor(Account account) {
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(account.address)) {
                return e.getKey();
            }
        }
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(sid, account.address);
        return sid;
    }

    /** Commands that need no account: provider discovery, custom account creation, upgrade check. */
    private static boolean isOpen(Element cmd) {
        String uri = targetUri(cmd);
        return uri.startsWith("./ProviderView/") || uri.startsWith("./SoftwareUpgrade");
    }

    private static boolean onlyOpenCommands(List<Element> commands) {
        for (Element c : commands) {
            if (!isOpen(c)) {
                return false;
            }
        }
        return !commands.isEmpty();
    }

    /** The Status and Results elements of the reply, in order. */
    private static class Reply {
        final String msgId;
        final StringBuilder statuses = new StringBuilder();
        final StringBuilder results = new StringBuilder();
        int cmdId = 1;

        Reply(String msgId) {
            this.msgId = msgId;
        }

        int nextCmd() {
            return cmdId++;
        }

        void status(Element cmd, String targetRef, int code) {
            statuses.append("<Status><CmdID>").append(nextCmd()).append("</CmdID><MsgRef>").append(esc(msgId))
                    .append("</MsgRef><CmdRef>").append(esc(text(child(cmd, "CmdID")))).append("</CmdRef><Cmd>")
                    .append(cmd.getTagName()).append("</Cmd><TargetRef>").append(esc(targetRef))
                    .append("</TargetRef><Data>").append(code).append("</Data></Status>");
        }

        void result(Element cmd, String targetRef, String ozMail) {
            status(cmd, targetRef, 200);
            results.append("<Results><CmdID>").append(nextCmd()).append("</CmdID><MsgRef>").append(esc(msgId))
                    .append("</MsgRef><CmdRef>").append(esc(text(child(cmd, "CmdID")))).append("</CmdRef><TargetRef>")
                    .append(esc(targetRef)).append("</TargetRef><Item><Data><OzMail xmlns=\"syncml:ozmail\">")
                    .append(ozMail).append("</OzMail></Data></Item></Results>");
        }
    }

    private void execute(Element cmd, Account account, String baseUrl, Map<String, byte[]> parts, Reply reply) {
        String name = cmd.getTagName();
        String target = targetUri(cmd);
        int code;
        synchronized (store) {
            try {
                if (name.equals("Get")) {
                    String payload = get(cmd, target, account, baseUrl);
                    if (payload == null) {
                        reply.status(cmd, target, 404);
                    } else {
                        reply.result(cmd, target, payload);
                    }
                    return;
                } else if (name.equals("Put")) {
                    code = put(cmd, target, account, parts);
                } else if (name.equals("Delete")) {
                    code = delete(cmd, target, account);
                } else if (name.equals("Move")) {
                    code = move(cmd, account);
                } else if (name.equals("Replace")) {
                    code = replace(cmd, target, account);
                } else {
                    code = 406;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
            }
        }
        reply.status(cmd, target, code);
    }

    // ---------------------------------------------------------------- Get

    private String get(Element cmd, String target, Account account, String baseUrl) {
        String root = root(target);
        Element target0 = child(child(cmd, "Item"), "Target");
        if (root.equals("./AccountView/")) {
            StringBuilder b = new StringBuilder();
            for (Folder f : account.folders) {
                b.append("<Mailbox><MailboxName>").append(esc(f.name)).append("</MailboxName><Properties function=\"")
                        .append(f.function).append("\" Type=\"").append(f.type).append("\"/><Unseen>")
                        .append(f.unseen()).append("</Unseen><Total>").append(f.messages.size())
                        .append("</Total></Mailbox>");
            }
            return b.toString();
        }
        if (root.equals("./MailboxView/")) {
            Folder folder = account.folder(name(target));
            if (folder == null) {
                return null;
            }
            Map<String, String> filter = propParams(child(child(target0, "Filter"), "Record"));
            int from = 0;
            int to = Math.min(folder.messages.size(), store.pageSize);
            String anchor = filter.get("message");
            boolean previous = "previous".equals(filter.get("direction"));
            if (anchor != null) {
                int at = indexOf(folder, name(anchor));
                if (previous) {
                    to = at == -1 ? 0 : at;
                    from = Math.max(0, to - store.pageSize);
                } else {
                    from = at == -1 ? folder.messages.size() : at + 1;
                    to = Math.min(folder.messages.size(), from + store.pageSize);
                }
            }
            StringBuilder b = new StringBuilder();
            for (int i = from; i < to; i++) {
                Message m = folder.messages.get(i);
                b.append("<Message id=\"").append(esc(m.id)).append("\" seen=\"").append(m.seen).append("\">")
                        .append(header(m));
                for (int k = 0; k < m.attachments.size(); k++) {
                    b.append("<Attachment id=\"").append(esc(attachmentUrl(baseUrl, m, k))).append("\" size=\"")
                            .append(m.attachments.get(k).data.length).append("\"/>");
                }
                b.append("</Message>");
            }
            b.append("<Page ended=\"").append(previous ? from == 0 : to >= folder.messages.size()).append("\"/>");
            return b.toString();
        }
        if (root.equals("./MessageView/") || root.equals("./MessagePreview/")) {
            String parent = text(child(child(child(cmd, "Item"), "TargetParent"), "LocURI"));
            Message m = findMessage(account, name(parent), name(target));
            if (m == null) {
                return null;
            }
            Map<String, String> field = propParams(child(child(target0, "Filter"), "Field"));
            int offset = Math.max(0, toInt(field.get("offset"), 0));
            int max = toInt(field.get("maxsize"), -1);
            int total = m.body.length();
            offset = Math.min(offset, total);
            int end = max < 0 ? total : Math.min(total, offset + max);
            String part = m.body.substring(offset, end);
            StringBuilder b = new StringBuilder();
            b.append("<Message id=\"").append(esc(m.id)).append("\" seen=\"").append(m.seen).append("\">")
                    .append(header(m)).append("<Content><ContentData currentsize=\"").append(part.length())
                    .append("\" totalsize=\"").append(total).append("\" offset=\"").append(offset).append("\">")
                    .append(esc(part)).append("</ContentData></Content>");
            for (int k = 0; k < m.attachments.size(); k++) {
                AttachmentFile a = m.attachments.get(k);
                b.append("<Attachment id=\"").append(esc(attachmentUrl(baseUrl, m, k))).append("\" size=\"")
                        .append(a.data.length).append("\" downloadable=\"true\" mimeType=\"").append(esc(a.mimeType))
                        .append("\" estimateTransferSize=\"").append(a.data.length + 400)
                        .append("\" expirationSeconds=\"3600\">").append(esc(a.name)).append("</Attachment>");
            }
            b.append("</Message>");
            if (root.equals("./MessageView/") && end >= total) {
                m.seen = true;
            }
            return b.toString();
        }
        if (root.equals("./ProfileView")) {
            Element filter = child(target0, "Filter");
            String category = propParams(child(filter, "Record")).get("category");
            List<String> entries = propParamValues(child(filter, "Field"), "entry");
            if (category == null || category.isEmpty()) {
                category = "term";
            }
            Map<String, String> values = account.profile.get(category);
            StringBuilder b = new StringBuilder("<Profile category=\"").append(esc(category)).append("\">");
            if (entries.isEmpty() && values != null) {
                entries.addAll(values.keySet());
            }
            for (String id : entries) {
                String v = values == null ? null : values.get(id);
                b.append("<ProfileEntry id=\"").append(esc(id)).append("\">").append(esc(v == null ? "" : v))
                        .append("</ProfileEntry>");
            }
            return b.append("</Profile>").toString();
        }
        if (root.equals("./SoftwareUpgrade")) {
            return "<Upgrade>" + esc(store.upgrade) + "</Upgrade>";
        }
        if (target.equals("./ProviderView/Find")) {
            String email = text(find(cmd, "Email")).trim().toLowerCase();
            return findService(email);
        }
        return null;
    }

    /** The Group naming the service of the address's domain (or its custom server), else null. */
    private String findService(String email) {
        Account custom = store.account(email);
        String[] server;
        String display;
        List<String> domains = new ArrayList<>();
        if (custom != null && custom.server != null) {
            server = new String[]{"custom", custom.server.get("IncomingAddress"), custom.server.get("IncomingSecurity"),
                    custom.server.get("IncomingAuthScheme"), custom.server.get("OutgoingAddress"),
                    custom.server.get("OutgoingSecurity"), custom.server.get("OutgoingAuthScheme"),
                    custom.server.get("ServiceType")};
            display = email;
            domains.add(email.substring(email.indexOf('@') + 1));
        } else {
            MailStore.Service s = email.indexOf('@') == -1 ? null : store.serviceFor(email);
            if (s == null) {
                return null;
            }
            server = new String[]{s.path, "", "", "", "", "", "", s.path};
            display = s.displayName;
            domains.addAll(s.domains);
        }
        String[] names = {"Name", "IncomingAddress", "IncomingSecurity", "IncomingAuthScheme", "OutgoingAddress",
                "OutgoingSecurity", "OutgoingAuthScheme", "ServiceType"};
        StringBuilder b = new StringBuilder("<Group><GroupInformation>");
        b.append(el("SelectorName", display)).append(el("BrandedBarName", display)).append(el("TextStringIndex", ""))
                .append(el("BrandingIndex", "")).append(el("UniqueUserID", "email")).append(el("DomainReadOnly", "false"))
                .append(el("AllowOtherDomain", "false")).append(el("ShowDomains", "true")).append(el("TimeAsNew", ""))
                .append(el("TermsOfUse", ""));
        for (String d : domains) {
            b.append(el("Domain", d));
        }
        b.append("</GroupInformation><Server>");
        for (int i = 0; i < names.length; i++) {
            b.append(el(names[i], server[i]));
        }
        return b.append("</Server></Group>").toString();
    }

    private static String header(Message m) {
        StringBuilder b = new StringBuilder("<Header>");
        b.append(el("Subject", m.subject)).append("<From address=\"").append(esc(m.fromAddress)).append("\">")
                .append(esc(m.fromName)).append("</From>");
        if (!m.replyTo.isEmpty()) {
            b.append("<ReplyTo address=\"").append(esc(m.replyTo)).append("\"/>");
        }
        b.append("<To count=\"").append(m.to.size()).append("\">").append(recipients(m.to)).append("</To>");
        if (!m.cc.isEmpty()) {
            b.append("<Cc>").append(recipients(m.cc)).append("</Cc>");
        }
        b.append(el("Date", m.date)).append(el("Size", String.valueOf(m.size())))
                .append(el("Flag", String.valueOf(m.flagged)));
        return b.append("</Header>").toString();
    }

    private static String recipients(List<String[]> list) {
        StringBuilder b = new StringBuilder();
        for (String[] r : list) {
            b.append("<Recipient address=\"").append(esc(r[1])).append("\">").append(esc(r[0])).append("</Recipient>");
        }
        return b.toString();
    }

    static String attachmentUrl(String baseUrl, Message m, int index) {
        return baseUrl + "/att/" + m.id + "/" + (index + 1);
    }

    // ---------------------------------------------------------------- Put

    private int put(Element cmd, String target, Account account, Map<String, byte[]> parts) {
        Element item = child(cmd, "Item");
        Element data = child(child(item, "Data"), "OzMail");
        if (target.equals("./ProviderView/Create")) {
            return createService(child(data, "CreateService"), account, cmd);
        }
        if (target.equals("./AttachmentView")) {
            return upload(child(data, "AttachmentContent"), account, parts);
        }
        if (root(target).equals("./MessageView/")) {
            return send(child(data, "Message"), account, text(child(child(item, "Target"), "LocName")), name(target));
        }
        return 404;
    }

    /** Send, Reply, ReplyAll, Forward: a copy in the sender's Sent and in each held recipient's Inbox. */
    private int send(Element msg, Account account, String kind, String origId) {
        if (msg == null) {
            return 400;
        }
        Element hdr = child(msg, "Header");
        Message m = new Message();
        m.subject = text(child(hdr, "Subject"));
        Element from = child(hdr, "From");
        m.fromAddress = from == null || from.getAttribute("address").isEmpty() ? account.address : from.getAttribute("address");
        m.fromName = text(from).isEmpty() ? account.name : text(from);
        m.to = recipientList(child(hdr, "To"));
        m.cc = recipientList(child(hdr, "Cc"));
        m.bcc = recipientList(child(hdr, "Bcc"));
        m.date = text(child(hdr, "Date")).isEmpty() ? MailStore.now() : text(child(hdr, "Date"));
        m.body = text(child(child(msg, "Content"), "ContentData"));
        Message original = origId.isEmpty() ? null : findMessage(account, null, origId);
        if (original != null && (kind.equals("ReplyAll") || kind.equals("Reply") && m.to.isEmpty())) {
            // the server addresses a reply from the original (the client's fixed To field only shows it):
            // its Reply-To or sender, for ReplyAll also its To and Cc, less the sender's own address
            addRecipients(m.to, m, account, Collections.singletonList(original.replyTo.isEmpty()
                    ? new String[]{original.fromName, original.fromAddress} : new String[]{"", original.replyTo}));
            if (kind.equals("ReplyAll")) {
                addRecipients(m.to, m, account, original.to);
                addRecipients(m.cc, m, account, original.cc);
            }
        }
        if (m.to.isEmpty() && m.cc.isEmpty() && m.bcc.isEmpty()) {
            return 400;
        }
        if (kind.equals("Forward") && !origId.isEmpty()) {
            Message orig = findMessage(account, null, origId);
            if (orig != null) {
                m.attachments.addAll(orig.attachments);
            }
        }
        if (original != null && kind.startsWith("Reply")) {
            // the client starts the text empty: the server quotes the original below what was typed
            m.body += "\n\n> " + original.body.replaceAll("\r?\n", "\n> ");
        } else if (original != null && kind.equals("Forward")) {
            m.body += "\n\n---------- Forwarded message ----------\nFrom: " + original.fromName + " <"
                    + original.fromAddress + ">\nDate: " + original.date + "\nSubject: " + original.subject
                    + "\n\n" + original.body;
        }
        deliver(account, m);
        return 200;
    }

    /** Adds to list each recipient that m does not hold yet and that is not the sender's own address. */
    private static void addRecipients(List<String[]> list, Message m, Account sender, List<String[]> more) {
        for (String[] r : more) {
            boolean held = r[1].equalsIgnoreCase(sender.address);
            for (String[] h : m.to) {
                held |= h[1].equalsIgnoreCase(r[1]);
            }
            for (String[] h : m.cc) {
                held |= h[1].equalsIgnoreCase(r[1]);
            }
            if (!held) {
                list.add(r);
            }
        }
    }

    private void deliver(Account sender, Message m) {
        Message sent = m.copy(store.newMessageId());
        sent.seen = true;
        sender.folderOfType("sent").messages.add(0, sent);
        List<String[]> all = new ArrayList<>(m.to);
        all.addAll(m.cc);
        all.addAll(m.bcc);
        List<Account> done = new ArrayList<>();
        for (String[] r : all) {
            Account rcpt = store.account(r[1]);
            if (rcpt != null && !done.contains(rcpt)) {
                done.add(rcpt);
                Message in = m.copy(store.newMessageId());
                in.seen = false;
                in.bcc = new ArrayList<>();
                rcpt.folderOfType("inbox").messages.add(0, in);
            }
        }
        lastSent.put(sender.address, new Object[]{sent, done});
    }

    /** The last message each account sent, with the accounts it reached (uploads attach to it). */
    private final Map<String, Object[]> lastSent = new LinkedHashMap<>();

    /** An uploaded file: checked against the uploadAttachment limits, added to the last sent message. */
    private int upload(Element content, Account account, Map<String, byte[]> parts) {
        if (content == null) {
            return 400;
        }
        Element include = child(child(content, "Data"), "Include");
        String cid = include == null ? "" : include.getAttribute("href").replaceFirst("^cid:", "");
        byte[] bytes = parts.get(cid);
        if (bytes == null && parts.size() == 1) {
            bytes = parts.values().iterator().next();
        }
        if (bytes == null) {
            return 400;
        }
        Object[] last = lastSent.get(account.address);
        if (last == null) {
            return 404;
        }
        Message sent = (Message) last[0];
        int maxFile = toInt(account.profileValue("uploadAttachment", "maxFileSizeKb"), -1);
        int maxSize = toInt(account.profileValue("uploadAttachment", "maxSizeKb"), -1);
        int maxCount = toInt(account.profileValue("uploadAttachment", "maxCount"), -1);
        long total = bytes.length;
        for (AttachmentFile a : sent.attachments) {
            total += a.data.length;
        }
        if (maxFile >= 0 && bytes.length > maxFile * 1024L || maxSize >= 0 && total > maxSize * 1024L
                || maxCount >= 0 && sent.attachments.size() >= maxCount) {
            return 403;
        }
        String name = content.getAttribute("name");
        AttachmentFile file = new AttachmentFile(name.isEmpty() ? cid : name.substring(name.lastIndexOf('/') + 1),
                mimeType(name), bytes);
        sent.attachments.add(file);
        @SuppressWarnings("unchecked")
        List<Account> reached = (List<Account>) last[1];
        for (Account r : reached) {
            for (Message m : r.folderOfType("inbox").messages) {
                if (m.subject.equals(sent.subject) && m.body.equals(sent.body) && m.date.equals(sent.date)
                        && m.attachments.size() == sent.attachments.size() - 1) {
                    m.attachments.add(file);
                    break;
                }
            }
        }
        return 200;
    }

    private static String mimeType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".txt") ? "text/plain"
                : n.endsWith(".3gp") ? "video/3gpp" : n.endsWith(".amr") ? "audio/amr"
                : n.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
    }

    /** A custom POP/IMAP account: stored with the server settings and the password of the Cred. */
    private int createService(Element create, Account account, Element cmd) {
        if (create == null) {
            return 400;
        }
        String address = text(child(create, "EmailAddress")).trim().toLowerCase();
        if (address.indexOf('@') < 1) {
            return 400;
        }
        Account a = store.account(address);
        if (a != null && a != account) {
            return 403;
        }
        if (a == null) {
            // The set-up wizard sends no password: the first sign-in sets it.
            a = store.addAccount(address, credPassword(cmd), null);
        }
        a.server = new LinkedHashMap<>();
        for (String n : new String[]{"IncomingAddress", "IncomingSecurity", "IncomingAuthScheme", "OutgoingAddress",
                "OutgoingSecurity", "OutgoingAuthScheme", "ServiceType"}) {
            a.server.put(n, text(child(create, n)));
        }
        return 200;
    }

    /** The password of the message's Cred (without a passcode), or null. */
    private static String credPassword(Element cmd) {
        Element hdr = child((Element) cmd.getParentNode().getParentNode(), "SyncHdr");
        String cred = text(child(child(hdr, "Cred"), "Data"));
        if (cred.isEmpty()) {
            return null;
        }
        String plain = decodeBase64(cred);
        int colon = plain.indexOf(':');
        return colon == -1 || colon == plain.length() - 1 ? null : plain.substring(colon + 1);
    }

    // ---------------------------------------------------------------- Delete, Move, Replace

    /** To Trash; from Trash for good. */
    private int delete(Element cmd, String target, Account account) {
        String parent = text(child(child(child(cmd, "Item"), "TargetParent"), "LocURI"));
        Folder folder = folderOf(account, name(parent), name(target));
        if (folder == null) {
            return 404;
        }
        Message m = folder.message(name(target));
        folder.messages.remove(m);
        Folder trash = account.folderOfType("trash");
        if (trash != null && trash != folder) {
            trash.messages.add(0, m);
        }
        return 200;
    }

    private int move(Element cmd, Account account) {
        Element item = child(cmd, "Item");
        Element source = child(item, "Source");
        String from = name(text(child(source, "LocURI")));
        String id = name(text(find(child(source, "Filter"), "LocURI")));
        Folder dst = account.folder(name(text(child(child(item, "Target"), "LocURI"))));
        Folder src = folderOf(account, from, id);
        if (src == null || dst == null) {
            return 404;
        }
        Message m = src.message(id);
        src.messages.remove(m);
        dst.messages.add(0, m);
        return 200;
    }

    private int replace(Element cmd, String target, Account account) {
        Element data = child(child(child(cmd, "Item"), "Data"), "OzMail");
        if (target.equals("./ProfileView")) {
            Element profile = child(data, "Profile");
            if (profile == null) {
                return 400;
            }
            Map<String, String> entries = account.profile.computeIfAbsent(profile.getAttribute("category"),
                    k -> new LinkedHashMap<>());
            for (Node n = profile.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ((Element) n).getTagName().equals("ProfileEntry")) {
                    entries.put(((Element) n).getAttribute("id"), text((Element) n));
                }
            }
            return 200;
        }
        if (root(target).equals("./MessageView/")) {
            String parent = text(child(child(child(cmd, "Item"), "TargetParent"), "LocURI"));
            Message m = findMessage(account, name(parent), name(target));
            Element header = child(child(data, "Message"), "Header");
            if (m == null) {
                return 404;
            }
            if (header != null && header.hasAttribute("seen")) {
                m.seen = "true".equals(header.getAttribute("seen"));
            }
            if (header != null && header.hasAttribute("flag")) {
                m.flagged = "true".equals(header.getAttribute("flag"));
            }
            return 200;
        }
        return 404;
    }

    // ---------------------------------------------------------------- lookups

    /** The folder holding message id: the named one first, else any folder of the account. */
    private static Folder folderOf(Account account, String folderName, String id) {
        Folder f = folderName == null ? null : account.folder(folderName);
        if (f != null && f.message(id) != null) {
            return f;
        }
        for (Folder g : account.folders) {
            if (g.message(id) != null) {
                return g;
            }
        }
        return null;
    }

    private static Message findMessage(Account account, String folderName, String id) {
        Folder f = folderOf(account, folderName, id);
        return f == null ? null : f.message(id);
    }

    private static int indexOf(Folder folder, String id) {
        for (int i = 0; i < folder.messages.size(); i++) {
            if (folder.messages.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- XML helpers

    /** The Item/Target/LocURI of a command (for Move, of its Source). */
    private static String targetUri(Element cmd) {
        Element item = child(cmd, "Item");
        Element t = child(item, "Target");
        if (t == null) {
            t = child(item, "Source");
        }
        return text(child(t, "LocURI"));
    }

    /** "./MessageView/m7?q" -> "./MessageView/"; "./ProfileView" as is. */
    private static String root(String uri) {
        String u = stripQuery(uri);
        int slash = u.indexOf('/', 2);
        return slash == -1 ? u : u.substring(0, slash + 1);
    }

    /** "./MessageView/m7?q" -> "m7" */
    private static String name(String uri) {
        String u = stripQuery(uri);
        int slash = u.indexOf('/', 2);
        return slash == -1 ? "" : u.substring(slash + 1);
    }

    private static String stripQuery(String uri) {
        int q = uri.indexOf('?');
        return q == -1 ? uri : uri.substring(0, q);
    }

    private static String queryParam(String uri, String key) {
        int q = uri.indexOf('?');
        if (q == -1) {
            return null;
        }
        for (String p : uri.substring(q + 1).split("&")) {
            if (p.startsWith(key + "=")) {
                return p.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** PropParam name -> text, under e. */
    private static Map<String, String> propParams(Element e) {
        Map<String, String> map = new LinkedHashMap<>();
        if (e != null) {
            org.w3c.dom.NodeList list = e.getElementsByTagName("PropParam");
            for (int i = 0; i < list.getLength(); i++) {
                Element p = (Element) list.item(i);
                map.put(p.getAttribute("name"), text(p));
            }
        }
        return map;
    }

    private static List<String> propParamValues(Element e, String name) {
        List<String> values = new ArrayList<>();
        if (e != null) {
            org.w3c.dom.NodeList list = e.getElementsByTagName("PropParam");
            for (int i = 0; i < list.getLength(); i++) {
                Element p = (Element) list.item(i);
                if (name.equals(p.getAttribute("name"))) {
                    values.add(text(p));
                }
            }
        }
        return values;
    }

    private static List<String[]> recipientList(Element list) {
        List<String[]> out = new ArrayList<>();
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals("Recipient")) {
                String address = ((Element) n).getAttribute("address").trim();
                if (!address.isEmpty()) {
                    String name = text((Element) n);
                    out.add(new String[]{name.equals(address) ? "" : name, address});
                }
            }
        }
        return out;
    }

    /** "" when the text is not Base64. */
    private static String decodeBase64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static Element child(Element e, String name) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The first descendant named name. */
    private static Element find(Element e, String name) {
        if (e == null) {
            return null;
        }
        org.w3c.dom.NodeList list = e.getElementsByTagName(name);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    static String text(Element e) {
        return e == null ? "" : e.getTextContent();
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String el(String tag, String value) {
        return value == null || value.isEmpty() ? "<" + tag + "/>" : "<" + tag + ">" + esc(value) + "</" + tag + ">";
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
