/*
 * Classifies a request as belonging to the JSON interface by its path below the servlet context.
 */
package de.cybelio.pruefstand.app.config;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Die Pfade der JSON-Schnittstelle: alles unter {@code /api}.
 */
public final class ApiPaths {

  private static final String PREFIX = "/api";

  private ApiPaths() {
  }

  /** Ob die Anfrage der Schnittstelle gilt: ihr Pfad ist {@code /api} oder liegt darunter. */
  public static boolean isApi(HttpServletRequest request) {
    // The context path is removed first, so with context "/app" the URI "/app/api/runs" becomes
    // "/api/runs".
    String path = request.getRequestURI().substring(request.getContextPath().length());
    // Requiring the slash keeps "/apiary" out, while "/api" and "/api/x" match.
    return path.equals(PREFIX) || path.startsWith(PREFIX + "/");
  }
}
