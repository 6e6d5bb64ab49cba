/*
 * Checks how JobPlan cuts a list of input files into numbered jobs per pass and counts on across
 * passes. It also checks how FileSequence builds a repeatable mixed order, how FileOrder sizes a
 * default plan, and how OrderList maps the lines of an order file to file indices.
 */
package de.cybelio.pruefstand.run.plan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.job.Job;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobPlanTest {

    /**
     * Ten files f0 to f9, each of size 1, whose relative path equals the name.
     */
    private static final List<InputFile> FILES = IntStream.range(0, 10)
            .mapToObj(i -> new InputFile(Path.of("f" + i), "f" + i, 1)).toList();

    private static List<String> names(Job job) {
        return job.files().stream().map(InputFile::relativePath).toList();
    }

    @Test
    void jobsSplitEachPassAndCountOnAcrossPasses() {
        JobPlan plan = new JobPlan(FILES, 4, 2);
        // Ten files at four per job need ceil(10 / 4) = 3 jobs per pass, and two passes make 6
        // jobs.
        assertEquals(3, plan.jobsPerPass());
        assertEquals(6, plan.totalJobs().getAsLong());
        // Index 5 is the last job: number 6 in pass 2, holding the 2 files left over after f0 to
        // f7.
        Job last = plan.jobAt(5);
        assertEquals(List.of(6L, 2L, List.of("f8", "f9")), List.of(last.number(), last.pass(), names(last)));
        // Index 3 is the first job of pass 2, which starts again at f0.
        assertEquals(List.of("f0", "f1", "f2", "f3"), names(plan.jobAt(3)));
        // 0 Dateien je Auftrag: ein Auftrag je Durchlauf, ohne Durchlaufgrenze
        JobPlan whole = new JobPlan(FILES, 0, 0);
        assertEquals(1, whole.jobsPerPass());
        assertEquals(true, whole.totalJobs().isEmpty());
        // Without a pass limit, index 7 is the eighth pass, and its single job holds all 10 files.
        assertEquals(List.of(8L, 10), List.of(whole.jobAt(7).pass(), whole.jobAt(7).files().size()));
    }

    @Test
    void mixedPlanRepeatsWholePassesAndFillsWithDistinctFiles() {
        FileSequence a = FileSequence.mixed(3, 8, 10);
        int[] plan = IntStream.range(0, a.length()).map(a::at).toArray();
        FileSequence b = FileSequence.mixed(3, 8, 10);
        // Two sequences built with the same arguments give the same order.
        assertArrayEquals(plan, IntStream.range(0, b.length()).map(b::at).toArray());
        int[] counts = new int[3];
        Arrays.stream(plan).forEach(i -> counts[i]++);
        Arrays.sort(counts);
        // Eight slots over three files: two whole passes use each file twice, and the remaining
        // two slots go to two different files, giving counts of 2, 3 and 3.
        assertArrayEquals(new int[] {2, 3, 3}, counts);
        assertEquals(3, a.passLength());
        // 7 files times 3 gives 21; with 0 the length is 10000, and 7 × 200000 = 1400000 is capped
        // at 999999.
        assertEquals(21, FileOrder.defaultPlanLength(7, 3));
        assertEquals(10_000, FileOrder.defaultPlanLength(7, 0));
        assertEquals(999_999, FileOrder.defaultPlanLength(7, 200_000));
    }

    @Test
    void orderListResolvesPathsAndNamesUnknownLines(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("reihenfolge.txt");
        // The file starts with a byte order mark and holds a comment, a blank line and a path
        // written with a backslash.
        Files.writeString(file, "\ufeff# Kommentar\nb.pdf\n\nsub\\a.pdf\nfehlt.pdf\n", StandardCharsets.UTF_8);
        OrderList.Result result = OrderList.read(file, Map.of("sub/a.pdf", 0, "b.pdf", 1));
        // The entries follow the file order: b.pdf maps to 1, then sub\a.pdf, read as sub/a.pdf,
        // maps to 0.
        assertArrayEquals(new int[] {1, 0}, result.entries());
        assertEquals(List.of("Zeile 5: fehlt.pdf"), result.missing());
        assertEquals(1, result.missingCount());
    }
}
