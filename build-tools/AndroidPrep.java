/*
 * AndroidPrep: the Android half of the Maven build. exec-maven-plugin runs it in generate-sources
 * as   java build-tools/AndroidPrep.java key=value ...   (a single-file Java 17 program: no build
 * step of its own, the same on x86_64 and arm64).
 *
 * 1. AAR classes. maven-dependency-plugin:build-classpath lists the AARs (main and test scope).
 *    classes.jar and libs/*.jar of each are unpacked into target/classes (main AARs) or
 *    target/test-classes (test-only AARs, e.g. Robolectric's androidx.test:monitor), so javac,
 *    kotlinc, the annotation processors and surefire all see them with no extra class path.
 * 2. AAR resources. Each AAR's res/ is copied to target/android/res/NNN-name and rewritten where
 *    Debian's aapt (v1, android-10 = API 29 framework-res.apk) cannot read it:
 *      - <id name=x/> (aapt2 shorthand)            -> <item type="id" name="x"/>
 *      - <macro> (aapt2)                           -> inlined where @macro/x is used, then removed
 *      - <aapt:attr> inline resources (aapt2)      -> extracted to their own files (name__aaptN)
 *      - the same <attr> twice in one declare-styleable -> kept once
 *      - <attr name="android:X"/> in a declare-styleable, X newer than API 29 (e.g. lStar)
 *                                                  -> a local attr android_X, so the library's
 *                                                     R.styleable.Foo_android_X field still exists
 *      - style items / XML attributes naming framework attrs newer than API 29 -> dropped
 *      - values referencing framework resources newer than API 29 (@android:color/system_*) -> dropped
 *      - resource folders for API > max.api (default 29) are left out (values-v31 ... values-v35)
 *    Resources that a library's R.txt names but that the rewrite left undefined get a harmless
 *    placeholder, so every library R field the library's bytecode may read exists.
 * 3. aapt package links app res (first = highest priority) + library res (dependents before their
 *    dependencies, the order of the pom's generated list) with --auto-add-overlay into
 *    target/android/resources.ap_ and writes R.txt.
 * 4. R classes are written from R.txt: the app's R (final ints, usable in switch) with every
 *    symbol, each library package's R with the symbols of its own R.txt (non-final, as AGP does).
 * 5. com/android/tools/test_config.properties (Robolectric's build-system API) names the resource
 *    APK, the manifest and the package, so Robolectric loads the app's resources in binary mode.
 *
 * Arguments (key=value): main.aars test.aars classes test.classes work gen test.resources
 *   app.manifest app.res app.assets [framework] [aapt] [max.api] [extra.r.packages=a.b,c.d] [verbose=true]
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Prepares Android inputs for a JVM build in five passes that main runs in order: AAR class
 * unpacking, resource rewriting for aapt v1, one aapt link, R class generation and a Robolectric
 * properties file. Static state links the passes. fw (framework names from framework-res.apk) and
 * macros must be filled before any values file is filtered. syntheticAttrs, referencedIds and the
 * defined set fill up while library and app folders are written or scanned, and they decide what
 * writeCompat adds. jetified, stats and notes only feed the closing report in prep-report.txt, and
 * fail ends the JVM with status 1.
 */
public class AndroidPrep {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  /**
   * Mixed into the class-extraction stamp, so changing it forces every AAR to be unpacked again
   * even when the AAR files themselves are unchanged.
   */
  static final String TOOL_VERSION = "2";
  /**
   * Format given to synthetic and placeholder attrs, so that any value a style or layout assigns
   * to them is accepted by aapt.
   */
  static final String LIBERAL_FORMAT = "reference|string|color|boolean|integer|float|dimension|fraction";

  /**
   * Command-line key=value pairs, filled once in main and read by every pass; a later duplicate
   * key replaces the earlier one.
   */
  static Map<String, String> arg = new HashMap<>();
  /**
   * Highest API level whose resource folders are kept; a folder whose dirApi is above it has all
   * its files left out.
   */
  static int maxApi;
  /** framework resources: "type/name" -> public? */
  static Map<String, Boolean> fw = new HashMap<>();
  /**
   * Macro name -> body text, gathered from every library's values files before any file is
   * rewritten, so a macro defined in one AAR can be inlined in another; a later definition of the
   * same name overwrites an earlier one.
   */
  static Map<String, String> macros = new HashMap<>();
  /**
   * Names like android_lStar, created when a declare-styleable names a framework attr the loaded
   * framework lacks; writeCompat declares each once and skips placeholders for them.
   */
  static Set<String> syntheticAttrs = new TreeSet<>();
  /**
   * Counter name -> occurrences, kept sorted by name so the report lists them alphabetically.
   */
  static Map<String, Integer> stats = new TreeMap<>();
  static List<String> notes = new ArrayList<>();

  /**
   * One main AAR: res maps each res/ entry path to its bytes, pkg is the manifest package or null,
   * and rtxt lists its R.txt symbols as type/name (e.g. attr/colorPrimary).
   */
  record Lib(String name, Path aar, String pkg, Map<String, byte[]> res, List<String> rtxt) {}

  /**
   * Runs the five passes in order; each later pass depends on files or static state that the
   * earlier ones leave behind.
   */
  public static void main(String[] a) throws Exception {
    long t0 = System.currentTimeMillis();
    for (String s : a) { int i = s.indexOf('='); arg.put(s.substring(0, i), s.substring(i + 1)); }
    maxApi = Integer.parseInt(arg.getOrDefault("max.api", "29"));
    Path work = Paths.get(arg.get("work"));
    Files.createDirectories(work);

    List<Path> mainAars = readList(arg.get("main.aars"));
    List<Path> testAars = new ArrayList<>(readList(arg.get("test.aars")));
    // An AAR on both lists is unpacked only into the main classes folder; removeAll compares Path
    // values, so both lists must spell the AAR's path the same way.
    testAars.removeAll(mainAars);

    // 1. classes
    extractClasses(mainAars, Paths.get(arg.get("classes")), work.resolve("extracted-main.txt"));
    // Test-only AARs get their own destination and record file, so the two stamps and cleanups
    // never touch each other's files.
    extractClasses(testAars, Paths.get(arg.get("test.classes")), work.resolve("extracted-test.txt"));

    // 2. resources
    String fwApk = arg.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
    String aapt = arg.getOrDefault("aapt", "aapt");
    if (!Files.exists(Paths.get(fwApk)))
      fail(fwApk + " is missing: install Debian's packages aapt and android-framework-res (see build-tools/install-build-deps.sh)");
    // Fills fw before any library is filtered; loadFramework fails the build if it finds no
    // entries, so the filters never run against an empty map.
    loadFramework(aapt, fwApk);
    List<Lib> libs = new ArrayList<>();
    for (Path aar : mainAars) libs.add(readLib(aar));
    // Macros from all libraries are gathered first, because filterValues removes <macro> elements
    // while it rewrites each file.
    for (Lib l : libs) for (Map.Entry<String, byte[]> e : l.res.entrySet())
      if (e.getKey().startsWith("res/values") && e.getKey().endsWith(".xml")) collectMacros(e.getValue());
    Path resRoot = work.resolve("res");
    // The rewritten tree is rebuilt on every run, so folders of AARs dropped from the pom do not
    // linger.
    deleteTree(resRoot);
    Set<String> defined = new HashSet<>();
    List<Path> resDirs = new ArrayList<>();
    // n counts every main AAR, including those without res, so a folder prefix is the library's
    // position in the list: the third AAR gets 003-name even when the second had no resources.
    int n = 0;
    for (Lib l : libs) {
      n++;
      if (l.res.isEmpty()) continue;
      Path dir = resRoot.resolve(String.format("%03d-%s", n, l.name));
      // Writes the filtered copy and adds every resource it defines to defined.
      writeFilteredRes(l, dir, defined);
      resDirs.add(dir);
    }
    // app.res: one or more folders, comma-separated, the first with the highest priority
    List<Path> appResDirs = new ArrayList<>();
    // Folders that do not exist are skipped silently; each listed path is trimmed, so
    // "src/main/res, extra/res" works.
    for (String d : arg.get("app.res").split(",")) if (Files.isDirectory(Paths.get(d.trim()))) appResDirs.add(Paths.get(d.trim()));
    // App resources count as defined, so writeCompat adds no placeholder for a library symbol the
    // app already provides.
    for (Path appRes : appResDirs) scanDefined(appRes, defined);
    Path compat = resRoot.resolve("999-compat");
    // Must run after all library and app folders are scanned, since it reads defined,
    // syntheticAttrs and referencedIds, which those scans fill.
    writeCompat(compat, libs, defined);
    // Added last, so the compat folder is the last -S folder on the command line.
    resDirs.add(compat);

    // 3. aapt
    Path manifest = Paths.get(arg.get("app.manifest"));
    // The app's package comes from the manifest's package attribute; null when the attribute is
    // empty or absent.
    String appPkg = manifestPackage(Files.readAllBytes(manifest));
    Path apk = work.resolve("resources.ap_");
    // -m creates package folders under the -J output, --output-text-symbols makes aapt write R.txt
    // into work, and -F names the resource APK that Robolectric loads later.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
        "-M", manifest.toString(), "-I", fwApk, "-J", work.resolve("aapt-java").toString(),
        "--output-text-symbols", work.toString(), "-F", apk.toString()));
    // aapt writes its own R.java under aapt-java, so the folder must exist before the run; the R
    // classes the build compiles come from R.txt in step 4 instead.
    Files.createDirectories(work.resolve("aapt-java"));
    // The -S order carries the priority: app folders first, then libraries in pom order, then
    // 999-compat.
    for (Path appRes : appResDirs) { cmd.add("-S"); cmd.add(appRes.toString()); }
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    Path assets = Paths.get(arg.getOrDefault("app.assets", "src/main/assets"));
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // The exact command is saved so that a failed link can be rerun by hand.
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Output is read to the end before waitFor, since stdout and stderr share one pipe and an
    // unread pipe could block aapt.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      System.err.println(out);
      fail("aapt failed (command in " + work.resolve("aapt-command.txt") + ")");
    }
    // On success aapt's output is shown only with verbose=true.
    if (!out.isBlank() && Boolean.parseBoolean(arg.getOrDefault("verbose", "false"))) System.err.println(out);

    // 4. R classes
    Path gen = Paths.get(arg.get("gen"));
    // Old generated sources are removed, so R classes of packages no longer present are not
    // compiled.
    deleteTree(gen);
    // writeR appends to missing-symbols.txt, so the file is cleared before the first R is written.
    Files.deleteIfExists(work.resolve("missing-symbols.txt"));
    RTxt r = RTxt.parse(Files.readAllLines(work.resolve("R.txt")));
    // The app's R gets every symbol from the linked R.txt as final ints.
    writeR(gen, appPkg, r, null, true);
    // more packages whose R holds every app symbol (final), e.g. code that imports the R of a former
    // library module (com.foo.ui.R) now merged into the app
    for (String extra : arg.getOrDefault("extra.r.packages", "").split("[,:\\s]+"))
      if (!extra.isBlank() && !extra.equals(appPkg)) writeR(gen, extra.trim(), r, null, true);
    // Libraries sharing a package merge their R.txt symbol sets into one R; libraries without a
    // package, with the app's own package or with an empty R.txt get no separate R.
    Map<String, Set<String>> byPkg = new TreeMap<>();
    for (Lib l : libs) if (l.pkg != null && !l.pkg.equals(appPkg) && !l.rtxt.isEmpty())
      byPkg.computeIfAbsent(l.pkg, k -> new HashSet<>()).addAll(l.rtxt);
    int missing = 0;
    // Library R classes carry only their own symbols, non-final, with values from the app's R.txt;
    // the sum counts symbols that R.txt lacks.
    for (Map.Entry<String, Set<String>> e : byPkg.entrySet()) missing += writeR(gen, e.getKey(), r, e.getValue(), false);
    if (missing > 0) notes.add(missing + " library R symbol(s) have no resource after the rewrite (see " + work.resolve("missing-symbols.txt") + ")");

    // 5. Robolectric build-system API
    Path cfg = Paths.get(arg.get("test.resources")).resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Properties props = new Properties();
    // Paths are written absolute, so the properties do not depend on the working folder of the
    // test run.
    props.setProperty("android_merged_manifest", manifest.toAbsolutePath().toString());
    props.setProperty("android_resource_apk", apk.toAbsolutePath().toString());
    props.setProperty("android_custom_package", appPkg);
    // Assets are named only when the folder exists, the same condition under which -A went to
    // aapt.
    if (Files.isDirectory(assets)) props.setProperty("android_merged_assets", assets.toAbsolutePath().toString());
    try (Writer w = Files.newBufferedWriter(cfg)) { props.store(w, "written by build-tools/AndroidPrep.java"); }

    // jetified stays empty when both extraction stamps matched, because no class was read in that
    // run.
    if (!jetified.isEmpty()) notes.add("android.support names rewritten to androidx in " + jetified.size() + " class(es): " + jetified);
    StringBuilder rep = new StringBuilder();
    // resDirs.size() - 1 leaves out 999-compat; byPkg.size() + 1 counts the app's own R but not
    // the extra.r.packages copies.
    rep.append(String.format("%d main AARs (%d with res), %d test-only AARs, R classes for %d packages, %d ms%n",
        mainAars.size(), resDirs.size() - 1, testAars.size(), byPkg.size() + 1, System.currentTimeMillis() - t0));
    stats.forEach((k, v) -> rep.append(String.format("%6d  %s%n", v, k)));
    notes.forEach(x -> rep.append("note: ").append(x).append('\n'));
    Files.writeString(work.resolve("prep-report.txt"), rep);
    System.err.printf("AndroidPrep: %d main AARs (%d with res), %d test-only, R for %d packages, %d ms; resource rewrites in %s%n",
        mainAars.size(), resDirs.size() - 1, testAars.size(), byPkg.size() + 1, System.currentTimeMillis() - t0, work.resolve("prep-report.txt"));
  }

  /**
   * System.exit ends the JVM here, so no statement after a fail call ever runs.
   */
  static void fail(String msg) { System.err.println("AndroidPrep: ERROR: " + msg); System.exit(1); }
  static void count(String k) { stats.merge(k, 1, Integer::sum); }

  /**
   * Reads a class-path string as build-classpath writes it and keeps only .aar entries; a null
   * name, a missing file or an empty file gives an empty list. Example: "a.jar:b.aar" on Linux
   * gives [b.aar].
   */
  static List<Path> readList(String file) throws IOException {
    if (file == null || !Files.exists(Paths.get(file))) return List.of();
    String s = Files.readString(Paths.get(file)).trim();
    if (s.isEmpty()) return List.of();
    return Arrays.stream(s.split(Pattern.quote(File.pathSeparator))).map(String::trim)
        .filter(x -> x.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
  }

  // ---------------------------------------------------------------- 1. classes
  static void extractClasses(List<Path> aars, Path dest, Path record) throws Exception {
    // The stamp hashes TOOL_VERSION plus each AAR's path, size and modification time in list
    // order, so any change, addition, removal or reordering triggers a full re-extraction.
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(TOOL_VERSION.getBytes());
    for (Path aar : aars) md.update((aar + "|" + Files.size(aar) + "|" + Files.getLastModifiedTime(aar) + "\n").getBytes());
    String stamp = HexFormat.of().formatHex(md.digest());
    Path stampFile = dest.resolve(".aar-classes.stamp");
    // An equal stamp means dest already holds this exact set of classes, so nothing is done.
    if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)) return;
    // Files listed by the previous run are deleted first, so classes from a removed AAR do not
    // linger; files other tools wrote into dest are left alone.
    if (Files.exists(record)) for (String f : Files.readAllLines(record)) Files.deleteIfExists(dest.resolve(f));
    Files.createDirectories(dest);
    Set<String> written = new TreeSet<>();
    Map<String, StringBuilder> services = new TreeMap<>();
    // AARs are unpacked in list order; when two jars hold the same entry, the later write wins.
    for (Path aar : aars) {
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String name = e.getName();
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar")))
            try (InputStream in = z.getInputStream(e)) { unjar(in, dest, written, services); }
        }
      }
    }
    // Service files are written once, merged, after every jar was read, so no jar's provider list
    // replaces another's.
    for (Map.Entry<String, StringBuilder> s : services.entrySet()) {
      Path f = dest.resolve(s.getKey());
      Files.createDirectories(f.getParent());
      Files.writeString(f, s.getValue());
      written.add(s.getKey());
    }
    // The record is written before the stamp; a run interrupted before this point leaves no
    // matching stamp and is redone next time.
    Files.write(record, written);
    Files.writeString(stampFile, stamp);
  }

  /**
   * Copies one jar's entries into dest. Directories, the manifest, multi-release folders,
   * module-info and signature files are skipped, as each belongs to a single jar rather than to
   * the merged folder.
   */
  static void unjar(InputStream in, Path dest, Set<String> written, Map<String, StringBuilder> services) throws IOException {
    ZipInputStream zin = new ZipInputStream(in);
    for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
      String name = e.getName();
      if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.startsWith("META-INF/versions/")
          || name.equals("module-info.class") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
      // readAllBytes on a ZipInputStream reads only the current entry.
      byte[] data = zin.readAllBytes();
      // Every class passes through jetify, which returns the same array when nothing matches.
      if (name.endsWith(".class")) data = jetify(data, name);
      if (name.startsWith("META-INF/services/")) {
        // A trailing newline keeps the last line of one jar's list from joining the first line of
        // the next.
        services.computeIfAbsent(name, k -> new StringBuilder()).append(new String(data, StandardCharsets.UTF_8)).append('\n');
        continue;
      }
      Path f = dest.resolve(name).normalize();
      // An entry whose normalized path leaves dest, such as ../x, is skipped.
      if (!f.startsWith(dest)) continue;
      Files.createDirectories(f.getParent());
      Files.write(f, data);
      written.add(name);
    }
  }

  /*
   * A small "jetifier": old AARs (built against the pre-AndroidX support library, which is not
   * served here) name android.support classes that now live in androidx. Their class files get
   * those names rewritten in the constant pool. Only the names in this table are touched:
   * androidx itself still ships some classes in android.support.v4.* (binary compatibility).
   */
  static final String[][] JETIFY = {
      {"android/support/annotation/", "androidx/annotation/"},                       // whole package
      {"android/support/v4/view/GestureDetectorCompat", "androidx/core/view/GestureDetectorCompat"},
      {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
      {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
      {"android/support/v4/content/res/ResourcesCompat", "androidx/core/content/res/ResourcesCompat"},
      {"android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"},
      {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
      {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
      {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
      {"android/support/v7/app/AppCompatActivity", "androidx/appcompat/app/AppCompatActivity"},
      {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
  };
  /**
   * Quick filter: class files and strings without this byte sequence are returned untouched.
   */
  static final byte[] SUPPORT = "android/support/".getBytes(StandardCharsets.US_ASCII);
  /**
   * Names of rewritten class files, collected only for the report.
   */
  static Set<String> jetified = new TreeSet<>();

  /**
   * Walks the class-file constant pool entry by entry, copying each unchanged except UTF-8 entries
   * (tag 1), which mapSupport may rewrite. constant_pool_count is one more than the number of
   * slots, so the loop starts at 1; entry sizes follow the JVM class-file format, and any unknown
   * tag returns the class unchanged.
   */
  static byte[] jetify(byte[] c, String name) {
    if (indexOf(c, SUPPORT, 0) < 0) return c;
    ByteArrayOutputStream out = new ByteArrayOutputStream(c.length + 64);
    // Bytes 0-7 hold magic, minor and major version and 8-9 constant_pool_count, so pos starts at
    // the first pool entry.
    int n = ((c[8] & 0xff) << 8) | (c[9] & 0xff), pos = 10;
    out.write(c, 0, 10);
    boolean changed = false;
    for (int i = 1; i < n; i++) {
      int tag = c[pos] & 0xff, len;
      switch (tag) {
        // Utf8: a two-byte length, then that many bytes; the new length is written with the new
        // bytes, so a longer androidx name stays consistent.
        case 1 -> {
          int l = ((c[pos + 1] & 0xff) << 8) | (c[pos + 2] & 0xff);
          byte[] utf = Arrays.copyOfRange(c, pos + 3, pos + 3 + l);
          byte[] nu = mapSupport(utf);
          // mapSupport returns the same array when nothing changed, so reference inequality marks
          // a rewrite.
          if (nu != utf) changed = true;
          out.write(1); out.write(nu.length >> 8); out.write(nu.length & 0xff); out.write(nu, 0, nu.length);
          pos += 3 + l;
          continue;
        }
        // Integer and Float: the tag plus four bytes.
        case 3, 4 -> len = 5;
        // Long and Double take two pool slots, so i also skips the next, unused index.
        case 5, 6 -> { len = 9; i++; }
        // Class, String, MethodType, Module and Package: the tag plus a two-byte index.
        case 7, 8, 16, 19, 20 -> len = 3;
        // Field, method and interface refs, NameAndType, Dynamic and InvokeDynamic: the tag plus
        // two two-byte fields.
        case 9, 10, 11, 12, 17, 18 -> len = 5;
        // MethodHandle: the tag, a one-byte kind and a two-byte index.
        case 15 -> len = 4;
        default -> { return c; }   // unknown constant: leave the class alone
      }
      out.write(c, pos, len);
      pos += len;
    }
    // An unchanged class keeps its original array, so no copy is made.
    if (!changed) return c;
    // Everything after the pool refers to pool entries by index, and the rewrite keeps every
    // index, so the rest is copied byte for byte.
    out.write(c, pos, c.length - pos);
    jetified.add(name);
    return out.toByteArray();
  }

  /**
   * Package entries (ending in '/') are replaced wherever they occur; class entries only when
   * followed by ';', '$', '<', '.' or the end. So android/support/v4/view/ViewCompat maps, a
   * longer name like ViewCompatICS does not, and Fragment leaves FragmentActivity to its own
   * entry. ISO-8859-1 maps each byte to one char and back, so multi-byte modified UTF-8 survives
   * the round trip.
   */
  static byte[] mapSupport(byte[] utf) {
    if (indexOf(utf, SUPPORT, 0) < 0) return utf;
    String s = new String(utf, StandardCharsets.ISO_8859_1), t = s;
    for (String[] m : JETIFY) {
      if (m[0].endsWith("/")) { t = t.replace(m[0], m[1]); continue; }
      t = t.replaceAll(Pattern.quote(m[0]) + "(?=[;$<.]|$)", Matcher.quoteReplacement(m[1]));
    }
    return t.equals(s) ? utf : t.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Plain byte search: returns the first index at or after from, or -1, also when the needle is
   * longer than the haystack.
   */
  static int indexOf(byte[] h, byte[] n, int from) {
    outer:
    for (int i = from; i <= h.length - n.length; i++) {
      for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
      return i;
    }
    return -1;
  }

  // ---------------------------------------------------------------- 2. resources
  static void loadFramework(String aapt, String apk) throws Exception {
    // Fills fw from aapt's resource dump of framework-res.apk: each spec line gives a type and
    // name, and one flag bit sets the stored boolean.
    Process p;
    try {
      p = new ProcessBuilder(aapt, "dump", "resources", apk).redirectErrorStream(true).start();
    } catch (IOException e) {
      fail("cannot run '" + aapt + "' (" + e.getMessage() + "): install Debian's packages aapt and android-framework-res (build-tools/install-build-deps.sh)");
      // fail has already exited; the return only lets the compiler treat p as assigned below.
      return;
    }
    // Matches lines like "spec resource 0x... android:attr/textColor: flags=0x..."; the name part
    // runs up to the next colon.
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]{8} android:([a-z-]+)/([^:]+): flags=0x([0-9a-f]{8})");
    try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String line; (line = br.readLine()) != null; ) {
        Matcher m = spec.matcher(line);
        if (m.find()) fw.put(m.group(1) + "/" + m.group(2), (Long.parseLong(m.group(3), 16) & 0x40000000L) != 0);
      }
    }
    // An empty map after a zero exit also fails, since every later framework check would then call
    // every name unknown.
    if (p.waitFor() != 0 || fw.isEmpty()) fail("cannot read " + apk + " with aapt");
  }

  /**
   * Reads one AAR into memory: every res/ file, the manifest package and R.txt lines as type/name.
   * An R.txt line "int attr colorPrimary 0x0" becomes attr/colorPrimary; lines with fewer than
   * three fields are ignored.
   */
  static Lib readLib(Path aar) throws Exception {
    // The library name is the file name without .aar, used in folder names such as 003-name.
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    // TreeMap keeps entries sorted by path, so files are written and aapt counters assigned in a
    // stable order.
    Map<String, byte[]> res = new TreeMap<>();
    String pkg = null;
    List<String> rtxt = new ArrayList<>();
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        if (e.isDirectory()) continue;
        String en = e.getName();
        try (InputStream in = z.getInputStream(e)) {
          if (en.startsWith("res/")) res.put(en, in.readAllBytes());
          else if (en.equals("AndroidManifest.xml")) pkg = manifestPackage(in.readAllBytes());
          else if (en.equals("R.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
              String[] t = line.trim().split("\\s+");
              if (t.length >= 3) rtxt.add(t[1] + "/" + t[2]);
            }
          }
        }
      }
    }
    return new Lib(name, aar, pkg, res, rtxt);
  }

  /**
   * Reads the root element's package attribute; an empty or absent attribute gives null, which
   * keeps that library out of the R classes.
   */
  static String manifestPackage(byte[] xml) throws Exception {
    Element root = parse(xml).getDocumentElement();
    String p = root.getAttribute("package");
    return p.isEmpty() ? null : p;
  }

  /**
   * Namespace awareness is needed for the getNamespaceURI and getLocalName checks in
   * collectAaptAttrs and filterXml; entity references are left unexpanded.
   */
  static Document parse(byte[] xml) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setExpandEntityReferences(false);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  /**
   * Writes the DOM back as UTF-8 with the default XML declaration and no added indentation.
   */
  static byte[] serialize(Document d) throws Exception {
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    t.transform(new DOMSource(d), new StreamResult(bo));
    return bo.toByteArray();
  }

  /**
   * Returns the vN qualifier of a folder name, or 0 without one: values-v31 gives 31,
   * drawable-night-v29 gives 29, layout-sw600dp gives 0.
   */
  static int dirApi(String dir) {
    for (String q : dir.split("-")) if (q.matches("v\\d+")) return Integer.parseInt(q.substring(1));
    return 0;
  }

  /**
   * The string check skips parsing the many values files without macros; each macro body is stored
   * trimmed.
   */
  static void collectMacros(byte[] xml) throws Exception {
    if (!new String(xml, StandardCharsets.UTF_8).contains("<macro")) return;
    for (Element e : children(parse(xml).getDocumentElement()))
      if (e.getTagName().equals("macro")) macros.put(e.getAttribute("name"), e.getTextContent().trim());
  }

  static String resolveMacro(String v) {
    for (int i = 0; i < 10 && v != null && v.trim().startsWith("@macro/"); i++) {
      String m = macros.get(v.trim().substring(7));
      if (m == null) return null;
      v = m;
      count("macro uses inlined");
    }
    return v;
  }

  /** true when v names a framework resource that API max.api's framework-res.apk lacks */
  static boolean unknownFrameworkRef(String v) {
    if (v == null) return false;
    // Accepts only a whole value of the form @android:type/name, ?android:name or the private
    // @*android: form; without a type the name is an attr. @android:color/system_accent1_100 looks
    // up color/system_accent1_100, and ?android:lStar looks up attr/lStar; app references and
    // plain values return false.
    Matcher m = Pattern.compile("^\\s*[@?]\\*?android:(?:([a-z-]+)/)?([A-Za-z0-9_.]+)\\s*$").matcher(v);
    if (!m.matches()) return false;
    String type = m.group(1) != null ? m.group(1) : "attr";
    return !fw.containsKey(type + "/" + m.group(2));
  }

  /**
   * Takes the name without its android: prefix.
   */
  static boolean unknownFrameworkAttr(String name) { return !fw.containsKey("attr/" + name); }

  static void writeFilteredRes(Lib l, Path dir, Set<String> defined) throws Exception {
    // The counter is per library, so generated names are unique within one library folder.
    int aaptCounter = 0;
    for (Map.Entry<String, byte[]> e : l.res.entrySet()) {
      String path = e.getKey();                       // res/<dir>/<file>
      String[] parts = path.split("/");
      if (parts.length != 3) continue;
      String rdir = parts[1], file = parts[2];
      if (dirApi(rdir) > maxApi) { count("files in folders for API > " + maxApi + " left out"); continue; }
      // The resource type is the folder name up to its first qualifier: drawable-hdpi gives
      // drawable.
      String type = rdir.split("-")[0];
      byte[] data = e.getValue();
      if (file.endsWith(".xml") && !type.equals("raw")) {
        Document d = parse(data);
        if (type.equals("values")) filterValues(d);
        else {
          // filterXml runs on the whole tree before extraction, so extracted inline resources are
          // already filtered.
          filterXml(d.getDocumentElement());
          // aapt2-only inline resources -> own files
          Deque<Object[]> todo = new ArrayDeque<>();
          // Queue entries are {document, folder, base name}; extracted documents go back on the
          // queue, since they may hold aapt:attr elements of their own.
          todo.add(new Object[]{d, rdir, file.replaceAll("\\.xml$", "")});
          while (!todo.isEmpty()) {
            Object[] t = todo.poll();
            Document doc = (Document) t[0];
            List<Element> found = new ArrayList<>();
            collectAaptAttrs(doc.getDocumentElement(), found);
            for (Element aa : found) {
              Element content = null;
              // Only the first child element becomes the resource; an aapt:attr without one is
              // simply removed.
              for (Element c : children(aa)) { content = c; break; }
              Element parent = (Element) aa.getParentNode();
              parent.removeChild(aa);
              if (content == null) continue;
              String attr = aa.getAttribute("name");
              // The attribute named by aa (e.g. android:drawable) is split, and its prefix
              // resolved in aa's scope, so the parent gets the reference in the right namespace.
              String prefix = attr.contains(":") ? attr.substring(0, attr.indexOf(':')) : null;
              String local = attr.contains(":") ? attr.substring(attr.indexOf(':') + 1) : attr;
              String ns = prefix == null ? null : aa.lookupNamespaceURI(prefix);
              String rt = inlineType(local, content.getTagName());
              // Names derive from the containing document's base name: vector.xml gives
              // vector__aapt0, and an inline resource nested in that one gives
              // vector__aapt0__aaptN.
              String newName = t[2] + "__aapt" + (aaptCounter++);
              Document nd = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
              Element root = (Element) nd.importNode(content, true);
              nd.appendChild(root);
              // Namespace declarations go on the new root, so the serialized file parses on its
              // own.
              root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", ANDROID_NS);
              root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:aapt", AAPT_NS);
              todo.add(new Object[]{nd, rt, newName});
              // Documents are kept in extraDocs and written only after the queue drains, since a
              // queued document still changes when its own nested aapt:attr is extracted.
              extraDocs.put(dir.resolve(rt).resolve(newName + ".xml"), nd);
              if (ns != null) parent.setAttributeNS(ns, attr, "@" + rt + "/" + newName);
              else parent.setAttribute(attr, "@" + rt + "/" + newName);
              count("aapt:attr inline resources extracted");
            }
          }
          for (Map.Entry<Path, Document> x : extraDocs.entrySet()) {
            Files.createDirectories(x.getKey().getParent());
            Files.write(x.getKey(), serialize(x.getValue()));
            // Extracted files are scanned, so their names and any @+id inside them count as
            // defined.
            scanDefinedFile(x.getKey(), defined);
          }
          // extraDocs is shared static state, emptied after each source file.
          extraDocs.clear();
        }
        // The parent document is serialized only now, after its aapt:attr elements were replaced
        // by references.
        data = serialize(d);
      }
      Path f = dir.resolve(rdir).resolve(file);
      Files.createDirectories(f.getParent());
      Files.write(f, data);
      scanDefinedFile(f, defined);
    }
  }
  /**
   * Extracted documents by output path; LinkedHashMap writes them in extraction order.
   */
  static Map<Path, Document> extraDocs = new LinkedHashMap<>();

  /**
   * Picks the folder for an extracted resource from the attribute's local name and the root tag:
   * objectAnimator gives animator, a *Interpolator tag gives interpolator, a selector under color
   * gives color, and anything else, such as vector under drawable, gives drawable. A <set> counts
   * as animator unless the attribute is drawable.
   */
  static String inlineType(String attrLocal, String tag) {
    if (attrLocal.equals("animation") || tag.equals("objectAnimator") || tag.equals("animator")
        || (tag.equals("set") && !attrLocal.equals("drawable"))) return "animator";
    if (attrLocal.equals("interpolator") || tag.endsWith("Interpolator")) return "interpolator";
    if (attrLocal.equals("color") && tag.equals("selector")) return "color";
    return "drawable";
  }

  /**
   * Depth-first search; children of a found aapt:attr are not searched, as they are handled when
   * that resource's own document is dequeued.
   */
  static void collectAaptAttrs(Element e, List<Element> out) {
    for (Element c : children(e)) {
      if (AAPT_NS.equals(c.getNamespaceURI()) && "attr".equals(c.getLocalName())) out.add(c);
      else collectAaptAttrs(c, out);
    }
  }

  /**
   * Rewrites one values file in place, element by element of <resources>. children returns a
   * snapshot list, so removing or replacing the current element inside the loop does not disturb
   * the walk.
   */
  static void filterValues(Document d) {
    Element res = d.getDocumentElement();
    for (Element e : children(res)) {
      String tag = e.getTagName();
      switch (tag) {
        // Declarations aapt v1 does not need are removed; macro bodies were already collected in
        // main.
        case "macro", "public", "public-group", "staging-public-group", "staging-public-group-final",
             "overlayable", "java-symbol" -> { res.removeChild(e); count("<" + tag + "> removed"); }
        case "id" -> {
          Element item = d.createElement("item");
          item.setAttribute("type", "id");
          item.setAttribute("name", e.getAttribute("name"));
          res.replaceChild(item, e);
          count("<id> -> <item type=id>");
        }
        case "style" -> {
          // A parent naming a framework style the framework lacks is removed, leaving the style
          // without an explicit parent.
          if (unknownFrameworkRef(e.getAttribute("parent"))) { e.removeAttribute("parent"); count("style parents newer than API dropped"); }
          for (Element item : children(e)) {
            String n = item.getAttribute("name");
            // Items setting framework attrs the framework lacks are dropped before their values
            // are looked at.
            if (n.startsWith("android:") && unknownFrameworkAttr(n.substring(8))) {
              e.removeChild(item); count("style items for newer framework attrs dropped"); continue;
            }
            String v = resolveMacro(item.getTextContent());
            // A null value means an unresolved macro.
            if (v == null || unknownFrameworkRef(v)) { e.removeChild(item); count("style items with newer framework values dropped"); continue; }
            if (!v.equals(item.getTextContent())) item.setTextContent(v);
          }
        }
        case "declare-styleable" -> {
          // seen is per styleable, so the same attr in two different styleables is kept in both.
          Set<String> seen = new HashSet<>();
          for (Element at : children(e)) {
            String n = at.getAttribute("name");
            if (!seen.add(n)) { e.removeChild(at); count("duplicate styleable attrs removed"); continue; }
            if (n.startsWith("android:") && (at.hasAttribute("format") || !children(at).isEmpty())) {
              // aapt2 lets a styleable restate a framework attr's format; aapt v1 calls it a redefinition
              at.removeAttribute("format");
              for (Element c : children(at)) at.removeChild(c);
              count("formats removed from framework attrs in styleables");
            }
            // The renamed attr loses its format; writeCompat declares android_X once with
            // LIBERAL_FORMAT, so aapt still emits the styleable's index field for it.
            if (n.startsWith("android:") && unknownFrameworkAttr(n.substring(8))) {
              String local = "android_" + n.substring(8);
              at.setAttribute("name", local);
              at.removeAttribute("format");
              syntheticAttrs.add(local);
              count("styleable attrs android:X (X newer than API) made local android_X");
            }
          }
        }
        case "dimen" -> {
          String v = resolveMacro(e.getTextContent());
          if (v == null || unknownFrameworkRef(v)) { res.removeChild(e); count("values naming newer framework resources dropped"); continue; }
          // Example: <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
          // name="w">50%</item>.
          if (v.trim().endsWith("%")) {
            // aapt2 takes a fraction in <dimen>; aapt v1 only as <item type="dimen" format="fraction">
            Element item = d.createElement("item");
            item.setAttribute("type", "dimen");
            item.setAttribute("format", "fraction");
            item.setAttribute("name", e.getAttribute("name"));
            item.setTextContent(v.trim());
            res.replaceChild(item, e);
            count("<dimen>N%</dimen> -> <item type=dimen format=fraction>");
          } else if (!v.equals(e.getTextContent())) e.setTextContent(v);
        }
        default -> {
          // Leaf elements (string, color, bool and so on) have their whole text checked; elements
          // with child elements, such as arrays and plurals, have each <item> checked and dropped
          // on its own, so a partly newer array survives.
          if (e.getElementsByTagName("*").getLength() == 0) {
            String v = resolveMacro(e.getTextContent());
            if (v == null || unknownFrameworkRef(v)) { res.removeChild(e); count("values naming newer framework resources dropped"); continue; }
            if (!v.equals(e.getTextContent())) e.setTextContent(v);
          } else {
            for (Element item : children(e)) {
              if (!item.getTagName().equals("item")) continue;
              String v = resolveMacro(item.getTextContent());
              if (v == null || unknownFrameworkRef(v)) { e.removeChild(item); count("array items naming newer framework resources dropped"); continue; }
              if (!v.equals(item.getTextContent())) item.setTextContent(v);
            }
          }
        }
      }
    }
  }

  static void filterXml(Element e) {
    NamedNodeMap as = e.getAttributes();
    List<Attr> drop = new ArrayList<>();
    for (int i = 0; i < as.getLength(); i++) {
      Attr at = (Attr) as.item(i);
      if (ANDROID_NS.equals(at.getNamespaceURI()) && unknownFrameworkAttr(at.getLocalName())) { drop.add(at); continue; }
      String v = at.getValue();
      // Only values that start with @macro/ are resolved; one that cannot be resolved is dropped.
      if (v.startsWith("@macro/")) {
        String r = resolveMacro(v);
        if (r == null) { drop.add(at); continue; }
        at.setValue(r);
        v = r;
      }
      if (unknownFrameworkRef(v)) drop.add(at);
    }
    for (Attr at : drop) { e.removeAttributeNode(at); count("XML attributes for newer framework attrs/values dropped"); }
    for (Element c : children(e)) filterXml(c);
  }

  /**
   * Walks an app resource folder and scans every regular file, so values and XML ids there count
   * as defined.
   */
  static void scanDefined(Path resDir, Set<String> defined) throws IOException {
    try (Stream<Path> s = Files.walk(resDir)) {
      for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) scanDefinedFile(f, defined);
    }
  }

  static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
  static final Pattern ANY_ID = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
  /** every id named in library XML (aapt2 accepts @id/x before @+id/x; aapt v1 does not) */
  static Set<String> referencedIds = new TreeSet<>();
  /**
   * Adds type/name keys to defined in R.txt form, with dots turned into underscores: style
   * Theme.App gives style/Theme_App. Values files are read element by element; any other file
   * gives its folder type plus the file name without extension, .9.png stripped whole, so
   * ic_btn.9.png gives drawable/ic_btn.
   */
  static void scanDefinedFile(Path f, Set<String> defined) throws IOException {
    String dir = f.getParent().getFileName().toString();
    String type = dir.split("-")[0];
    String file = f.getFileName().toString();
    if (type.equals("values")) {
      try {
        for (Element e : children(parse(Files.readAllBytes(f)).getDocumentElement())) {
          String tag = e.getTagName(), name = e.getAttribute("name").replace('.', '_');
          switch (tag) {
            // <item> takes its type from the type attribute: <item type="id" name="x"/> gives
            // id/x.
            case "item" -> defined.add(e.getAttribute("type") + "/" + name);
            // Typed arrays share the R array type.
            case "string-array", "integer-array" -> defined.add("array/" + name);
            case "declare-styleable" -> {
              defined.add("styleable/" + name);
              for (Element at : children(e)) {
                String an = at.getAttribute("name");
                // Only attrs declared inside the styleable count; android:X entries refer to
                // framework attrs.
                if (!an.contains(":")) defined.add("attr/" + an);
              }
            }
            // These elements declare no resource of their own.
            case "eat-comment", "skip", "add-resource" -> {}
            // Every other tag is its own type, e.g. color, dimen, style, attr or plurals.
            default -> defined.add(tag + "/" + name);
          }
        }
      } catch (Exception ex) { throw new IOException(f + ": " + ex, ex); }
    } else {
      defined.add(type + "/" + file.replaceAll("(\\.9)?\\.[^.]+$", ""));
      if (file.endsWith(".xml")) {
        String text = Files.readString(f, StandardCharsets.UTF_8);
        // Keys use underscores, matching R.txt.
        Matcher m = PLUS_ID.matcher(text);
        while (m.find()) defined.add("id/" + m.group(1).replace('.', '_'));
        // referencedIds keeps the names as written, since writeCompat emits them as resource
        // names; app XML scanned by scanDefined adds to it as well.
        m = ANY_ID.matcher(text);
        while (m.find()) referencedIds.add(m.group(1));
      }
    }
  }

  /**
   * Builds 999-compat/values/compat.xml from three sources: the synthetic android_X attrs, every
   * id seen in scanned XML, and placeholders for library R.txt symbols no scanned file defines.
   * Placeholder values are empty or zero, and symbols of types without a template are only listed
   * in the notes.
   */
  static void writeCompat(Path dir, List<Lib> libs, Set<String> defined) throws IOException {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- written by build-tools/AndroidPrep.java -->\n<resources>\n");
    for (String a : syntheticAttrs) sb.append("  <attr name=\"").append(a).append("\" format=\"").append(LIBERAL_FORMAT).append("\"/>\n");
    // Declaring each referenced id here makes @id/x resolve even where no @+id/x appears first.
    for (String id : referencedIds) { sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n"); defined.add("id/" + id.replace('.', '_')); }
    Set<String> wanted = new TreeSet<>();
    // Styleable entries containing '_' are a styleable's attribute index fields (Foo_bar), which
    // aapt derives from the styleable itself, so only the styleable names are wanted.
    for (Lib l : libs) for (String s : l.rtxt) if (!s.startsWith("styleable/") || !s.contains("_")) wanted.add(s);
    List<String> noPlaceholder = new ArrayList<>();
    for (String s : wanted) {
      // && binds tighter than ||: a symbol is skipped when already defined, or when it is an attr
      // already declared as synthetic above.
      if (defined.contains(s) || syntheticAttrs.contains(s.substring(s.indexOf('/') + 1)) && s.startsWith("attr/")) continue;
      String type = s.substring(0, s.indexOf('/')), name = s.substring(s.indexOf('/') + 1);
      String line = switch (type) {
        case "attr" -> "<attr name=\"" + name + "\" format=\"" + LIBERAL_FORMAT + "\"/>";
        case "color" -> "<color name=\"" + name + "\">#00000000</color>";
        case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
        case "string" -> "<string name=\"" + name + "\"></string>";
        case "bool" -> "<bool name=\"" + name + "\">false</bool>";
        case "integer" -> "<integer name=\"" + name + "\">0</integer>";
        case "id" -> "<item type=\"id\" name=\"" + name + "\"/>";
        // The empty parent gives the placeholder style nothing to inherit.
        case "style" -> "<style name=\"" + name + "\" parent=\"\"/>";
        case "drawable" -> "<item type=\"drawable\" name=\"" + name + "\">#00000000</item>";
        case "array" -> "<array name=\"" + name + "\"/>";
        case "plurals" -> "<plurals name=\"" + name + "\"><item quantity=\"other\"></item></plurals>";
        case "fraction" -> "<fraction name=\"" + name + "\">0%</fraction>";
        default -> null;
      };
      // Types without a template, such as layout, get no placeholder and are reported in the notes
      // instead.
      if (line == null) { noPlaceholder.add(s); continue; }
      sb.append("  ").append(line).append("\n");
      count("placeholders for symbols the rewrite left undefined");
    }
    sb.append("</resources>\n");
    Files.createDirectories(dir.resolve("values"));
    Files.writeString(dir.resolve("values/compat.xml"), sb);
    if (!noPlaceholder.isEmpty()) notes.add("no placeholder possible for " + noPlaceholder);
  }

  // ---------------------------------------------------------------- 4. R classes
  static class RTxt {
    /** "type/name" -> "int" or "int[]" line value */
    Map<String, String> ints = new LinkedHashMap<>();
    /**
     * Styleable arrays: "type/name" -> the comma-separated values with the braces removed.
     */
    Map<String, String> arrays = new LinkedHashMap<>();
    /**
     * Each line has four fields: kind, type, name, value. "int[] styleable Foo { 0x1, 0x2 }" is
     * split at most four ways, so the whole brace list stays in one field and becomes "0x1, 0x2".
     * Shorter lines are skipped, and any kind other than int[] goes to ints.
     */
    static RTxt parse(List<String> lines) {
      RTxt r = new RTxt();
      for (String line : lines) {
        String[] t = line.trim().split("\\s+", 4);
        if (t.length < 4) continue;
        if (t[0].equals("int[]")) r.arrays.put(t[1] + "/" + t[2], t[3].replaceAll("[{}]", "").trim());
        else r.ints.put(t[1] + "/" + t[2], t[3]);
      }
      return r;
    }
  }

  /** @return number of symbols in 'only' that R.txt lacks */
  static int writeR(Path gen, String pkg, RTxt r, Set<String> only, boolean fin) throws IOException {
    // Types, sorted by name, become the nested classes of R.
    Map<String, List<String>> byType = new TreeMap<>();
    List<String> missing = new ArrayList<>();
    // Symbols the library's R.txt lists but the linked R.txt lacks are only counted and recorded,
    // never written.
    if (only != null) for (String s : only) if (!r.ints.containsKey(s) && !r.arrays.containsKey(s)) missing.add(s);
    // fin=true gives final constants usable in switch; library R classes get plain statics.
    String mod = fin ? "public static final " : "public static ";
    List<String[]> arrays = new ArrayList<>();
    for (Map.Entry<String, String> e : r.ints.entrySet()) {
      if (only != null && !only.contains(e.getKey())) continue;
      String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(type.length() + 1);
      byType.computeIfAbsent(type, k -> new ArrayList<>()).add("    " + mod + "int " + name + " = " + e.getValue() + ";\n");
    }
    for (Map.Entry<String, String> e : r.arrays.entrySet()) {
      if (only != null && !only.contains(e.getKey())) continue;
      String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(type.length() + 1);
      // Arrays are declared without a value and filled in the static init methods below.
      byType.computeIfAbsent(type, k -> new ArrayList<>()).add("    public static int[] " + name + ";\n");
      arrays.add(new String[]{type, name, e.getValue()});
    }
    StringBuilder sb = new StringBuilder("/* written by build-tools/AndroidPrep.java from aapt's R.txt */\npackage " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, List<String>> e : byType.entrySet()) {
      sb.append("  public static final class ").append(e.getKey()).append(" {\n    private ").append(e.getKey()).append("() {}\n");
      e.getValue().forEach(sb::append);
      // styleable arrays are filled in chunks, so that no <clinit> passes the 64 KiB method limit
      List<String[]> mine = arrays.stream().filter(x -> x[0].equals(e.getKey())).collect(Collectors.toList());
      if (!mine.isEmpty()) {
        int chunk = 0, size = 0;
        StringBuilder body = new StringBuilder();
        List<String> methods = new ArrayList<>();
        for (String[] x : mine) {
          body.append("      ").append(x[1]).append(" = new int[] {").append(x[2]).append("};\n");
          // size estimates the bytecode of each array as two plus its element count; once it
          // passes 1500 the body closes into one method. Example: a styleable with 10 attrs adds
          // 12.
          size += 2 + x[2].split(",").length;
          if (size > 1500) { methods.add(body.toString()); body.setLength(0); size = 0; }
        }
        if (body.length() > 0) methods.add(body.toString());
        sb.append("    static {\n");
        // The static block calls init0, init1 and so on in order, so every array is assigned
        // during the nested class's initialisation.
        for (int i = 0; i < methods.size(); i++) sb.append("      init").append(i).append("();\n");
        sb.append("    }\n");
        for (String m : methods) sb.append("    private static void init").append(chunk++).append("() {\n").append(m).append("    }\n");
      }
      sb.append("  }\n");
    }
    sb.append("}\n");
    Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb);
    if (!missing.isEmpty()) {
      Collections.sort(missing);
      Path mf = Paths.get(arg.get("work")).resolve("missing-symbols.txt");
      // Appends one line per package; main deleted the file before the first writeR.
      Files.writeString(mf, pkg + ": " + missing + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
    return missing.size();
  }

  // ---------------------------------------------------------------- helpers
  static List<Element> children(Element e) {
    List<Element> l = new ArrayList<>();
    // A snapshot of the direct element children; text and comments are left out, and later DOM
    // changes do not alter the list.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) l.add(c);
    return l;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse order lists children before their parent folder, so each folder is empty when it
      // is deleted.
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
