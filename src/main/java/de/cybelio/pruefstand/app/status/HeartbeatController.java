package de.cybelio.pruefstand.app.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Heartbeat: open pages call it; the interval answered in the response tells the page
 * how often to call again.
 */
@RestController
@RequestMapping("/api")
class HeartbeatController {

    private final IdleShutdown idle;

    HeartbeatController(IdleShutdown idle) { this.idle = idle; }

    /** The heartbeat interval in milliseconds (`intervall_ms`). */
    record Reply(@JsonProperty("intervall_ms") long intervalMillis) {}

    @PostMapping("/lebenszeichen")
    Reply heartbeat() {
        // While the idle shutdown is off the heartbeat has no effect, but the interval is still
        // answered.
        idle.heartbeat();
        return new Reply(idle.heartbeatInterval().toMillis());
    }
}
