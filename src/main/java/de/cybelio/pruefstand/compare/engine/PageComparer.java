package de.cybelio.pruefstand.compare.engine;

import de.cybelio.pruefstand.analysis.optics.OpticalComparer;
import de.cybelio.pruefstand.analysis.optics.OpticsException;
import de.cybelio.pruefstand.analysis.optics.OpticsSettings;
import de.cybelio.pruefstand.analysis.optics.PageDiff;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.IntFunction;

/**
 * Compares two PDF files page by page; {@code target} gives the image path for
 * a page, {@code sink} receives the result of each page.
 */
@FunctionalInterface
interface PageComparer {

    /**
     * The implementation used in production; OpticsFileJob accepts any PageComparer.
     */
    PageComparer REAL = OpticalComparer::compare;

    /**
     * target may throw once the job is closed. An InterruptedException is taken as abandonment,
     * and all results of the job are given up.
     */
    void compare(Path reference, Path comparison, OpticsSettings settings,
            IntFunction<Path> target,
            Consumer<PageDiff> sink)
            throws OpticsException, InterruptedException;
}
