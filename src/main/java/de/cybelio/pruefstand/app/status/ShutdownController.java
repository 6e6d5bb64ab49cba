package de.cybelio.pruefstand.app.status;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * App shutdown on request: refuses new runs, answers `202` right away and then stops
 * the run and closes the app in the background, so the caller learns that the
 * shutdown was started before the app disappears.
 */
@RestController
@RequestMapping("/api")
class ShutdownController {

    private final AppShutdown shutdown;

    ShutdownController(AppShutdown shutdown) { this.shutdown = shutdown; }

    @PostMapping("/beenden")
    void shutdown(HttpServletResponse response) throws IOException {
        // New runs are refused before answering, so none starts between the reply and the
        // background stop.
        shutdown.refuseNewRuns();
        response.setStatus(HttpStatus.ACCEPTED.value());
        response.setContentLength(0);
        // Flushing commits the empty 202 before the close starts, so the caller gets the answer
        // before the app goes away.
        response.flushBuffer();
        shutdown.closeInBackground();
    }
}
