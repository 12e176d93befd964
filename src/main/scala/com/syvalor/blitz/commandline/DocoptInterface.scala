/*
 * Builds a command-line entry point from a docopt usage text. `main` parses the usage, matches the
 * space-joined arguments against it, and walks the parse tree into a key-to-set map. It then fills
 * in defaults for options that were left out and passes the map to `_main`. Each value whose key
 * has a binding is also fed to that `Input` as a string.
 */
package com.syvalor.blitz.commandline

import com.syvalor.blitz.{Input, InputImplicits}

import scala.collection.mutable

trait DocoptInterface extends DocoptInterfaceImplicits {
  def name: String
  def version: String
  def docopt: String
  def bindings: Map[String, Input[_]]

  def main(args: Array[String]): Unit = {
    val argParser = new ArgParser(DocoptParser.parseDocopt(docopt))
    val parsedArgs = argParser.parseArgs(args.mkString(" "))
    val collected = mutable.Map.empty[String, Set[Any]]
    // Records the value under its key and feeds it to the bound input, if there is one
    def add(key: String, value: Any): Unit = {
      // A key seen again adds its value to the Set it already has.
      collected(key) = collected.getOrElse(key, Set.empty[Any]) + value
      bindings.get(key) match {
        case Some(input) =>
          value match {
            case b: Boolean => input.parseFrom(if (b) "true" else "false")
            case s: String => input.parseFrom(s)
            case a =>
              println("Not sure how to do this yet!")
          }
        case None =>
      }
    }
    // Flags and commands are recorded as true. Optional, repeatable and usage groups are walked
    // into recursively, so nested matches land in one flat map.
    def collect(arg: ArgParser.ParsedArg): Unit = {
      arg match {
        case ArgParser.ParsedOpt(optdef) =>
          add(optdef.key, true)
        case ArgParser.ParsedOptValue(optdef, value) =>
          add(optdef.key, value)
        case ArgParser.ParsedArgument(arg, value) =>
          add(arg.key, value)
        case ArgParser.ParsedCommand(cmd) =>
          add(cmd.cmd, true)
        case ArgParser.ParsedOptional(parsed) =>
          parsed.foreach(collect)
        case ArgParser.ParsedRepeatable(parsed) =>
          parsed.foreach(collect)
        case ArgParser.ParsedUsage(parsed) =>
          parsed.foreach(collect)
      }
    }
    // This must run before the defaults loop so that the contains check sees every option that was
    // given.
    collect(parsedArgs)
    // Declared options that were not given get their "[default: ...]" value.
    for (optdef <- argParser.docopt.options; arg <- optdef.arg; default <- arg.default
         if !collected.contains(optdef.key))
      add(optdef.key, default)
    // Each key maps to a Set, even when there is only one value, so `_main` gets for example "--x"
    // -> Set(true).
    _main(collected.toMap)
  }

  def _main(args: Map[String, Any]): Unit
}

trait DocoptInterfaceImplicits extends InputImplicits {
  implicit def InputToSetter(input: Input[_]): (String) => Unit = input.parseFrom
}
