package com.obsafen.writer.nat

/**
 * Android bridge to the native engine (JNI), loaded from `libwriter_native.so`.
 * When the library cannot be loaded, [available] is false and every call
 * returns a failure instead of touching native code.
 */
object NativeEngine {

    sealed interface Result {
        data class Pdf(val bytes: ByteArray) : Result
        data class Failed(val message: String) : Result
    }

    /**
     * Runs once, on first use of this object; a load error is caught here, so callers check this
     * flag instead of crashing.
     */
    val available: Boolean = runCatching { System.loadLibrary("writer_native") }.isSuccess

    fun describe(): String = if (!available) {
        "native library not loaded for this ABI"
    } else {
        runCatching { version() }.getOrElse { "native call failed: ${it.message}" }
    }

    /**
     * Compile a document to PDF bytes. An empty result from the engine is
     * reported as [Result.Failed] carrying the engine's last error message;
     * any exception thrown by the native call is reported the same way.
     */
    fun compile(
        source: String,
        bib: String = "",
        fontFaces: Array<ByteArray> = emptyArray(),
        images: List<Pair<String, ByteArray>> = emptyList(),
    ): Result {
        if (!available) return Result.Failed("native library not loaded")
        return runCatching {
            // Image names and bytes go down as two parallel arrays built from the same list, so
            // index i of each always refers to the same image.
            val bytes = compilePdf(
                source, bib, fontFaces,
                images.map { it.first }.toTypedArray(),
                images.map { it.second }.toTypedArray(),
            )
            // An empty array is the engine's failure signal. The engine's own message is read via
            // lastError, with a fixed fallback when that is blank.
            if (bytes.isEmpty()) Result.Failed(lastError().ifBlank { "compile failed" })
            else Result.Pdf(bytes)
        }.getOrElse { Result.Failed(it.message ?: "native call threw") }
    }

    private external fun version(): String
    private external fun compilePdf(
        source: String,
        bib: String,
        fontFaces: Array<ByteArray>,
        imageNames: Array<String>,
        imageBytes: Array<ByteArray>,
    ): ByteArray
    private external fun lastError(): String
}
