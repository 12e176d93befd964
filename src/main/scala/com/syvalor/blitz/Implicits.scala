/*
 * Implicit conversions that lift any value into Some, and any Option into a Set of zero or one
 * elements.
 */
package com.syvalor.blitz

import language.implicitConversions

trait Implicits {
  implicit def ValToOption[A](value: A): Option[A] = Some(value)
  implicit def OptionToSet[A](o: Option[A]): Set[A] = o match {
    case Some(a) => Set(a)
    case None => Set.empty
  }
}
