/*
 * Converts veraPDF output into this package's ValidationResult. config builds the validator
 * settings for a level. toResult keeps each rule that failed at least once as a RuleViolation,
 * takes its description from the profile or else from the first matching test assertion, and sorts
 * the violations by clause and then test number. Clauses are compared part by part on the dots,
 * and numeric parts are compared as numbers.
 */
package de.cybelio.pruefstand.analysis.verapdf;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.validation.profiles.Rule;
import org.verapdf.pdfa.validation.profiles.RuleId;
import org.verapdf.pdfa.validation.profiles.ValidationProfile;
import org.verapdf.pdfa.validation.validators.ValidatorConfig;
import org.verapdf.pdfa.validation.validators.ValidatorConfigBuilder;

/**
 * Umwandlung der veraPDF-Ergebnisse.
 */
final class VeraPdfResults {

    /**
     * Reihenfolge nach Klausel, dann nach Testnummer.
     */
    static final Comparator<RuleViolation> NORM_ORDER = Comparator
                                                                .comparing(RuleViolation::clause, VeraPdfResults::compareClauses)
                                                                .thenComparingInt(RuleViolation::testNumber);

    private VeraPdfResults() {
    }

    /**
     * recordPasses(false) keeps only failures in the result, and maxFails is handed to the builder
     * unchanged.
     */
    static ValidatorConfig config(PdfaLevel level, int maxFails) {
        return ValidatorConfigBuilder.defaultBuilder()
                       .flavour(level.flavour())
                       .recordPasses(false)
                       .maxFails(maxFails)
                       // nur ein Beleg je Regel:
                       .maxNumberOfDisplayedFailedChecks(1)
                       .build();
    }

    static ValidationResult toResult(PdfaLevel level, org.verapdf.pdfa.results.ValidationResult result) {
        // Entries with a null or zero count are dropped, so rules holds only rules that really
        // failed. An empty map gives an empty list.
        var rules = result.getFailedChecks().entrySet().stream()
                            .filter(entry -> entry.getValue() != null && entry.getValue() > 0)
                            .map(entry -> violation(result, entry))
                            .sorted(NORM_ORDER)
                            .toList();
        // error must be null here, because the ValidationResult constructor rejects a set
        // compliant together with an error. isCompliant returns a primitive boolean, so compliant
        // is never null.
        return new ValidationResult(level.label(), result.isCompliant(), rules, null);
    }

    private static RuleViolation violation(org.verapdf.pdfa.results.ValidationResult result, Map.Entry<RuleId, Integer> entry) {
        RuleId id = entry.getKey();
        return new RuleViolation(id.getClause(), id.getTestNumber(), description(result, id), entry.getValue());
    }

    private static String description(org.verapdf.pdfa.results.ValidationResult result, RuleId id) {
        ValidationProfile profile = result.getValidationProfile();
        // A missing profile, an unknown rule or a blank description all fall through to the
        // assertion messages, and an empty string results if none matches.
        Rule rule = profile == null ? null : profile.getRuleByRuleId(id);
        if (rule != null && rule.getDescription() != null && !rule.getDescription().isBlank()) {
            return rule.getDescription().strip();
        }
        // Ersatzweise die Meldung der ersten passenden Prüfung:
        return result.getTestAssertions().stream()
                       .filter(assertion -> id.equals(assertion.getRuleId()))
                       .map(TestAssertion::getMessage)
                       .filter(Objects::nonNull)
                       .map(String::strip)
                       .findFirst()
                       .orElse("");
    }

    /**
     * Vergleicht Klauseln abschnittsweise, Zahlen numerisch, sodass etwa {@code 6.10}
     * nach {@code 6.9} kommt.
     */
    static int compareClauses(String a, String b) {
        // split drops trailing empty strings, so "6.1." and "6.1" both give the two parts "6" and
        // "1".
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            int order = comparePart(left[i], right[i]);
            if (order != 0) {
                return order;
            }
        }
        // If all shared parts are equal, the clause with fewer parts sorts first. For example, 6.2
        // comes before 6.2.1.
        return Integer.compare(left.length, right.length);
    }

    private static int comparePart(String a, String b) {
        // Nur kurze Ziffernfolgen passen sicher in einen int:
        boolean numbers = !a.isEmpty() && !b.isEmpty()
                                  && a.chars().allMatch(Character::isDigit)
                                  && b.chars().allMatch(Character::isDigit)
                                  && a.length() < 10
                                  && b.length() < 10;
        // "10" against "9" compares 10 > 9. "1a" against "10" falls back to string order, where
        // 'a' (97) is greater than '0' (48). The limit of nine digits keeps parseInt within int
        // range.
        return numbers ? Integer.compare(Integer.parseInt(a), Integer.parseInt(b)) : a.compareTo(b);
    }
}
