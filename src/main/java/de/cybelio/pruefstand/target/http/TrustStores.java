/*
 * Builds an SSL context that accepts a peer chain if either the JRE default trust store or the
 * certificates of one PEM file vouch for it. withAdditionalAnchors reads the file via
 * readCertificates and loads the certificates into an empty in-memory key store. It then gets an
 * X509ExtendedTrustManager for the default store and one for that key store via trustManager, and
 * wraps both in Composite, which asks the JRE manager first. Read, parse and security failures
 * surface as UncheckedIOException around an IOException with a Texts message naming the file.
 */
package de.cybelio.pruefstand.target.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

/** Erzeugt den TLS-Kontext, der zusätzliche PEM-Zertifikate akzeptiert. */
final class TrustStores {
    private TrustStores() {
    }

    /**
     * Ein SSLContext, der die Zertifikate einer PEM-Datei <em>zusätzlich</em> zum JRE-Standardspeicher als
     * vertrauenswürdig akzeptiert.
     *
     * @throws UncheckedIOException wenn die Datei nicht lesbar ist oder kein Zertifikat enthält
     */
    static SSLContext withAdditionalAnchors(final Path pemFile) {
        // Reading happens before the try so that parse and read failures keep their own messages
        // instead of the generic one in the catch below.
        final Collection<? extends Certificate> certificates = readCertificates(pemFile);
        try {
            final KeyStore additional = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store; without any load call the
            // following setCertificateEntry would throw KeyStoreException.
            additional.load(null, null);
            int index = 0;
            for (final Certificate certificate : certificates) {
                // Aliases run ca-0, ca-1 and so on in file order, so each certificate gets its own
                // entry; a bundle of three yields ca-0 to ca-2.
                additional.setCertificateEntry("ca-" + index++, certificate);
            }
            final X509ExtendedTrustManager trustManager =
                    new Composite(trustManager(null), trustManager(additional));
            final SSLContext context = SSLContext.getInstance("TLS");
            // Only the trust managers are supplied; the null key managers and null randomness
            // leave those to the installed providers' defaults.
            context.init(null, new TrustManager[] { trustManager }, null);
            return context;
        } catch (final GeneralSecurityException | IOException exception) {
            throw new UncheckedIOException(
                    new IOException(Texts.get("ca.lesefehler", pemFile, exception.getMessage()), exception));
        }
    }

    private static Collection<? extends Certificate> readCertificates(final Path pemFile) {
        final Collection<? extends Certificate> certificates;
        try (final InputStream in = Files.newInputStream(pemFile)) {
            certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
        } catch (final CertificateException exception) {
            throw new UncheckedIOException(
                    new IOException(Texts.get("ca.kein.zertifikat", pemFile), exception));
        } catch (final IOException exception) {
            throw new UncheckedIOException(
                    new IOException(Texts.get("ca.lesefehler", pemFile, exception.getMessage()), exception));
        }
        // An input with no certificates can yield an empty collection without an exception; it is
        // rejected so the result always holds at least one certificate.
        if (certificates.isEmpty()) {
            throw new UncheckedIOException(new IOException(Texts.get("ca.kein.zertifikat", pemFile)));
        }
        return certificates;
    }

    /** Erster X509-TrustManager der Standardfabrik für den angegebenen Speicher. */
    private static X509ExtendedTrustManager trustManager(final KeyStore store) throws GeneralSecurityException {
        final TrustManagerFactory factory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store); // null = JRE-Standardspeicher
        // The extended subtype is needed because Composite forwards the Socket and SSLEngine
        // variants; if the factory offers none, the GeneralSecurityException is wrapped by
        // withAdditionalAnchors.
        return java.util.Arrays.stream(factory.getTrustManagers())
                .filter(X509ExtendedTrustManager.class::isInstance)
                .map(X509ExtendedTrustManager.class::cast)
                .findFirst()
                .orElseThrow(() -> new GeneralSecurityException("Kein X509-TrustManager verfügbar"));
    }

    /** Akzeptiert eine Kette, wenn einer der beiden Speicher (JRE oder zusätzlich) ihr vertraut. */
    private static final class Composite extends X509ExtendedTrustManager {
        private final X509ExtendedTrustManager jre;

        private final X509ExtendedTrustManager extra;

        Composite(final X509ExtendedTrustManager jre, final X509ExtendedTrustManager extra) {
            this.jre = jre;
            this.extra = extra;
        }

        /** Versucht die Prüfung zuerst mit dem JRE-Standardspeicher und dann mit den zusätzlichen Ankern. */
        private void either(final Check check) throws CertificateException {
            // If both managers reject the chain, the JRE exception is thrown with the extra
            // store's rejection attached as suppressed, so both reasons stay visible; a JRE
            // acceptance skips extra entirely.
            try {
                check.run(jre);
            } catch (final CertificateException first) {
                try {
                    check.run(extra);
                } catch (final CertificateException second) {
                    first.addSuppressed(second);
                    throw first;
                }
            }
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            // Every check overload routes through either, so the same fallback applies to server
            // and client chains and to plain, Socket and SSLEngine calls.
            either(m -> m.checkServerTrusted(chain, authType));
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType, final java.net.Socket socket)
                throws CertificateException {
            either(m -> m.checkServerTrusted(chain, authType, socket));
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
                throws CertificateException {
            either(m -> m.checkServerTrusted(chain, authType, engine));
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                throws CertificateException {
            either(m -> m.checkClientTrusted(chain, authType));
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType, final java.net.Socket socket)
                throws CertificateException {
            either(m -> m.checkClientTrusted(chain, authType, socket));
        }

        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine engine)
                throws CertificateException {
            either(m -> m.checkClientTrusted(chain, authType, engine));
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Issuers of both stores are joined with the JRE ones first; duplicates between the
            // two are kept.
            return Stream.concat(
                            java.util.Arrays.stream(jre.getAcceptedIssuers()),
                            java.util.Arrays.stream(extra.getAcceptedIssuers()))
                    .toArray(X509Certificate[]::new);
        }

        /**
         * A dedicated interface lets the lambdas throw the checked CertificateException, which the
         * standard functional interfaces do not allow.
         */
        @FunctionalInterface
        private interface Check {
            void run(X509ExtendedTrustManager manager) throws CertificateException;
        }
    }
}
