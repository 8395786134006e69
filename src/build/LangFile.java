import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Build step: writes the binary language file that ResourceManager.readLocalizedString reads.
 * Input: one line "id<TAB>text" per message id, ids 0..n-1 in order ("\n" stays as written).
 * Output: n big-endian unsigned 16-bit offsets from the start of the file, then each text in
 * DataOutput.writeUTF form.
 * Usage: java LangFile.java src/main/lang/lang.txt target/classes/lang.xx
 */
public class LangFile {
    public static void main(String[] args) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8);
        int n = lines.size();
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        DataOutputStream textOut = new DataOutputStream(texts);
        int[] offsets = new int[n];
        for (int i = 0; i < n; i++) {
            String line = lines.get(i);
            int tab = line.indexOf('\t');
            if (tab < 0 || Integer.parseInt(line.substring(0, tab)) != i) {
                throw new IOException("line " + (i + 1) + ": expected id " + i);
            }
            offsets[i] = 2 * n + texts.size();
            if (offsets[i] > 0xFFFF) {
                throw new IOException("id " + i + " starts beyond 65535");
            }
            textOut.writeUTF(line.substring(tab + 1));
        }
        Files.createDirectories(Paths.get(args[1]).toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]))) {
            for (int i = 0; i < n; i++) {
                out.writeShort(offsets[i]);
            }
            texts.writeTo(out);
        }
    }
}
