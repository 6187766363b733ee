package com.obsafen.writer.nat

/** A card on the free-form canvas. */
data class CanvasCard(val id: String, val text: String, val x: Float, val y: Float, val date: String = "")

/** A link drawn between two canvas cards, named by their ids. */
data class CanvasLink(val from: String, val to: String)
