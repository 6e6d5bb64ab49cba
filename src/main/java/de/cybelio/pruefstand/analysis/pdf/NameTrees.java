package de.cybelio.pruefstand.analysis.pdf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

/**
 * Zählt die Einträge von Namensbäumen. Innenknoten tragen selbst keine
 * Namen, sondern weitere Äste ({@code /Kids}); gezählt wird über alle Äste.
 */
final class NameTrees {

    private NameTrees() {
    }

    /** Anzahl der Namen unter einem Namensbaum samt aller Äste. */
    static int count(COSDictionary root) {
        // Identity rather than equals: each dictionary object is tracked as itself, which the
        // cycle check depends on.
        return count(root, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    /**
     * Jeder Knoten wird nur einmal gezählt, auch bei zyklischen Verweisen.
     */
    private static int count(COSDictionary node, Set<COSDictionary> seen) {
        // A null root counts as 0. A node met again also counts as 0, which ends cycles and counts
        // a shared branch only once.
        if (node == null || !seen.add(node)) {
            return 0;
        }
        int total = 0;
        COSArray names = node.getCOSArray(COSName.NAMES);
        if (names != null) {
            // An odd trailing element is dropped by integer division, so 5 entries count as 2
            // names.
            total += names.size() / 2; // Namen und Werte wechseln einander ab.
        }
        COSArray kids = node.getCOSArray(COSName.KIDS);
        if (kids != null) {
            for (COSBase kid : kids) {
                // Entries that are not dictionaries are skipped.
                if (kid instanceof COSDictionary child) {
                    total += count(child, seen);
                }
            }
        }
        return total;
    }
}
