/*
 * A small command-line program built on the docopt interface. The usage text declares hello, bye
 * and shout forms plus help and version. `bindings` maps docopt keys to typed inputs, so the
 * library can fill `person`, `times`, `loud` and `bye` before it calls `_main`. `_main` then
 * prints the help text, the version, or the raw argument map followed by each input's value.
 */
package com.syvalor.blitz.example

import com.syvalor.blitz.{Implicits, Input}
import com.syvalor.blitz.commandline.DocoptInterface

import scala.util.{Failure, Success}

/**
 * Example program: prints the arguments the library hands to `_main` and the values of its
 * bound inputs.
 */
object Greeter extends DocoptInterface with Implicits {
  def name: String = "greeter"
  def version: String = "greeter 0.1.0"
  def docopt: String =
    """Usage:
      |  greeter (hello | bye) [--times=<n>] <name>...
      |  greeter shout [options] <name>
      |  greeter (-h | --help)
      |  greeter --version
      |
      |Options:
      |  -h --help    Show this text.
      |  --version    Show the version.
      |  --times=<n>  How many times, 1 to 5 [default: 1].
      |  -l --loud    Use capitals.
      |""".stripMargin

  val person = new Input[String](name = "name")
  /**
   * Accepts only 1 to 5: a value of 6 becomes a Failure, and the input rejects it.
   */
  val times = new Input[Int](name = "times", validator = (n: Int) =>
    if (n >= 1 && n <= 5) Success(n) else Failure(new IllegalArgumentException(s"$n is not 1 to 5")))
  val loud = new Input[Boolean](name = "loud")
  val bye = new Input[Boolean](name = "bye")

  /**
   * Keys use docopt spellings: `<name>` for an argument, `--times` for an option's long form, and
   * `bye` for a command.
   */
  def bindings: Map[String, Input[_]] =
    Map("<name>" -> person, "--times" -> times, "--loud" -> loud, "bye" -> bye)

  def _main(args: Map[String, Any]): Unit =
    // Help is checked first, so it wins when both keys are present.
    if (args.contains("--help")) println(docopt)
    else if (args.contains("--version")) println(version)
    else {
      println(args)
      // `value` is an Option, so inputs the parse did not fill print as None.
      bindings.foreach { case (key, input) => println(s"$key = ${input.value}") }
    }
}
