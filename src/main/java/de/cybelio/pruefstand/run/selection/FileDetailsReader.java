package de.cybelio.pruefstand.run.selection;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;

import de.cybelio.pruefstand.target.job.FileDetails;
import de.cybelio.pruefstand.target.job.InputFile;
import de.cybelio.pruefstand.target.validation.Finding;
import de.cybelio.pruefstand.target.validation.PathSyntax;
import de.cybelio.pruefstand.target.validation.VariableNames;
import de.cybelio.pruefstand.workspace.format.FieldsPerFileSpec;
import de.cybelio.pruefstand.workspace.text.ErrorChain;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamReadFeature;
import tools.jackson.core.TokenStreamLocation;
import tools.jackson.core.exc.JacksonIOException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Liest die Eintragsdatei (JSON) und ordnet ihre Einträge den gewählten Quelldateien zu.
 *
 * <p>Zugeordnet wird über den gegen das Verzeichnis der Eintragsdatei aufgelösten Pfad eines
 * Eintrags, nicht über seine Lage in der Liste. Findet sich für keine einzige Datei ein Eintrag,
 * ist das ein Fehler.</p>
 */
public final class FileDetailsReader {

  /** Obergrenze der Eintragsdatei in Bytes; größere Dateien werden nicht gelesen. */
  public static final long MAX_BYTES = 64L * 1024 * 1024;

  /**
   * Ergebnis des Lesens. {@code selection} ist die Auswahl mit den erkannten Einträgen – bei
   * Fehlern die unveränderte Auswahl. {@code summary} ist bei Fehlern {@code null};
   * {@code findings} nennt die Fehler.
   */
  public record Result(FileSelection selection, FileDetailsSummary summary,
                       List<Finding> findings) {
    /**
     * The list is copied, so later changes to the caller's list do not show up in the result.
     */
    public Result {
      findings = List.copyOf(findings);
    }
  }

  /** Feldname der Festlegung, unter dem die Funde gemeldet werden. */
  private static final String FIELD = "felder_je_datei";

  /** Standardkonfiguration von JsonPath, ohne zusätzliche Optionen. */
  private static final Configuration JAYWAY = Configuration.defaultConfiguration();

  /**
   * Liest Gleitkommazahlen als {@link BigDecimal} und lehnt Daten nach der JSON-Wurzel ab.
   *
   * <p>{@code AUTO_CLOSE_SOURCE} ist abgeschaltet, damit der Byte-Hash aus <em>demselben</em>
   * Strom zu Ende gelesen werden kann und der Strom erst danach geschlossen wird – im
   * try-with-resources, nicht vom Leser.</p>
   */
  private static final ObjectMapper MAPPER = JsonMapper.builder()
      .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
      .disable(StreamReadFeature.AUTO_CLOSE_SOURCE)
      .build();

  private FileDetailsReader() {}

  /** Liest Eintragsdatei und Zuordnung für {@code selection}. Pfade gegen {@code specDir} gelöst. */
  public static Result read(FieldsPerFileSpec spec, Path specDir, FileSelection selection) {
    return read(spec, specDir, selection, MAX_BYTES);
  }

  /** Wie {@link #read}, mit wählbarer Obergrenze der Dateigröße. */
  static Result read(FieldsPerFileSpec spec, Path specDir, FileSelection selection, long maxBytes) {
    List<Finding> findings = new ArrayList<>();
    // Paths are compiled before the file is located, so syntax errors and file errors are all
    // reported in one pass. A path that fails to compile stays null and always comes with a
    // finding.
    CompiledPaths paths = CompiledPaths.of(spec, findings);

    // The result is an absolute, normalized path to a regular file, or null with a finding.
    Path file = locate(spec.file(), specDir, maxBytes, findings);
    Document document = file == null ? null : parse(file, findings);

    // From here on, every compiled path and the document are non-null, because each of them is
    // null only when a finding was added. The one exception is paths.fields(), which stays null
    // when no fields are configured.
    if (!findings.isEmpty()) {
      return new Result(selection, null, findings);
    }

    List<?> entries = entries(paths.entries(), document.root());
    if (entries == null) {
      findings.add(new Finding("felder_je_datei.eintraege",
          Texts.get("felder.eintraege.keine.liste", spec.entries().strip())));
      return new Result(selection, null, findings);
    }

    Problems problems = new Problems();
    // Entry paths are resolved against the directory of the entry file, not specDir. The file is
    // absolute and regular, so its parent is never null.
    FileDetails[] assigned = assign(entries, paths, file.getParent(), selection.files(), problems);
    findings.addAll(problems.findings());

    int matched = 0;
    List<InputFile> files = new ArrayList<>(selection.files().size());
    // assigned has one slot per selected file, in the same order, so index i refers to the same
    // file in both.
    for (int i = 0; i < assigned.length; i++) {
      InputFile original = selection.files().get(i);
      matched += assigned[i] != null ? 1 : 0;
      files.add(assigned[i] != null ? original.withDetails(assigned[i]) : original);
    }
    // An empty selection gets no finding here, because there is nothing that could have matched.
    if (matched == 0 && !files.isEmpty()) {
      // Einzelne Dateien ohne Eintrag sind normal; keine einzige Zuordnung deutet dagegen auf
      // einen falschen Pfad hin. Ohne diesen Fund liefe der Lauf mit Dateien ganz ohne Merkmale.
      findings.add(new Finding(FIELD,
          Texts.get("felder.keine.zuordnung", file, String.valueOf(entries.size()))));
    }
    // Problems found while reading entries also block the result, not just a missing match.
    if (!findings.isEmpty()) {
      // Bei Funden bleibt die Auswahl unverändert.
      return new Result(selection, null, findings);
    }

    // The spec records the resolved absolute path. entries.size() counts every entry, including
    // null and unmatched ones.
    FileDetailsSummary summary = new FileDetailsSummary(
        spec.withFile(file.toString()), document.sha256(),
        matched, files.size(), entries.size());
    return new Result(new FileSelection(files, selection.sourceIndexes(),
        selection.skipped()), summary, findings);
  }

  /**
   * Ordnet jeder Quelldatei höchstens einen Eintrag zu; der erste passende Eintrag kommt zum Zug.
   */
  private static FileDetails[] assign(List<?> entries, CompiledPaths paths, Path baseDir,
                                      List<InputFile> files, Problems problems) {
    // If two selected files share a key, the first one keeps the index and the later one can never
    // get an entry.
    Map<String, Integer> index = new HashMap<>();
    for (int i = 0; i < files.size(); i++) {
      index.putIfAbsent(key(files.get(i).path()), i);
    }
    FileDetails[] assigned = new FileDetails[files.size()];
    for (int e = 0; e < entries.size(); e++) {
      Object entry = entries.get(e);
      Integer at = entry == null ? null : match(entry, paths.path(), baseDir, index);
      // Later entries for an already assigned file are not read at all, so their problems are
      // never reported.
      if (at != null && assigned[at] == null) {
        // Entries are numbered from 1 in messages, and they are passed in ascending order, which
        // Problems.note relies on.
        assigned[at] = details(entry, e + 1, paths, problems);
      }
    }

    return assigned;
  }

  /** Der Index der Datei, deren Pfad der Eintrag nennt, gegen {@code baseDir} gelöst. */
  private static Integer match(Object entry, JsonPath path, Path baseDir,
                               Map<String, Integer> index) {
    // Only non-blank strings can match. A number or an object under the path is never treated as a
    // path.
    if (!(first(path, entry) instanceof String text) || text.isBlank()) {
      return null;
    }

    try {
      // An absolute entry path ignores baseDir, because resolve returns it unchanged.
      return index.get(key(baseDir.resolve(text)));
    } catch (InvalidPathException e) {
      // Ein ungültiger Pfad trifft keine Datei.
      return null;
    }
  }

  /** Zuordnungsschlüssel: absoluter, normalisierter Pfad in Unicode-NFC. */
  private static String key(Path path) {
    // normalize() removes "." and ".." textually and does not follow links, so a link and its
    // target get different keys. NFC makes a composed "ü" and "u" followed by a combining
    // diaeresis match.
    return Normalizer.normalize(
        path.toAbsolutePath().normalize().toString(), Normalizer.Form.NFC);
  }

  // --- Lesen eines Eintrags -------------------------------------------------------------------

  /**
   * Liest die Merkmale eines Eintrags. Werte, die keine Skalare sind – Listen, Objekte –, werden
   * ausgelassen und als Problem vermerkt.
   */
  private static FileDetails details(Object entry, int number, CompiledPaths paths,
                                     Problems problems) {
    Map<String, String> variables = new LinkedHashMap<>();

    paths.variables().forEach((name, path) -> {
      Object raw = first(path, entry);
      // A variable with no hit is left out silently. Only a value that is not a scalar is
      // reported.
      if (raw == null) {
        return;
      }
      String text = scalar(raw);
      if (text == null) {
        problems.note("felder_je_datei.variablen." + name, "felder.variable.kein.wert", name, number);
      } else {
        variables.put(name, text);
      }
    });

    Map<String, String> fields = new LinkedHashMap<>();
    Object value = paths.fields() == null ? null : first(paths.fields(), entry);
    if (value != null && !(value instanceof Map)) {
      // This key is also used for non-scalar field values, so both cases share one tally, and an
      // entry is counted once.
      problems.note("felder_je_datei.felder", "felder.felder.kein.objekt", null, number);
    } else if (value instanceof Map<?, ?> map) {
      map.forEach((name, raw) -> {
        // Null field values are dropped without a problem.
        String text = raw == null ? null : scalar(raw);
        // The name is checked first, so a field with an invalid name is skipped whatever its value
        // is.
        if (!validFieldName(String.valueOf(name))) {
          problems.note("felder_je_datei.felder", "felder.feldname", null, number);
        } else if (raw != null && text == null) {
          problems.note("felder_je_datei.felder", "felder.felder.kein.objekt", null, number);
        } else if (text != null) {
          fields.put(String.valueOf(name), text);
        }
      });
    }

    return new FileDetails(variables, fields);
  }

  /** Ein Feldname darf nicht leer sein und keine Steuerzeichen enthalten. */
  private static boolean validFieldName(String name) {
    // A name made only of whitespace counts as blank and is rejected.
    return !name.isBlank() && name.chars().noneMatch(Character::isISOControl);
  }

  /** Der Skalar als Text; {@code null}, wo der Wert keiner ist. */
  private static String scalar(Object value) {
    // BigDecimal must come before Number because it is a Number. toPlainString writes a parsed 1e3
    // as "1000", not "1E+3". Lists and maps fall through to null.
    return switch (value) {
      case String text -> text;
      case Boolean bool -> bool.toString();
      case BigDecimal number -> number.toPlainString();
      case Number number -> number.toString();
      default -> null;
    };
  }

  /**
   * Der erste Treffer eines Pfades auf eine Wurzel; ein fehlerhafter Pfad und kein Treffer sind
   * beide {@code null}.
   */
  private static Object first(JsonPath path, Object node) {
    Object value;
    try {
      // A missing key on a definite path throws PathNotFoundException, which is a
      // JsonPathException, so it ends up as null.
      value = path.read(node, JAYWAY);
    } catch (JsonPathException | IllegalArgumentException e) {
      return null;
    }

    // An indefinite path always returns a list of hits, and the first non-null hit is used. A list
    // returned by a definite path is a real value and is passed through unchanged.
    if (!path.isDefinite() && value instanceof List<?> list) {
      return list.stream().filter(v -> v != null).findFirst().orElse(null);
    }

    return value;
  }

  /** Die Einträge unter dem Pfad; {@code null}, wenn dort keine Liste steht. */
  private static List<?> entries(JsonPath path, Object root) {
    Object entries;
    try {
      entries = path.read(root, JAYWAY);
    } catch (JsonPathException | IllegalArgumentException e) {
      return null;
    }

    // A definite path has to point at an array. An indefinite path always yields a list, which may
    // be empty.
    return entries instanceof List<?> list ? list : null;
  }

  // --- Datei ----------------------------------------------------------------------------------

  /**
   * Löst den Dateinamen gegen das Festlegungsverzeichnis und prüft, ob die Datei existiert und
   * nicht zu groß ist.
   */
  private static Path locate(String name, Path specDir, long maxBytes, List<Finding> findings) {
    String field = FIELD + ".datei";
    if (name == null || name.isBlank()) {
      findings.add(new Finding(field, Texts.get("felder.datei.leer")));
      return null;
    }

    Path path;
    try {
      // The name is stripped before resolving. An absolute name ignores specDir.
      path = specDir.resolve(name.strip()).toAbsolutePath().normalize();
    } catch (InvalidPathException e) {
      findings.add(new Finding(field, Texts.get("felder.datei.ungueltig", name)));
      return null;
    }

    // isRegularFile follows links, so a link to a file is accepted and a directory is rejected.
    if (!Files.isRegularFile(path)) {
      findings.add(new Finding(field, Texts.get("felder.datei.gibt.es.nicht", path)));
      return null;
    }

    try {
      // The size is checked before the file is opened. A file of exactly maxBytes is still read.
      if (Files.size(path) > maxBytes) {
        findings.add(new Finding(field,
            Texts.get("felder.datei.zu.gross", path, String.valueOf(MAX_BYTES / (1024 * 1024)))));
        return null;
      }
    } catch (IOException e) {
      findings.add(new Finding(field, Texts.get("felder.datei.nicht.lesbar", path, ErrorChain.of(e))));
      return null;
    }

    return path;
  }

  /** Die eingelesene Eintragsdatei: ihre JSON-Wurzel und der Byte-Hash für die Zusammenfassung. */
  private record Document(Object root, String sha256) {}

  /** Liest {@code file} als JSON. Hash und Lesen teilen sich denselben Strom. */
  private static Document parse(Path file, List<Finding> findings) {
    String field = FIELD + ".datei";
    MessageDigest digest = sha256();
    // DigestInputStream sits outside the buffer, so it hashes exactly the bytes the parser and
    // transferTo consume.
    try (InputStream in = new DigestInputStream(
        new BufferedInputStream(Files.newInputStream(file)), digest)) {
      Object root = MAPPER.readValue(in, Object.class);
      // Der Parser liest nicht unbedingt jedes Byte; erst zu Ende gelesen deckt der Hash die
      // ganze Datei.
      in.transferTo(OutputStream.nullOutputStream());
      // The JSON document "null" parses to a null root. It is reported as not JSON, even though
      // the hash has already been computed.
      if (root == null) {
        findings.add(new Finding(field, Texts.get("felder.datei.kein.json.ohne.ort", file)));
        return null;
      }

      // The digest is lowercase hex, 64 characters long.
      return new Document(root, HexFormat.of().formatHex(digest.digest()));
    } catch (JacksonIOException e) {
      // An I/O failure that surfaces through the parser is reported as unreadable with its cause,
      // not as invalid JSON.
      findings.add(new Finding(field, Texts.get("felder.datei.nicht.lesbar", file,
          ErrorChain.of(e.getCause()))));
    } catch (JacksonException e) {
      findings.add(new Finding(field, notJson(file, e.getLocation())));
    } catch (IOException e) {
      // This covers failures while opening, while reading the rest of the file for the hash, and
      // while closing the stream.
      findings.add(new Finding(field, Texts.get("felder.datei.nicht.lesbar", file,
          ErrorChain.of(e))));
    }

    return null;
  }

  /** Die Meldung unparsbarer Daten, mit Ort, wo einer ist. */
  private static String notJson(Path file, TokenStreamLocation at) {
    // A line number of 0 or less means the position is unknown. The column is raised to at least
    // 1.
    return at == null || at.getLineNr() <= 0
        ? Texts.get("felder.datei.kein.json.ohne.ort", file)
        : Texts.get("felder.datei.kein.json", file, String.valueOf(at.getLineNr()),
        String.valueOf(Math.max(1, at.getColumnNr())));
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);   // Pflichtbestandteil jeder Java-Laufzeit
    }
  }

  /** Die vorkompilierten Pfade der Festlegung. */
  private record CompiledPaths(JsonPath entries, JsonPath path,
                               Map<String, JsonPath> variables, JsonPath fields) {

    static CompiledPaths of(FieldsPerFileSpec spec, List<Finding> findings) {
      // The third argument is only the example shown in the message when the expression is empty.
      JsonPath entries = compile(spec.entries(), FIELD + ".eintraege", "$.cases[*]", findings);
      JsonPath path = compile(spec.path(), FIELD + ".pfad", "$.file.path", findings);
      Map<String, JsonPath> variables = new LinkedHashMap<>();
      spec.variablesOrEmpty().forEach((name, expression) -> {
        // Für einen ungültigen Namen wird kein Pfad kompiliert.
        String field = FIELD + ".variablen." + name;
        // An invalid name gets a finding and no map entry, so details() never sees it.
        if (!VariableNames.isValid(name)) {
          findings.add(new Finding(field, Texts.get("felder.variable.name", name)));
          return;
        }
        variables.put(name, compile(expression, field, "$.doconform.profile", findings));
      });
      // Fields are optional, and leaving them out is not a finding.
      JsonPath fields = spec.fields() == null ? null
          : compile(spec.fields(), FIELD + ".felder", "$.doconform.fields", findings);

      return new CompiledPaths(entries, path, variables, fields);
    }

    private static JsonPath compile(String expression, String field, String example,
                                    List<Finding> findings) {
      if (expression == null || expression.isBlank()) {
        findings.add(new Finding(field, Texts.get("felder.pfad.leer", example)));
        return null;
      }

      // JsonPath.compile only sees expressions the syntax check accepted. Null is returned only
      // together with a finding.
      var problem = PathSyntax.checkJson(expression);
      if (problem.isPresent()) {
        findings.add(new Finding(field,
            Texts.get("felder.pfad.ungueltig", expression.strip(), problem.get())));
        return null;
      }

      return JsonPath.compile(expression.strip());
    }
  }

  /** Sammelt Probleme je Feld und Schlüssel und fasst sie zu Funden zusammen. */
  private static final class Problems {

    /**
     * first is the number of the first entry with this problem. count is how many distinct entries
     * had it, and last is the most recently counted entry.
     */
    private static final class Tally {

      private final String field;
      private final String key;
      private final String name;
      private final int first;
      private int last;
      private int count;

      Tally(String field, String key, String name, int first) {
        this.field = field;
        this.key = key;
        this.name = name;
        this.first = first;
      }
    }

    private final Map<String, Tally> tallies = new LinkedHashMap<>();

    // Zählt jeden Eintrag je Feld und Schlüssel nur einmal; der erste Eintrag wird gemerkt.
    void note(String field, String key, String name, int entry) {
      // The newline separates field and key in the map key. name is taken from the first note
      // only.
      Tally tally = tallies.computeIfAbsent(field + "\n" + key,
          k -> new Tally(field, key, name, entry));

      // last starts at 0 and entries count from 1, so the first note always counts. Because the
      // numbers only rise, comparing with last is enough to count each entry once.
      if (tally.last != entry) {
        tally.last = entry;
        tally.count++;
      }
    }

    List<Finding> findings() {
      List<Finding> findings = new ArrayList<>();
      for (Tally t : tallies.values()) {
        String first = String.valueOf(t.first);
        String count = String.valueOf(t.count);
        findings.add(new Finding(t.field,
            t.name != null ? Texts.get(t.key, t.name, first, count)
                : Texts.get(t.key, first, count)));
      }

      return findings;
    }
  }
}
