/*
 * Checks how `ArgParser` picks the usage that fits an argument string, reads option values, and
 * rejects input that matches no usage or uses an option the Options section never declared.
 */
package com.syvalor.blitz.commandline

import com.syvalor.blitz.Throws
import com.syvalor.blitz.commandline.ArgParser._
import com.syvalor.blitz.commandline.DocoptOptRepresentations._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ArgParserTest {

  /**
   * Builds a docopt from the given usage lines plus a fixed Options section that declares
   * `-v/--verbose` and `-n=<count>`.
   */
  private def parser(usages: String*): ArgParser = ArgParser(DocoptParser.parseDocopt(
    ("Usage:" +: usages) ++ Seq("Options:", "-v --verbose  Talk more.", "-n=<count>  How many.")))

  @Test def parseArgsReturnsTheUsageThatConsumesTheInput(): Unit = {
    // Both usages start with `go <x>`, but only the second consumes all of "go a b", so that one
    // is returned.
    assertEquals(ParsedUsage(Seq(ParsedCommand(Command("go")), ParsedArgument(Argument("x"), "a"),
      ParsedArgument(Argument("y"), "b"))), parser("prog go <x>", "prog go <x> <y>").parseArgs("go a b"))
    assertEquals(ParsedUsage(Seq(ParsedRepeatable(Seq(ParsedArgument(Argument("x"), "dir/a"))))),
      parser("prog <x>...").parseArgs("dir/a"))
  }

  @Test def optionValueWithOrWithoutEquals(): Unit = {
    val p = parser("prog -n=<count>")
    // Both spellings, `-n=3` and `-n 3`, must give this same result.
    val expected = ParsedUsage(Seq(ParsedOptValue(OptDef(Seq("-n"), Some("How many."), Some(Argument("count"))), "3")))
    assertEquals(expected, p.parseArgs("-n=3"))
    assertEquals(expected, p.parseArgs("-n 3"))
  }

  @Test def unmatchedInputAndUndeclaredOptionsThrow(): Unit = {
    Throws(classOf[IllegalArgumentException])(parser("prog go <x>").parseArgs("stop a"))
    // `-q` appears in the usage but not under Options, so the lookup fails with
    // NoSuchElementException.
    Throws(classOf[NoSuchElementException])(parser("prog -q").parseArgs("-q"))
  }

  @Test def allOptionsMatchesAnyDeclaredOptions(): Unit = {
    val p = parser("prog [options] <file>")
    // `[options]` accepts any mix of declared options, in either form, before the file.
    Seq("x", "-v x", "-n 3 -v x", "--verbose -n=3 x").foreach(args => assertNotNull(p.parseArgs(args)))
    assertEquals("Could not find matching usage!",
      Throws(classOf[IllegalArgumentException])(p.parseArgs("-q x")).getMessage)
    // With no Options section at all, `[options]` matches nothing and the plain argument still
    // parses.
    assertNotNull(ArgParser(DocoptParser.parseDocopt("Usage:\n  prog [options] <file>")).parseArgs("x"))
  }
}
