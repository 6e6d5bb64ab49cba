package de.cybelio.pruefstand.corpus.unpack;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.manifest.CorpusManifest;
import de.cybelio.pruefstand.corpus.manifest.ManifestReader;
import de.cybelio.pruefstand.corpus.text.Texts;
import de.cybelio.pruefstand.corpus.verify.Authenticity;
import de.cybelio.pruefstand.corpus.verify.AuthenticityLevel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;

/**
 * Entpackt die Zip-Archive eines verifizierten Korpuspakets in das Korpuswurzelverzeichnis.
 *
 * <p>Ablauf: In einem Geschwisterordner {@code .<paket>-<version>.entpacken-<zufall>} wird je
 * Zip-Datei streamend entpackt ({@link ZipExtractor}), die innere {@code SHA256SUMS} abgeglichen,
 * das Manifest gelesen und der Korpus-Marker {@code korpus.json} geschrieben; danach wird der
 * Seitenordner per {@code ATOMIC_MOVE} nach {@code <paket>-<version>/} verschoben. Ohne
 * unterstützten {@code ATOMIC_MOVE} fällt die Platzierung auf ein einfaches {@code Files.move}
 * zurück. Existiert das Ziel bereits, wird es wiederverwendet, wenn sein {@code korpus.json} zur
 * Authenticity passt ({@linkplain UnpackedCorpus#reused() wiederverwendet}), sonst
 * {@link CorpusException.Reason#TARGET_EXISTS TARGET_EXISTS} (nie überschrieben).
 */
public final class CorpusUnpacker {

  /** Größenobergrenze beim Entpacken ohne nachgewiesene Größe: 2 GiB. */
  public static final long MAX_BYTES_WITHOUT_INDEX = 2L * 1024 * 1024 * 1024;

  /** Zufallsquelle für den nicht vorhersehbaren Namensanteil des Seitenordners. */
  private static final SecureRandom RANDOM = new SecureRandom();

  private CorpusUnpacker() {
  }

  /**
   * Obergrenzen des Entpackens: bei nachgewiesener {@linkplain Authenticity#expectedBytes()
   * Größe} gilt diese statt der Obergrenze ohne Nachweis.
   */
  record Limits(long maxBytesWithoutIndex, int maxEntries) {
  }

  /**
   * Entpackt das Paket in das Korpuswurzelverzeichnis.
   *
   * @param auth verifizierte Authenticity (Echtheit {@link AuthenticityLevel#NONE} wird abgewiesen)
   * @param corpusRoot Korpuswurzelverzeichnis
   * @throws CorpusException bei ungültigem Paket oder vorhandenem, nicht passendem Ziel
   */
  public static UnpackedCorpus unpack(Authenticity auth, Path corpusRoot,
      UnpackProgress progress) throws CorpusException, java.io.IOException {
    // The public entry allows 2 GiB when no size is proven and at most 1,000,000 entries.
    return unpack(auth, corpusRoot, progress, new Limits(MAX_BYTES_WITHOUT_INDEX, ZipExtractor.MAX_ENTRIES));
  }

  static UnpackedCorpus unpack(Authenticity auth, Path givenRoot, UnpackProgress progress,
      Limits limits)
      throws CorpusException, java.io.IOException {
    // NONE is rejected before anything is created on disk.
    if (auth.level() == AuthenticityLevel.NONE) {
      throw new CorpusException(CorpusException.Reason.UNVERIFIED,
          Texts.get("entpacken.echtheit.fehlt"));
    }
    // Paketname und Version bilden den Ordnernamen: nur portabel sichere Segmente zulassen
    if (!PortableName.isSafeSegment(auth.packageName())
        || !PortableName.isSafeSegment(auth.version())) {
      throw new CorpusException(CorpusException.Reason.LAYOUT,
          Texts.get("entpacken.name.ungueltig", auth.packageName(), auth.version()));
    }
    // The path is absolute and normalized, so target and side folder are siblings under one fixed
    // directory.
    Path corpusRoot = givenRoot.toAbsolutePath().normalize();
    // Package "rest" with version "1.2.0" gives folder "rest-1.2.0"; this is usable only because
    // both segments passed the check above.
    String folder = auth.packageName() + "-" + auth.version();
    Files.createDirectories(corpusRoot);
    Path target = corpusRoot.resolve(folder);
    // Because of NOFOLLOW_LINKS, a symlink or dangling link at the target counts as existing and
    // goes to reuseOrFail.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      return reuseOrFail(auth, target);
    }

    // Geschwisterordner, nur für diesen Entpackvorgang
    Path side = Files.createDirectory(
        corpusRoot.resolve("." + folder + ".entpacken-" + randomSuffix()));

    // All work below happens in the side folder, which finally removes in every outcome. After a
    // successful move the folder is gone, and the failing walk is ignored.
    try {
      // A proven size is itself the limit; without one the limit from Limits applies.
      long sizeLimit = auth.expectedBytes() != null
          ? auth.expectedBytes() : limits.maxBytesWithoutIndex(); // byte-exakt am Nachweis
      // The extractor expects entries below testkorpus-<folder>, for example
      // testkorpus-rest-1.2.0.
      ZipExtractor extractor = new ZipExtractor(side, "testkorpus-" + folder, sizeLimit,
          auth.expectedBytes() != null ? auth.expectedBytes() : -1, countEntries(auth),
          limits.maxEntries(), progress);
      // Hashes from all zips are collected into one map, so SHA256SUMS is checked only after the
      // last zip.
      for (Path zip : auth.files()) {
        extractor.extract(zip, auth.sha256().get(zip));
      }
      // die mitgelieferte SHA256SUMS gegen die beim Entpacken berechneten Prüfsummen abgleichen
      SumsCheck.verify(side, extractor.fileHashes());

      // das Manifest ist zwingend; gelesen wird es vor dem Schreiben des Markers
      CorpusManifest manifest = readManifest(side);
      // The marker is written last inside the side folder, so every placed target carries one. A
      // failure before this point leaves no marker anywhere.
      CorpusMarker.write(side, auth);
      return place(auth, side, target, manifest);
    } finally {
      deleteTree(side); // normales Ergebnis, Konfliktausgang und jeder Fehler
    }
  }

  /** Wiederverwendung eines passenden Ziels oder Konflikt. */
  private static UnpackedCorpus reuseOrFail(Authenticity auth, Path target)
      throws CorpusException, java.io.IOException {
    // A symlink or plain file at the target is never reused, even if it points to a matching
    // marker.
    if (Files.isDirectory(target, LinkOption.NOFOLLOW_LINKS)
        && CorpusMarker.matches(target, auth)) {
      // ohne Dateisystemänderung wiederverwendet: Manifest aus dem vorhandenen Ziel
      return new UnpackedCorpus(target, auth.packageName(), auth.version(),
          readManifest(target), true);
    }
    throw new CorpusException(CorpusException.Reason.TARGET_EXISTS,
        Texts.get("entpacken.ziel.vorhanden", target));
  }

  /**
   * Verschiebt den fertig gebauten Seitenordner {@code side} per {@code ATOMIC_MOVE} auf das Ziel;
   * ohne unterstützten {@code ATOMIC_MOVE} per einfachem {@code Files.move}. Schlägt die
   * Platzierung an einem vorhandenen Ziel fehl, entscheidet {@link #reuseOrFail}.
   */
  private static UnpackedCorpus place(Authenticity auth, Path side, Path target,
      CorpusManifest manifest)
      throws CorpusException, java.io.IOException {
    try {
      // With ATOMIC_MOVE, whether an existing target is replaced depends on the platform. This
      // check sends an existing target to the conflict path instead, and the catch below covers a
      // target that appears later.
      if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
        throw new java.nio.file.FileAlreadyExistsException(target.toString());
      }
      try {
        Files.move(side, target, StandardCopyOption.ATOMIC_MOVE);
      } catch (java.nio.file.AtomicMoveNotSupportedException noAtomic) {
        // Without REPLACE_EXISTING this move also fails on an existing target, which the catch
        // below handles.
        Files.move(side, target); // ohne Atomarität
      }
      return new UnpackedCorpus(target, auth.packageName(), auth.version(), manifest, false);
    } catch (java.nio.file.FileAlreadyExistsException
        | java.nio.file.DirectoryNotEmptyException raced) {
      return reuseOrFail(auth, target); // Ziel erschien erst zwischen Prüfung und Platzierung
    }
  }

  /** Zufällig-hexadezimaler Anteil des Seitenordnernamens. */
  private static String randomSuffix() {
    // 8 random bytes give 16 hex digits, for example ".rest-1.2.0.entpacken-3fa9c0d1e2b4a576".
    byte[] bytes = new byte[8];
    RANDOM.nextBytes(bytes);
    return java.util.HexFormat.of().formatHex(bytes);
  }

  /** Korpus-Manifest lesen: zwingend erforderlich, begrenzt auf {@link CorpusZip#MANIFEST_LIMIT}. */
  private static CorpusManifest readManifest(Path dir) throws CorpusException, java.io.IOException {
    try (java.io.InputStream in = Files.newInputStream(dir.resolve("manifest.json"))) {
      // The same 64 MiB limit applies as for the manifest read from the zip.
      return ManifestReader.read(in, CorpusZip.MANIFEST_LIMIT);
    } catch (java.nio.file.NoSuchFileException missing) {
      throw new CorpusException(CorpusException.Reason.LAYOUT,
          Texts.get("entpacken.manifest.fehlt"), missing);
    }
  }

  /**
   * Summe der Eintragsanzahlen aller Zip-Dateien; {@code -1}, wenn eine davon nicht lesbar ist.
   */
  private static long countEntries(Authenticity auth) {
    long total = 0;
    for (Path zip : auth.files()) {
      // Each zip is opened here only to read its entry count for progress reporting.
      try (java.util.zip.ZipFile file = new java.util.zip.ZipFile(zip.toFile())) {
        total += file.size();
      } catch (IOException | RuntimeException e) {
        // One unreadable zip makes the total -1 (unknown) instead of failing here, since
        // extraction opens the zip again.
        return -1; // Gesamtzahl unbekannt
      }
    }
    return total;
  }

  /** Best-Effort-Abräumen des Geschwisterordners. */
  private static void deleteTree(Path dir) {
    try {
      Files.walkFileTree(dir, new java.nio.file.SimpleFileVisitor<>() {
        @Override
        public java.nio.file.FileVisitResult visitFile(Path file,
            java.nio.file.attribute.BasicFileAttributes attrs) {
          quietDelete(file);
          return java.nio.file.FileVisitResult.CONTINUE;
        }

        @Override
        public java.nio.file.FileVisitResult visitFileFailed(Path file, IOException ignored) {
          // Unreadable entries are skipped, and deleting their parent then fails quietly and
          // leaves it behind.
          return java.nio.file.FileVisitResult.CONTINUE;
        }

        @Override
        public java.nio.file.FileVisitResult postVisitDirectory(Path d, IOException ignored) {
          quietDelete(d);
          return java.nio.file.FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException ignored) {
      // Best-Effort: Fehler beim Abräumen werden ignoriert
    }
  }

  private static void quietDelete(Path path) {
    try {
      Files.deleteIfExists(path);
    } catch (IOException ignored) {
      // Best-Effort: Fehler beim Löschen werden ignoriert
    }
  }
}
