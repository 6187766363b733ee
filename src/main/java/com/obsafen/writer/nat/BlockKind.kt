/*
 * Lists every kind a Block can take, which summary switches on.
 */
package com.obsafen.writer.nat

enum class BlockKind { Title, Heading1, Heading2, Body, Bullet, Ordered, Quote, Code, Callout, Figure, Table, MathBlock, PageBreak, Toc }
