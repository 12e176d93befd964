package com.syvalor.blitz.commandline

import com.syvalor.blitz.{Input, InputImplicits}

import scala.collection.mutable

trait DocoptInterface extends DocoptInterfaceImplicits {
  def name: String
  def version: String
  def docopt: String
  def bindings: Map[String, Input[_]]

  def main(args: Array[String]): Unit = {
    // Joining with single spaces loses argument boundaries, so a single argument "a b" and the two
    // arguments "a" and "b" reach the parser as the same string.
    val parsedArgs = new ArgParser(DocoptParser.parseDocopt(docopt)).parseArgs(args.mkString(" "))
    val collected = mutable.Map.empty[String, Any]
    // Records the value under its key and feeds it to the bound input, if there is one
    def add(key: String, value: Any): Unit = {
      // Each call replaces the entry with a one-element Set, so a key seen repeatedly keeps only
      // its last value.
      collected += key -> Set(value)
      bindings.get(key) match {
        case Some(input) =>
          value match {
            // Booleans are passed as the text "true" or "false".
            case b: Boolean => input.parseFrom(if (b) "true" else "false")
            case s: String => input.parseFrom(s)
            case a =>
              println("Not sure how to do this yet!")
          }
        case None =>
      }
    }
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
    collect(parsedArgs)
    _main(collected.toMap)
  }

  def _main(args: Map[String, Any]): Unit
}

trait DocoptInterfaceImplicits extends InputImplicits {
  /**
   * Lets an Input be used wherever a String => Unit setter is expected.
   */
  implicit def InputToSetter(input: Input[_]): (String) => Unit = input.parseFrom
}
