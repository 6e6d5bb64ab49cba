package de.cybelio.pruefstand.corpus.verify;

import de.cybelio.pruefstand.corpus.CorpusException;
import de.cybelio.pruefstand.corpus.io.LimitExceededException;
import de.cybelio.pruefstand.corpus.json.BoundedJson;
import de.cybelio.pruefstand.corpus.text.Texts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import tools.jackson.databind.JsonNode;

/**
 * Prüft Sigstore-Bundles in einer Form, die ohne Sigstore-Bibliothek auskommt:
 * gegen <strong>genau einen</strong> gepinnten Schlüssel, mit SHA-256 über dem
 * geprüften Inhalt. Geprüft werden {@code mediaType}, gespeicherter Digest und
 * Signatur; weitere Bestandteile des Bundles werden nicht gelesen.
 */
public final class BundleVerifier {

  /** Obergrenze für eine Bundle-Datei. */
  private static final long MAX_BUNDLE_BYTES = 1L << 20;

  /**
   * Classpath resource holding the pinned EC public key as PEM.
   */
  private static final String DOCONFORM_KEY =
      "/de/cybelio/pruefstand/corpus/doconform-cosign.pub";

  private final PublicKey key;

  public BundleVerifier(PublicKey key) {
    this.key = key;
  }

  /** Lädt den im Programm mitgelieferten, gepinnten Schlüssel. */
  public static BundleVerifier doconform() {
    try (InputStream in = BundleVerifier.class.getResourceAsStream(DOCONFORM_KEY)) {
      // The key ships with the program, so its absence is a state error, not a CorpusException.
      if (in == null) {
        throw new IllegalStateException("Schlüssel fehlt: " + DOCONFORM_KEY);
      }
      // Removes the BEGIN and END lines and all whitespace, leaving the Base64 of the DER key.
      String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
          .replaceAll("-----[A-Z ]+-----", "")
          .replaceAll("\\s", "");
      byte[] der = Base64.getDecoder().decode(pem);
      PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
      return new BundleVerifier(key);
    } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
      throw new IllegalStateException(Texts.get("signatur.schluessel", e.getMessage()), e);
    }
  }

  /**
   * Prüft, ob {@code bundle} den Inhalt von {@code file} signiert.
   *
   * @return {@code false}, wenn Digest oder Signatur nicht passen
   * @throws CorpusException bei einem unlesbaren oder ungültigen Bundle
   */
  public boolean verify(Path file, Path bundle) throws CorpusException, IOException {
    try (InputStream in = Files.newInputStream(file)) {
      return verify(in, bundle);
    }
  }

  /** Wie {@link #verify(Path, Path)}, nimmt den Inhalt aber als Bytes entgegen. */
  public boolean verify(byte[] content, Path bundle) throws CorpusException, IOException {
    return verify(new ByteArrayInputStream(content), bundle);
  }

  /**
   * The bundle is read before the content, so a bundle error is thrown even when the content would
   * match.
   */
  private boolean verify(InputStream content, Path bundle) throws CorpusException, IOException {
    String name = bundle.getFileName().toString();
    JsonNode root = readBundle(bundle, name);

    // Ein Bundle, das nicht diesen Prüfgang spricht, gilt als fehlerhaft – nicht
    // als falsch signiert.
    JsonNode message = root.path("messageSignature");
    // A wrong mediaType or digest algorithm throws instead of returning false.
    if (!root.path("mediaType").asString("").contains("bundle")
        || !"SHA2_256".equals(message.path("messageDigest").path("algorithm").asString(""))) {
      throw invalid(name, null);
    }

    // Both fields must be non-empty Base64 strings, otherwise the bundle counts as invalid.
    byte[] expectedDigest = decode(message.path("messageDigest").path("digest"), name);
    byte[] signatureBytes = decode(message.path("signature"), name);

    try {
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initVerify(key);
      MessageDigest digest = Sha256.newDigest();
      byte[] buffer = new byte[64 * 1024];
      // Signature and digest are fed from a single pass over the content stream.
      for (int n = content.read(buffer); n >= 0; n = content.read(buffer)) {
        signature.update(buffer, 0, n);
        digest.update(buffer, 0, n);
      }
      // Erst der Digest, dann die Signatur.
      return MessageDigest.isEqual(expectedDigest, digest.digest())
          && signature.verify(signatureBytes);
    } catch (SignatureException mismatched) {
      // Eine kaputte Signatur ist ein Nein, kein Abbruch.
      return false;
    } catch (GeneralSecurityException e) {
      // Algorithm or key problems are faults of the program, not of the bundle.
      throw new IllegalStateException(e);
    }
  }

  private static JsonNode readBundle(Path bundle, String name)
      throws CorpusException, IOException {
    try (InputStream in = Files.newInputStream(bundle)) {
      // The limit is 1 MiB (1L << 20 = 1,048,576 bytes). Oversize or malformed JSON counts as an
      // invalid signature bundle.
      return BoundedJson.read(in, MAX_BUNDLE_BYTES);
    } catch (LimitExceededException | BoundedJson.Malformed e) {
      throw invalid(name, e);
    }
  }

  private static byte[] decode(JsonNode node, String name) throws CorpusException {
    // A missing field yields a missing node, which is not a string, so it lands here too.
    if (!node.isString() || node.asString().isEmpty()) {
      throw invalid(name, null);
    }
    try {
      return Base64.getDecoder().decode(node.asString());
    } catch (IllegalArgumentException e) {
      throw invalid(name, e);
    }
  }

  private static CorpusException invalid(String name, Throwable cause) {
    return new CorpusException(
        CorpusException.Reason.SIGNATURE_INVALID, Texts.get("signatur.bundle.ungueltig", name), cause);
  }
}
