/*
 * Rebuilds a fixed set of configuration files in a game or server folder from a pinned archive,
 * driven by a hash-checked tab-separated allowlist. run loads and validates the table and the
 * target folder, then reads the whole archive into memory and checks its size and SHA-256.
 * readMembers extracts each listed member under "overrides/", applies transform and checks the
 * result against the pinned output hash; two linked members are then also copied under
 * resourcepacks/ aliases. In fresh mode freshTree first refuses any unrelated entry in the folder.
 * Existing files must already match, and each missing file is written to a temp file, flushed and
 * hard-linked into place.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

// Offline companion prerequisite preparation for Craftoria 1.37.0-tsu.31.
public final class Prepare {
    /**
     * Exact byte length the archive must have; run reads at most one byte more, so an oversized
     * file shows up as a length mismatch instead of being cut to a matching prefix.
     */
    static final int ZIP_SIZE = 65_808_401;
    /**
     * Compared with the output of sha, which is lowercase hex, so this pin must be lowercase too.
     */
    static final String ZIP_SHA = "9bbacfe08f0047c13f227140a0130190c9b62c14e036f85691e9d2bc6c6844e4";
    static final String ZIP_HELP = "Use the original Craftoria-1.37.0.zip, CurseForge file 8874369 (not a server pack or exported profile).";
    static final String QUEST = "config/ftbquests/quests/";
    static final String CHAPTER = QUEST + "chapters/";
    /**
     * Gates the drive-root and NTFS checks in profile.
     */
    static final boolean WINDOWS = File.separatorChar == '\\';
    /**
     * Allowed characters for a single path segment; slashes are excluded because safeName checks
     * segments one at a time.
     */
    static final java.util.regex.Pattern NAME =
            java.util.regex.Pattern.compile("[A-Za-z0-9._+ ()\\[\\]'!&@,=\\-]+");
    /**
     * Reserved device names, case-insensitive, with optional trailing spaces and any extension, so
     * "nul .txt" or "COM1.zip" are refused on every platform.
     */
    static final java.util.regex.Pattern DEVICE = java.util.regex.Pattern.compile(
            "(?i)(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9]) *(\\..*)?");
    /**
     * Accepts only lowercase hex, matching how sha formats digests.
     */
    static final java.util.regex.Pattern HASH = java.util.regex.Pattern.compile("[0-9a-f]{64}");

    /**
     * Each entry holds an allowlisted member key, the alias path its bytes are duplicated to, and
     * the SHA-256 those final bytes must have; run appends a copy row for each alias after
     * extraction.
     */
    static final java.util.List<java.util.List<String>> LINKED = java.util.List.of(
            java.util.List.of(
                    "config/openloader/packs/24_Pixel's Simple Hud.zip",
                    "resourcepacks/Pixel_s_Simple_HUD.zip",
                    "7fd8127bfc5cdd5d9f382ad2410059ed43b7255e3d883f931d16562212fc69dd"),
            java.util.List.of(
                    "config/openloader/packs/07_Pretty X Smart Pipez Mekanism.zip",
                    "resourcepacks/Pretty_X_Smart_Pipez_Mekanism.zip",
                    "7ddcc81242e4d7bc733b78f93898d9d79e814b55e593d9786790694cfc725b13"));

    /**
     * key is the profile-relative path, size the exact input byte count, mode selects the branch
     * in transform, eol is "lf" or "crlf" for non-copy rows, and args holds mode-specific
     * parameters.
     */
    record Row(String key, String inputSha, String outputSha, int size, String mode, String eol,
               String args) {}

    /**
     * present is derived in run as total rows minus added, so it counts files that were already
     * correct before or during the write loop.
     */
    record Result(int added, int present) {
        public String toString() {
            return "OK: " + added + " added; " + present + " already correct. "
                    + "Run your normal .31 Packwiz sync next.";
        }
    }

    /**
     * Every validation failure becomes an IOException whose message main or dialog shows to the
     * user.
     */
    static void need(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    /**
     * Streams input through SHA-256 in 64 KiB chunks and returns lowercase hex; the stream is read
     * to its end but not closed here. SHA-256 is required on every Java platform, so a missing
     * algorithm is treated as impossible.
     */
    static String sha(InputStream input) throws IOException {
        java.security.MessageDigest digest;
        try { digest = java.security.MessageDigest.getInstance("SHA-256"); }
        catch (java.security.NoSuchAlgorithmException e) { throw new AssertionError(e); }
        byte[] buffer = new byte[1 << 16];
        for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
        return java.util.HexFormat.of().formatHex(digest.digest());
    }

    static String sha(byte[] data) throws IOException {
        return sha(new java.io.ByteArrayInputStream(data));
    }

    /**
     * Returns the name without its trailing slash, and directory must agree with that slash.
     * Splitting with limit -1 keeps empty segments, so "a//b", a leading "/" or an empty name fail
     * NAME, which needs at least one character. Refusing a trailing dot or space also rules out
     * "." and "..". Example: "overrides/config/" with directory true gives "overrides/config".
     */
    static String safeName(String name, boolean directory) throws IOException {
        need(name.endsWith("/") == directory, "Invalid directory name in import input: " + name);
        String core = directory ? name.substring(0, name.length() - 1) : name;
        for (String part : core.split("/", -1)) {
            need(NAME.matcher(part).matches() && !part.endsWith(".") && !part.endsWith(" ")
                    && !DEVICE.matcher(part).matches(), "Unsafe relative name in import input: " + name);
        }
        return core;
    }

    /**
     * allowlist.tsv is looked up next to the running jar or class directory through the code
     * source location.
     */
    static java.util.List<Row> loadTable() throws IOException, java.net.URISyntaxException {
        Path table = Path.of(Prepare.class.getProtectionDomain().getCodeSource().getLocation()
                .toURI()).resolveSibling("allowlist.tsv");
        byte[] data;
        try (InputStream input = java.nio.file.Files.newInputStream(table)) {
            // A file longer than 64 KiB is cut short here and then fails the hash check.
            data = input.readNBytes(1 << 16);
        } catch (java.nio.file.NoSuchFileException e) {
            throw new IOException("Extract ALL companion files together: allowlist.tsv is missing.", e);
        }
        need(sha(data).equals(Pins.TABLE_SHA), "Companion allowlist SHA-256 mismatch; download and extract it again.");
        // Expected shape is a header plus exactly 214 data rows; split drops trailing empty
        // strings, so a final newline adds no row.
        String[] lines = new String(data, StandardCharsets.US_ASCII).split("\n");
        need(lines.length == 215 && lines[0].equals(
                "path\tinput_sha256\toutput_sha256\tinput_bytes\tmode\teol\targs"),
                "Wrong allowlist format/count.");
        java.util.List<Row> rows = new java.util.ArrayList<>();
        java.util.Set<String> keys = new java.util.HashSet<>();
        int recipes = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] p = lines[i].split("\t", -1);
            need(p.length == 7, "Wrong allowlist row.");
            String key = safeName(p[0], false);
            // Keys must be unique ignoring case, so two rows never aim at one file on a
            // case-insensitive file system, and each must sit under one of these prefixes.
            need(keys.add(key.toLowerCase(java.util.Locale.ROOT)) && (key.startsWith(QUEST)
                    || key.startsWith("config/openloader/packs/")
                    || key.startsWith("kubejs/assets/xaerominimap/")
                    || key.startsWith("config/crash_assistant/scripts/")
                    || key.equals("config/xaerohud.txt")), "Unexpected allowlist key: " + key);
            need(HASH.matcher(p[1]).matches() && HASH.matcher(p[2]).matches(), "Invalid SHA-256 row: " + key);
            int size = Integer.parseInt(p[3]);
            // Keeps size small enough that size + 1 in readMembers cannot overflow.
            need(size >= 0 && size <= 5_000_000, "Unexpected member size: " + key);
            // copy rows must leave the bytes unchanged, so both hashes must be equal and eol and
            // args empty. Every other mode counts as a quest recipe and must be a quest path with
            // an eol; whether the mode name is known is checked later in transform.
            if (p[4].equals("copy")) {
                need(p[1].equals(p[2]) && p[5].isEmpty() && p[6].isEmpty(), "Invalid copy row: " + key);
            } else {
                recipes++;
                need(key.startsWith(QUEST) && (p[5].equals("lf") || p[5].equals("crlf")), "Invalid quest row: " + key);
            }
            rows.add(new Row(key, p[1], p[2], size, p[4], p[5], p[6]));
        }
        need(recipes == 25, "Wrong quest recipe count.");
        return rows;
    }

    /**
     * The quoted form of oldId must occur exactly once (first and last index equal), otherwise the
     * run aborts. Example: with oldId "a:b", the text id: "a:b" becomes id: "x:y".
     */
    static String changeId(String text, String oldId, String newId) throws IOException {
        String old = "\"" + oldId + "\"";
        int first = text.indexOf(old);
        need(first >= 0 && first == text.lastIndexOf(old), "Wrong anchored quest item ID.");
        return text.substring(0, first) + "\"" + newId + "\"" + text.substring(first + old.length());
    }

    /**
     * Non-copy modes decode as ISO-8859-1, which maps each byte to one char, so encoding back
     * reproduces any non-ASCII bytes. CRLF is normalized to LF before editing and restored
     * afterwards when eol is "crlf". readMembers compares the result with outputSha, so a wrong
     * edit is caught there.
     */
    static byte[] transform(Row row, byte[] bytes) throws IOException {
        if (row.mode.equals("copy")) return bytes;
        String text = new String(bytes, StandardCharsets.ISO_8859_1).replace("\r\n", "\n");
        switch (row.mode) {
            // Only normalizes line endings.
            case "eol" -> need(row.args.isEmpty(), "Unexpected EOL arguments.");
            case "line_permutation" -> {
                need(row.key.equals(CHAPTER + "ars_nouveau.snbt"), "Unexpected permutation path.");
                // The lookbehind keeps each "\n" on its line, so joining the pieces reproduces the
                // text exactly.
                String[] lines = text.split("(?<=\n)");
                String[] parts = row.args.split(",");
                need(lines.length == Integer.parseInt(parts[0]), "Wrong quest line count.");
                boolean[] used = new boolean[lines.length];
                StringBuilder out = new StringBuilder(text.length());
                int seen = 0;
                for (int i = 1; i < parts.length; i++) {
                    String[] span = parts[i].split(":");
                    need(span.length == 2, "Wrong permutation span.");
                    int offset = Integer.parseInt(span[0]);
                    int count = Integer.parseInt(span[1]);
                    // Written as offset <= length - count so that offset + count cannot overflow.
                    need(offset >= 0 && count > 0 && offset <= lines.length - count, "Permutation out of range.");
                    for (int j = offset; j < offset + count; j++) {
                        need(!used[j], "Duplicate quest line in permutation.");
                        used[j] = true;
                        seen++;
                        out.append(lines[j]);
                    }
                }
                need(seen == lines.length, "Incomplete quest permutation.");
                text = out.toString();
            }
            case "item_ids" -> {
                // args are 0-based indices, counted after CRLF normalization, of lines whose
                // single quoted ID is swapped; an out-of-range index throws, and callers catch any
                // Exception.
                String[] lines = text.split("(?<=\n)");
                String[] parts = row.args.split(",");
                // The mi_electric_age chapter takes two indices, one per replaced ID; any other
                // item_ids row must be pneumaticcraft.snbt with one index.
                if (row.key.equals(CHAPTER + "mi_electric_age.snbt")) {
                    need(parts.length == 2, "Wrong MI item rule.");
                    int a = Integer.parseInt(parts[0]);
                    int b = Integer.parseInt(parts[1]);
                    lines[a] = changeId(lines[a], "modern_industrialization:sulfuric_acid_bucket",
                            "mekanism:sulfuric_acid_bucket");
                    lines[b] = changeId(lines[b], "modern_industrialization:crude_oil_bucket",
                            "pneumaticcraft:oil_bucket");
                } else {
                    need(row.key.equals(CHAPTER + "pneumaticcraft.snbt") && parts.length == 1,
                            "Wrong PneumaticCraft item rule.");
                    int i = Integer.parseInt(parts[0]);
                    lines[i] = changeId(lines[i], "pneumaticcraft:diesel_bucket", "modern_industrialization:diesel_bucket");
                }
                text = String.join("", lines);
            }
            // args is the index of the id line, and the two lines before it must be "item: {" and
            // "count: 1". A components block holding the original ID is inserted before the count
            // line, using the id line's indentation, then the id itself is swapped. Example with
            // indent "\t\t": line i-1 becomes "\t\tcomponents: {", a "\t\t\t" line with the
            // missing_item entry, "\t\t}", then the original count line.
            case "missing_item_representation" -> {
                need(row.key.equals(CHAPTER + "welcome.snbt"), "Unexpected missing-item path.");
                String[] lines = text.split("(?<=\n)");
                int i = Integer.parseInt(row.args);
                String id = "oathboundrelics:oathbound_relic";
                String current = lines[i].stripLeading();
                need(lines[i - 2].stripLeading().startsWith("item: {")
                        && lines[i - 1].stripLeading().equals("count: 1\n")
                        && current.equals("id: \"" + id + "\"\n"), "Wrong missing-item block.");
                String indent = lines[i].substring(0, lines[i].length() - current.length());
                lines[i - 1] = indent + "components: {\n" + indent + "\t\"ftbquests:missing_item\": \"" + id
                        + "\"\n" + indent + "}\n" + lines[i - 1];
                lines[i] = changeId(lines[i], id, "ftbquests:missing_item");
                text = String.join("", lines);
            }
            // Any mode other than copy and the four handled above aborts.
            default -> throw new IOException("Unexpected transform mode.");
        }
        // Every "\r\n" was turned into "\n" first, so this cannot produce "\r\r\n" from an
        // existing pair.
        if (row.eol.equals("crlf")) text = text.replace("\n", "\r\n");
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Walks the in-memory archive once. Every entry name, listed or not, must pass safeName and be
     * unique ignoring case, and only entries equal to "overrides/" plus a row key are extracted.
     * The result maps row keys to transformed bytes.
     */
    static Map<String, byte[]> readMembers(byte[] zipBytes, java.util.List<Row> rows) throws IOException {
        Map<String, Row> wanted = new HashMap<>();
        rows.forEach(row -> wanted.put("overrides/" + row.key, row));
        Map<String, byte[]> result = new HashMap<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(zipBytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String name = safeName(entry.getName(), entry.isDirectory());
                need(seen.add(name.toLowerCase(java.util.Locale.ROOT)),
                        "Ambiguous or duplicate ZIP entry: " + name);
                Row row = wanted.get(name);
                if (row != null) {
                    need(!entry.isDirectory(), "Expected ZIP file, not directory: " + name);
                    // Reads one byte past the expected size, so a longer member fails the length
                    // test instead of passing as a truncated prefix.
                    byte[] input = zip.readNBytes(row.size + 1);
                    need(input.length == row.size && sha(input).equals(row.inputSha),
                            "Wrong official member content: " + name);
                    byte[] output = transform(row, input);
                    // Checks the transformed bytes against the pinned output hash before anything
                    // is written.
                    need(sha(output).equals(row.outputSha), "Output does not match canonical .31: " + row.key);
                    result.put(row.key, output);
                }
                zip.closeEntry();
            }
        }
        // Row keys are unique and duplicate entries are rejected, so equal sizes mean each row was
        // matched exactly once.
        need(result.size() == rows.size(), "Missing exact allowlist ZIP entries.");
        return result;
    }

    /**
     * Does not follow a final symbolic link; null means nothing exists there, and other I/O errors
     * propagate.
     */
    static java.nio.file.attribute.BasicFileAttributes attrs(Path path) throws IOException {
        try {
            return java.nio.file.Files.readAttributes(path, java.nio.file.attribute.BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
        } catch (java.nio.file.NoSuchFileException e) {
            return null;
        }
    }

    /**
     * Rejects null attributes, links, special files and the wrong type. toRealPath must give back
     * the same path, so a link or junction in any ancestor aborts. Path.equals ignores case on
     * Windows, so checkCase compares the final name's spelling exactly, e.g. "Config" on disk when
     * "config" is asked for.
     */
    static void ordinary(Path path, java.nio.file.attribute.BasicFileAttributes a, boolean directory,
                         boolean checkCase) throws IOException {
        need(a != null && !a.isOther() && !a.isSymbolicLink()
                && (directory ? a.isDirectory() : a.isRegularFile()),
                "Expected an ordinary " + (directory ? "directory" : "file") + " (no links/junctions): " + path);
        Path real = path.toRealPath();
        need(real.equals(path), "Refuse a redirected path: " + path);
        if (checkCase) {
            need(real.getFileName().toString().equals(path.getFileName().toString()),
                    "Path spelling mismatch: " + path);
        }
    }

    /**
     * The absolute path must already be normalized (no "." or ".." segments) and must not be a
     * root; on Windows its root must be a drive letter such as "C:\", which excludes UNC shares.
     * Each directory from the root down is then checked as ordinary, without the spelling check.
     */
    static Path profile(Path profile) throws IOException {
        Path target = profile.toAbsolutePath();
        need(target.equals(target.normalize())
                && target.getNameCount() > 0 && (!WINDOWS || target.getRoot().toString().matches("[A-Za-z]:\\\\")),
                "Use a dedicated local game/server directory, not a drive root, network share, or dot path.");
        Path current = target.getRoot();
        ordinary(current, attrs(current), true, false);
        for (Path part : target) {
            current = current.resolve(part);
            ordinary(current, attrs(current), true, false);
        }
        // Windows targets must be on NTFS; run places files with Files.createLink, which needs
        // hard-link support.
        if (WINDOWS) {
            need(java.nio.file.Files.getFileStore(target).type().equalsIgnoreCase("NTFS"),
                    "Use a local NTFS directory on Windows.");
        }
        return target.toRealPath();
    }

    /**
     * Walks each parent directory below profile. With create false it returns as soon as a parent
     * is missing, since the file cannot exist then and present reports false. With create true it
     * makes missing directories one level at a time, tolerating one that appears meanwhile, and
     * checks each for exact spelling. The file itself is left to present.
     */
    static Path dest(Path profile, String key, boolean create) throws IOException {
        Path result = profile.resolve(key);
        // Keys already passed safeName; this also ensures the result stays strictly inside
        // profile.
        need(result.startsWith(profile) && !result.equals(profile) && result.equals(result.normalize()),
                "Destination escaped profile.");
        ordinary(profile, attrs(profile), true, false);
        Path current = profile;
        for (Path part : profile.relativize(result.getParent())) {
            current = current.resolve(part);
            var a = attrs(current);
            if (a == null && !create) return result;
            if (a == null) {
                try { java.nio.file.Files.createDirectory(current); }
                catch (java.nio.file.FileAlreadyExistsException ignored) {}
                a = attrs(current);
            }
            ordinary(current, a, true, true);
        }
        return result;
    }

    /**
     * Returns false when nothing exists at path. Anything there must be an ordinary file already
     * holding the expected output, otherwise the run aborts instead of overwriting it; the size
     * limit avoids hashing a huge unrelated file.
     */
    static boolean present(Path path, Row row) throws IOException {
        var a = attrs(path);
        if (a == null) return false;
        ordinary(path, a, false, true);
        need(a.size() <= 5_000_000, "Existing file does not match .31; keep a backup and move it out manually: "
                + row.key);
        try (InputStream input = java.nio.file.Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            need(sha(input).equals(row.outputSha), "Existing file does not match .31; keep a backup and move it out manually: "
                    + row.key);
        }
        return true;
    }

    /**
     * Accepts only entries whose profile-relative key, with '/' separators, is a wanted file or an
     * ancestor of one; kept directories are descended into and anything else aborts. Kept files
     * are checked later by present.
     */
    static void freshTree(Path profile, Path directory, java.util.Set<String> keepFiles,
                          java.util.Set<String> keepDirs) throws IOException {
        try (var stream = java.nio.file.Files.newDirectoryStream(directory)) {
            for (Path item : stream) {
                String key = profile.relativize(item).toString().replace(File.separatorChar, '/');
                if (keepDirs.contains(key)) {
                    ordinary(item, attrs(item), true, true);
                    freshTree(profile, item, keepFiles, keepDirs);
                } else {
                    need(keepFiles.contains(key), "FRESH needs an empty or seed-only folder; unrelated entry: "
                            + key + ". Use a new folder, or choose REPAIR for a separate .31 installation.");
                    ordinary(item, attrs(item), false, true);
                }
            }
        }
    }

    static Result run(Path zip, Path profileArg, boolean fresh) throws Exception {
        java.util.List<Row> rows = loadTable();
        Path profile = profile(profileArg);
        byte[] zipBytes;
        try (InputStream input = java.nio.file.Files.newInputStream(zip)) {
            zipBytes = input.readNBytes(ZIP_SIZE + 1);
        }
        need(zipBytes.length == ZIP_SIZE && sha(zipBytes).equals(ZIP_SHA),
                "Official ZIP size/SHA-256 mismatch. " + ZIP_HELP);
        Map<String, byte[]> members = readMembers(zipBytes, rows);
        // Each source must be a member whose bytes match the pinned hash. Its bytes are stored
        // again under the alias, and a copy row is appended, so the alias is installed and counted
        // like any other file; putIfAbsent refuses an alias that clashes with an existing key.
        for (java.util.List<String> link : LINKED) {
            String source = link.get(0);
            String alias = safeName(link.get(1), false);
            String sha = link.get(2);
            byte[] bytes = members.get(source);
            need(bytes != null && sha(bytes).equals(sha) && alias.startsWith("resourcepacks/")
                    && !alias.equalsIgnoreCase(source) && members.putIfAbsent(alias, bytes) == null,
                    "Invalid linked official member: " + source);
            rows.add(new Row(alias, sha, sha, bytes.length, "copy", "", ""));
        }
        if (fresh) {
            java.util.Set<String> files = new java.util.HashSet<>();
            java.util.Set<String> directories = new java.util.HashSet<>();
            for (Row row : rows) {
                String key = row.key;
                files.add(key);
                // Walks the slashes from right to left, so "config/a/b.txt" adds "config/a" and
                // "config".
                for (int i = key.lastIndexOf('/'); i >= 0; i = key.lastIndexOf('/', i - 1)) {
                    directories.add(key.substring(0, i));
                }
            }
            freshTree(profile, profile, files, directories);
        }
        // The first pass creates nothing, so a mismatching existing file aborts the run before any
        // write.
        java.util.List<Row> missing = new java.util.ArrayList<>();
        for (Row row : rows) if (!present(dest(profile, row.key, false), row)) missing.add(row);
        int added = 0;
        for (Row row : missing) {
            Path target = dest(profile, row.key, true);
            // Checked again after the directories exist, in case the file appeared since the first
            // pass.
            if (present(target, row)) continue;
            // Created in the target directory so the hard link stays on the same file system.
            Path temp = java.nio.file.Files.createTempFile(target.getParent(), ".craftoria-31-prepare-", ".tmp");
            try {
                java.nio.file.Files.write(temp, members.get(row.key), StandardOpenOption.TRUNCATE_EXISTING,
                        LinkOption.NOFOLLOW_LINKS);
                try (var channel = FileChannel.open(temp, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                    // Forces data and metadata to storage before the file becomes visible under
                    // its final name.
                    channel.force(true);
                }
                // createLink fails if the target exists, so an existing file is never replaced;
                // dest rechecks the parent chain just before linking. The finally then removes the
                // temp name, leaving only the linked one.
                java.nio.file.Files.createLink(dest(profile, row.key, false), temp);
                added++;
            } finally {
                java.nio.file.Files.delete(temp);
            }
        }
        return new Result(added, rows.size() - added);
    }

    /**
     * Order is mode choice, archive chooser, the same chooser switched to folders, confirmation,
     * then run. Closing any dialog returns quietly; a failure shows the message and exits with
     * status 1.
     */
    static void dialog() {
        String[] options = {"FRESH (empty folder)", "REPAIR (separate .31 folder)", "Cancel"};
        int choice = JOptionPane.showOptionDialog(null,
                "Close Minecraft, server, and Packwiz before continuing.\n"
                        + "A working .30 installation does NOT need this tool.",
                "Craftoria .31 preparation", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[0]);
        // -1 means the dialog was closed, and 2 is the Cancel option.
        if (choice < 0 || choice == 2) return;
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select the official Craftoria-1.37.0.zip (CurseForge file 8874369)");
        chooser.setFileFilter(new FileNameExtensionFilter("ZIP archives", "zip"));
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
        Path zip = chooser.getSelectedFile().toPath();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(true);
        chooser.setFileFilter(chooser.getAcceptAllFileFilter());
        // Clears the archive selection so it is not offered as the folder.
        chooser.setSelectedFile(null);
        chooser.setDialogTitle("Select the separate Minecraft game folder or server folder");
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return;
        Path profile = chooser.getSelectedFile().toPath();
        if (JOptionPane.showConfirmDialog(null, "Prepare " + profile + "?\nOnly missing .31 prerequisite files will be added.",
                "Confirm folder", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        try {
            JOptionPane.showMessageDialog(null, run(zip, profile, choice == 0).toString());
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Preparation failed", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    static void usage() {
        System.out.println("Usage: java -jar prepare.jar fresh|repair <official ZIP> <separate game/server folder>\n"
                + "Offline prerequisite for 1.37.0-tsu.31 only. " + ZIP_HELP);
    }

    /**
     * --gui starts the dialogs on the event dispatch thread; otherwise exactly three arguments are
     * required. Exit status 2 means bad usage and 1 means any failure.
     */
    public static void main(String[] args) {
        if (args.length == 1 && args[0].equals("--gui")) {
            java.awt.EventQueue.invokeLater(Prepare::dialog);
            return;
        }
        if (args.length == 1 && args[0].equals("--help")) {
            usage();
            return;
        }
        if (args.length != 3 || !(args[0].equals("fresh") || args[0].equals("repair"))) {
            usage();
            System.exit(2);
        }
        try {
            System.out.println(run(Path.of(args[1]), Path.of(args[2]), args[0].equals("fresh")));
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(1);
        }
    }
}
