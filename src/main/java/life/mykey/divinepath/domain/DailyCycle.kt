/*
 * Pairs a personal month number with a personal day number as one immutable value.
 */
package life.mykey.divinepath.domain

data class DailyCycle(val personalMonth: Int, val personalDay: Int)
