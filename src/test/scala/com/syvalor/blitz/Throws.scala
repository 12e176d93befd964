package com.syvalor.blitz

import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.function.Executable

/** Test helper: Scala 2.11 has no SAM conversion for JUnit's Executable. */
object Throws {
  def apply[E <: Throwable](expected: Class[E])(body: => Any): E =
    assertThrows(expected, new Executable { def execute(): Unit = body })
}
