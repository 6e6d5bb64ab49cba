package de.cybelio.pruefstand.target.validation;

/** Ein Befund zu einem Feld mit seiner Meldung. */
public record Finding(String field, String message) {}
