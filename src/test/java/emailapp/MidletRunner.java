package emailapp;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import emailapp.listener.AbstractMidletApp;
import emailapp.ui.BaseItem;
import emailapp.ui.FormItem;
import emailapp.ui.ItemScreen;
import emailapp.ui.LabelItem;
import emailapp.ui.ScreenManager;
import gateway.MailGateway;

/**
 * Starts the MIDlet in MicroEmulator (headless, in this JVM) as the README's start command does, against the
 * stand-in gateway on port 443, and drives it with keys like a user. One start per JVM: surefire forks one per
 * test class.
 */
public final class MidletRunner {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static MailGateway gateway;
    public static File home;

    /** A condition polled by waitFor. */
    public abstract static class Condition {
        public abstract boolean holds() throws Exception;
    }

    public static synchronized void start() throws Exception {
        if (gateway != null) {
            return;
        }
        File target = new File("target").getAbsoluteFile();
        home = new File(target, "test-home-" + System.currentTimeMillis());
        new File(home, ".microemulator/filesystem/root1/photos").mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("fileconn.dir.photos", "file:///root1/photos/");
        System.setProperty("pim.file", new File(home, "contacts.txt").getPath());
        File keys = new File(target, "test-gateway.jks");
        File trust = new File(target, "test-trust.jks");
        if (!trust.exists()) {
            File cert = new File(target, "test-gateway.crt");
            keytool("-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=mail-prod.example", "-ext", "SAN=dns:mail-prod.example",
                    "-keystore", keys.getPath(), "-storepass", "changeit", "-keypass", "changeit");
            keytool("-exportcert", "-alias", "gateway", "-keystore", keys.getPath(), "-storepass", "changeit",
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "gateway", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storepass", "changeit");
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        gateway = new MailGateway(443, keys.getPath(), "changeit", "stubs/gateway/data.txt", "stubs/gateway/cds");
        gateway.start();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", "src/main/jad/MobileClient.jad",
                "com.oz.mobile.email.application.MobileClient"});
        waitFor("the first screen", new Condition() {
            public boolean holds() {
                return screen() != null && screen().getFirstItem() != null;
            }
        });
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            if (c.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    System.err.println(t.getKey() + " " + java.util.Arrays.toString(t.getValue()));
                }
                throw new AssertionError("timed out waiting for " + what + "; screen shows " + texts());
            }
            Thread.sleep(50);
        }
    }

    /** Waits until the current screen shows a line containing text. */
    public static void waitForText(final String text) throws Exception {
        waitFor("\"" + text + "\"", new Condition() {
            public boolean holds() {
                return find(text) != null;
            }
        });
    }

    /** The ItemScreen on the display, or null. */
    public static ItemScreen screen() {
        Object s = ScreenManager.getCurrent();
        return s instanceof ItemScreen ? (ItemScreen) s : null;
    }

    public static String text(BaseItem item) {
        String s = null;
        if (item instanceof LabelItem) {
            s = ((LabelItem) item).getText();
        } else if (item instanceof FormItem) {
            s = ((FormItem) item).getTextValue();
        }
        return s == null ? "" : s;
    }

    /** The texts of the current screen's items, in order. */
    public static String texts() {
        StringBuffer sb = new StringBuffer();
        ItemScreen s = screen();
        for (BaseItem i = s == null ? null : s.getFirstItem(); i != null; i = i.getParent()) {
            sb.append('[').append(text(i).length() > 0 ? text(i) : i.getClass().getName()).append(']');
        }
        return sb.toString();
    }

    /** The first item of the current screen whose text contains text, or null. */
    public static BaseItem find(String text) {
        ItemScreen s = screen();
        for (BaseItem i = s == null ? null : s.getFirstItem(); i != null; i = i.getParent()) {
            if (text(i).indexOf(text) >= 0) {
                return i;
            }
        }
        return null;
    }

    /** Presses and releases a key on the display, as the phone's keypad does. */
    public static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
    }

    /** Moves the focus with the down (or up) key to the item showing text, then presses fire. */
    public static void select(String text) throws Exception {
        waitForText(text);
        focus(find(text));
        key(FIRE);
    }

    /** Moves the focus with the arrow keys until item has it. */
    public static void focus(BaseItem item) throws Exception {
        ItemScreen s = screen();
        for (int n = 0; n < 60 && s.getFocusedItem() != item; n++) {
            key(DOWN);
        }
        for (int n = 0; n < 60 && s.getFocusedItem() != item; n++) {
            key(UP);
        }
        if (s.getFocusedItem() != item) {
            throw new AssertionError("cannot reach " + text(item) + " on " + texts());
        }
    }

    /** Opens the left-softkey menu and picks the entry labelled label. */
    public static void menu(String label) throws Exception {
        key(LEFT_SOFT);
        select(label);
    }

    /** Types text into the edit field at the focus (replacing what it holds), as the phone's editor hands it back. */
    public static void type(BaseItem field, String text) throws Exception {
        focus(field);
        ((FormItem) field).setText(text);
    }

    /** Signs in as ann@example.org and waits for her Inbox. */
    public static void signInAsAnn() throws Exception {
        signIn("ann@example.org", "secret");
        waitForText("Bob Builder");
    }

    /** The form field of the current screen whose title contains title, or null. */
    public static FormItem field(String title) throws Exception {
        java.lang.reflect.Field f = FormItem.class.getDeclaredField("title");
        f.setAccessible(true);
        ItemScreen s = screen();
        for (BaseItem i = s == null ? null : s.getFirstItem(); i != null; i = i.getParent()) {
            if (i instanceof FormItem && f.get(i) != null && ((String) f.get(i)).indexOf(title) >= 0) {
                return (FormItem) i;
            }
        }
        return null;
    }

    /**
     * Signs in from the home screen as a new user does: the Gmail provider row, "Other domain", address and password,
     * Sign in; waits for the Inbox list. (The first pick of a provider shows the one-time help page: Back, pick again.)
     */
    public static void signIn(String address, String password) throws Exception {
        select("Gmail");
        waitFor("the domain list or the help page", new Condition() {
            public boolean holds() {
                return find("Select domain") != null || find("Select your e-mail") != null;
            }
        });
        if (find("Select domain") == null) {
            key(RIGHT_SOFT);
            select("Gmail");
        }
        select("Other domain");
        waitFor("the sign-in form", new Condition() {
            public boolean holds() throws Exception {
                return field("Password") != null;
            }
        });
        type(field("E-mail address"), address);
        type(field("Password"), password);
        key(FIRE);
        waitForText("Inbox");
    }

    /** Waits until the current screen has the form field titled title, and returns it. */
    public static FormItem waitForField(final String title) throws Exception {
        waitFor("the field " + title, new Condition() {
            public boolean holds() throws Exception {
                return field(title) != null;
            }
        });
        return field(title);
    }

    /** Waits until the server holds a message with this subject in the folder, and returns the newest such one (the list is newest first). */
    public static gateway.MailStore.Message waitForMessage(final String address, final String folder,
            final String subject) throws Exception {
        final gateway.MailStore.Message[] found = new gateway.MailStore.Message[1];
        waitFor(subject + " in " + address + "/" + folder, new Condition() {
            public boolean holds() {
                for (gateway.MailStore.Message m : gateway.getMessages(address, folder)) {
                    if (found[0] == null && subject.equals(m.subject)) {
                        found[0] = m;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Presses the command labelled label on the native LCDUI screen (Form, List) the display shows. */
    public static void command(final String label) throws Exception {
        final java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        final javax.microedition.lcdui.Command[] found = new javax.microedition.lcdui.Command[1];
        waitFor("the native command " + label, new Condition() {
            public boolean holds() throws Exception {
                javax.microedition.lcdui.Displayable d = display().getCurrent();
                for (Object c : d == null ? new java.util.Vector() : (java.util.Vector) m.invoke(d)) {
                    if (label.equals(((javax.microedition.lcdui.Command) c).getLabel())) {
                        found[0] = (javax.microedition.lcdui.Command) c;
                    }
                }
                return found[0] != null;
            }
        });
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(found[0], display().getCurrent());
        Thread.sleep(100);
    }

    /** The item of the native form on the display (the compose form) whose label contains label; waits for it. */
    public static javax.microedition.lcdui.Item formItem(final String label) throws Exception {
        final javax.microedition.lcdui.Item[] found = new javax.microedition.lcdui.Item[1];
        waitFor("the form item " + label, new Condition() {
            public boolean holds() {
                javax.microedition.lcdui.Displayable d = display().getCurrent();
                for (int i = 0; d instanceof javax.microedition.lcdui.Form && i < ((javax.microedition.lcdui.Form) d).size(); i++) {
                    javax.microedition.lcdui.Item item = ((javax.microedition.lcdui.Form) d).get(i);
                    if (item.getLabel() != null && item.getLabel().indexOf(label) >= 0) {
                        found[0] = item;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** The text of the native form's text field labelled label. */
    public static String formText(String label) throws Exception {
        return ((javax.microedition.lcdui.TextField) formItem(label)).getString();
    }

    /** Moves the focus of the native form to item with the arrow keys, so its commands are offered. */
    public static void formFocus(javax.microedition.lcdui.Item item) throws Exception {
        java.lang.reflect.Method m = javax.microedition.lcdui.Item.class.getDeclaredMethod("hasFocus");
        m.setAccessible(true);
        for (int n = 0; n < 40 && !((Boolean) m.invoke(item)).booleanValue(); n++) {
            key(DOWN);
        }
        for (int n = 0; n < 40 && !((Boolean) m.invoke(item)).booleanValue(); n++) {
            key(UP);
        }
        if (!((Boolean) m.invoke(item)).booleanValue()) {
            throw new AssertionError("cannot reach the form item " + item.getLabel());
        }
    }

    /**
     * Presses the command labelled label of a native form item, as the phone's menu does for the item at the focus
     * (MicroEmulator lets no CustomItem, such as an attachment row, take the focus).
     */
    public static void itemCommand(javax.microedition.lcdui.Item item, String label) throws Exception {
        java.lang.reflect.Field commands = javax.microedition.lcdui.Item.class.getDeclaredField("commands");
        java.lang.reflect.Field listener = javax.microedition.lcdui.Item.class.getDeclaredField("commandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (java.util.Vector) commands.get(item)) {
            if (label.equals(((javax.microedition.lcdui.Command) c).getLabel())) {
                ((javax.microedition.lcdui.ItemCommandListener) listener.get(item))
                        .commandAction((javax.microedition.lcdui.Command) c, item);
                Thread.sleep(100);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on the form item " + item);
    }

    /** Types text into the native form's text field labelled label (replacing what it holds), as the phone's editor hands it back. */
    public static void formType(String label, String text) throws Exception {
        javax.microedition.lcdui.TextField f = (javax.microedition.lcdui.TextField) formItem(label);
        formFocus(f);
        f.setString(text);
    }

    /** Types address and password into the sign-in form on screen and presses Sign in (no wait for the answer). */
    public static void signInWith(String address, String password) throws Exception {
        type(waitForField("E-mail address"), address);
        type(field("Password"), password);
        select("Sign in");
    }

    /** Waits for the check box of the current screen whose (only) entry is label; the entries are private. */
    public static FormItem choice(final String label) throws Exception {
        final java.lang.reflect.Field f = FormItem.class.getDeclaredField("choices");
        f.setAccessible(true);
        final FormItem[] found = new FormItem[1];
        waitFor("the check box " + label, new Condition() {
            public boolean holds() throws Exception {
                ItemScreen s = screen();
                for (BaseItem i = s == null ? null : s.getFirstItem(); i != null; i = i.getParent()) {
                    if (i instanceof FormItem && f.get(i) != null && ((String[]) f.get(i))[0].equals(label)) {
                        found[0] = (FormItem) i;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Whether a list row is drawn in the bold font (unread). */
    public static boolean bold(BaseItem row) throws Exception {
        java.lang.reflect.Field f = FormItem.class.getDeclaredField("labelFont");
        f.setAccessible(true);
        javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) f.get(row);
        return font != null && font.isBold();
    }

    public static Display display() {
        return AbstractMidletApp.instance.display;
    }

    /** Whether the server holds ann's Inbox message id as seen; null when it is not in her Inbox. */
    public static Boolean seen(String id) {
        for (gateway.MailStore.Message m : gateway.getMessages("ann@example.org", "Inbox")) {
            if (m.id.equals(id)) {
                return Boolean.valueOf(m.seen);
            }
        }
        return null;
    }
}
