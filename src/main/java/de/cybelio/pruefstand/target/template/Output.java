package de.cybelio.pruefstand.target.template;

import de.cybelio.pruefstand.target.job.InputFile;

/**
 * Sink for already-escaped template output. Base64 content is passed as the whole input file.
 */
interface Output {

    void text(String text);

    /**
     * Used instead of text so the file can be streamed rather than inlined.
     */
    void base64Content(InputFile file);
}
