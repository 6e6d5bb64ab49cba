/*
 * Builds a small corpus in memory, packs it into a ZIP under a common folder prefix and optionally
 * writes a signed index with its signature bundle beside it. AuthenticityCheck turns the ZIP into
 * an Authenticity, either through a BundleVerifier or through a hash confirmed by the caller, and
 * CorpusUnpacker unpacks it into a korpora folder. CorpusRunFile then writes run files against the
 * unpacked corpus. The tests cover the signed path and refusals for wrong checksums, entries
 * escaping the folder and foreign signatures. The static helpers are public, so other test classes
 * can build corpora the same way.
 */
package de.cybelio.pruefstand.corpus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cybelio.pruefstand.corpus.runfile.CorpusRunFile;
import de.cybelio.pruefstand.corpus.runfile.CorpusSelection;
import de.cybelio.pruefstand.corpus.runfile.TargetChoice;
import de.cybelio.pruefstand.corpus.template.TargetKind;
import de.cybelio.pruefstand.corpus.unpack.CorpusUnpacker;
import de.cybelio.pruefstand.corpus.unpack.CorpusZip;
import de.cybelio.pruefstand.corpus.unpack.UnpackProgress;
import de.cybelio.pruefstand.corpus.unpack.UnpackedCorpus;
import de.cybelio.pruefstand.corpus.verify.Authenticity;
import de.cybelio.pruefstand.corpus.verify.AuthenticityCheck;
import de.cybelio.pruefstand.corpus.verify.AuthenticityLevel;
import de.cybelio.pruefstand.corpus.verify.BundleVerifier;
import de.cybelio.pruefstand.corpus.verify.Sha256;
import de.cybelio.pruefstand.workspace.format.RunFiles;
import de.cybelio.pruefstand.workspace.format.RunSpec;
import de.cybelio.pruefstand.workspace.format.SourceSpec;
import de.cybelio.pruefstand.workspace.format.TargetFiles;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CorpusLayerTest {

    /**
     * Every ZIP entry is written under this prefix; the unpacker strips it, since
     * faelle/mail/b.eml is read directly below the corpus folder.
     */
    static final String ROOT = "testkorpus-rest-1.0.0/";

    /**
     * Progress sink that ignores every entry and never cancels, so unpacking always runs to the
     * end.
     */
    static final UnpackProgress QUIET = new UnpackProgress() {
        @Override
        public void entry(long entries, long totalEntries, long bytes, long totalBytes) {}

        @Override
        public boolean cancelled() {
            return false;
        }
    };

    @TempDir
    Path dir;

    @Test
    void signedCorpusIsUnpackedAndGetsRunFiles() throws Exception {
        KeyPair keys = keyPair();
        Map<String, String> files = corpusFiles();
        Path zip = zip(dir.resolve("testkorpus-rest-1.0.0.zip"), files);
        signedIndex(zip, files, sha(Files.readAllBytes(zip)), keys);

        // The index lists the ZIP's real SHA-256 and is signed with the matching key, and no hash
        // is confirmed by hand, so the check rests on the signature and reports SIGNED_INDEX.
        Authenticity auth = new AuthenticityCheck(new BundleVerifier(keys.getPublic())).check(List.of(zip), Optional.empty());
        assertEquals(AuthenticityLevel.SIGNED_INDEX, auth.level());
        UnpackedCorpus corpus = CorpusUnpacker.unpack(auth, dir.resolve("korpora"), QUIET);
        assertEquals(dir.resolve("korpora/rest-1.0.0"), corpus.dir());
        assertEquals("Subject: b", Files.readString(corpus.dir().resolve("faelle/mail/b.eml")));
        // The counts come from the manifest's category fields: one case each for pdf and mail.
        assertEquals(Map.of("pdf", 1, "mail", 1), corpus.manifest().countByCategory());
        // A second unpack into the same target finds the corpus already in place and reports it as
        // reused.
        assertTrue(CorpusUnpacker.unpack(auth, dir.resolve("korpora"), QUIET).reused());

        // Every target kind must produce a run file that reads back with one source, the pdf case
        // folder, and a target whose base has lost the trailing slash.
        for (TargetKind kind : TargetKind.values()) {
            Path runFile = CorpusRunFile.write(corpus, new CorpusSelection(Set.of("pdf")),
                    new TargetChoice.Template(kind, "http://localhost:8080/"));
            RunSpec spec = RunFiles.readRunSpec(runFile);
            assertEquals(List.of(new SourceSpec("faelle/pdf", null)), spec.sources());
            assertEquals("http://localhost:8080", TargetFiles.read(corpus.dir().resolve(spec.targetFile())).base());
        }
    }

    @Test
    void wrongChecksumsAreRefused() throws Exception {
        Map<String, String> files = corpusFiles();
        Path zip = zip(dir.resolve("testkorpus-rest-1.0.0.zip"), files);
        KeyPair keys = keyPair();
        // The index names a checksum the ZIP doesn't have, so the authenticity check alone fails
        // with CHECKSUM_MISMATCH.
        signedIndex(zip, files, "0".repeat(64), keys);
        CorpusException index = assertThrows(CorpusException.class,
                () -> new AuthenticityCheck(new BundleVerifier(keys.getPublic())).check(List.of(zip), Optional.empty()));
        assertEquals(CorpusException.Reason.CHECKSUM_MISMATCH, index.reason());

        // Eine Datei, die nicht zu SHA256SUMS passt, lässt keinen Korpusordner zurück.
        files.put("faelle/pdf/a.pdf", "verändert");
        // The map still holds the SHA256SUMS computed from the old content, so this ZIP carries a
        // sums file that disagrees with a.pdf, while the confirmed hash of the ZIP itself matches.
        Path changed = zip(dir.resolve("neu/testkorpus-rest-1.0.0.zip"), files);
        CorpusException sums = assertThrows(CorpusException.class, () -> unpackConfirmed(changed));
        assertEquals(CorpusException.Reason.CHECKSUM_MISMATCH, sums.reason());
        // Files.list would throw if korpora were missing, so the target folder exists and must be
        // left empty.
        try (var left = Files.list(dir.resolve("korpora"))) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void entryEscapingTheFolderIsRefused() throws Exception {
        Map<String, String> files = corpusFiles();
        // With the ROOT prefix this entry climbs two levels out and would land at dir/boese.txt,
        // which the last assertion checks.
        files.put("../../boese.txt", "x");
        Path zip = zip(dir.resolve("testkorpus-rest-1.0.0.zip"), files);
        // Reading only the manifest already refuses the ZIP, and a full unpack refuses it too.
        assertEquals(CorpusException.Reason.UNSAFE_ENTRY,
                assertThrows(CorpusException.class, () -> CorpusZip.readManifest(List.of(zip))).reason());
        assertEquals(CorpusException.Reason.UNSAFE_ENTRY,
                assertThrows(CorpusException.class, () -> unpackConfirmed(zip)).reason());
        assertFalse(Files.exists(dir.resolve("boese.txt")));
    }

    @Test
    void bundleSignedByAnotherKeyIsRefused() throws Exception {
        Map<String, String> files = corpusFiles();
        Path zip = zip(dir.resolve("testkorpus-rest-1.0.0.zip"), files);
        // The index is signed with a fresh key that neither verifier below holds.
        signedIndex(zip, files, sha(Files.readAllBytes(zip)), keyPair());
        // Auch der mitgelieferte Schlüssel erkennt kein fremd signiertes Bundle an.
        for (BundleVerifier other : List.of(new BundleVerifier(keyPair().getPublic()), BundleVerifier.doconform())) {
            CorpusException e = assertThrows(CorpusException.class,
                    () -> new AuthenticityCheck(other).check(List.of(zip), Optional.empty()));
            assertEquals(CorpusException.Reason.SIGNATURE_INVALID, e.reason());
        }
    }

    private UnpackedCorpus unpackConfirmed(Path zip) throws Exception {
        // No verifier is given; authenticity comes from the caller confirming the ZIP's own
        // SHA-256, so these tests reach the unpacker without a signed index.
        Authenticity auth = new AuthenticityCheck(null).check(List.of(zip), Optional.of(sha(Files.readAllBytes(zip))));
        return CorpusUnpacker.unpack(auth, dir.resolve("korpora"), QUIET);
    }

    /** Ein kleiner Korpus unter {@link #ROOT}: zwei Fälle, das Manifest und SHA256SUMS darüber. */
    public static Map<String, String> corpusFiles() {
        // Insertion order fixes the order of the SHA256SUMS lines and of the ZIP entries.
        Map<String, String> files = new LinkedHashMap<>();
        files.put("faelle/pdf/a.pdf", "%PDF-1.7 a");
        files.put("faelle/mail/b.eml", "Subject: b");
        files.put("manifest.json", """
                {"package": "rest", "version": "1.0.0", "cases": [
                  {"id": "a", "file": {"path": "faelle/pdf/a.pdf"}, "category": "pdf"},
                  {"id": "b", "file": {"path": "faelle/mail/b.eml"}, "category": "mail"}]}""");
        StringBuilder sums = new StringBuilder();
        // Each line is the lowercase hex hash, two spaces and the name. The sums cover only the
        // three files put in before it, never SHA256SUMS itself, so a file changed afterwards no
        // longer matches its line.
        files.forEach((name, text) -> sums.append(sha(text.getBytes(UTF_8))).append("  ").append(name).append('\n'));
        files.put("SHA256SUMS", sums.toString());
        // The map stays mutable, so tests can add or replace entries before zipping.
        return files;
    }

    /** Schreibt die Dateien unter {@link #ROOT} in eine ZIP-Datei. */
    public static Path zip(Path file, Map<String, String> files) throws IOException {
        // Parent folders are created, so a test can place a second ZIP in a fresh subfolder.
        Files.createDirectories(file.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
            for (Map.Entry<String, String> e : files.entrySet()) {
                out.putNextEntry(new ZipEntry(ROOT + e.getKey()));
                out.write(e.getValue().getBytes(UTF_8));
            }
        }
        return file;
    }

    /** Legt neben die ZIP einen Index, der sie mit {@code zipSha} führt, und sein signiertes Bundle. */
    public static void signedIndex(Path zip, Map<String, String> files, String zipSha, KeyPair keys) throws Exception {
        // The byte total counts the uncompressed UTF-8 contents, while the file entry records the
        // ZIP's real size; only the SHA-256 comes from the caller, so a test can plant a wrong
        // one.
        long bytes = files.values().stream().mapToLong(text -> text.getBytes(UTF_8).length).sum();
        byte[] index = ("""
                {"schema": "doconform-testkorpus-index/1", "version": "1.0", "packages": [
                  {"name": "rest", "version": "1.0.0", "cases": 2, "bytes": %d,
                   "files": [{"file": "%s", "sha256": "%s", "bytes": %d}]}]}"""
                .formatted(bytes, zip.getFileName(), zipSha, Files.size(zip))).getBytes(UTF_8);
        Path indexFile = Files.write(zip.resolveSibling("testkorpus-1.0.json"), index);
        // The signature covers the exact index bytes written to disk, and the bundle carries their
        // SHA-256 digest and the signature, both in Base64.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(index);
        Base64.Encoder b64 = Base64.getEncoder();
        Files.writeString(indexFile.resolveSibling("testkorpus-1.0.json.sigstore.json"), """
                {"mediaType": "application/vnd.dev.sigstore.bundle.v0.3+json", "messageSignature": {
                  "messageDigest": {"algorithm": "SHA2_256", "digest": "%s"}, "signature": "%s"}}"""
                .formatted(b64.encodeToString(Sha256.newDigest().digest(index)), b64.encodeToString(signer.sign())));
    }

    public static KeyPair keyPair() throws Exception {
        // A 256-bit EC key matches the SHA256withECDSA signature used in signedIndex.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    public static String sha(byte[] content) {
        // HexFormat.of() gives lowercase hex, the same form written into SHA256SUMS and the index.
        return HexFormat.of().formatHex(Sha256.newDigest().digest(content));
    }
}
