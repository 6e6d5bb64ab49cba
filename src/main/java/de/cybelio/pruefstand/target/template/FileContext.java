package de.cybelio.pruefstand.target.template;

import de.cybelio.pruefstand.target.job.InputFile;

/** File-related render context: the file and its 1-based number. */
record FileContext(InputFile file, int number) {
}
