/*
 * Tests `DocoptParser` on whole docopt texts, single usage lines and single option definitions. It
 * also tests `OptDef`'s merge with `|` and its padded usage text.
 */
package com.syvalor.blitz.commandline

import com.syvalor.blitz.Throws
import com.syvalor.blitz.commandline.DocoptOptRepresentations._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class DocoptParserTest {

  @Test def parseDocoptReadsUsagesAndOptions(): Unit = {
    // The blank line between usages is skipped, and the `prog | broken` line does not appear in
    // the resulting usages.
    val docopt = DocoptParser.parseDocopt(
      "Usage:\n  prog go <x>\n\n  prog stop\n  prog | broken\nOptions:\n  -v --verbose  Talk more.\n")
    assertEquals(Set(Usage(Seq(Command("go"), Argument("x")), Some("prog")), Usage(Seq(Command("stop")), Some("prog"))),
      docopt.usages)
    assertEquals(Set(OptDef(Seq("-v", "--verbose"), Some("Talk more."))), docopt.options)
    // Text before the `Usage:` header makes parsing throw.
    Throws(classOf[RuntimeException])(DocoptParser.parseDocopt("prog go\nUsage:\n  prog go"))
  }

  @Test def parseUsageReadsEveryElement(): Unit = {
    // Top-level usages carry the program name `Some("prog")`. Nested alternatives such as `[a |
    // b]` are usages without one.
    val usage = DocoptParser.parseUsage("prog go <x> -o --opt=<v> [a | b] (c) <y>... [options]").get
    assertEquals(Usage(Seq(Command("go"), Argument("x"), Opt("-o"), OptValue(Opt("--opt"), Argument("v")),
      Optional(Set(Usage(Seq(Command("a"))), Usage(Seq(Command("b"))))), Required(Set(Usage(Seq(Command("c"))))),
      Repeatable(Argument("y")), AllOptions), Some("prog")), usage)
  }

  @Test def parseOptDefReadsKeysArgumentDescriptionAndDefault(): Unit = {
    val flag = DocoptParser.parseOptDef("-h --help  Show this [default: x].").get
    // A flag takes no argument, so `[default: x]` stays in the description only.
    assertEquals(OptDef(Seq("-h", "--help"), Some("Show this [default: x].")), flag)
    // The key is the long form, even though `-h` comes first.
    assertEquals("--help", flag.key)
    assertEquals(OptDef(Seq("--speed"), Some("Knots [default: 10]."), Some(Argument("kn", Some("10")))),
      DocoptParser.parseOptDef("--speed=<kn>  Knots [default: 10].").get)
    assertEquals(OptDef(Seq("-s", "--speed"), Some("Knots [default: 10]."), Some(Argument("kn", Some("10")))),
      DocoptParser.parseOptDef("-s --speed=<kn>  Knots [default: 10].").get)
  }

  @Test def optDefMergesKeysAndPadsItsUsageText(): Unit = {
    // The merge joins keys in order, keeps the left description "A", and takes the right side's
    // argument.
    val merged = OptDef(Seq("-a"), Some("A")) | OptDef(Seq("--all"), Some("B"), Some(Argument("x")))
    assertEquals(OptDef(Seq("-a", "--all"), Some("A"), Some(Argument("x"))), merged)
    // The key text is padded to width 10 and then one space is added: "-v" plus 8 spaces of
    // padding plus 1 separator, then "Talk.".
    assertEquals("-v " + " " * 8 + "Talk.", OptDef(Seq("-v"), Some("Talk.")).usageText(10))
    // "--n=<k>" is 7 characters, which is wider than 4, so it gets no padding and only the single
    // separator space.
    assertEquals("--n=<k> N.", OptDef(Seq("--n"), Some("N."), Some(Argument("k"))).usageText(4))
  }
}
