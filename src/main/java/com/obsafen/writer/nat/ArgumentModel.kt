package com.obsafen.writer.nat

// Argument patterns (standard logic and uṣūl), their bound formal forms, a
// structural check against the chosen pattern, and rendering back to prose.
// The structural check can only HALT (premise mismatch, unbound ʿilla),
// FLAG (invalid / defeasible) or PASS (valid); it does not re-derive a proof.

val Patterns: List<Pattern> = listOf(
    // ── Standard: propositional & categorical ──
    Pattern("modus-ponens", "Modus ponens", ArgKind.Standard,
        listOf("P", "Q"),
        listOf("{P} → {Q}", "{P}"), "{Q}", ArgValidity.Valid,
        "If P then Q; P holds; so Q. Truth-preserving."),
    Pattern("modus-tollens", "Modus tollens", ArgKind.Standard,
        listOf("P", "Q"),
        listOf("{P} → {Q}", "¬{Q}"), "¬{P}", ArgValidity.Valid,
        "If P then Q; not Q; so not P. Truth-preserving."),
    Pattern("hypothetical-syllogism", "Hypothetical syllogism", ArgKind.Standard,
        listOf("P", "Q", "R"),
        listOf("{P} → {Q}", "{Q} → {R}"), "{P} → {R}", ArgValidity.Valid,
        "Chained conditionals. Valid."),
    Pattern("disjunctive-syllogism", "Disjunctive syllogism", ArgKind.Standard,
        listOf("P", "Q"),
        listOf("{P} ∨ {Q}", "¬{P}"), "{Q}", ArgValidity.Valid,
        "Either P or Q; not P; so Q. Valid."),
    Pattern("affirming-consequent", "Affirming the consequent", ArgKind.Standard,
        listOf("P", "Q"), listOf("{P} → {Q}", "{Q}"),
        "{P}", ArgValidity.Invalid,
        "Invalid: Q can hold for reasons other than P. A common trap dressed as modus ponens."),
    Pattern("denying-antecedent", "Denying the antecedent", ArgKind.Standard,
        listOf("P", "Q"),
        listOf("{P} → {Q}", "¬{P}"), "¬{Q}", ArgValidity.Invalid,
        "Invalid: not-P does not force not-Q; Q may have other sufficient conditions."),
    Pattern("barbara", "Barbara (AAA-1)", ArgKind.Standard,
        listOf("A", "B", "C"),
        listOf("All {A} are {B}", "All {C} are {A}"), "All {C} are {B}",
        ArgValidity.Valid, "Universal categorical syllogism. Valid."),
    Pattern("celarent", "Celarent (EAE-1)", ArgKind.Standard,
        listOf("A", "B", "C"),
        listOf("No {A} are {B}", "All {C} are {A}"), "No {C} are {B}",
        ArgValidity.Valid, "Valid categorical syllogism."),
    Pattern("darii", "Darii (AII-1)", ArgKind.Standard, listOf("A", "B", "C"),
        listOf("All {A} are {B}", "Some {C} are {A}"), "Some {C} are {B}",
        ArgValidity.Valid, "Valid categorical syllogism."),
    Pattern("undistributed-middle", "Undistributed middle", ArgKind.Standard,
        listOf("A", "B", "C"),
        listOf("All {A} are {B}", "All {C} are {B}"), "All {C} are {A}",
        ArgValidity.Invalid,
        "Invalid: the middle term B is never distributed, so A and C are not linked."),
    Pattern("generalization", "Inductive generalization", ArgKind.Standard,
        listOf("A", "B"), listOf("Most observed {A} are {B}"),
        "All {A} are {B} (probably)", ArgValidity.Defeasible,
        "Strength depends on sample size and bias — defeasible, not valid."),
    Pattern("analogy", "Argument from analogy", ArgKind.Standard,
        listOf("A", "B"),
        listOf("{A} resembles {B} in relevant respects", "{A} has property F"),
        "{B} has property F (probably)", ArgValidity.Defeasible,
        "Strength depends on relevance of the similarities — defeasible."),
    Pattern("ibe", "Inference to the best explanation", ArgKind.Standard,
        listOf("H", "O"),
        listOf("{O} is observed", "{H} best explains {O}"), "{H} (probably)",
        ArgValidity.Defeasible,
        "Abductive — the conclusion is the best available explanation, not a proof."),
    Pattern("freeform", "Freeform (no pattern)", ArgKind.Standard, emptyList(),
        emptyList(), "",
        ArgValidity.Unchecked,
        "No standard pattern selected — structural check skipped."),

    // ── Islamic: uṣūl. FORM only — no ḥadīth-grading or wording-pinning ──
    Pattern("nass", "Naṣṣ (direct text)", ArgKind.Islamic,
        listOf("R"), listOf("The revealed text entails {R}"), "{R}",
        ArgValidity.Valid,
        "Formally: if the text means R, R follows. Does not certify hadith authenticity or settle contested tafsīr — those are separate claims."),
    Pattern("qiyas", "Qiyās (analogy)", ArgKind.Islamic,
        listOf("Asl", "Far", "Illa", "Hukm"),
        listOf("{Asl} carries ruling {Hukm}", "{Asl} and {Far} share effective cause {Illa}"),
        "{Far} carries ruling {Hukm}", ArgValidity.Defeasible,
        "Four-part qiyās form. Strength turns on whether the ʿilla is correctly identified — a contested ʿilla makes the analogy defeasible, not invalid-by-form."),
    Pattern("ijma", "Ijmāʿ (consensus)", ArgKind.Islamic,
        listOf("R"), listOf("Qualified scholarly consensus holds {R}"), "{R}",
        ArgValidity.Defeasible,
        "Claims of ijmāʿ are often contested (who counts, silence as assent, scope). Treated as defeasible, not automatic proof."),
    Pattern("istihsan", "Istiḥsān (juristic preference)", ArgKind.Islamic,
        listOf("R", "Q"), listOf("Strict analogy yields {Q}", "Preferable ruling is {R} on stated grounds"),
        "{R}", ArgValidity.Defeasible,
        "Preference over strict analogy — school-dependent and defeasible by design."),
    Pattern("islamic-freeform", "Freeform (no uṣūl pattern)", ArgKind.Islamic,
        emptyList(), emptyList(), "",
        ArgValidity.Unchecked,
        "No uṣūl pattern selected — structural check skipped."),
)

/**
 * Any null or unknown id falls back to the first entry, so reordering Patterns changes the
 * default; currently modus ponens.
 */
fun patternById(id: String?): Pattern =
    Patterns.firstOrNull { it.id == id } ?: Patterns.first()

fun patternsFor(kind: ArgKind): List<Pattern> =
    Patterns.filter { it.kind == kind }

// Case-normalisation must never touch names or defined terms. ONLY these
// function words/determiners ever get their first letter lowercased when they
// open a clause that follows a connective (see afterConnective()).
private val SafeToLowercase: Set<String> = setOf(
    "the", "this", "that", "these", "those", "it", "its", "he", "his", "she", "her",
    "they", "their", "we", "our", "a", "an", "one", "such", "no", "all", "any", "some",
    "every", "both", "if", "when", "where", "because", "since", "given", "there",
    "what", "whatever", "whoever", "anyone", "someone", "nothing",
)

// Fill a {Var} template with the current bindings. An empty / unbound var
// falls back to the bare variable name so the half-bound state is legible.
private fun fill(template: String, bindings: Map<String, String>): String =
    Regex("\\{(\\w+)\\}").replace(template) { m ->
        bindings[m.groupValues[1]]?.trim()?.takeIf { it.isNotBlank() } ?: m.groupValues[1]
    }

// Bind a card's pattern to form: returns null for a pattern without variables (freeform).
fun ArgumentCard.formalForm(): FormalForm? {
    val p = pattern
    // Both freeform patterns have no vars, so they never get a formal form; check() still reports
    // them as "Not checked".
    if (p.vars.isEmpty()) return null
    // Unbound vars render as their bare names, e.g. "{Asl} carries ruling {Hukm}" with only Asl
    // bound gives "wine carries ruling Hukm".
    val premises = p.premises.map { fill(it, bindings) }
    val conclusion = fill(p.conclusion, bindings)
    // Built from the raw templates, not the bindings, so it always shows the pattern shape, e.g.
    // "{P} → {Q}; {P} ⊢ {Q}".
    val symbolic = p.premises.joinToString("; ") + " ⊢ " + p.conclusion
    return FormalForm(premises, conclusion, symbolic)
}

// Run the HALT-capable structural check against the card's pattern.
fun ArgumentCard.check(): StructuralNote {
    val p = pattern
    if (p.validity == ArgValidity.Unchecked) {
        return StructuralNote(ArgValidity.Unchecked, "Not checked", p.note)
    }
    // Only non-blank premises count. With none stated the count check is skipped, so an empty card
    // still gets the pattern's own verdict.
    val stated = premises.count { it.isNotBlank() }
    // Example: qiyās has 2 premise templates; stating 3 (or 1) halts here before the ʿilla or
    // validity is considered.
    if (stated > 0 && stated != p.premises.size) {
        return StructuralNote(ArgValidity.Unchecked, "Premise mismatch",
            "${p.name} has ${p.premises.size} premise${if (p.premises.size == 1) "" else "s"}, but you stated $stated. Map your prose to the pattern.")
    }
    // This runs only after the premise count matches, so a miscounted qiyās reports the mismatch,
    // not the unbound ʿilla.
    if (p.id == "qiyas") {
        val illa = bindings["Illa"]
        // A missing key and a blank binding both halt, matching fill(), which also treats blank as
        // unbound.
        if (illa.isNullOrBlank()) {
            return StructuralNote(ArgValidity.Unchecked, "ʿIlla unbound",
                "Qiyās requires an effective cause (ʿilla) shared by the aṣl and the farʿ. Bind Illa before treating the analogy as well-formed.")
        }
    }
    // Unchecked has already returned above, so the else branch only ever receives Valid.
    return when (p.validity) {
        ArgValidity.Invalid -> StructuralNote(ArgValidity.Invalid, "Invalid form", p.note)
        ArgValidity.Defeasible -> StructuralNote(ArgValidity.Defeasible, "Defeasible", p.note)
        else -> StructuralNote(ArgValidity.Valid, "Valid form", p.note)
    }
}

// RENDER: reconstruct the card as prose — statement, premises (later ones led
// by "Further,"), conclusion led by "Therefore,". Author words pass through.
fun ArgumentCard.toProse(): List<String> {
    val out = mutableListOf<String>()
    val statement = statement.trim()
    // A blank statement is omitted rather than rendered as an empty sentence.
    if (statement.isNotBlank()) out.add(endSentence(statement))
    // Blanks are dropped before indexing, so the first non-blank premise is the one without
    // "Further," and keeps its own case.
    val pr = premises.filter { it.isNotBlank() }
        .mapIndexed { i, text ->
            val t = text.trim()
            endSentence(if (i == 0) t else "Further, " + afterConnective(t))
        }
    out.addAll(pr)
    val conclusion = conclusion.trim()
    // A blank conclusion yields no "Therefore," line; the output may then end on a premise.
    if (conclusion.isNotBlank()) out.add(endSentence("Therefore, " + afterConnective(conclusion)))
    return out
}

// Prepares text to follow a fixed connective: the first letter is lowercased
// only when the opening word is capitalised and is one of the function words
// in SafeToLowercase, so names and terms keep their case.
private fun afterConnective(text: String): String {
    var s = text.trim()
    // Only letters of the first word are compared, so a leading quote or bracket is ignored:
    // "\"The" is tested as "The".
    val first = s.split(Regex("\\s+")).firstOrNull()?.filter(Char::isLetter) ?: ""
    if (first.isNotEmpty()) {
        val upper = first.substring(0, 1).uppercase() + first.substring(1)
        // Example: "The ruling holds" becomes "the ruling holds", but "Zayd holds" is left as is
        // because "zayd" is not in SafeToLowercase.
        if (first == upper && first.lowercase() in SafeToLowercase && s.isNotEmpty()) {
            // The first letter is lowercased, past any leading quote or bracket.
            val i = s.indexOfFirst(Char::isLetter)
            s = s.substring(0, i) + s.substring(i, i + 1).lowercase() + s.substring(i + 1)
        }
    }
    return s
}

// End every rendered sentence with terminal punctuation so step boundaries
// stay legible; text already ending in . ! ? or … (optionally followed by a
// closing bracket or quote) is left as is.
private fun endSentence(text: String): String {
    val s = text.trim()
    // Blank input gives an empty string, never a lone ".".
    if (s.isEmpty()) return ""
    // Only one closing character is allowed after the mark: "Q.)" is kept, "so Q" becomes "so Q.".
    if (Regex("[.!?…][)\"'’”]?$").containsMatchIn(s)) return s
    return "$s."
}
