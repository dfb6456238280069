/*
 * These tests cover the Prepare tool's usage text, its refusal to run without the companion
 * allowlist table, the per-file transform recipes, ZIP member extraction checked against allowlist
 * rows, and the checks on the profile folder. Helpers turn strings into ISO-8859-1 bytes, build
 * rows, and build in-memory ZIPs. Refusals are matched by the prefix of an IOException message.
 * Tests that redirect System.out or create a file beside the compiled classes restore them in
 * finally blocks.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PrepareTest {
    /**
     * JUnit injects a fresh temporary directory for each test method.
     */
    @TempDir Path tmp;

    /**
     * ISO-8859-1 maps each char below 256 to exactly one byte, so expected byte arrays line up
     * with the text character for character.
     */
    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Input and output hashes are empty and the size is 0, so these rows suit transform only,
     * where key, mode, eol and args matter.
     */
    static Prepare.Row row(String key, String mode, String eol, String args) {
        return new Prepare.Row(key, "", "", 0, mode, eol, args);
    }

    /**
     * Decodes with the same charset as bytes, so the result compares as a string without any lossy
     * mapping.
     */
    static String transform(String key, String mode, String args, String text) throws IOException {
        return new String(Prepare.transform(row(key, mode, "lf", args), bytes(text)), StandardCharsets.ISO_8859_1);
    }

    /**
     * Only the message prefix is checked, so any detail the code appends after it does not break
     * the test.
     */
    static void refuses(String message, Executable call) {
        assertTrue(assertThrows(IOException.class, call).getMessage().startsWith(message));
    }

    // Entry names and contents, alternating.
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Steps by two over name/content pairs, so an odd argument count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(bytes(entries[i + 1]));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    @Test
    void helpPrintsUsage() {
        // Saved before the redirect so the finally block can restore stdout even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Prepare.main(new String[] {"--help"});
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().startsWith("Usage: java -jar prepare.jar fresh|repair <official ZIP>"));
    }

    @Test
    void runStopsWithoutThePinnedTable() throws Exception {
        // Resolves allowlist.tsv beside the directory or jar that Prepare was loaded from.
        Path table = Path.of(Prepare.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolveSibling("allowlist.tsv");
        // Skips instead of failing when a real table exists, because this test deletes the table
        // it writes.
        Assumptions.assumeFalse(Files.exists(table), "a real allowlist.tsv is in place");
        for (boolean fresh : new boolean[] {true, false}) {
            refuses("Extract ALL companion files together: allowlist.tsv is missing",
                    () -> Prepare.run(tmp.resolve("a.zip"), tmp, fresh));
        }
        // A header-only table is present but not the pinned one, so run stops on the hash check
        // rather than on the missing file.
        Files.writeString(table, "path\tinput_sha256\toutput_sha256\tinput_bytes\tmode\teol\targs\n");
        try {
            refuses("Companion allowlist SHA-256 mismatch", () -> Prepare.run(tmp.resolve("a.zip"), tmp, true));
        } finally {
            Files.delete(table);
        }
    }

    @Test
    void transformRecipes() throws IOException {
        // Bare LF becomes CRLF while an existing CRLF stays single: "a\nb\r\nc\n" gives
        // "a\r\nb\r\nc\r\n".
        assertArrayEquals(bytes("a\r\nb\r\nc\r\n"), Prepare.transform(
                row(Prepare.CHAPTER + "a.snbt", "eol", "crlf", ""), bytes("a\nb\r\nc\n")));

        String ars = Prepare.CHAPTER + "ars_nouveau.snbt";
        // The result fits reading args as a line count of 4 followed by start:length slices: 3:1
        // gives d, 1:2 gives b and c, and 0:1 gives a.
        assertEquals("d\nb\nc\na\n", transform(ars, "line_permutation", "4,3:1,1:2,0:1", "a\nb\nc\nd\n"));
        // The slices 0:2 and 1:3 both include line b.
        refuses("Duplicate quest line", () -> transform(ars, "line_permutation", "4,0:2,1:3", "a\nb\nc\nd\n"));
        // The single slice 0:3 leaves line d unused.
        refuses("Incomplete quest permutation", () -> transform(ars, "line_permutation", "4,0:3", "a\nb\nc\nd\n"));

        String mi = Prepare.CHAPTER + "mi_electric_age.snbt";
        String miText = "{\n\tid: \"modern_industrialization:sulfuric_acid_bucket\"\n"
                + "\tid: \"modern_industrialization:crude_oil_bucket\"\n}\n";
        // With args 1,2 the sulfuric acid ID becomes a mekanism ID and crude oil becomes a
        // pneumaticcraft ID; args 2,1 are refused.
        assertEquals("{\n\tid: \"mekanism:sulfuric_acid_bucket\"\n\tid: \"pneumaticcraft:oil_bucket\"\n}\n",
                transform(mi, "item_ids", "1,2", miText));
        refuses("Wrong anchored quest item ID", () -> transform(mi, "item_ids", "2,1", miText));
        String pneumatic = Prepare.CHAPTER + "pneumaticcraft.snbt";
        String diesel = "id: \"pneumaticcraft:diesel_bucket\"";
        // In this chapter the mapping runs the other way, from pneumaticcraft diesel to
        // modern_industrialization. A line that holds the ID twice is refused.
        assertEquals("x\nid: \"modern_industrialization:diesel_bucket\"\n",
                transform(pneumatic, "item_ids", "1", "x\n" + diesel + "\n"));
        refuses("Wrong anchored quest item ID",
                () -> transform(pneumatic, "item_ids", "0", diesel + " " + diesel + "\n"));

        // The id becomes ftbquests:missing_item, and the original ID moves into a components block
        // inserted above count, one tab deeper.
        assertEquals("\titem: {\n\t\tcomponents: {\n\t\t\t\"ftbquests:missing_item\": \"oathboundrelics:oathbound_relic\"\n"
                        + "\t\t}\n\t\tcount: 1\n\t\tid: \"ftbquests:missing_item\"\n\t}\n",
                transform(Prepare.CHAPTER + "welcome.snbt", "missing_item_representation", "2",
                        "\titem: {\n\t\tcount: 1\n\t\tid: \"oathboundrelics:oathbound_relic\"\n\t}\n"));

        // Unknown modes are refused instead of being passed through.
        refuses("Unexpected transform mode", () -> transform(ars, "sort", "", "a\n"));
    }

    @Test
    void readMembersTakesOnlyExactAllowlistedEntries() throws IOException {
        String quest = Prepare.CHAPTER + "a.snbt";
        List<Prepare.Row> rows = List.of(
                new Prepare.Row("config/xaerohud.txt", Prepare.sha(bytes("hud")), Prepare.sha(bytes("hud")), 3,
                        "copy", "", ""),
                new Prepare.Row(quest, Prepare.sha(bytes("q\n")), Prepare.sha(bytes("q\r\n")), 2, "eol", "crlf", ""));
        // The overrides/ prefix is stripped from entry names. mods.txt has no row, so it is
        // ignored.
        Map<String, byte[]> members = Prepare.readMembers(zip("overrides/config/xaerohud.txt", "hud",
                "overrides/" + quest, "q\n", "overrides/mods.txt", "not allowlisted"), rows);
        assertEquals(Set.of("config/xaerohud.txt", quest), members.keySet());
        // The stored value is the transformed output, not the raw entry bytes.
        assertArrayEquals(bytes("q\r\n"), members.get(quest));

        // "HUD" hashes differently from the row's input hash for "hud".
        refuses("Wrong official member content", () -> Prepare.readMembers(
                zip("overrides/config/xaerohud.txt", "HUD", "overrides/" + quest, "q\n"), rows));
        // Names that differ only in case count as duplicates.
        refuses("Ambiguous or duplicate ZIP entry", () -> Prepare.readMembers(
                zip("overrides/Mods.txt", "", "overrides/mods.txt", ""), rows));
        // Parent traversal, a reserved Windows device name and a trailing dot are all refused.
        for (String unsafe : new String[] {"overrides/../x.txt", "overrides/CON.txt", "overrides/x."}) {
            refuses("Unsafe relative name", () -> Prepare.readMembers(zip(unsafe, ""), rows));
        }
        // Every row needs its entry, so a ZIP lacking the quest file is refused.
        refuses("Missing exact allowlist ZIP entries", () -> Prepare.readMembers(
                zip("overrides/config/xaerohud.txt", "hud"), rows));
    }

    @Test
    void folderRules() throws IOException {
        Path real = Files.createDirectory(tmp.resolve("real"));
        Path link = Files.createSymbolicLink(tmp.resolve("link"), real);
        assertEquals(real, Prepare.profile(real));
        // A symbolic link is refused even though it points at a real directory.
        refuses("Expected an ordinary directory", () -> Prepare.profile(link));

        // With false no parent folders are created; with true the missing parents are made.
        Path target = Prepare.dest(real, "a/b/c.txt", false);
        assertEquals(real.resolve("a/b/c.txt"), target);
        assertFalse(Files.exists(real.resolve("a")));
        assertEquals(target, Prepare.dest(real, "a/b/c.txt", true));
        assertTrue(Files.isDirectory(real.resolve("a/b")));
        refuses("Destination escaped profile", () -> Prepare.dest(real, "../c.txt", true));

        Prepare.Row row = new Prepare.Row("a/b/c.txt", "", Prepare.sha(bytes("c")), 1, "copy", "", "");
        // A missing file reports false and a hash match reports true. Differing content raises an
        // error instead of being overwritten.
        assertFalse(Prepare.present(target, row));
        Files.writeString(target, "c");
        assertTrue(Prepare.present(target, row));
        Files.writeString(target, "other");
        refuses("Existing file does not match .31", () -> Prepare.present(target, row));

        // Listed paths need not exist, since a/d.txt is absent. Any unlisted entry is refused and
        // named by its relative path.
        Prepare.freshTree(real, real, Set.of("a/b/c.txt", "a/d.txt"), Set.of("a", "a/b"));
        Files.createFile(real.resolve("a/e.txt"));
        refuses("FRESH needs an empty or seed-only folder; unrelated entry: a/e.txt",
                () -> Prepare.freshTree(real, real, Set.of("a/b/c.txt"), Set.of("a", "a/b")));
    }
}
