package com.obsafen.writer.nat

import java.io.File

/** A rendered file together with its page count. */
internal data class Rendered(val file: File, val pages: Int)
