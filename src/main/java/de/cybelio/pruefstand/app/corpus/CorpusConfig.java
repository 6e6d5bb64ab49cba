/*
 * Registers the BundleVerifier bean built by BundleVerifier.doconform(), which CorpusController
 * receives through its constructor and passes to every AuthenticityCheck.
 */
package de.cybelio.pruefstand.app.corpus;

import de.cybelio.pruefstand.corpus.verify.BundleVerifier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Die Prüfinstanz der Testkorpus-Bereitstellung.
 */
@Configuration(proxyBeanMethods = false)
class CorpusConfig {

    @Bean
    BundleVerifier corpusBundleVerifier() {
        return BundleVerifier.doconform();
    }
}
