package de.cybelio.pruefstand.app.launch;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.function.Supplier;

/**
 * Die gewünschte Anschrift des Servers: Host und wahlweise Anschluss; ohne Anschluss steht
 * {@code null}.
 */
record ListenAddress(String host, Integer port) {

    /**
     * Liest {@code HOST}, {@code HOST:PORT}, {@code [IPv6]} oder {@code [IPv6]:PORT}; eine IPv6-Anschrift
     * ohne Klammern gilt als Host ohne Anschluss.
     *
     * @throws AppStartException die vorzeigbare Meldung bei ungültiger Anschrift
     */
    static ListenAddress parse(String text) throws AppStartException {
        // Whitespace anywhere in the text is rejected, so " ::1" does not get trimmed into a valid
        // address.
        if (text.isBlank() || text.chars().anyMatch(Character::isWhitespace)) {
            throw invalid(text);
        }
        String host;
        String portText;
        if (text.startsWith("[")) {
            int end = text.indexOf(']');
            // After ']' only the end of the text or ':' may follow. "[::1]:8080" gives host "::1"
            // and port "8080", while "[::1]x" is rejected.
            if (end < 0 || end != text.length() - 1 && text.charAt(end + 1) != ':') {
                throw invalid(text);
            }
            host = text.substring(1, end);
            // In "[::1]:" the port text is empty, and port() rejects that as an invalid port.
            portText = end == text.length() - 1 ? null : text.substring(end + 2);
        } else if (text.indexOf(':') >= 0 && text.indexOf(':') == text.lastIndexOf(':')) {
            host = text.substring(0, text.indexOf(':'));
            portText = text.substring(text.indexOf(':') + 1);
        } else {
            host = text;
            portText = null;
        }
        // This catches inputs such as ":8080" or "[]".
        if (host.isEmpty()) {
            throw invalid(text);
        }
        // Unauflösbare Namen scheitern schon hier, nicht erst beim Binden.
        try {
            // A literal address is only parsed, but a name may trigger a DNS lookup at this point.
            InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new AppStartException(AppLauncher.TEXTS.get("adresse.ungueltig", text), true, e);
        }
        return new ListenAddress(host, portText == null ? null : port(portText));
    }

    /**
     * Der Host für die angezeigte Adresse: eine Platzhalter-Anschrift ({@code 0.0.0.0}, {@code ::})
     * wird durch eine passende Anschrift dieses Rechners derselben Familie ersetzt, ohne solche durch
     * die Schleife; jeder andere Host bleibt.
     */
    static String usableHost(String host, Supplier<List<InetAddress>> machineAddresses) {
        boolean v4 = host.equals("0.0.0.0");
        // Only these exact spellings count as wildcard addresses; other forms of the zero address
        // are kept as they are.
        boolean v6 = host.equals("::") || host.equals("0:0:0:0:0:0:0:0");
        if (!v4 && !v6) {
            return host;
        }
        // The first suitable address in the supplier's order wins.
        for (InetAddress candidate : machineAddresses.get()) {
            boolean family = v4 ? candidate instanceof Inet4Address : candidate instanceof Inet6Address;
            if (family && !candidate.isLoopbackAddress() && !candidate.isLinkLocalAddress()
                    && !candidate.isAnyLocalAddress()) {
                // Die Zonenangabe (%…) gehört nicht in die Adresse.
                return candidate.getHostAddress().replaceFirst("%.*$", "");
            }
        }
        // If no suitable address exists, loopback of the same family is used.
        return v4 ? "127.0.0.1" : "::1";
    }

    /** Die Anschriften aller aktiven Schnittstellen; bei einem Fehler keine. */
    static List<InetAddress> localAddresses() {
        try {
            // An interface whose state cannot be read is skipped. If enumeration itself fails, the
            // list is empty, and usableHost then falls back to loopback.
            return NetworkInterface.networkInterfaces()
                    .filter(nic -> {
                        try {
                            return nic.isUp();
                        } catch (SocketException e) {
                            return false;
                        }
                    })
                    .flatMap(NetworkInterface::inetAddresses)
                    .toList();
        } catch (SocketException e) {
            return List.of();
        }
    }

    private static int port(String text) throws AppStartException {
        try {
            int port = Integer.parseInt(text);
            // The digit check rejects forms such as "+80" that parseInt accepts. The port must lie
            // between 1 and 65535.
            if (port >= 1 && port <= AppLauncher.MAX_PORT && text.chars().allMatch(Character::isDigit)) {
                return port;
            }
        } catch (NumberFormatException ignored) {
            // fällt unten in die vorzeigbare Meldung
        }
        throw new AppStartException(AppLauncher.TEXTS.get("port.ungueltig", text), true, null);
    }

    private static AppStartException invalid(String text) {
        return new AppStartException(AppLauncher.TEXTS.get("adresse.ungueltig", text), true, null);
    }
}
