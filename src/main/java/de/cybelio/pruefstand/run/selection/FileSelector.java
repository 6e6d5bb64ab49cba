package de.cybelio.pruefstand.run.selection;

import de.cybelio.pruefstand.target.job.InputFile;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Sammelt die Eingabedateien aus den Quellen. */
public final class FileSelector {

  private FileSelector() {
  }

  /** Sammelt die Dateien aller Quellen, in der Reihenfolge der Quellen. */
  public static FileSelection select(List<Source> sources) {
    List<String> skipped = new ArrayList<>();
    // Holds absolute, normalized paths. A file reached from two sources belongs to the first
    // source only.
    Set<Path> seen = new HashSet<>();   // bereits aufgenommene Dateien, über alle Quellen
    Set<String> taken = new HashSet<>();   // bereits vergebene relative Pfade
    List<InputFile> result = new ArrayList<>();
    List<Integer> indexes = new ArrayList<>();   // Quellindex je Datei, in derselben Folge
    // Prefixes are only added when there is more than one source, because a single source cannot
    // collide.
    boolean several = sources.size() > 1;
    for (int index = 0; index < sources.size(); index++) {
      int sourceIndex = index;   // effektiv final für das Lambda
      Source source = sources.get(index);
      Path root = source.path().toAbsolutePath().normalize();
      boolean directory = Files.isDirectory(root);

      List<InputFile> found = new ArrayList<>();
      if (directory) {
        collect(root, source.recursive(), seen, found, skipped);
      } else {
        // A single file's relative path is just its own name.
        collectFile(root, root.getFileName().toString(), seen, found, skipped);
      }

      // Bei mehreren Quellen bekommen die Dateien eines Ordners dessen Namen als Präfix.
      String prefix = directory && several && root.getFileName() != null
          ? root.getFileName().toString() : "";
      List<InputFile> renamed = rename(found, prefix, directory, taken);
      result.addAll(renamed);
      // One source index is added per kept file, which keeps the two lists the same length for
      // FileSelection.
      renamed.forEach(f -> indexes.add(sourceIndex));
    }
    return new FileSelection(result, indexes, skipped);
  }

  /**
   * Sammelt die Dateien unter {@code root}, je Ordner alphabetisch und Dateien vor Unterordnern.
   * Unterordner werden nur bei {@code recursive} durchsucht.
   */
  private static void collect(Path root, boolean recursive, Set<Path> seen,
                              List<InputFile> found, List<String> skipped) {
    // Ein noch zu lesender Ordner und sein relativer Pfad unter root.
    record Pending(Path dir, String relative) {
    }
    Deque<Pending> stack = new ArrayDeque<>();
    stack.push(new Pending(root, ""));
    while (!stack.isEmpty()) {
      Pending current = stack.pop();
      List<Path> files = new ArrayList<>();
      List<Path> dirs = new ArrayList<>();
      // DirectoryStream gives no order, so files and subfolders are sorted below.
      try (DirectoryStream<Path> entries = Files.newDirectoryStream(current.dir())) {
        for (Path entry : entries) {
          // Real directories are checked without following links. Links to files land in files and
          // are followed by collectFile.
          if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
            dirs.add(entry);
          } else if (Files.isDirectory(entry)) {
            // Verknüpfung auf einen Ordner: wird nicht verfolgt.
            if (recursive) {
              skipped.add(entry + ": " + Texts.get("auswahl.verknuepfung.ordner"));
            }
          } else {
            files.add(entry);
          }
        }
      } catch (IOException | RuntimeException e) {
        // Ein unlesbarer Ordner wird übersprungen, die übrigen werden weiter gelesen.
        skipped.add(current.dir() + ": " + Texts.get("auswahl.nicht.lesbar"));
        // Files already listed from this directory are dropped along with it.
        continue;
      }

      // Sorting compares names as strings, case-sensitively, so "B" comes before "a".
      Comparator<Path> byName = Comparator.comparing(p -> p.getFileName().toString());

      files.sort(byName);
      for (Path file : files) {
        // Relative paths always use "/", whatever the platform.
        collectFile(file, current.relative() + file.getFileName(), seen, found, skipped);
      }

      if (recursive) {
        // Umgekehrt auf den Stapel, damit die Unterordner alphabetisch gelesen werden.
        dirs.sort(byName.reversed());
        for (Path dir : dirs) {
          stack.push(new Pending(dir, current.relative() + dir.getFileName() + "/"));
        }
      }
    }
  }

  /**
   * Nimmt eine Datei in die Auswahl auf oder vermerkt, warum sie übersprungen wird. Bereits
   * aufgenommene Dateien werden still ausgelassen.
   */
  private static void collectFile(Path file, String relative, Set<Path> seen,
                                  List<InputFile> found, List<String> skipped) {
    if (!Files.exists(file)) {
      skipped.add(file + ": " + Texts.get("auswahl.existiert.nicht"));
    } else if (!Files.isRegularFile(file)) {
      skipped.add(file + ": " + Texts.get("auswahl.keine.datei"));
    } else if (!Files.isReadable(file)) {
      skipped.add(file + ": " + Texts.get("auswahl.nicht.lesbar"));
    } else if (seen.add(file)) {
      try {
        found.add(new InputFile(file, relative, Files.size(file)));
      } catch (IOException e) {
        // Größe nicht lesbar: die Datei gilt als nicht aufgenommen.
        seen.remove(file);
        skipped.add(file + ": " + Texts.get("auswahl.nicht.lesbar"));
      }
    }
  }

  /**
   * Vergibt eindeutige relative Pfade. Bei einem Ordner wird das Präfix bei Kollision mit einem
   * Zähler versehen; einzelne Dateien bekommen bei Kollision einen Zähler vor der Endung.
   */
  private static List<InputFile> rename(List<InputFile> found, String prefix,
                                        boolean directory, Set<String> taken) {
    List<InputFile> out = new ArrayList<>();
    if (directory) {
      // Ohne Präfix werden die relativen Pfade unverändert übernommen.
      int n = 1;
      List<String> paths;
      while (true) {
        // Two sources both named "data" give "data/..." and then "data-2/...". The whole folder
        // moves to the next number if any one of its paths collides.
        String folder = n == 1 ? prefix : prefix + "-" + n;
        paths = new ArrayList<>();
        for (InputFile file : found) {
          paths.add(folder.isEmpty() ? file.relativePath() : folder + "/" + file.relativePath());
        }
        if (paths.stream().noneMatch(taken::contains) || prefix.isEmpty()) {
          break;
        }
        n++;
      }
      taken.addAll(paths);
      for (int i = 0; i < found.size(); i++) {
        out.add(new InputFile(found.get(i).path(), paths.get(i), found.get(i).size()));
      }
      return out;
    }
    for (InputFile file : found) {
      String name = file.relativePath();
      // "report.pdf" becomes "report-2.pdf", then "report-3.pdf". A name with a leading dot, such
      // as ".env", gets the counter at the end: ".env-2".
      int dot = name.lastIndexOf('.');
      String path = name;
      int n = 2;
      while (!taken.add(path)) {   // Zähler erhöhen, bis der Pfad frei ist
        path = dot > 0 ? name.substring(0, dot) + "-" + n + name.substring(dot)
            : name + "-" + n;
        n++;
      }
      out.add(new InputFile(file.path(), path, file.size()));
    }
    return out;
  }
}
