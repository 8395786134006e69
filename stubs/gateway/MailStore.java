/*
 * Stand-in for the mail gateway that can't be had here: the gateway's state (accounts, folders,
 * messages, profiles, the services that serve each domain), held in memory and loaded at start
 * from a small data file (see data.txt for its format).
 */
package gateway;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MailStore {

    /** A service (request path) and the domains whose addresses it serves. */
    public static class Service {
        public String path;
        public String displayName;
        public List<String> domains = new ArrayList<>();
    }

    public static class Account {
        public String address;
        public String password;
        /** Activation code the sign-in must carry as "password/passcode"; null when none. */
        public String passcode;
        public String name;
        public List<Folder> folders = new ArrayList<>();
        /** category -> (entry id -> value) */
        public Map<String, Map<String, String>> profile = new LinkedHashMap<>();
        /** Server settings of a custom POP/IMAP account (ProviderView/Create), else null. */
        public Map<String, String> server;

        public Folder folder(String name) {
            for (Folder f : folders) {
                if (f.name.equalsIgnoreCase(name)) {
                    return f;
                }
            }
            return null;
        }

        public Folder folderOfType(String type) {
            for (Folder f : folders) {
                if (f.type.equals(type)) {
                    return f;
                }
            }
            return null;
        }

        public String profileValue(String category, String id) {
            Map<String, String> entries = profile.get(category);
            return entries == null ? null : entries.get(id);
        }
    }

    public static class Folder {
        public String name;
        /** inbox, outbox, spam, sent, draft, trash, saved or other */
        public String type;
        /** system or user */
        public String function;
        /** Newest first. */
        public List<Message> messages = new ArrayList<>();

        public Message message(String id) {
            for (Message m : messages) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }

        public int unseen() {
            int n = 0;
            for (Message m : messages) {
                if (!m.seen) {
                    n++;
                }
            }
            return n;
        }
    }

    public static class Message {
        public String id;
        public boolean seen;
        public boolean flagged;
        public String date = "";
        public String subject = "";
        public String fromName = "";
        public String fromAddress = "";
        public String replyTo = "";
        /** {name, address} pairs */
        public List<String[]> to = new ArrayList<>();
        public List<String[]> cc = new ArrayList<>();
        public List<String[]> bcc = new ArrayList<>();
        public String body = "";
        public List<AttachmentFile> attachments = new ArrayList<>();

        public int size() {
            int n = body.getBytes(StandardCharsets.UTF_8).length + subject.length();
            for (AttachmentFile a : attachments) {
                n += a.data.length;
            }
            return n;
        }

        /** A copy with a new id, for another folder or mailbox. */
        public Message copy(String newId) {
            Message m = new Message();
            m.id = newId;
            m.seen = seen;
            m.flagged = flagged;
            m.date = date;
            m.subject = subject;
            m.fromName = fromName;
            m.fromAddress = fromAddress;
            m.replyTo = replyTo;
            m.to = new ArrayList<>(to);
            m.cc = new ArrayList<>(cc);
            m.bcc = new ArrayList<>(bcc);
            m.body = body;
            m.attachments = new ArrayList<>(attachments);
            return m;
        }
    }

    public static class AttachmentFile {
        public String name;
        public String mimeType;
        public byte[] data;

        public AttachmentFile(String name, String mimeType, byte[] data) {
            this.name = name;
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    public static final String[][] SYSTEM_FOLDERS = {
            {"Inbox", "inbox"}, {"Sent", "sent"}, {"Drafts", "draft"}, {"Trash", "trash"}};

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final List<Service> services = new ArrayList<>();
    /** Profile entries every account starts with. */
    public final Map<String, Map<String, String>> defaultProfile = new LinkedHashMap<>();
    /** Headers per MailboxView page. */
    public int pageSize = 10;
    /** Text of the SoftwareUpgrade answer ("" = no upgrade). */
    public String upgrade = "";
    private int nextId = 1;
    private final java.util.Set<String> usedIds = new java.util.HashSet<>();

    public MailStore(String dataFile) throws IOException {
        load(new File(dataFile));
    }

    public synchronized String newMessageId() {
        String id;
        do {
            id = "m" + nextId++;
        } while (!usedIds.add(id));
        return id;
    }

    public synchronized Account account(String address) {
        return address == null ? null : accounts.get(address.toLowerCase());
    }

    /** The account whose address is user, or whose address starts with "user@". */
    public synchronized Account findUser(String user) {
        Account a = account(user);
        if (a != null || user == null || user.indexOf('@') != -1) {
            return a;
        }
        for (Account b : accounts.values()) {
            if (b.address.startsWith(user.toLowerCase() + "@")) {
                return b;
            }
        }
        return null;
    }

    /** A new account with the system folders and the default profile. */
    public synchronized Account addAccount(String address, String password, String name) {
        Account a = new Account();
        a.address = address.toLowerCase();
        a.password = password;
        a.name = name == null || name.isEmpty() ? address.substring(0, Math.max(0, address.indexOf('@'))) : name;
        for (String[] f : SYSTEM_FOLDERS) {
            addFolder(a, f[0], f[1], "system");
        }
        for (Map.Entry<String, Map<String, String>> e : defaultProfile.entrySet()) {
            a.profile.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        accounts.put(a.address, a);
        return a;
    }

    public static Folder addFolder(Account a, String name, String type, String function) {
        Folder f = new Folder();
        f.name = name;
        f.type = type;
        f.function = function;
        a.folders.add(f);
        return f;
    }

    /** The service whose domains hold the address's domain, else null. */
    public synchronized Service serviceFor(String address) {
        String domain = address.substring(address.indexOf('@') + 1).toLowerCase();
        for (Service s : services) {
            if (s.domains.contains(domain)) {
                return s;
            }
        }
        return null;
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** "Name <addr>" or "addr" -> {name, address} */
    static String[] parseAddress(String s) {
        s = s.trim();
        int lt = s.indexOf('<');
        if (lt == -1) {
            return new String[]{"", s};
        }
        return new String[]{s.substring(0, lt).trim(), s.substring(lt + 1, s.indexOf('>', lt)).trim()};
    }

    private static List<String[]> parseAddresses(String s) {
        List<String[]> list = new ArrayList<>();
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(parseAddress(part));
            }
        }
        return list;
    }

    private void load(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        Account account = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1].trim() : "";
            switch (w[0]) {
                case "page":
                    pageSize = Integer.parseInt(rest);
                    break;
                case "upgrade":
                    upgrade = rest;
                    break;
                case "service": {
                    String[] p = rest.split("\\s+", 3);
                    Service s = new Service();
                    s.path = p[0];
                    for (String d : p[1].split(",")) {
                        s.domains.add(d.toLowerCase());
                    }
                    s.displayName = p.length > 2 ? p[2] : p[0];
                    services.add(s);
                    break;
                }
                case "profile": {
                    String[] p = rest.split("\\s+", 3);
                    Map<String, Map<String, String>> target = account == null ? defaultProfile : account.profile;
                    target.computeIfAbsent(p[0], k -> new LinkedHashMap<>()).put(p[1], p.length > 2 ? p[2] : "");
                    break;
                }
                case "account": {
                    String[] p = rest.split("\\s+", 3);
                    account = addAccount(p[0], p[1], p.length > 2 ? p[2] : null);
                    break;
                }
                case "passcode":
                    account.passcode = rest;
                    break;
                case "folder":
                    addFolder(account, rest, "other", "user");
                    break;
                case "message":
                    i = loadMessage(lines, i + 1, account, account.folder(rest), dir) - 1;
                    break;
                default:
                    throw new IOException(file + ":" + (i + 1) + ": unknown line: " + line);
            }
        }
    }

    /** Reads the lines of one message up to its body's closing "."; returns the next line index. */
    private int loadMessage(List<String> lines, int i, Account account, Folder folder, File dir)
            throws IOException {
        Message m = new Message();
        m.id = null;
        m.date = now();
        for (; i < lines.size(); i++) {
            String line = lines.get(i);
            String[] w = line.trim().split("\\s+", 2);
            String rest = w.length > 1 ? w[1].trim() : "";
            if (w[0].equals("body")) {
                StringBuilder body = new StringBuilder();
                for (i++; i < lines.size() && !lines.get(i).equals("."); i++) {
                    body.append(body.length() == 0 ? "" : "\n").append(lines.get(i));
                }
                m.body = body.toString();
                i++;
                break;
            }
            switch (w[0]) {
                case "id": m.id = rest; usedIds.add(rest); break;
                case "seen": m.seen = Boolean.parseBoolean(rest); break;
                case "flag": m.flagged = Boolean.parseBoolean(rest); break;
                case "date": m.date = rest; break;
                case "subject": m.subject = rest; break;
                case "from": {
                    String[] a = parseAddress(rest);
                    m.fromName = a[0];
                    m.fromAddress = a[1];
                    break;
                }
                case "replyto": m.replyTo = parseAddress(rest)[1]; break;
                case "to": m.to = parseAddresses(rest); break;
                case "cc": m.cc = parseAddresses(rest); break;
                case "attach": {
                    String[] p = rest.split("\\s+", 2);
                    byte[] data = Files.readAllBytes(new File(dir, p[0]).toPath());
                    m.attachments.add(new AttachmentFile(new File(p[0]).getName(),
                            p.length > 1 ? p[1] : "application/octet-stream", data));
                    break;
                }
                default:
                    throw new IOException("message line not understood: " + line);
            }
        }
        if (m.id == null) {
            m.id = newMessageId();
        }
        // The file lists messages oldest first; folders hold them newest first.
        folder.messages.add(0, m);
        return i;
    }
}
