/*
 * Turns docopt-style help text into a Docopt model and then matches argument strings against it.
 * DocoptParser reads text line by line, switching mode on "Usage:" and "Options:" headers, and
 * parses usage lines into Usage element trees and option lines into OptDef values. ArgParser
 * builds a combinator parser from each Usage, looks up options in the Docopt's OptDef set, and
 * returns a ParsedUsage for the first usage that consumes the whole argument string.
 * DocoptOptRepresentations holds the element model that both sides share.
 */
package com.syvalor.blitz
package commandline

import scala.util.matching.Regex
import scala.util.parsing.combinator.JavaTokenParsers
import scala.util.parsing.combinator.RegexParsers
import scala.collection.mutable.ArrayBuffer

object DocoptParser extends RegexParsers with DocoptBaseParser {
  import DocoptOptRepresentations._

  private def optdef: Parser[OptDef] = {
    // Extracts the value of a "[default: ...]" marker from an option description.
    def defaultValue: Parser[String] = {
      val notBracket = "[^\\[\\]]*".r
      // Keeps only the bracketed value, e.g. "Speed in knots [default: 10]." gives "10"; any other
      // bracket in the text makes the parse fail, and then no default is set.
      opt(notBracket) ~ "[default: " ~> "[^\\]]+".r <~ ("]" ~ opt(notBracket))
    }

    def description: Parser[String] =
      ("[^-].+".r | "")

    // The "-" branch is tried first; for "--speed", shortname fails on the second "-", so the "--"
    // branch is used and the result is "--speed".
    def optdefNoValue: Parser[OptDef] = ("-" ~ shortname | "--" ~ name) ^^ { res =>
      OptDef(Seq(res._1 + res._2))
    }

    // Example: "--speed=<kn>" gives OptDef(Seq("--speed"), arg = Some(Argument("kn"))).
    def optdefValue: Parser[OptDef] = optdefNoValue ~ ("=" ~> (argument | uppercaseArgument)) ^^ { res =>
      OptDef(res._1.keys, arg = Some(res._2))
    }

    // Keys may mix both forms, as in "-s --speed=<kn>"; the merged OptDef takes the argument.
    rep1(optdefValue | optdefNoValue) ~ opt(description) ^^ { res =>
      // A default is looked for only when a description exists, and setDefault keeps it only if
      // some key declared an argument.
      val default = res._2 match {
        case Some(desc) =>
          parseAll(defaultValue, desc) match {
            case Success(d, _) => Some(d)
            case NoSuccess(_, _) => None
          }
        case None => None
      }
      (res._1.reduceLeft(_ | _) ? res._2).setDefault(default)
    }
  }
  /**
   * Order matters: "[options]" must be tried before optionalSet, which would read it as a command
   * named "options", and command goes last because name also matches text that starts with "-".
   */
  private def element: Parser[Element] = {
    def command: Parser[Command] = name ^^ (Command(_))
    def option: Parser[Opt] = ("-" ~ shortname | "--" ~ name) ^^ { res => Opt(res._1 + res._2) }
    def optionValue: Parser[OptValue] = (option <~ "=") ~ argument ^^ { res => OptValue(res._1, res._2) }
    def allOptions: Parser[Element] = "[options]" ^^ { _ => AllOptions }
    // optionValue is tried before option so "--x=<y>" is not cut at "=", and a trailing "..."
    // wraps the element in Repeatable.
    def repeatable: Parser[Element] = (optionalSet | requiredSet | optionValue | option | argument) ~ opt("...") ^^ { res =>
      val elem = res._1
      if (res._2.isDefined) {
        Repeatable(elem)
      } else {
        elem
      }
    }

    allOptions | repeatable | command
  }
  /**
   * Alternatives become a Set, so their order is lost and duplicates collapse.
   */
  private def optionalSet: Parser[Optional] = "[" ~> repsep(usage, "|") <~ "]" ^^ { res => Optional(res.toSet) }
  private def requiredSet: Parser[Required] = "(" ~> repsep(usage, "|") <~ ")" ^^ { res => Required(res.toSet) }
  private def usage: Parser[Usage] = rep(element) ^^ { res => Usage(res) }
  /**
   * Whenever the line is not empty, its first token is taken as the program name, and the rest is
   * parsed as elements.
   */
  private def usageWithProgram: Parser[Usage] = opt("""[^\s]+""".r) ~ usage ^^ { res =>
    res._2.copy(program = res._1)
  }

  def parseUsage(input: String): ParseResult[Usage] = parseAll(usageWithProgram, input)
  def parseOptDef(input: String): ParseResult[OptDef] = parseAll(optdef, input)

  /**
   * Parsing runs in the constructor. Lines that fail to parse are dropped, and a non-blank line
   * before any header raises an error.
   */
  case class DocoptStateParser(lines: Iterable[String]) {
    sealed trait State
    case object Default extends State
    case object ParsingUsages extends State
    case object ParsingOptions extends State

    var state: State = Default

    private var usages = ArrayBuffer.empty[Usage]
    private var options = ArrayBuffer.empty[OptDef]

    lines.map(_.trim).foreach {
      _ match {
        case "Usage:" => state = ParsingUsages
        case "Options:" => state = ParsingOptions
        case "" => // blank lines are skipped
        case line =>
          state match {
            case ParsingUsages =>
              parseUsage(line).map { usages += _ }
            case ParsingOptions =>
              parseOptDef(line).map { options += _ }
            case _ =>
              sys.error("Didn't work: " + line)
          }
      }
    }

    /**
     * Converting to sets drops duplicate lines and the order in which the lines were written.
     */
    def docopt: Docopt = Docopt(usages.toSet, options.toSet)
  }

  def parseDocopt(input: String): Docopt = DocoptStateParser(input.linesIterator.toSeq).docopt
  def parseDocopt(input: Iterable[String]): Docopt = DocoptStateParser(input).docopt
}

trait DocoptBaseParser extends BaseParser with RegexParsers {

  import DocoptOptRepresentations._

  def uppercaseArgument: Parser[Argument] = """[A-Z-_\d]+""".r ^^ (Argument(_))
  def argument: Parser[Argument] = "<" ~> name <~ ">" ^^ (Argument(_))

}

trait BaseParser extends JavaTokenParsers {

  def shortname: Regex = """[a-zA-Z]""".r
  def name: Regex = """[a-zA-Z\d-_]+""".r
  /**
   * Path-like token made of letters, digits, "-", "_", "/" and backslash-escaped spaces.
   */
  def uri: Regex = """(?:[a-zA-Z\d-_\/]|(?:\\ ))+""".r

  /**
   * Appends one more parser's result to a sequence result; usage uses it to chain its elements.
   */
  implicit class SequentialParser[A](parser: Parser[Seq[A]]) {
    def ~~(q: => Parser[A]): Parser[Seq[A]] = parser ~ q ^^ {
      case a ~ b => a :+ b
    }
  }

}

/**
 * Provides CLI argument parsing functionality, guided by a defined
 * Docopt structure.
 */
case class ArgParser(docopt: DocoptOptRepresentations.Docopt) extends JavaTokenParsers with BaseParser {
  import ArgParser._
  import DocoptOptRepresentations._

  // The longer of name and uri, so "dir/a" stays one value.
  def value: Parser[String] = stringLiteral | name ||| uri

  def option(optRep: Opt): Parser[ParsedArg] =
    // Throws NoSuchElementException if a usage names an option with no matching OptDef.
    optionWithDef(docopt.options.find(_.keys.contains(optRep.name)).get)

  def optionWithDef(optdef: OptDef): Parser[ParsedArg] = {
    def keyParser: Parser[String] =
      optdef.keys.map { key => key: Parser[String] }.reduce(_ | _)

    optdef.arg match {
      case Some(_) =>
        // The "=" is optional, so "--speed=10" and "--speed 10" both yield ParsedOptValue with
        // "10".
        keyParser ~ opt("=") ~> value ^^ { res => ParsedOptValue(optdef, res) }
      case None =>
        keyParser ^^ { res => ParsedOpt(optdef) }
    }
  }

  def argument(argRep: Argument): Parser[ParsedArgument] = value ^^ { res => ParsedArgument(argRep, res) }

  def command(cmdRep: Command): Parser[ParsedCommand] = cmdRep.cmd ^^ { res =>
    ParsedCommand(cmdRep)
  }

  def repeatable(repeatableRep: Repeatable): Parser[ParsedRepeatable] =
    rep1(element(repeatableRep.element)) ^^ { ps => ParsedRepeatable(ps) }

  def optional(optionalRep: Optional): Parser[ParsedOptional] =
    opt(exclusive(optionalRep.elements)) ^^ { p => ParsedOptional(p) }

  /**
   * Alternatives are combined with |, so the first one that succeeds in set order wins; reduce
   * throws on an empty set.
   */
  def exclusive(elements: Set[Element]): Parser[ParsedArg] = elements.map(element).reduce(_ | _)

  def element(elemRep: Element): Parser[ParsedArg] = elemRep match {
    case usageRep: Usage => usage(usageRep)
    case cmdRep: Command => command(cmdRep)
    case argRep: Argument => argument(argRep)
    case optRep: Opt => option(optRep)
    // The value's argument comes from the OptDef, not from the usage line.
    case optValRep: OptValue => option(optValRep.option)
    case optDefRep: OptDef => optionWithDef(optDefRep)
    // "[options]": any of the declared options, each optional, in any order; none if none is
    // declared.
    case AllOptions if docopt.options.isEmpty => success(ParsedOptional(None))
    case AllOptions => optional(Optional(Set(Repeatable(Required(docopt.options.toSet[Element])))))
    case repRep: Repeatable => repeatable(repRep)
    case optRep: Optional => optional(optRep)
    // A required group matches exactly one of its alternatives and returns that result without a
    // wrapper.
    case requiredRep: Required => exclusive(requiredRep.elements)
  }

  /**
   * Elements are parsed in sequence and their results are kept in order; a Usage with no elements
   * makes head throw.
   */
  def usage(usageRep: Usage): Parser[ParsedUsage] = {
    val elements = usageRep.elements.map(element)

    (elements.tail.foldLeft(elements.head ^^ { res => Seq(res) }) { (acc, p) => acc ~~ p }) ^^ { res => ParsedUsage(res) }
  }

  /**
   * The Usage program field is never matched, so args must omit the program name. Usages are tried
   * in set order; if none matches, the model goes to stderr and IllegalArgumentException is
   * thrown.
   */
  def parseArgs(args: String): ParsedUsage = {
    for (usageRep <- docopt.usages) {
      parseAll(usage(usageRep), args) match {
        case Success(res, _) => return res
        case NoSuccess(_, _) =>
      }
    }
    System.err.println(docopt)
    throw new IllegalArgumentException("Could not find matching usage!")
  }

}

object ArgParser {
  import DocoptOptRepresentations._

  /**
   * Result tree that mirrors Element, one case per kind of match.
   */
  sealed trait ParsedArg
  case class ParsedOpt(optdef: OptDef) extends ParsedArg
  case class ParsedOptValue(optdef: OptDef, value: String) extends ParsedArg
  case class ParsedArgument(argument: Argument, value: String) extends ParsedArg
  case class ParsedCommand(command: Command) extends ParsedArg
  case class ParsedOptional(parsed: Option[ParsedArg]) extends ParsedArg
  case class ParsedRepeatable(parsed: Iterable[ParsedArg]) extends ParsedArg
  case class ParsedUsage(parsed: Seq[ParsedArg]) extends ParsedArg

}

abstract class StateMachine {

  import scala.language.implicitConversions
  import scala.collection.mutable.ArrayStack

  trait State
  case object Default extends State

  /**
   * Starts as a one-element stack through the implicit conversion below.
   */
  var state: ArrayStack[State] = Default

  implicit def StateToStateStack(state: State): ArrayStack[State] = ArrayStack(state)

}

object DocoptOptRepresentations {

  sealed trait Element
  case class Argument(name: String, default: Option[String] = None) extends Element {
    def setDefault(_default: Option[String]): Argument = this.copy(default = _default)
    def key: String = s"<$name>"
  }
  case class Command(cmd: String) extends Element {
    def key: String = cmd
  }
  case class Opt(name: String) extends Element {
    def key: String = name
  }
  case class OptValue(option: Opt, arg: Argument) extends Element
  case class Repeatable(element: Element) extends Element
  case class Optional(elements: Set[Element]) extends Element
  case class Required(elements: Set[Element]) extends Element
  case object AllOptions extends Element
  case class Usage(elements: Seq[Element], program: Option[String] = None) extends Element
  /**
   * key is the last key written, e.g. Seq("-s", "--speed") gives "--speed".
   */
  case class OptDef(keys: Seq[String], desc: Option[String] = None, arg: Option[Argument] = None) extends Element {
    val key: String = keys.last
    /**
     * union keeps this side's key order and drops duplicate keys; this side's desc and arg are
     * preferred.
     */
    def |(that: OptDef): OptDef = {
      val _desc = if (this.desc == None) that.desc else this.desc
      val _arg = if (this.arg == None) that.arg else this.arg
      this.copy(this.keys union that.keys, _desc, _arg)
    }

    def ?(_desc: Option[String]): OptDef = this.copy(desc = _desc)
    def setDefault(default: Option[String]): OptDef =
      arg match {
        case Some(a) => this.copy(arg = Some(a.setDefault(default)))
        case _ => this
      }

    /**
     * Each key is followed by "=<name> ", or by " " alone if there is no argument. For keys "-s",
     * "--speed" and argument kn, keyText is 21 characters, so with maxKeyWidth 24 the range 0 to 3
     * adds four spaces before the description. If the text is already longer than maxKeyWidth, no
     * spacing is added.
     */
    def usageText(maxKeyWidth: Int): String = {
      lazy val valsuffix = arg.foldLeft("") { (acc, arg) => acc + s"=<${arg.name}>" } + " "
      lazy val keyText = keys.foldLeft("") { (acc, key) => acc + key + valsuffix }
      lazy val spacing = (0 to (maxKeyWidth - keyText.length)).foldLeft("") { (prev, i) => prev + " " }

      keyText + desc.foldLeft(spacing)(_ + _)
    }

  }
  case class Docopt(usages: Set[Usage], options: Set[OptDef])

}
