package com.obsafen.writer.nat

// Cheap Int fingerprints of documents, used to detect changes.

/** 32-bit polynomial mixer (`h = h * 31 + v`), Int overflow = wraparound. */
private fun mix(acc: Int, v: Int): Int = acc * 31 + v

fun Block.fingerprint(): Int {
    var h = kind.ordinal
    // Spans are data classes, so their hash covers the text and the marks: a bold/italic-only edit
    // changes this value too.
    for (s in spans) h = mix(h, s.hashCode())
    table?.let { h = mix(h, it.hashCode()) }
    figure?.let { h = mix(h, it.hashCode()) }
    return h
}

/** Fingerprint over the paper's settings, blocks, library, arguments and canvas. */
fun Paper.fingerprint(): Int {
    var h = title.hashCode()
    h = mix(h, styleId.hashCode())
    h = mix(h, fontName.hashCode())
    h = mix(h, page.hashCode())
    h = mix(h, zoteroUri.hashCode())
    h = mix(h, canvasTopic.hashCode())
    for (b in blocks) h = mix(h, b.fingerprint())
    for (lib in library) h = mix(h, lib.hashCode())
    for (a in arguments) h = mix(h, a.hashCode())
    for (cn in canvas) h = mix(h, cn.hashCode())
    for (ln in canvasLinks) h = mix(h, ln.hashCode())
    return h
}

/** Only what goes into typesetting — narrower than [fingerprint]. */
fun Paper.typesetFingerprint(): Int {
    // Omits zoteroUri, canvasTopic, arguments, canvas and canvasLinks, so edits to those change
    // [fingerprint] but not this value.
    var h = title.hashCode()
    h = mix(h, styleId.hashCode())
    h = mix(h, fontName.hashCode())
    h = mix(h, page.hashCode())
    for (b in blocks) h = mix(h, b.fingerprint())
    for (lib in library) h = mix(h, lib.hashCode())
    return h
}

fun List<Paper>.fingerprint(): Int {
    var h = size
    // Each id is mixed with its paper's hash, so reordering papers or changing an id changes the
    // result.
    for (p in this) h = mix(h, mix(p.id.hashCode(), p.fingerprint()))
    return h
}
