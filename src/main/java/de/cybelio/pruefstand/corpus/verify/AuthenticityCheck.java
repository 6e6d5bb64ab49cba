/*
 * Decides how a selection of package ZIPs from one folder is shown to be genuine, and returns an
 * Authenticity record that names that basis. check first rejects a selection that is empty, holds
 * duplicates or spans several folders. It then scans the first ZIP's folder for index JSON files
 * that list that ZIP. The best such index (signed before unsigned, then highest version, then
 * highest revision) goes to withIndex, which checks the signature, the exact set of files, the
 * sizes and the SHA-256 values. Without a fitting index, withoutIndex takes package and version
 * from the file names and tries sibling .sha256 files, then a hand-confirmed hash, and otherwise
 * yields NONE.
 */
package de.cybelio.pruefstand.corpus.verify;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.index.ChecksumFile;
import de.cybelio.pruefstand.corpus.index.CorpusIndex;
import de.cybelio.pruefstand.corpus.index.CorpusIndexReader;
import de.cybelio.pruefstand.corpus.index.IndexFile;
import de.cybelio.pruefstand.corpus.index.IndexPackage;
import de.cybelio.pruefstand.corpus.text.Texts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Stellt fest, ob die ausgewählten Paketdateien echt sind – und mit welcher
 * Sicherheit:
 * <ol>
 *   <li>signierter Index ({@link AuthenticityLevel#SIGNED_INDEX}),</li>
 *   <li>Index ohne Signatur ({@link AuthenticityLevel#INDEX}),</li>
 *   <li>begleitende Prüfsummendatei ({@link AuthenticityLevel#CHECKSUM_FILE}),</li>
 *   <li>Bestätigung der SHA-256 von Hand ({@link AuthenticityLevel#CONFIRMED}),</li>
 *   <li>ohne jede Quelle: {@link AuthenticityLevel#NONE}, kein Fehler.</li>
 * </ol>
 *
 * <p>Liegt neben dem ersten Paket ein lesbarer Index, der es führt, entscheidet
 * er. Sonst geben die Dateinamen Paket und Version an, und es entscheiden die
 * Prüfsummendateien; fehlen sie, zählt die Bestätigung von Hand.
 */
public final class AuthenticityCheck {

  /**
   * Package file names have a lowercase package name, a three-part version and an optional numeric
   * suffix; for "testkorpus-abc-1.2.3-2.zip", group 1 is "abc", group 2 is "1.2.3" and the "-2" is
   * dropped, so all parts of one package share name and version.
   */
  private static final Pattern ZIP_NAME =
      Pattern.compile("testkorpus-([a-z]+)-(\\d+\\.\\d+\\.\\d+)(?:-\\d+)?\\.zip");
  /**
   * Index file names allow any dotted version and an optional "-r" revision in group 2; for
   * "testkorpus-4.1-r3.json" the revision is 3, and without "-r" findIndex counts it as 0.
   */
  private static final Pattern INDEX_NAME =
      Pattern.compile("testkorpus-(\\d+(?:\\.\\d+)*)(?:-r(\\d+))?\\.json");

  private final BundleVerifier verifier;
  private final Hasher hasher;
  private final IndexLoader loader;

  /**
   * The public entry hashes with Sha256::hex and loads with CorpusIndexReader::readBytes; the
   * package-private constructors let both be replaced.
   */
  public AuthenticityCheck(BundleVerifier verifier) {
    this(verifier, Sha256::hex);
  }

  AuthenticityCheck(BundleVerifier verifier, Hasher hasher) {
    this(verifier, hasher, CorpusIndexReader::readBytes);
  }

  AuthenticityCheck(BundleVerifier verifier, Hasher hasher, IndexLoader loader) {
    this.verifier = verifier;
    this.hasher = hasher;
    this.loader = loader;
  }

  /**
   * Prüft eine Auswahl von Paketdateien und stellt fest, wodurch ihre Echtheit
   * belegt ist. Ohne jede Quelle ergibt sich {@link AuthenticityLevel#NONE}.
   * Scheitern darf die Prüfung bei einem Widerspruch
   * ({@link CorpusException.Reason#CHECKSUM_MISMATCH},
   * {@link CorpusException.Reason#SIGNATURE_INVALID}) oder einem fehlerhaften
   * Aufbau der Auswahl.
   *
   * @param zips die Paket-ZIPs, mindestens eines, alle in einem Ordner
   * @param confirmedSha256 von Hand bestätigte SHA-256 (nur gültig bei genau einer ZIP)
   */
  public Authenticity check(List<Path> zips, Optional<String> confirmedSha256)
      throws CorpusException, IOException {
    // Every later step relies on a non-empty list, so zips.get(0) below is valid.
    requireSameFolderWithoutDuplicates(zips);

    // Only the first ZIP's folder and name select the index; withIndex matches the other ZIPs
    // against that index's package.
    Optional<Found> found = findIndex(zips.get(0));
    return found.isPresent()
        ? withIndex(zips, found.get())
        : withoutIndex(zips, confirmedSha256);
  }

  private static void requireSameFolderWithoutDuplicates(List<Path> zips) throws CorpusException {
    if (zips.isEmpty()) {
      throw new CorpusException(
          CorpusException.Reason.LAYOUT, Texts.get("aufbau.keine"));
    }
    // Paths are made absolute and normalized, so "a/./x.zip" and "a/x.zip" count as one file, and
    // relative and absolute forms of one folder compare equal.
    Path first = zips.get(0).toAbsolutePath().normalize();
    Set<Path> seen = new HashSet<>();
    for (Path zip : zips) {
      Path normal = zip.toAbsolutePath().normalize();
      if (!seen.add(normal)) {
        throw new CorpusException(
            CorpusException.Reason.LAYOUT, Texts.get("aufbau.doppelt", zip.getFileName()));
      }
      if (!first.getParent().equals(normal.getParent())) {
        throw new CorpusException(
            CorpusException.Reason.LAYOUT,
            Texts.get("aufbau.ordner", zip, zips.get(0)));
      }
    }
  }

  /** Berechnet die SHA-256 einer Datei. */
  @FunctionalInterface
  interface Hasher {
    String hex(Path file) throws IOException;
  }

  /** Liest die Bytes eines Index. */
  @FunctionalInterface
  interface IndexLoader {
    byte[] load(Path file) throws CorpusException, IOException;
  }

  /**
   * Candidate index: the raw bytes are kept so the signature is checked over exactly what was
   * parsed; version comes from the index content, revision from the file name.
   */
  private record Found(Path file, byte[] content, CorpusIndex index, boolean signed,
      List<Long> version, long revision) { }

  private record Read(byte[] content, CorpusIndex index) { }

  /** Sucht den Index, der das Paket des ersten ZIP führt: signierte zuerst, dann der neueste. */
  private Optional<Found> findIndex(Path first) throws CorpusException, IOException {
    // toAbsolutePath gives a bare file name a parent folder to list.
    Path folder = first.toAbsolutePath().getParent();
    String name = first.getFileName().toString();

    List<Found> fitting = new ArrayList<>();
    try (Stream<Path> files = Files.list(folder)) {
      // Sorting makes the scan order independent of the order in which Files.list returns entries.
      for (Path file : files.sorted().toList()) {
        Matcher matcher = INDEX_NAME.matcher(file.getFileName().toString());
        if (!matcher.matches() || !Files.isRegularFile(file)) {
          continue;
        }
        // An index counts as signed as soon as a regular file "<index>.sigstore.json" sits beside
        // it; only the chosen index has its signature checked, in withIndex.
        boolean signed = Files.isRegularFile(bundleOf(file));
        // For a signed index, readOrNull throws instead of returning null, so a broken signed
        // index aborts the whole check rather than being skipped.
        Read read = readOrNull(file, signed);
        // Unlesbare unsignierte Indizes und solche, die das Paket nicht führen, scheiden aus.
        if (read == null || read.index().packageOf(name).isEmpty()) {
          continue;
        }
        fitting.add(new Found(file, read.content(), read.index(), signed,
            versionKey(read.index().version()),
            matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2))));
      }
    }
    // Boolean ordering ranks true above false, so any fitting signed index beats every unsigned
    // one; for example a signed 1.0 wins over an unsigned 2.0. Ties fall to the higher index
    // version, then the higher revision. An empty list yields an empty Optional.
    return fitting.stream()
        .max(Comparator.comparing(Found::signed)
            .thenComparing(Found::version, AuthenticityCheck::compareVersions)
            .thenComparingLong(Found::revision));
  }

  /**
   * Returns null for an unsigned index that cannot be loaded or parsed; for a signed one a
   * CorpusException is rethrown unchanged, and IO or runtime failures are wrapped as
   * INDEX_INVALID.
   */
  private Read readOrNull(Path file, boolean signed) throws CorpusException {
    try {
      byte[] content = loader.load(file);
      return new Read(content, CorpusIndexReader.parse(content, file.getFileName().toString()));
    } catch (CorpusException created) {
      if (signed) {
        throw created;
      }
      return null;
    } catch (IOException | RuntimeException exception) {
      if (signed) {
        throw new CorpusException(
            CorpusException.Reason.INDEX_INVALID,
            Texts.get("datei.unlesbar", file.getFileName(), exception.getMessage()),
            exception);
      }
      return null;
    }
  }

  private static Path bundleOf(Path indexFile) {
    return indexFile.resolveSibling(indexFile.getFileName() + ".sigstore.json");
  }

  /**
   * Each dot part keeps only its leading digits: "2.10-beta" gives [2, 10]. A part with no leading
   * digits, such as "rc1", becomes an empty string that parseLong rejects, so it counts as 0.
   */
  private static List<Long> versionKey(String version) {
    List<Long> parts = new ArrayList<>();
    for (String part : version.split("\\.")) {
      try {
        parts.add(Long.parseLong(part.replaceAll("\\D.*$", "")));
      } catch (NumberFormatException ignored) {
        parts.add(0L);
      }
    }
    return parts;
  }

  /**
   * Missing parts count as 0, so [1, 2] equals [1, 2, 0] and sorts below [1, 2, 1].
   */
  private static int compareVersions(List<Long> a, List<Long> b) {
    for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
      long x = i < a.size() ? a.get(i) : 0;
      long y = i < b.size() ? b.get(i) : 0;
      if (x != y) {
        return Long.compare(x, y);
      }
    }
    return 0;
  }

  private Authenticity withIndex(List<Path> zips, Found found)
      throws CorpusException, IOException {
    Path indexFile = found.file();
    // Verification runs over the bytes already loaded and parsed in findIndex, not over a second
    // read of the file.
    if (found.signed() && !verifier.verify(found.content(), bundleOf(indexFile))) {
      throw new CorpusException(
          CorpusException.Reason.SIGNATURE_INVALID,
          Texts.get("signatur.index.ungueltig", indexFile.getFileName()));
    }

    String firstName = zips.get(0).getFileName().toString();
    // orElseThrow cannot fire here, because findIndex kept only indexes whose packageOf returned a
    // package for this same file name.
    IndexPackage pack = found.index().packageOf(firstName).orElseThrow();

    Map<Path, IndexFile> entries = new LinkedHashMap<>();
    // Matching uses the bare file name; a selected ZIP that the package does not list belongs to
    // another package.
    for (Path zip : zips) {
      IndexFile entry = pack.files().stream()
          .filter(f -> f.file().equals(zip.getFileName().toString()))
          .findFirst()
          .orElseThrow(() -> new CorpusException(
              CorpusException.Reason.LAYOUT,
              Texts.get("aufbau.fremd", zip.getFileName(), firstName)));
      entries.put(zip, entry);
    }
    // The reverse check: every file the package lists must be selected too, so a partial selection
    // is rejected.
    List<String> missing = pack.files().stream()
        .map(IndexFile::file)
        .filter(n -> zips.stream().noneMatch(z -> z.getFileName().toString().equals(n)))
        .toList();
    if (!missing.isEmpty()) {
      throw new CorpusException(
          CorpusException.Reason.LAYOUT,
          Texts.get("aufbau.fehlt", String.join(", ", missing)));
    }

    // Erst die Größen, dann die Prüfsummen.
    String source = Texts.get("pruefsumme.quelle.index");
    // Sizes are compared for all files before any hashing, so a wrong size fails without reading
    // the contents.
    for (Map.Entry<Path, IndexFile> e : entries.entrySet()) {
      long size = Files.size(e.getKey());
      if (size != e.getValue().bytes()) {
        throw mismatch(e.getKey(), source,
            Texts.get("pruefsumme.groesse", e.getValue().bytes()),
            Texts.get("pruefsumme.groesse", size));
      }
    }
    // hashAll reads every ZIP in full through the Hasher.
    Map<Path, String> sums = hashAll(zips);
    for (Map.Entry<Path, IndexFile> e : entries.entrySet()) {
      requireSame(e.getKey(), source, e.getValue().sha256(), sums.get(e.getKey()));
    }

    // The package-level version overrides the version of the index as a whole.
    String version = pack.version() != null ? pack.version() : found.index().version();
    return new Authenticity(
        found.signed() ? AuthenticityLevel.SIGNED_INDEX : AuthenticityLevel.INDEX,
        pack.name(), version, zips, sums, pack.bytes(), pack.cases(), indexFile);
  }

  /**
   * A LinkedHashMap keeps the selection order, which the Authenticity record keeps as well.
   */
  private Map<Path, String> hashAll(List<Path> zips) throws IOException {
    Map<Path, String> sums = new LinkedHashMap<>();
    for (Path zip : zips) {
      sums.put(zip, hasher.hex(zip));
    }
    return sums;
  }

  private Authenticity withoutIndex(List<Path> zips, Optional<String> confirmed)
      throws CorpusException, IOException {
    String packageName = null;
    String version = null;
    // Every ZIP must match ZIP_NAME and agree with the first on package and version;
    // "testkorpus-abc-1.2.3.zip" beside "testkorpus-abc-1.2.4.zip" is rejected as foreign.
    for (Path zip : zips) {
      Matcher matcher = ZIP_NAME.matcher(zip.getFileName().toString());
      if (!matcher.matches()) {
        // Ohne Index geben nur die Dateinamen Paket und Version an.
        throw new CorpusException(
            CorpusException.Reason.LAYOUT,
            Texts.get("aufbau.name", zip.getFileName()));
      }
      if (packageName == null) {
        packageName = matcher.group(1);
        version = matcher.group(2);
      } else if (!packageName.equals(matcher.group(1)) || !version.equals(matcher.group(2))) {
        throw new CorpusException(
            CorpusException.Reason.LAYOUT,
            Texts.get("aufbau.fremd", zip.getFileName(), zips.get(0).getFileName()));
      }
    }

    Map<Path, String> sums = hashAll(zips);
    // A hand confirmation is consulted only when at least one ZIP has no checksum entry; a listed
    // hash that differs has already thrown.
    boolean checked = checkChecksumFiles(zips, sums);
    AuthenticityLevel level = checked
        ? AuthenticityLevel.CHECKSUM_FILE
        : confirm(zips, sums, confirmed);
    // Without an index there is no size, case count or index file, hence the three nulls.
    return new Authenticity(level, packageName, version, zips, sums, null, null, null);
  }

  /** Prüft begleitende Prüfsummendateien; {@code true} nur, wenn jede ZIP einen Eintrag hat. */
  private static boolean checkChecksumFiles(List<Path> zips, Map<Path, String> sums)
      throws CorpusException, IOException {
    boolean all = true;
    String source = Texts.get("pruefsumme.quelle.datei");
    for (Path zip : zips) {
      // Each ZIP has its own "<zip>.sha256" sibling; a file that lacks a line for this ZIP counts
      // as missing, while a listed hash that differs fails at once.
      Path file = zip.resolveSibling(zip.getFileName() + ".sha256");
      String expected = Files.isRegularFile(file)
          ? ChecksumFile.read(file).get(zip.getFileName().toString()) : null;
      if (expected == null) {
        all = false;
      } else {
        requireSame(zip, source, expected, sums.get(zip));
      }
    }
    return all;
  }

  private static AuthenticityLevel confirm(
      List<Path> zips, Map<Path, String> sums, Optional<String> confirmed) throws CorpusException {
    // A missing confirmation is not an error: the result is NONE.
    if (confirmed.isEmpty()) {
      return AuthenticityLevel.NONE;
    }
    if (zips.size() != 1) {
      throw new CorpusException(
          CorpusException.Reason.LAYOUT, Texts.get("pruefsumme.bestaetigung.einzeln"));
    }
    Path zip = zips.get(0);
    // trim strips whitespace around pasted input, and requireSame lowercases it, so upper-case hex
    // is accepted.
    requireSame(zip, Texts.get("pruefsumme.quelle.bestaetigung"), confirmed.get().trim(), sums.get(zip));
    return AuthenticityLevel.CONFIRMED;
  }

  private static void requireSame(Path zip, String source, String expected, String actual)
      throws CorpusException {
    // Only the expected value is lowercased; the actual value is compared exactly as the Hasher
    // returned it.
    if (!expected.toLowerCase(Locale.ROOT).equals(actual)) {
      throw mismatch(zip, source, shortForm(expected), shortForm(actual));
    }
  }

  private static CorpusException mismatch(Path zip, String source, String expected, String actual) {
    return new CorpusException(
        CorpusException.Reason.CHECKSUM_MISMATCH,
        Texts.get("pruefsumme.abweichung", zip.getFileName(), source, expected, actual));
  }

  /**
   * Strings over 16 characters become the first 8, "…" and the last 8, so a 64-digit hash is shown
   * as 17 characters.
   */
  private static String shortForm(String hex) {
    String lower = hex.toLowerCase(Locale.ROOT);
    return lower.length() > 16
        ? lower.substring(0, 8) + "…" + lower.substring(lower.length() - 8)
        : lower;
  }
}
