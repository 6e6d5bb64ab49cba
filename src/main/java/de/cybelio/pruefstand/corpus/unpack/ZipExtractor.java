package de.cybelio.pruefstand.corpus.unpack;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.text.Texts;
import de.cybelio.pruefstand.corpus.verify.Sha256;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Schreibt die Dateien eines ZIP-Archivs unter einen Seiten-Ordner, auf einem
 * Weg, der keinen Eintrag außerhalb des Ordners schreiben lässt.
 *
 * <p>Jede geschriebene Datei wird dabei direkt beim Streamen gehasht. Das
 * Archiv selbst wird beim Lesen gedigestet und nach dem vollständigen Lesen mit
 * der erwarteten Prüfsumme verglichen.
 *
 * <p>Eine nicht lesbare ZIP wird als ungültiges Archiv gemeldet, ein
 * abweichender Inhalt als Prüfsummenfehler.
 */
final class ZipExtractor {

  /** Obergrenze für die Zahl der Einträge eines Archivs. */
  static final int MAX_ENTRIES = 1_000_000;

  /**
   * 64 KiB, used both for buffering the archive stream and as the copy buffer for entry contents.
   */
  private static final int BUFFER = 64 * 1024;

  private final Path side; // der Seiten-Ordner
  private final String root; // das Wurzelelement aller Einträge
  private final long byteLimit; // Obergrenze der geschriebenen Bytes
  private final long bytesTotal; // gemeldetes Volumen, für den Fortschritt
  private final long entriesTotal; // erwartete Zahl der Einträge, für den Fortschritt
  private final int maxEntries;
  private final UnpackProgress progress;
  private final Map<String, String> fileHashes = new LinkedHashMap<>();
  /**
   * Reused for every entry of the archive, so calls on one extractor must not overlap.
   */
  private final byte[] buffer = new byte[BUFFER];
  /**
   * This count covers all files of the archive together, not each file on its own, and byteLimit
   * applies to the sum.
   */
  private long written; // bisher geschriebene Bytes
  private long entries;

  ZipExtractor(
      Path side,
      String root,
      long byteLimit,
      long bytesTotal,
      long entriesTotal,
      int maxEntries,
      UnpackProgress progress) {
    this.side = side;
    this.root = root;
    this.byteLimit = byteLimit;
    this.bytesTotal = bytesTotal;
    this.entriesTotal = entriesTotal;
    this.maxEntries = maxEntries;
    this.progress = progress;
  }

  /** Prüfsummen der Dateien, die dieses Archiv geschrieben hat, in Archiv-Reihenfolge. */
  Map<String, String> fileHashes() {
    // Returns the live map, not a copy. Keys are entry names relative to the root element.
    return fileHashes;
  }

  void extract(Path zip, String expectedSha256) throws CorpusException, IOException {
    // Das Archiv wird gleichzeitig gelesen und gedigestet: einen zweiten
    // Lesedurchlauf gibt es nicht.
    MessageDigest zipDigest = Sha256.newDigest();
    try (DigestInputStream in =
        new DigestInputStream(
            new BufferedInputStream(Files.newInputStream(zip), BUFFER), zipDigest)) {
      // Only these failures are followed by draining and the checksum check. A
      // CancellationException passes straight through.
      try {
        readEntries(in);
      } catch (CorpusException | IOException | IllegalArgumentException e) {
        // Archiv erst ganz lesen, dann die Prüfsumme prüfen, dann den Fehler melden.
        drain(in);
        // A digest mismatch replaces the original error, so a changed archive is reported as
        // changed rather than as broken or too large.
        checkDigest(zip, zipDigest, expectedSha256);
        // Malformed structure, a truncated stream and entry names the ZipInputStream cannot decode
        // all count as an invalid archive. Other errors go out unchanged.
        if (e instanceof ZipException || e instanceof EOFException || e instanceof IllegalArgumentException) {
          throw CorpusZip.invalidZip(zip, e);
        }
        throw e;
      }
      // Auch Bytes nach dem letzten Eintrag gehören in den Digest.
      in.transferTo(OutputStream.nullOutputStream());
    }
    checkDigest(zip, zipDigest, expectedSha256);
  }

  private void readEntries(InputStream in) throws CorpusException, IOException {
    // Das Schließen des ZipInputStream darf den äußeren Strom nicht schließen:
    // Er wird danach noch zu Ende gelesen.
    try (ZipInputStream zis = new ZipInputStream(new FilterInputStream(in) {
          @Override
          public void close() { }
        }
    )) {
      // getNextEntry returns null at the central directory, and the bytes from there on are read
      // by the caller.
      for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
        handle(zis, entry);
      }
    }
  }

  private static void drain(InputStream in) {
    try {
      in.transferTo(OutputStream.nullOutputStream());
    } catch (IOException ignored) {
      // Vorrangig zählt der ursprüngliche Fehler, der danach gemeldet wird.
    }
  }

  private static void checkDigest(Path zip, MessageDigest digest, String expected)
      throws CorpusException {
    String actual = HexFormat.of().formatHex(digest.digest());
    if (!actual.equals(expected)) {
      throw new CorpusException(
          CorpusException.Reason.CHECKSUM_MISMATCH,
          Texts.get("entpacken.zip.geaendert", zip.getFileName()));
    }
  }

  private void handle(ZipInputStream zis, ZipEntry entry)
      throws CorpusException, IOException {
    if (progress.cancelled()) {
      throw new CancellationException();
    }
    String raw = entry.getName();
    EntryName name = EntryName.parse(raw);
    CorpusZip.checkRoot(name, raw, root);
    // This is checked before counting, so at most maxEntries entries are handled. Directory
    // entries and the bare root element count too.
    if (entries >= maxEntries) {
      throw new CorpusException(
          CorpusException.Reason.TOO_LARGE, Texts.get("entpacken.zu.viele"));
    }
    // An entry that names only the root element writes nothing but is still counted.
    if (!name.relative().isEmpty()) {
      Path target = resolve(name, raw);
      try {
        if (name.directory()) {
          Files.createDirectories(target);
        } else {
          // Parent folders are created even when the archive has no directory entry for them.
          Files.createDirectories(target.getParent());
          writeFile(zis, target, name.relative(), raw);
        }
      } catch (FileAlreadyExistsException e) {
        // Ein Teil des Pfads existiert bereits als Datei.
        throw EntryName.unsafe(raw);
      }
    }
    entries++;
    progress.entry(entries, entriesTotal, written, bytesTotal);
  }

  private Path resolve(EntryName name, String raw) throws CorpusException {
    try {
      Path target = side.resolve(name.relative()).normalize();
      // Zweites Netz nach der Prüfung des Eintragsnamens.
      if (!target.startsWith(side) || target.equals(side)) {
        throw EntryName.unsafe(raw);
      }
      return target;
    } catch (InvalidPathException e) {
      throw EntryName.unsafe(raw);
    }
  }

  private void writeFile(ZipInputStream zis, Path target, String relative, String rawEntry)
      throws CorpusException, IOException {
    // One digest per file, fed with exactly the bytes that reach the file.
    MessageDigest digest = Sha256.newDigest();
    // CREATE_NEW never overwrites, so any existing file makes this entry fail.
    try (OutputStream out =
        Files.newOutputStream(
            target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
      for (int n = zis.read(buffer); n >= 0; n = zis.read(buffer)) {
        // Abbruch auch mitten in einer Datei.
        if (progress.cancelled()) {
          throw new CancellationException();
        }
        // Vor dem Schreiben geprüft, damit die Grenze nie überschritten wird.
        if (written + n > byteLimit) {
          throw new CorpusException(
              CorpusException.Reason.TOO_LARGE,
              Texts.get("entpacken.zu.gross", String.valueOf(byteLimit)));
        }
        out.write(buffer, 0, n);
        digest.update(buffer, 0, n);
        written += n;
      }
    } catch (java.nio.file.FileAlreadyExistsException e) {
      // Zwei Einträge desselben Archivs mit gleichem Zielpfad.
      throw new CorpusException(
          CorpusException.Reason.UNSAFE_ENTRY,
          Texts.get("entpacken.eintrag.doppelt", EntryName.display(rawEntry)));
    }
    // Hash der beim Streamen geschriebenen Bytes.
    fileHashes.put(relative, HexFormat.of().formatHex(digest.digest()).toLowerCase(Locale.ROOT));
  }
}
