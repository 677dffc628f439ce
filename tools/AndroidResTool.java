/*
 * Rewrites Android resource XML in place so that aapt v1 accepts it, and writes per-library R
 * classes from a merged symbol table. The rewriting pass first collects macro definitions from
 * every given directory, then edits each file: values folders get id, macro, styleable and
 * percent-dimen changes, other folders get @+id references. After that, every file has its macro
 * references replaced and its inline aapt:attr blocks moved into sibling files. The R-class pass
 * takes symbol values from the app's R.txt and groups the symbol names from each library's R.txt
 * under that library's manifest package. It then writes one R.java per package using the app's
 * values.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build helper for linking AAR resources with aapt v1 (single-file program, run with `java`).
 *   fix <res dir>...                         rewrites aapt2-only syntax into what aapt v1 reads
 *   rjava <R.txt> <out dir> <app package> <aar dir>...   writes one R.java per library package
 */
public class AndroidResTool {
    /**
     * The first argument picks the mode; any other value runs rjava, which needs at least four
     * arguments or the array indexing throws.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("fix")) fix(Arrays.copyOfRange(args, 1, args.length));
        else rjava(Paths.get(args[1]), Paths.get(args[2]), args[3], Arrays.copyOfRange(args, 4, args.length));
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }
    static void write(Path p, String s) throws IOException { Files.write(p, s.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Walks each directory recursively; a missing directory makes Files.walk throw and stops the
     * whole run before any file is changed.
     */
    static List<Path> xmlFiles(String[] dirs) throws IOException {
        List<Path> files = new ArrayList<>();
        for (String d : dirs) try (Stream<Path> s = Files.walk(Paths.get(d))) {
            s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
        }
        return files;
    }

    /**
     * The body is non-greedy with DOTALL, so each macro ends at its first closing tag, even across
     * lines; group 1 is the name, group 2 the body.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable.*?</declare-styleable>", Pattern.DOTALL);
    /**
     * Format may sit before or after the android: name; the replacement keeps only the name, so
     * <attr name="android:textSize" format="dimension" becomes <attr name="android:textSize".
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?(name=\"android:[^\"]+\")(?:\\s+format=\"[^\"]*\")?");
    /**
     * For example, <dimen name="w">50%</dimen> becomes <item type="dimen" name="w"
     * format="fraction">50%</item>.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");

    static void fix(String[] dirs) throws Exception {
        List<Path> files = xmlFiles(dirs);
        // Macros are gathered from all files before any rewrite, so a reference can use a macro
        // from another directory; a duplicate name keeps the body found last in walk order.
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            Matcher m = MACRO.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        int changed = 0;
        for (Path f : files) {
            String s = read(f), o = s;
            // Matches by folder prefix, so values-night or values-v21 count as values folders too.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // <id name="x" /> becomes <item type="id" name="x"/>; the second replace drops the
                // whitespace before the self-closing slash.
                s = s.replaceAll("<id\\s+name=", "<item type=\"id\" name=").replaceAll("(<item type=\"id\"[^>]*?)\\s*/>", "$1/>");
                // Definitions can be removed here because their bodies were already collected in
                // the first loop.
                s = MACRO.matcher(s).replaceAll("");
                // Only attrs inside declare-styleable blocks lose their format; quoteReplacement
                // keeps any $ or backslash in the block literal.
                Matcher st = STYLEABLE.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (st.find()) st.appendReplacement(sb, Matcher.quoteReplacement(ANDROID_ATTR_FORMAT.matcher(st.group()).replaceAll("<attr $1")));
                st.appendTail(sb);
                s = PERCENT_DIMEN.matcher(sb.toString()).replaceAll("<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
            } else {
                // Outside values folders each "@id/ reference becomes "@+id/, so the id is
                // declared where it is used.
                s = s.replace("\"@id/", "\"@+id/");
            }
            // Up to five passes let macros whose bodies name other macros resolve; a reference is
            // replaced only when it ends an attribute value or is the whole text content, and
            // unknown names stay as they are.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++)
                for (Map.Entry<String, String> e : macros.entrySet()) s = s.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"").replace(">@macro/" + e.getKey() + "<", ">" + e.getValue() + "<");
            if (s.contains("<aapt:attr")) s = extractInline(f, s);
            // A file is written only when its text changed, and only those files are counted.
            if (!s.equals(o)) { write(f, s); changed++; }
        }
        System.out.println("AndroidResTool fix: " + changed + " files rewritten");
    }

    /** Moves each inline <aapt:attr> block into a resource file of its own and references it. */
    static String extractInline(Path f, String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // base drops ".xml" and type is the folder name before its first hyphen, so
        // res/drawable-v24/ic_logo.xml yields base ic_logo and type drawable.
        String base = f.getFileName().toString().replace(".xml", "");
        String type = f.getParent().getFileName().toString().split("-")[0];
        NodeList list = doc.getElementsByTagNameNS("http://schemas.android.com/aapt", "attr");
        int n = 0;
        // getElementsByTagNameNS returns a live list, so removing the block below shrinks it and
        // item(0) becomes the next block; the loop ends when none are left.
        while (list.getLength() > 0) {
            Element attr = (Element) list.item(0);
            Element parent = (Element) attr.getParentNode();
            Element child = null;
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { child = (Element) c; break; }
            // Names follow document order: ic_logo__0, ic_logo__1 and so on.
            String name = base + "__" + n++;
            Document out = dbf.newDocumentBuilder().newDocument();
            out.appendChild(out.importNode(child, true));
            Element root = out.getDocumentElement();
            // The new root declares the android namespace so android: attributes in the extracted
            // tree stay bound.
            if (!root.hasAttribute("xmlns:android")) root.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
            // The recursive call extracts aapt:attr blocks nested in this one first, naming them
            // after the new file, for example ic_logo__0__0.
            write(f.resolveSibling(name + ".xml"), extractInline(f.resolveSibling(name + ".xml"), serialize(out)));
            String attrName = attr.getAttribute("name");
            // The parent gets a reference such as @drawable/ic_logo__0; android: names are set in
            // the android namespace, others in none.
            parent.setAttributeNS(attrName.startsWith("android:") ? "http://schemas.android.com/apk/res/android" : null, attrName, "@" + type + "/" + name);
            parent.removeChild(attr);
        }
        return serialize(doc);
    }

    static String serialize(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        var t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static void rjava(Path rTxt, Path outDir, String appPackage, String[] aarDirs) throws IOException {
        // R.txt lines are "kind type name value"; splitting into at most four parts keeps an array
        // value such as "{ 0x7f010000, 0x7f010001 }" whole, and shorter lines are skipped.
        Map<String, String> values = new HashMap<>();   // "type name" -> line value (int or {..})
        Map<String, String> kinds = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            values.put(p[1] + " " + p[2], p[3]);
            kinds.put(p[1] + " " + p[2], p[0]);
        }
        // Sorted maps and sets make packages, classes and fields come out in a stable order.
        Map<String, Set<String>> byPackage = new TreeMap<>();
        for (String dir : aarDirs) {
            Path manifest = Paths.get(dir, "AndroidManifest.xml"), symbols = Paths.get(dir, "R.txt");
            if (!Files.exists(manifest) || !Files.exists(symbols)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
            // A folder whose manifest has no package attribute, or whose package equals the app
            // package, adds nothing; folders sharing a package merge into one set.
            if (!m.find() || m.group(1).equals(appPackage)) continue;
            Set<String> keys = byPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            for (String line : Files.readAllLines(symbols)) {
                String[] p = line.split(" ", 4);
                // Only the type and name are kept from library R.txt lines; the values always come
                // from the app's R.txt.
                if (p.length >= 3) keys.add(p[1] + " " + p[2]);
            }
        }
        int skipped = 0, written = 0;
        for (Map.Entry<String, Set<String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String key : e.getValue()) {
                String v = values.get(key);
                // Symbols missing from the app's R.txt are counted and left out of the class.
                if (v == null) { skipped++; continue; }
                String[] tn = key.split(" ");
                // Only the kind int[] gives an array field; every other kind is declared int.
                String decl = kinds.get(key).equals("int[]")
                        ? "public static final int[] " + tn[1] + " = " + v + ";"
                        : "public static final int " + tn[1] + " = " + v + ";";
                classes.computeIfAbsent(tn[0], k -> new StringBuilder()).append("    ").append(decl).append('\n');
            }
            if (classes.isEmpty()) continue;
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> c : classes.entrySet())
                src.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
            src.append("}\n");
            // Package com.foo.bar goes to <out dir>/com/foo/bar/R.java, replacing any existing
            // file.
            Path out = outDir.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            write(out, src.toString());
            written++;
        }
        System.out.println("AndroidResTool rjava: " + written + " library R classes, " + skipped + " symbols without a resource skipped");
    }
}
