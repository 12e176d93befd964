/*
 * Holds a typed input value that starts at its default and is replaced either by setting it
 * directly or by parsing a string. parseFrom runs the implicit parser and then calls set, which
 * runs the validator before storing the value. A failure at either step is thrown as ParseError or
 * ValidationError, carrying this input. InputImplicits supplies parsers for String, Boolean, Int
 * and File.
 */
package com.syvalor.blitz

import java.io.File
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

class Input[T](val name: Option[String] = None,
               val desc: Option[String] = None,
               val default: Option[T] = None,
               val validator: T => Try[T] = (v: T) => Success(v))
              (implicit val parser: String => Try[T]) {

  private var _value: Option[T] = default

  def value: Option[T] = _value

  def set(o: Option[T]): Unit = o match {
    case Some(value) =>
      validator(value) match {
        case Success(v) => _value = Some(v)
        // The stored value stays unchanged when validation fails.
        case Failure(e) => throw ValidationError(e, this)
      }
    // Clearing the value to None skips the validator.
    case None => _value = None
  }

  def set(v : T): Unit = set(Some(v))

  def parseFrom(s : String): Unit = {
    parser(s) match {
      case Success(v) => set(v)
      case Failure(e) => throw ParseError(e, this)
    }
  }

}

object Input {

  implicit def InputToOption[T](input: Input[T]): Option[T] = input.value

}

trait InputImplicits {

  def attempt[A, B](f: A => B): A => Try[B] = (a: A) =>
    try {
      Success[B](f(a))
    } catch {
      case ex: Exception => Failure[B](ex)
    }

  implicit val stringParser: String => Try[String] =
    (str: String) => Success(str)

  implicit val booleanParser: String => Try[Boolean] = attempt(
    (str: String) => str.toLowerCase match {
      // Matching ignores case; any other string raises MatchError, which attempt turns into a
      // Failure.
      case "true" | "t" | "yes" | "y" | "1" => true
      case "false" | "f" | "no" | "n" | "0" => false
    })

  implicit val intParser: String => Try[Int] = attempt(
    (str: String) => str.toInt)

  implicit val fileParser: String => Try[File] = attempt(
    (str: String) => new File(str))

}

case class ParseError(reason: Throwable,
                      source: Input[_]) extends Exception

case class ValidationError(reason: Throwable,
                           source: Input[_]) extends Exception
