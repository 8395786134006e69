package emailapp.cache;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

/** Messages come back from the built language file (target/classes/lang.xx) as the screens show them. */
public class LanguageFileTest {

    @Test
    public void messagesWithOneAndSeveralArgumentsAndLineBreaks() {
        // MailboxScreen's delete-account question, TextPager's page count, the setup hint
        assertEquals("Delete the account ann@example.org?",
                ResourceManager.getFormattedMessage(174, new String[] {"ann@example.org"}));
        assertEquals("2 / 5", ResourceManager.getFormattedMessage(322, new String[] {"2", "5"}));
        assertEquals("Replace a with b?", ResourceManager.getFormattedMessage(187, new String[] {"a", "b"}));
        // a backslash and an "n" in an argument stay as given
        assertEquals("Replace C:\\new with b?", ResourceManager.getFormattedMessage(187, new String[] {"C:\\new", "b"}));
        String hint = ResourceManager.getMessage(124);
        assertEquals(hint, 3, hint.split("\n").length);
        // the last id of the table, whose text lies furthest into the file
        assertEquals("Outgoing mail", ResourceManager.getMessage(543));
    }

    @Test
    public void anUnusedIdIsEmptyAndAnIdPastTheTableGivesErr() throws Exception {
        assertEquals("", ResourceManager.getMessage(2));
        // in a ResourceManager of its own: a failed read leaves its shared stream at the end
        Class rm = isolated(false);
        assertEquals("Err", rm.getMethod("getMessage", int.class).invoke(null, 30000));
    }

    @Test
    public void withoutALanguageFileEveryMessageIsNoLang() throws Exception {
        Class rm = isolated(true);
        assertEquals("NoLang", rm.getMethod("getMessage", int.class).invoke(null, 174));
        assertEquals("NoLang", rm.getMethod("getFormattedMessage", int.class, String[].class)
                .invoke(null, 174, new String[] {"x"}));
    }

    /** A fresh ResourceManager class, with its own class loader that finds no /lang.* when hideLang. */
    private Class isolated(final boolean hideLang) throws Exception {
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(ResourceManager.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                Class c = findLoadedClass(name);
                if (c == null) {
                    byte[] b = read(getParent().getResourceAsStream(name.replace('.', '/') + ".class"));
                    c = defineClass(name, b, 0, b.length);
                }
                return c;
            }

            public URL getResource(String name) {
                return hideLang && name.startsWith("lang.") ? null : super.getResource(name);
            }
        };
        return loader.loadClass(ResourceManager.class.getName());
    }

    static byte[] read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
