/*
 * Drives `DocoptInterface.main` through a test subclass. It checks that the collected argument map
 * holds sets of values, that option defaults appear, and that bound inputs receive typed values or
 * throw a parse or validation error.
 */
package com.syvalor.blitz.commandline

import com.syvalor.blitz.{Input, ParseError, Throws, ValidationError}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Success}

class DocoptInterfaceTest extends DocoptInterfaceImplicits {

  /**
   * `_main` only records its map into `got`, so `run` returns what `main` passed on. Each run
   * overwrites the previous result.
   */
  class Prog(val docopt: String, val bindings: Map[String, Input[_]] = Map.empty) extends DocoptInterface {
    def name: String = "prog"
    def version: String = "1"
    var got: Map[String, Any] = Map.empty
    def _main(args: Map[String, Any]): Unit = got = args
    def run(args: String*): Map[String, Any] = { main(args.toArray); got }
  }

  /**
   * `--speed` has a default of 10 and is shared by every test.
   */
  private val options = "\nOptions:\n  -v --verbose  Talk more.\n  --speed=<kn>  Knots [default: 10].\n"

  @Test def mainCollectsValuesAndFeedsBoundInputs(): Unit = {
    val go = new Input[Boolean]
    val verbose = new Input[Boolean]
    val n = new Input[Int](validator = (i: Int) => if (i > 0) Success(i) else Failure(new IllegalArgumentException))
    val prog = new Prog("Usage:\n  prog go [-v] <n>" + options, Map("go" -> go, "--verbose" -> verbose, "<n>" -> n))
    // Commands and flags map to `Set(true)` and arguments to their raw strings. `--speed` appears
    // with its default even though this usage never mentions it.
    assertEquals(Map("go" -> Set(true), "--verbose" -> Set(true), "<n>" -> Set("3"), "--speed" -> Set("10")),
      prog.run("go", "-v", "3"))
    // The bound inputs hold parsed types, so the argument "3" becomes the Int 3.
    assertEquals((Some(true), Some(true), Some(3)), (go.value, verbose.value, n.value))
    // "x" cannot be read as an Int, which is a ParseError. In the next run, "0" parses but fails
    // the `> 0` validator.
    Throws(classOf[ParseError])(prog.run("go", "x"))
    Throws(classOf[ValidationError])(prog.run("go", "0"))
  }

  @Test def optionDefaultsFillInOnlyWhenNotGiven(): Unit = {
    val speed = new Input[Int]
    val prog = new Prog("Usage:\n  prog [--speed=<kn>]" + options, Map("--speed" -> speed))
    // With no arguments, the default "10" fills `--speed` and also feeds the bound input.
    assertEquals(Map("--speed" -> Set("10")), prog.run())
    assertEquals(Some(10), speed.value)
    // A given value replaces the default instead of being added beside it.
    assertEquals(Map("--speed" -> Set("3")), prog.run("--speed=3"))
  }

  @Test def repeatedValuesAreAllKept(): Unit = {
    val prog = new Prog("Usage:\n  prog add <name>...")
    // All three repeated names are kept together in one set under `<name>`.
    assertEquals(Map("add" -> Set(true), "<name>" -> Set("a", "b", "c")), prog.run("add", "a", "b", "c"))
  }
}
