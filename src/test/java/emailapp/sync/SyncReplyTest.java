package emailapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import emailapp.MidletRunner;
import emailapp.cache.BrandingCache;
import emailapp.cache.ResourceCache;
import emailapp.cache2.EntryStore;
import emailapp.display.MainController;
import emailapp.prefs.Account2;
import emailapp.prefs.AccountManager;
import emailapp.prefs.MailDetails;
import emailapp.multipart.MultipartReader;
import emailapp.multipart.ReadBuffer;
import emailapp.multipart.ResponseHandler;
import emailapp.protocol.WbxmlCodec;
import emailapp.sync2.SyncMessage;
import emailapp.util.EmailUtils;

/** Requests through the codec, and replies through SyncRequest and the controller, as the program joins them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncReplyTest {
    static final String[] HEADER = {"s1", "generic", "", "YW5uOnNlY3JldA==", "dev1", "", ""};
    static int account;

    @BeforeClass
    public static void start() throws Exception {
        MidletRunner.start();
        // the home screen, once the start-up branding check is over
        MidletRunner.waitForText("Gmail");
    }

    @Test
    public void a_requestsGoThroughTheCodecAndBackUnchanged() {
        Attachment send = Attachment.newSendRequest(SyncRequest.COMMAND_DELETE, null, HEADER, "Inbox", "m7", "", "",
                "Grüße & <tags> \"quoted\"", "Ann", "ann@example.org", new String[] {"Bob"},
                new String[] {"bob@example.net"}, new String[] {"carl@example.net"}, null, "2026-12-17 10:30",
                "Line one\nline two: 100% € ½", "");
        Attachment move = Attachment.newMove(null, HEADER, "Inbox", "", "Work", "", "m7", "");
        Attachment get = Attachment.newAccountGet(null, HEADER);
        String xml = EmailUtils.decodeBytes(Attachment.encode(new Attachment[] {send, move, get}));
        assertTrue(xml, xml.indexOf("<Put>") > 0 && xml.indexOf("<Move>") > 0 && xml.indexOf("./AccountView/") > 0);
        byte[] wire = new WbxmlCodec().encode(xml, 0);
        assertTrue(wire.length < xml.length());
        assertEquals(xml, new WbxmlCodec().decode(wire));
    }

    /** ann signs in (header 200): the folder list and the Inbox headers reach the model and the screen. */
    @Test
    public void b_resultsRepliesFillFoldersAndHeaders() throws Exception {
        int provider = -1;
        for (int id = 0; id < 32 && provider < 0; id++) {
            String[] row = AccountManager.getProviderRow(id);
            if (row != null && row[1].endsWith("/generic")) {
                provider = id;
            }
        }
        account = AccountManager.addAccount(provider, "ann@example.org", "ann@example.org", "secret", true,
                "ann@example.org", "", -1, "ann@example.org", "all", "");
        AccountManager.setAccountField(account, 6, "secret", true);
        AccountManager.setCurrentAccountIndex(account);
        MainController.instance2.screen.login(account, null, "Connecting", false, null);
        // the mail list shows each message's sender
        MidletRunner.waitForText("Example Mail");

        SyncRequest sync = sync();
        assertNotNull(sync.getFolderIndex().getFolder("Work"));
        Account2 inbox = sync.getFolderIndex().getInbox();
        MailDetails rows = inbox.getDetails();
        assertTrue(rows.count >= 2);
        String subjects = "";
        for (int i = 0; i < rows.count; i++) {
            subjects += rows.subjects[i] + "|";
        }
        assertTrue(subjects, subjects.indexOf("Welcome to your mailbox|") >= 0);
    }

    @Test
    public void c_status212StoresTheRetryTime() {
        long now = System.currentTimeMillis();
        reply(header(sync().getName(), "212", "<Item><Data><Anchor><Next>30</Next></Anchor></Data></Item>"));
        assertEquals("1", AccountManager.getAccountField(account, 18));
        long retry = Long.parseLong(AccountManager.getAccountField(account, 16));
        assertTrue(retry >= now + 30000 && retry < now + 40000);
    }

    @Test
    public void d_aWrongSessionIdIsRefused() throws Exception {
        String folder = AccountManager.getAccountField(account, 15);
        reply(header("another-session", "200", ""));
        MidletRunner.waitForText(emailapp.cache.ResourceManager.getMessage(231).substring(0, 15));
        assertEquals(folder, AccountManager.getAccountField(account, 15));
    }

    @Test
    public void e_status401AsksForTheUserAgain() throws Exception {
        reply(header(sync().getName(), "401", ""));
        assertEquals("0", AccountManager.getAccountField(account, 18));
        assertTrue(Long.parseLong(AccountManager.getAccountField(account, 16)) < System.currentTimeMillis());
        MidletRunner.waitForText(SyncMessage.statusText((short) 401).substring(0, 15));
    }

    /** A bundle answer of two parts, config.xml changed (200) and colors.xml current (304), as the transport parses it. */
    @Test
    public void f_aBrandingBundleUpdatesTheCache() throws Exception {
        ResourceCache cache = ResourceCache.instance;
        String config = "/email/data/config.xml", colors = "/email/data/colors.xml";
        String colorsTag = cache.getString(colors);
        String newConfig = new String(cache.loadBytes(config), "UTF-8") + "<!-- v2 -->";
        String body = "--b1\r\nX-Oz-Requestbundle-Uri: " + config + "\r\nX-Oz-Requestbundle-Status: 200 OK\r\n"
                + "ETag: tag-v2\r\nX-Oz-Content-Length: " + newConfig.getBytes("UTF-8").length + "\r\n\r\n" + newConfig
                + "\r\n--b1\r\nX-Oz-Requestbundle-Uri: " + colors + "\r\nX-Oz-Requestbundle-Status: 304 Not Modified\r\n"
                + "ETag: " + colorsTag + "\r\nX-Oz-Content-Length: 0\r\n\r\n\r\n--b1--\r\n";
        byte[] bytes = body.getBytes("UTF-8");
        String http = "HTTP/1.1 200 OK\r\nContent-Type: multipart/mixed; boundary=b1\r\nContent-Length: " + bytes.length
                + "\r\n\r\n";
        ReadBuffer buffer = new ReadBuffer();
        buffer.data = (http + body).getBytes("UTF-8");
        buffer.limit = buffer.data.length;
        Integer key = new Integer(900);
        Object reply = new ResponseHandler(new MultipartReader(BrandingCache.instance, key)).parse(buffer);
        BrandingCache.instance.onComplete(1, null, (EntryStore) reply, key, null);

        assertEquals("tag-v2", cache.getString(config));
        assertEquals(colorsTag, cache.getString(colors));
        assertTrue(cache.commit());
        assertEquals(newConfig, new String(cache.loadBytes(config), "UTF-8"));
    }

    static SyncRequest sync() {
        return (SyncRequest) MainController.instance2.screen.getCurrentForm();
    }

    static String header(String session, String status, String extra) {
        return "<SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD><VerProto>SyncML/1.2</VerProto>"
                + "<SessionID>" + session + "</SessionID><MsgID>100</MsgID><Target><LocURI></LocURI></Target>"
                + "<Source><LocURI>/email/generic?sid=x1</LocURI></Source></SyncHdr><SyncBody><Status><CmdID>1</CmdID>"
                + "<MsgRef>100</MsgRef><CmdRef>0</CmdRef><Cmd>SyncHdr</Cmd><Data>" + status + "</Data>" + extra
                + "</Status></SyncBody></SyncML>";
    }

    /** Hands a reply to a profile request (tag 25: no follow-up request) to the session as the transfer does. */
    static void reply(String xml) {
        Attachment request = Attachment.newProfileGet(null, sync().listFolders());
        sync().dispatchCommand(0, "", new SyncMessage(xml, new Attachment[] {request}), new Short((short) 25), null);
    }
}
