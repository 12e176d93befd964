/*
 * Exercises `Input`'s parse-and-validate cycle, the built-in string parsers, `attempt`, and the
 * implicit conversions from `Implicits` that let an Input act as an Option or as a string setter.
 */
package com.syvalor.blitz

import java.io.File

import com.syvalor.blitz.commandline.DocoptInterfaceImplicits
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Success, Try}

class InputTest extends Implicits with DocoptInterfaceImplicits {

  /**
   * A `def`, so each test gets a fresh input and no state is shared between them.
   */
  private def evenInput = new Input[Int](validator = (n: Int) =>
    if (n % 2 == 0) Success(n) else Failure(new IllegalArgumentException("odd")))

  @Test def setValidatesAndKeepsThePreviousValueOnRejection(): Unit = {
    val input = evenInput
    input.parseFrom("4")
    assertEquals(Some(4), input.value)
    // The odd value fails validation, so it throws and must leave the earlier 4 in place.
    Throws(classOf[ValidationError])(input.parseFrom("5"))
    assertEquals(Some(4), input.value)
    // The Input converts implicitly to an Option of its current value.
    val read: Option[Int] = input
    assertEquals(Some(4), read)
    input.set(None)
    assertEquals(None, input.value)
  }

  @Test def parsersAcceptTheirWordsAndFailOnOthers(): Unit = {
    assertEquals(Success(true), booleanParser("Yes"))
    assertEquals(Success(false), booleanParser("0"))
    assertTrue(booleanParser("maybe").isFailure)
    // 3000000000 is above the Int maximum of 2147483647, so it fails instead of wrapping around.
    assertTrue(intParser("3000000000").isFailure)
    assertEquals(Success(new File("a/b")), fileParser("a/b"))
  }

  @Test def attemptCatchesExceptionsButNotErrors(): Unit = {
    // Exceptions thrown inside the function become Failure values.
    val failing: String => Try[Int] = attempt((s: String) => throw new IllegalStateException(s))
    assertTrue(failing("x").isFailure)
    // Errors such as AssertionError are not caught and escape `attempt`.
    Throws(classOf[AssertionError])(attempt((s: String) => throw new AssertionError(s))("x"))
  }

  @Test def implicitsWrapValuesOptionsAndInputs(): Unit = {
    // Unlike `Option.apply`, this wraps null as `Some(null)`.
    val wrapped: Option[String] = ValToOption(null: String)
    assertEquals(Some(null), wrapped)
    assertEquals(Set(1), OptionToSet(Some(1)))
    assertEquals(Set.empty, OptionToSet(None))
    val input = evenInput
    // The implicit setter parses the string and stores the result through the validator.
    val setter: String => Unit = input
    setter("6")
    assertEquals(Some(6), input.value)
  }
}
