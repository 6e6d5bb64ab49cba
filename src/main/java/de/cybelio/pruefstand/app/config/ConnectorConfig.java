package de.cybelio.pruefstand.app.config;

import java.net.Inet6Address;
import java.net.NetworkInterface;
import java.net.SocketException;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Zusätzlicher IPv6-Anschluss auf {@code ::1}, sofern der Rechner einen IPv6-Rückkanal hat.
 *
 * <p>Hört Tomcat nur auf {@code 127.0.0.1}, wird auf demselben Port auch {@code ::1} geöffnet, damit
 * ein auf {@code ::1} aufgelöstes {@code localhost} die Anwendung erreicht. Der IPv4-Anschluss
 * bleibt bestehen.</p>
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(AppProperties.class)
public class ConnectorConfig {

  /**
   * Hängt den IPv6-Anschluss an, wenn die Abhörschnittstelle {@code 127.0.0.1} ist und der Rechner
   * {@code ::1} auch wirklich anbietet.
   */
  @Bean
  WebServerFactoryCustomizer<TomcatServletWebServerFactory> ipv6LoopbackConnector(
      Environment environment) {
    return factory -> {
      boolean local = "127.0.0.1".equals(environment.getProperty("server.address"));
      // Port 0 or an unset port asks for a free port, which a second connector could not match, so
      // none is added.
      int port = environment.getProperty("server.port", Integer.class, 0);
      if (local && port > 0 && hasIpv6Loopback()) {
        // The additional connector uses the NIO HTTP/1.1 protocol.
        Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
        connector.setPort(port);
        // Binds this connector to ::1 only, on the same port as the IPv4 one.
        connector.setProperty("address", "::1");
        factory.addAdditionalConnectors(connector);
      }
    };
  }

  /**
   * Ob ein Rückkanal-Anschluss mit IPv6-Adresse besteht; bei einem Fehler der Abfrage {@code false}.
   */
  static boolean hasIpv6Loopback() {
    try {
      // Any loopback interface carrying an IPv6 address is enough.
      return NetworkInterface.networkInterfaces().anyMatch(ConnectorConfig::isIpv6Loopback);
    } catch (SocketException e) {
      return false;
    }
  }

  private static boolean isIpv6Loopback(NetworkInterface network) {
    try {
      return network.isLoopback()
          && network.inetAddresses().anyMatch(address -> address instanceof Inet6Address);
    } catch (SocketException e) {
      // A failure on a single interface counts as no IPv6 loopback for it and does not stop the
      // check of the others.
      return false;
    }
  }
}
