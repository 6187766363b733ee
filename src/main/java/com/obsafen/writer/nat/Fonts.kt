/*
 * Declares the catalogue of selectable font families, grouped by kind, and turns a chosen family
 * into usable faces in two ways: raw font bytes read from the app's assets, and a Compose font
 * family for showing text on screen. FontGroups is the single source of the data. FontLibrary
 * flattens it, and DefaultFont and fontByName search that flat list by exact name. The compose
 * getter looks back into FontGroups to pick a generic fallback by group label. loadFontFaces keeps
 * whatever faces open and always appends ARABIC_FACE, while the compose getter needs every file of
 * a family to open, or it uses the fallback.
 */
package com.obsafen.writer.nat

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontFamily as ComposeFontFamily

/**
 * Asset path that loadFontFaces adds after every family's own files, including families with no
 * files. For a family with four files the path list becomes five; distinct drops the Arabic path
 * only if the family already lists it. If one of the five is missing, open throws, runCatching
 * turns that into null, and mapNotNull drops it, leaving four byte arrays. For a family with an
 * empty file list the result is the Arabic face alone, or an empty array if that also fails. The
 * compose getter never uses this path, so on-screen text shows only the family's own faces.
 */
const val ARABIC_FACE = "fonts/AmiriQuran.ttf"

/**
 * Each FontGroup pairs a label with its families. Each FontFamily takes a display name, a list of
 * asset paths, a note string or null, and on some entries a fourth Boolean passed as false; the
 * other entries use the constructor's default for it. Paths sit under fonts/ and end in -regular,
 * -bold, -italic or -bolditalic before a .ttf or .otf extension. The compose getter reads weight
 * and style from those suffixes, so new files must keep them. An empty path list marks a family
 * with no bundled assets. The labels "Sans-serif" and "Monospace" are matched as literal strings
 * by the compose getter.
 */
val FontGroups: List<FontGroup> = listOf(
    FontGroup(
        "Serif",
        listOf(
            FontFamily("New Computer Modern", emptyList(), "Typst's own default; LaTeX's Computer Modern"),
            FontFamily("Libertinus Serif", emptyList(), "Linux Libertine, as Typst ships it"),
            FontFamily(
                "Alegreya",
                listOf(
                    "fonts/alegreya-regular.ttf",
                    "fonts/alegreya-bold.ttf",
                    "fonts/alegreya-italic.ttf",
                    "fonts/alegreya-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Andada Pro",
                listOf(
                    "fonts/andadapro-regular.ttf",
                    "fonts/andadapro-bold.ttf",
                    "fonts/andadapro-italic.ttf",
                    "fonts/andadapro-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Bodoni Moda",
                listOf(
                    "fonts/bodonimoda-regular.ttf",
                    "fonts/bodonimoda-bold.ttf",
                    "fonts/bodonimoda-italic.ttf",
                    "fonts/bodonimoda-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Cardo",
                listOf("fonts/cardo-regular.ttf", "fonts/cardo-bold.ttf", "fonts/cardo-italic.ttf"),
                "Classical and medieval scholarship",
            ),
            FontFamily(
                "Charis SIL",
                listOf(
                    "fonts/charissil-regular.ttf",
                    "fonts/charissil-bold.ttf",
                    "fonts/charissil-italic.ttf",
                    "fonts/charissil-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Cormorant",
                listOf(
                    "fonts/cormorant-regular.ttf",
                    "fonts/cormorant-bold.ttf",
                    "fonts/cormorant-italic.ttf",
                    "fonts/cormorant-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Cormorant Garamond",
                listOf(
                    "fonts/cormorantgaramond-regular.ttf",
                    "fonts/cormorantgaramond-bold.ttf",
                    "fonts/cormorantgaramond-italic.ttf",
                    "fonts/cormorantgaramond-bolditalic.ttf",
                ),
                "Garamond, very light",
            ),
            FontFamily(
                "Crimson Pro",
                listOf(
                    "fonts/crimsonpro-regular.ttf",
                    "fonts/crimsonpro-bold.ttf",
                    "fonts/crimsonpro-italic.ttf",
                    "fonts/crimsonpro-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Crimson Text",
                listOf(
                    "fonts/crimsontext-regular.ttf",
                    "fonts/crimsontext-bold.ttf",
                    "fonts/crimsontext-italic.ttf",
                    "fonts/crimsontext-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily("DM Serif Text", listOf("fonts/dmseriftext-regular.ttf", "fonts/dmseriftext-italic.ttf"), null, false),
            FontFamily(
                "EB Garamond",
                listOf(
                    "fonts/ebgaramond-regular.ttf",
                    "fonts/ebgaramond-bold.ttf",
                    "fonts/ebgaramond-italic.ttf",
                    "fonts/ebgaramond-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Faustina",
                listOf(
                    "fonts/faustina-regular.ttf",
                    "fonts/faustina-bold.ttf",
                    "fonts/faustina-italic.ttf",
                    "fonts/faustina-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Gelasio",
                listOf(
                    "fonts/gelasio-regular.ttf",
                    "fonts/gelasio-bold.ttf",
                    "fonts/gelasio-italic.ttf",
                    "fonts/gelasio-bolditalic.ttf",
                ),
                "Georgia metrics",
            ),
            FontFamily(
                "Gentium Book Plus",
                listOf(
                    "fonts/gentiumbookplus-regular.ttf",
                    "fonts/gentiumbookplus-bold.ttf",
                    "fonts/gentiumbookplus-italic.ttf",
                    "fonts/gentiumbookplus-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "IBM Plex Serif",
                listOf(
                    "fonts/ibmplexserif-regular.ttf",
                    "fonts/ibmplexserif-bold.ttf",
                    "fonts/ibmplexserif-italic.ttf",
                    "fonts/ibmplexserif-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Ibarra Real Nova",
                listOf(
                    "fonts/ibarrarealnova-regular.ttf",
                    "fonts/ibarrarealnova-bold.ttf",
                    "fonts/ibarrarealnova-italic.ttf",
                    "fonts/ibarrarealnova-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Libre Baskerville",
                listOf(
                    "fonts/librebaskerville-regular.ttf",
                    "fonts/librebaskerville-bold.ttf",
                    "fonts/librebaskerville-italic.ttf",
                    "fonts/librebaskerville-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Literata",
                listOf(
                    "fonts/literata-regular.ttf",
                    "fonts/literata-bold.ttf",
                    "fonts/literata-italic.ttf",
                    "fonts/literata-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Lora",
                listOf(
                    "fonts/lora-regular.ttf",
                    "fonts/lora-bold.ttf",
                    "fonts/lora-italic.ttf",
                    "fonts/lora-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily("Marcellus", listOf("fonts/marcellus-regular.ttf"), null, false),
            FontFamily(
                "Merriweather",
                listOf(
                    "fonts/merriweather-regular.ttf",
                    "fonts/merriweather-bold.ttf",
                    "fonts/merriweather-italic.ttf",
                    "fonts/merriweather-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Neuton",
                listOf("fonts/neuton-regular.ttf", "fonts/neuton-bold.ttf", "fonts/neuton-italic.ttf"),
                null,
                false,
            ),
            FontFamily(
                "Newsreader",
                listOf(
                    "fonts/newsreader-regular.ttf",
                    "fonts/newsreader-bold.ttf",
                    "fonts/newsreader-italic.ttf",
                    "fonts/newsreader-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Noto Serif",
                listOf(
                    "fonts/notoserif-regular.ttf",
                    "fonts/notoserif-bold.ttf",
                    "fonts/notoserif-italic.ttf",
                    "fonts/notoserif-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Old Standard TT",
                listOf(
                    "fonts/oldstandardtt-regular.ttf",
                    "fonts/oldstandardtt-bold.ttf",
                    "fonts/oldstandardtt-italic.ttf",
                ),
                "Early-20th-century book face",
            ),
            FontFamily(
                "PT Serif",
                listOf(
                    "fonts/ptserif-regular.ttf",
                    "fonts/ptserif-bold.ttf",
                    "fonts/ptserif-italic.ttf",
                    "fonts/ptserif-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Petrona",
                listOf(
                    "fonts/petrona-regular.ttf",
                    "fonts/petrona-bold.ttf",
                    "fonts/petrona-italic.ttf",
                    "fonts/petrona-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Piazzolla",
                listOf(
                    "fonts/piazzolla-regular.ttf",
                    "fonts/piazzolla-bold.ttf",
                    "fonts/piazzolla-italic.ttf",
                    "fonts/piazzolla-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Playfair Display",
                listOf(
                    "fonts/playfairdisplay-regular.ttf",
                    "fonts/playfairdisplay-bold.ttf",
                    "fonts/playfairdisplay-italic.ttf",
                    "fonts/playfairdisplay-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Quattrocento",
                listOf("fonts/quattrocento-regular.ttf", "fonts/quattrocento-bold.ttf"),
                null,
                false,
            ),
            FontFamily(
                "Roboto Serif",
                listOf(
                    "fonts/robotoserif-regular.ttf",
                    "fonts/robotoserif-bold.ttf",
                    "fonts/robotoserif-italic.ttf",
                    "fonts/robotoserif-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Sorts Mill Goudy",
                listOf("fonts/sortsmillgoudy-regular.ttf", "fonts/sortsmillgoudy-italic.ttf"),
                "Goudy Old Style",
                false,
            ),
            FontFamily(
                "Source Serif 4",
                listOf(
                    "fonts/sourceserif4-regular.ttf",
                    "fonts/sourceserif4-bold.ttf",
                    "fonts/sourceserif4-italic.ttf",
                    "fonts/sourceserif4-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Spectral",
                listOf(
                    "fonts/spectral-regular.ttf",
                    "fonts/spectral-bold.ttf",
                    "fonts/spectral-italic.ttf",
                    "fonts/spectral-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "TeX Gyre Bonum",
                listOf(
                    "fonts/texgyrebonum-regular.otf",
                    "fonts/texgyrebonum-bold.otf",
                    "fonts/texgyrebonum-italic.otf",
                    "fonts/texgyrebonum-bolditalic.otf",
                ),
                "Bookman metrics",
            ),
            FontFamily(
                "TeX Gyre Pagella",
                listOf(
                    "fonts/texgyrepagella-regular.otf",
                    "fonts/texgyrepagella-bold.otf",
                    "fonts/texgyrepagella-italic.otf",
                    "fonts/texgyrepagella-bolditalic.otf",
                ),
                "Palatino metrics",
            ),
            FontFamily(
                "TeX Gyre Schola",
                listOf(
                    "fonts/texgyreschola-regular.otf",
                    "fonts/texgyreschola-bold.otf",
                    "fonts/texgyreschola-italic.otf",
                    "fonts/texgyreschola-bolditalic.otf",
                ),
                "Century Schoolbook metrics",
            ),
            FontFamily(
                "TeX Gyre Termes",
                listOf(
                    "fonts/texgyretermes-regular.otf",
                    "fonts/texgyretermes-bold.otf",
                    "fonts/texgyretermes-italic.otf",
                    "fonts/texgyretermes-bolditalic.otf",
                ),
                "Times New Roman metrics",
            ),
            FontFamily(
                "Tinos",
                listOf(
                    "fonts/tinos-regular.ttf",
                    "fonts/tinos-bold.ttf",
                    "fonts/tinos-italic.ttf",
                    "fonts/tinos-bolditalic.ttf",
                ),
                "Times New Roman metrics",
            ),
            FontFamily(
                "Vollkorn",
                listOf(
                    "fonts/vollkorn-regular.ttf",
                    "fonts/vollkorn-bold.ttf",
                    "fonts/vollkorn-italic.ttf",
                    "fonts/vollkorn-bolditalic.ttf",
                ),
            ),
        ),
    ),
    FontGroup(
        "Slab serif",
        listOf(
            FontFamily(
                "Aleo",
                listOf(
                    "fonts/aleo-regular.ttf",
                    "fonts/aleo-bold.ttf",
                    "fonts/aleo-italic.ttf",
                    "fonts/aleo-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Arvo",
                listOf(
                    "fonts/arvo-regular.ttf",
                    "fonts/arvo-bold.ttf",
                    "fonts/arvo-italic.ttf",
                    "fonts/arvo-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Bitter",
                listOf(
                    "fonts/bitter-regular.ttf",
                    "fonts/bitter-bold.ttf",
                    "fonts/bitter-italic.ttf",
                    "fonts/bitter-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Domine",
                listOf("fonts/domine-regular.ttf", "fonts/domine-bold.ttf"),
                null,
                false,
            ),
            FontFamily(
                "Rokkitt",
                listOf(
                    "fonts/rokkitt-regular.ttf",
                    "fonts/rokkitt-bold.ttf",
                    "fonts/rokkitt-italic.ttf",
                    "fonts/rokkitt-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Zilla Slab",
                listOf(
                    "fonts/zillaslab-regular.ttf",
                    "fonts/zillaslab-bold.ttf",
                    "fonts/zillaslab-italic.ttf",
                    "fonts/zillaslab-bolditalic.ttf",
                ),
                null,
                false,
            ),
        ),
    ),
    FontGroup(
        "Sans-serif",
        listOf(
            FontFamily(
                "Alegreya Sans",
                listOf(
                    "fonts/alegreyasans-regular.ttf",
                    "fonts/alegreyasans-bold.ttf",
                    "fonts/alegreyasans-italic.ttf",
                    "fonts/alegreyasans-bolditalic.ttf",
                ),
                "Pairs with Alegreya",
            ),
            FontFamily(
                "Andika",
                listOf(
                    "fonts/andika-regular.ttf",
                    "fonts/andika-bold.ttf",
                    "fonts/andika-italic.ttf",
                    "fonts/andika-bolditalic.ttf",
                ),
                "Designed for literacy materials",
            ),
            FontFamily(
                "Archivo",
                listOf(
                    "fonts/archivo-regular.ttf",
                    "fonts/archivo-bold.ttf",
                    "fonts/archivo-italic.ttf",
                    "fonts/archivo-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Asap",
                listOf(
                    "fonts/asap-regular.ttf",
                    "fonts/asap-bold.ttf",
                    "fonts/asap-italic.ttf",
                    "fonts/asap-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Barlow",
                listOf(
                    "fonts/barlow-regular.ttf",
                    "fonts/barlow-bold.ttf",
                    "fonts/barlow-italic.ttf",
                    "fonts/barlow-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Cabin",
                listOf(
                    "fonts/cabin-regular.ttf",
                    "fonts/cabin-bold.ttf",
                    "fonts/cabin-italic.ttf",
                    "fonts/cabin-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Commissioner",
                listOf("fonts/commissioner-regular.ttf", "fonts/commissioner-bold.ttf"),
            ),
            FontFamily(
                "DM Sans",
                listOf(
                    "fonts/dmsans-regular.ttf",
                    "fonts/dmsans-bold.ttf",
                    "fonts/dmsans-italic.ttf",
                    "fonts/dmsans-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Epilogue",
                listOf(
                    "fonts/epilogue-regular.ttf",
                    "fonts/epilogue-bold.ttf",
                    "fonts/epilogue-italic.ttf",
                    "fonts/epilogue-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Figtree",
                listOf(
                    "fonts/figtree-regular.ttf",
                    "fonts/figtree-bold.ttf",
                    "fonts/figtree-italic.ttf",
                    "fonts/figtree-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Fira Sans",
                listOf(
                    "fonts/firasans-regular.ttf",
                    "fonts/firasans-bold.ttf",
                    "fonts/firasans-italic.ttf",
                    "fonts/firasans-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Hanken Grotesk",
                listOf(
                    "fonts/hankengrotesk-regular.ttf",
                    "fonts/hankengrotesk-bold.ttf",
                    "fonts/hankengrotesk-italic.ttf",
                    "fonts/hankengrotesk-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "IBM Plex Sans",
                listOf(
                    "fonts/ibmplexsans-regular.ttf",
                    "fonts/ibmplexsans-bold.ttf",
                    "fonts/ibmplexsans-italic.ttf",
                    "fonts/ibmplexsans-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Inter",
                listOf(
                    "fonts/inter-regular.ttf",
                    "fonts/inter-bold.ttf",
                    "fonts/inter-italic.ttf",
                    "fonts/inter-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Jost",
                listOf(
                    "fonts/jost-regular.ttf",
                    "fonts/jost-bold.ttf",
                    "fonts/jost-italic.ttf",
                    "fonts/jost-bolditalic.ttf",
                ),
                "Futura-like",
                false,
            ),
            FontFamily(
                "Karla",
                listOf(
                    "fonts/karla-regular.ttf",
                    "fonts/karla-bold.ttf",
                    "fonts/karla-italic.ttf",
                    "fonts/karla-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Lato",
                listOf(
                    "fonts/lato-regular.ttf",
                    "fonts/lato-bold.ttf",
                    "fonts/lato-italic.ttf",
                    "fonts/lato-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Lexend",
                listOf("fonts/lexend-regular.ttf", "fonts/lexend-bold.ttf"),
                "Tuned for reading fluency",
            ),
            FontFamily(
                "Manrope",
                listOf("fonts/manrope-regular.ttf", "fonts/manrope-bold.ttf"),
                null,
                false,
            ),
            FontFamily(
                "Montserrat",
                listOf(
                    "fonts/montserrat-regular.ttf",
                    "fonts/montserrat-bold.ttf",
                    "fonts/montserrat-italic.ttf",
                    "fonts/montserrat-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Mulish",
                listOf(
                    "fonts/mulish-regular.ttf",
                    "fonts/mulish-bold.ttf",
                    "fonts/mulish-italic.ttf",
                    "fonts/mulish-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Noto Sans",
                listOf(
                    "fonts/notosans-regular.ttf",
                    "fonts/notosans-bold.ttf",
                    "fonts/notosans-italic.ttf",
                    "fonts/notosans-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Nunito",
                listOf(
                    "fonts/nunito-regular.ttf",
                    "fonts/nunito-bold.ttf",
                    "fonts/nunito-italic.ttf",
                    "fonts/nunito-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Nunito Sans",
                listOf(
                    "fonts/nunitosans-regular.ttf",
                    "fonts/nunitosans-bold.ttf",
                    "fonts/nunitosans-italic.ttf",
                    "fonts/nunitosans-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Open Sans",
                listOf(
                    "fonts/opensans-regular.ttf",
                    "fonts/opensans-bold.ttf",
                    "fonts/opensans-italic.ttf",
                    "fonts/opensans-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Outfit",
                listOf("fonts/outfit-regular.ttf", "fonts/outfit-bold.ttf"),
                null,
                false,
            ),
            FontFamily(
                "Oxygen",
                listOf("fonts/oxygen-regular.ttf", "fonts/oxygen-bold.ttf"),
                null,
                false,
            ),
            FontFamily(
                "Plus Jakarta Sans",
                listOf(
                    "fonts/plusjakartasans-regular.ttf",
                    "fonts/plusjakartasans-bold.ttf",
                    "fonts/plusjakartasans-italic.ttf",
                    "fonts/plusjakartasans-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Public Sans",
                listOf(
                    "fonts/publicsans-regular.ttf",
                    "fonts/publicsans-bold.ttf",
                    "fonts/publicsans-italic.ttf",
                    "fonts/publicsans-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Raleway",
                listOf(
                    "fonts/raleway-regular.ttf",
                    "fonts/raleway-bold.ttf",
                    "fonts/raleway-italic.ttf",
                    "fonts/raleway-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Red Hat Text",
                listOf(
                    "fonts/redhattext-regular.ttf",
                    "fonts/redhattext-bold.ttf",
                    "fonts/redhattext-italic.ttf",
                    "fonts/redhattext-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Roboto",
                listOf(
                    "fonts/roboto-regular.ttf",
                    "fonts/roboto-bold.ttf",
                    "fonts/roboto-italic.ttf",
                    "fonts/roboto-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Rubik",
                listOf(
                    "fonts/rubik-regular.ttf",
                    "fonts/rubik-bold.ttf",
                    "fonts/rubik-italic.ttf",
                    "fonts/rubik-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Source Sans 3",
                listOf(
                    "fonts/sourcesans3-regular.ttf",
                    "fonts/sourcesans3-bold.ttf",
                    "fonts/sourcesans3-italic.ttf",
                    "fonts/sourcesans3-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Space Grotesk",
                listOf("fonts/spacegrotesk-regular.ttf", "fonts/spacegrotesk-bold.ttf"),
            ),
            FontFamily(
                "TeX Gyre Adventor",
                listOf(
                    "fonts/texgyreadventor-regular.otf",
                    "fonts/texgyreadventor-bold.otf",
                    "fonts/texgyreadventor-italic.otf",
                    "fonts/texgyreadventor-bolditalic.otf",
                ),
                "Avant Garde metrics",
            ),
            FontFamily(
                "TeX Gyre Heros",
                listOf(
                    "fonts/texgyreheros-regular.otf",
                    "fonts/texgyreheros-bold.otf",
                    "fonts/texgyreheros-italic.otf",
                    "fonts/texgyreheros-bolditalic.otf",
                ),
                "Helvetica / Arial metrics",
            ),
            FontFamily(
                "Urbanist",
                listOf(
                    "fonts/urbanist-regular.ttf",
                    "fonts/urbanist-bold.ttf",
                    "fonts/urbanist-italic.ttf",
                    "fonts/urbanist-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Work Sans",
                listOf(
                    "fonts/worksans-regular.ttf",
                    "fonts/worksans-bold.ttf",
                    "fonts/worksans-italic.ttf",
                    "fonts/worksans-bolditalic.ttf",
                ),
            ),
        ),
    ),
    FontGroup(
        "Monospace",
        listOf(
            FontFamily("DejaVu Sans Mono", emptyList(), "Typst's default monospace"),
            FontFamily(
                "Courier Prime",
                listOf(
                    "fonts/courierprime-regular.ttf",
                    "fonts/courierprime-bold.ttf",
                    "fonts/courierprime-italic.ttf",
                    "fonts/courierprime-bolditalic.ttf",
                ),
                "Screenplay standard",
                false,
            ),
            FontFamily(
                "Cousine",
                listOf(
                    "fonts/cousine-regular.ttf",
                    "fonts/cousine-bold.ttf",
                    "fonts/cousine-italic.ttf",
                    "fonts/cousine-bolditalic.ttf",
                ),
                "Courier New metrics",
            ),
            FontFamily(
                "DM Mono",
                listOf("fonts/dmmono-regular.ttf", "fonts/dmmono-italic.ttf"),
                null,
                false,
            ),
            FontFamily(
                "Fira Code",
                listOf("fonts/firacode-regular.ttf", "fonts/firacode-bold.ttf"),
                null,
                false,
            ),
            FontFamily(
                "IBM Plex Mono",
                listOf(
                    "fonts/ibmplexmono-regular.ttf",
                    "fonts/ibmplexmono-bold.ttf",
                    "fonts/ibmplexmono-italic.ttf",
                    "fonts/ibmplexmono-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Inconsolata",
                listOf("fonts/inconsolata-regular.ttf", "fonts/inconsolata-bold.ttf"),
            ),
            FontFamily(
                "JetBrains Mono",
                listOf(
                    "fonts/jetbrainsmono-regular.ttf",
                    "fonts/jetbrainsmono-bold.ttf",
                    "fonts/jetbrainsmono-italic.ttf",
                    "fonts/jetbrainsmono-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Noto Sans Mono",
                listOf("fonts/notosansmono-regular.ttf", "fonts/notosansmono-bold.ttf"),
            ),
            FontFamily(
                "Red Hat Mono",
                listOf(
                    "fonts/redhatmono-regular.ttf",
                    "fonts/redhatmono-bold.ttf",
                    "fonts/redhatmono-italic.ttf",
                    "fonts/redhatmono-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Roboto Mono",
                listOf(
                    "fonts/robotomono-regular.ttf",
                    "fonts/robotomono-bold.ttf",
                    "fonts/robotomono-italic.ttf",
                    "fonts/robotomono-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "Source Code Pro",
                listOf(
                    "fonts/sourcecodepro-regular.ttf",
                    "fonts/sourcecodepro-bold.ttf",
                    "fonts/sourcecodepro-italic.ttf",
                    "fonts/sourcecodepro-bolditalic.ttf",
                ),
            ),
            FontFamily(
                "Space Mono",
                listOf(
                    "fonts/spacemono-regular.ttf",
                    "fonts/spacemono-bold.ttf",
                    "fonts/spacemono-italic.ttf",
                    "fonts/spacemono-bolditalic.ttf",
                ),
                null,
                false,
            ),
            FontFamily(
                "TeX Gyre Cursor",
                listOf(
                    "fonts/texgyrecursor-regular.otf",
                    "fonts/texgyrecursor-bold.otf",
                    "fonts/texgyrecursor-italic.otf",
                    "fonts/texgyrecursor-bolditalic.otf",
                ),
                "Courier metrics",
            ),
        ),
    ),
)

/**
 * Concatenates the groups in declared order: all Serif entries, then Slab serif, then Sans-serif,
 * then Monospace, each group in its own list order. DefaultFont and fontByName scan this list from
 * the front, so if two entries ever shared a name, the earlier one would win. Top-level properties
 * in one file are initialised in textual order, so this must stay below FontGroups. If it were
 * moved above FontGroups, flatMap would run on a list that is not yet initialised and fail at
 * startup of this file's properties.
 */
val FontLibrary: List<FontFamily> = FontGroups.flatMap { it.fonts }

/**
 * first throws NoSuchElementException when no entry's name equals this string exactly, compared
 * case-sensitively and as a whole string. All top-level properties of this file share one
 * initialiser, so that error would surface on first access to any of them, including through a
 * call to fontByName or loadFontFaces. Renaming the matching entry in FontGroups therefore
 * requires changing this literal too. fontByName returns this value for null and for any name that
 * matches nothing exactly; for example, a listed name spelled in lowercase gets the default rather
 * than the listed family.
 */
val DefaultFont: FontFamily = FontLibrary.first { it.name == "TeX Gyre Termes" }

/** Unknown or null names resolve to [DefaultFont]. */
fun fontByName(name: String?): FontFamily =
    FontLibrary.firstOrNull { it.name == name } ?: DefaultFont

/**
 * The family's own faces followed by the Arabic face; faces that fail to load are skipped.
 */
fun loadFontFaces(context: Context, family: FontFamily): Array<ByteArray> =
    (family.files + ARABIC_FACE).distinct().mapNotNull { path ->
        runCatching { context.assets.open(path).use { it.readBytes() } }.getOrNull()
    }.toTypedArray()

/**
 * The family as a Compose font family, for showing text in its face. The faces are the family's
 * own asset files, weight and style read from their names (-bold, -italic, -bolditalic). A family
 * with no files (the typesetter's built-in ones), or one with a face that can't be opened, falls
 * back to the generic family of its group, since Compose throws on a face it can't load.
 */
val FontFamily.compose: ComposeFontFamily
    /**
     * The getter is composable so that it can read LocalContext and use remember. It can only be
     * called during composition, and each call site keeps its own cached result. Nothing is shared
     * between call sites or kept after a call site leaves the composition, so coming back re-runs
     * the asset probe and rebuilds the Compose family. Callers outside composition, such as code
     * preparing bytes for layout, should use loadFontFaces instead.
     */
    @Composable get() {
        // Read here, outside remember, because CompositionLocal values can only be read in a
        // composable scope, and remember's calculation lambda is not composable. The AssetManager
        // is captured by that lambda but is not one of remember's keys. A change of context alone
        // therefore does not rebuild the cached family; only a different receiver does.
        val assets = LocalContext.current.assets
        // Keyed on the receiver only. The block runs on first composition and again whenever a
        // family not equal to the previous key is passed, so switching families re-probes the
        // assets and builds a new Compose family. Recompositions with the same family reuse the
        // stored result without touching the assets. The check `this in it.fonts` further down
        // also relies on the same equality.
        return remember(this) {
            // Probes every file by opening it and closing it at once, before any Font object is
            // built, because Compose throws on a face it cannot load. One missing file out of four
            // makes opens false, and the whole family falls back to a generic one rather than
            // keeping the three faces that do open. This is stricter than loadFontFaces, which
            // keeps partial sets. An empty file list short-circuits to false, which is how
            // families without assets reach the fallback.
            val opens = files.isNotEmpty() && files.all { path ->
                runCatching { assets.open(path).close() }.isSuccess
            }
            // In the fallback, the search finds the group holding this family by equality and
            // switches on that group's label string. Only the exact labels "Sans-serif" and
            // "Monospace" map to their generic families. Anything else gives
            // ComposeFontFamily.Serif, including the Serif and Slab serif groups and a family that
            // belongs to no group, where the label is null. For example, an asset-less entry in
            // the Monospace group gives ComposeFontFamily.Monospace, and an asset-less entry in
            // the Serif group gives the generic serif family.
            if (opens) {
                ComposeFontFamily(files.map { path ->
                    val italic = path.substringBeforeLast('.').endsWith("italic")
                    // Weight and style come from the path text alone. For
                    // "fonts/cardo-bolditalic.ttf", the path contains "-bold", and after ".ttf" is
                    // removed it ends in "italic", so the face is Bold and Italic.
                    // "fonts/cardo-italic.ttf" gives Normal weight and Italic style, and
                    // "-regular" gives Normal and Normal. Cutting at the last dot treats .otf and
                    // .ttf files alike. The path is resolved from the assets root, the same way
                    // loadFontFaces opens it. A family with no bold file offers no Bold entry
                    // here, so Compose answers bold requests from the closest face listed.
                    Font(
                        path, assets,
                        if ("-bold" in path) FontWeight.Bold else FontWeight.Normal,
                        if (italic) FontStyle.Italic else FontStyle.Normal,
                    )
                })
            } else when (FontGroups.firstOrNull { this in it.fonts }?.label) {
                "Sans-serif" -> ComposeFontFamily.SansSerif
                "Monospace" -> ComposeFontFamily.Monospace
                else -> ComposeFontFamily.Serif
            }
        }
    }
