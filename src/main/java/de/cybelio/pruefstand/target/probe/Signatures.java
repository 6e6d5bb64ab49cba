package de.cybelio.pruefstand.target.probe;

/**
 * Format-Anhalt an den ersten Byte einer Antwort: ein PDF beginnt mit {@code %PDF},
 * ein TIFF mit einem der zwei Byte-Order-Köpfe, ein ZIP mit {@code PK\3\4}.
 */
final class Signatures {

    private Signatures() {
    }

    /** Fachlicher Schlüssel des Formats oder {@code null}, falls die Beginnbytes keins erkennen lassen. */
    static String kind(byte[] head) {
        if (starts(head, '%', 'P', 'D', 'F')) {
            return "PDF"; //NON-NLS
        }
        // The two TIFF byte-order headers: "II" little-endian and "MM" big-endian, each followed
        // by 42 in that byte order.
        if (starts(head, 0x49, 0x49, 0x2A, 0x00) || starts(head, 0x4D, 0x4D, 0x00, 0x2A)) {
            return "TIFF"; //NON-NLS
        }
        if (starts(head, 0x50, 0x4B, 0x03, 0x04)) {
            return "ZIP"; //NON-NLS
        }
        return null;
    }

    /** {@code true}, wenn der Beginn dem geforderten Muster folgt (je Eintrag ein Byte, unsigniert). */
    private static boolean starts(byte[] head, int... expected) {
        // A head shorter than the pattern, including an empty one, never matches.
        if (head.length < expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            // Masking with 0xFF compares bytes as unsigned, so expected values above 127 can
            // match.
            if ((head[i] & 0xFF) != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
