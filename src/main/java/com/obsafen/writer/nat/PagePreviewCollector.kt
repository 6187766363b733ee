package com.obsafen.writer.nat

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// runs the whole pipeline on a settled paper: export to typst + bibtex, load the
// assets, compile, then write the pdf into the cache dir and publish it.
internal class PagePreviewCollector(
    private val paper: Paper,
    private val cacheDir: File,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val generation: MutableState<Int>,
    private val rendered: MutableState<Rendered?>,
    private val error: MutableState<String?>,
) : FlowCollector<Int> {

    /**
     * the emitted value is unused; each emission just triggers one full compile.
     */
    override suspend fun emit(value: Int) {
        busy.value = true
        val source = paper.toTypst()
        val bibtex = paper.toBibTeX()
        // asset loading (fonts + images) runs on the IO dispatcher
        val faces = withContext(Dispatchers.IO) { loadFontFaces(context, paper.font) }
        val images = withContext(Dispatchers.IO) { Images.figuresFor(context, paper) }
        when (val r = withContext(Dispatchers.Default) { NativeEngine.compile(source, bibtex, faces, images) }) {
            is NativeEngine.Result.Pdf -> {
                // bumped before writing, so each successful compile hands writePdf a new number.
                generation.value += 1
                rendered.value = writePdf(cacheDir, r.bytes, generation.value)
                // a null from writePdf still reports an error; a successful write clears any stale
                // one.
                error.value = if (rendered.value == null) "Could not read the compiled PDF" else null
                busy.value = false
            }
            is NativeEngine.Result.Failed -> {
                // a failed compile drops the previous preview rather than keeping it.
                rendered.value = null
                error.value = r.message
                busy.value = false
            }
        }
    }
}
