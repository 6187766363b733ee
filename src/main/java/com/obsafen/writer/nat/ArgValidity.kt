/*
 * Four verdicts on an argument's validity; unlike ArgStatus, these carry no display label.
 */
package com.obsafen.writer.nat

enum class ArgValidity { Valid, Invalid, Defeasible, Unchecked }
