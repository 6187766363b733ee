/*
 * Enumerates the families that CiteStyle's family field can hold.
 */
package com.obsafen.writer.nat

enum class CiteFamily { AuthorDate, Author, Numeric, NumericParen, NumericSuper, Note }
