package com.obsafen.writer.nat

/** What the export sheet is doing. */
enum class ExportAction { SavePdf, SaveSource, SaveProject, Share }
