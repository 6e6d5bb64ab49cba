/*
 * Collects a snapshot of the running host as a record that Jackson writes with German field names:
 * operating system, processor name, core count, total memory, Java vendor and version, and the
 * product version. current() reads system properties and calls processorName() and readMemory().
 * Each of those two helpers catches its own read failures and falls back to a system property or
 * to the JVM heap limit. The version component is ignored by Jackson for both writing and reading,
 * and null components are left out of the JSON.
 */
package de.cybelio.pruefstand.workspace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Technische Eckdaten des Hosts, auf dem der Prüfstand läuft.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("version")
public record HostInfo(@JsonProperty("betriebssystem") String operatingSystem,
        @JsonProperty("prozessor") String processor, @JsonProperty("kerne") int cores,
        @JsonProperty("arbeitsspeicher_bytes") long memoryBytes, @JsonProperty("java") String java,
        @JsonIgnore String version) {

    /** Die Eckdaten des gerade laufenden Hosts — best effort, ohne je zu scheitern. */
    public static HostInfo current() {
        // The os.version default is empty, so the joined string can end in a space; the trim()
        // below removes it, so "Linux " becomes "Linux".
        String operatingSystem = System.getProperty("os.name", "unbekannt")
                + " " + System.getProperty("os.version", "");
        // With an empty vendor this yields " 21", which the trim() below turns into "21".
        String java = System.getProperty("java.vendor", "")
                + " " + System.getProperty("java.version", "");
        return new HostInfo(operatingSystem.trim(), processorName(),
                Runtime.getRuntime().availableProcessors(), readMemory(),
                java.trim(), Version.current());
    }

    private static String processorName() {
        // /proc/cpuinfo exists only on Linux-like systems; elsewhere the method goes straight to
        // the os.arch fallback.
        Path cpuinfo = Path.of("/proc/cpuinfo");
        if (Files.isReadable(cpuinfo)) {
            try {
                for (String line : Files.readAllLines(cpuinfo)) {
                    // The first "model name" line whose text after the colon is not blank wins,
                    // e.g. "model name : Foo CPU" yields "Foo CPU".
                    if (line.startsWith("model name")) {
                        int colon = line.indexOf(':');
                        if (colon >= 0 && !line.substring(colon + 1).isBlank()) {
                            return line.substring(colon + 1).trim();
                        }
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // ohne lesbare CPU-Bezeichnung fällt der Bericht auf die Architektur zurück
            }
        }
        return System.getProperty("os.arch", "unbekannt");
    }

    private static long readMemory() {
        try {
            // The attribute is read through JMX by name, so a JVM without TotalMemorySize throws
            // here and the exception is caught; only a positive Long is accepted.
            Object total = ManagementFactory.getPlatformMBeanServer().getAttribute(
                    new ObjectName("java.lang:type=OperatingSystem"), "TotalMemorySize");
            if (total instanceof Long bytes && bytes > 0) {
                return bytes;
            }
        } catch (JMException | RuntimeException ignored) {
            // ohne lesbare Gesamtgröße fällt der Bericht auf den maximalen JVM-Heap zurück
        }
        // maxMemory() is the JVM heap limit, not physical memory, so the reported value can be
        // much smaller on this path.
        return Runtime.getRuntime().maxMemory();
    }
}
