/*
 * Signals a failed OAuth2 token fetch; each constructor wraps the given chain text in the same
 * bundle message.
 */
package de.cybelio.pruefstand.target.auth;

/**
 * Das OAuth2-Token konnte nicht beschafft werden.
 */
public final class TokenFetchException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenFetchException(String chain, Throwable cause) {
        super(Texts.get("auth.token.fehlgeschlagen", chain), cause);
    }

    public TokenFetchException(String chain) {
        this(chain, null);
    }
}
