/*
 * Plain exception that carries only a message and adds no fields.
 */
package tr.com.aldalia.tcv3.ttoop

class Tcv3LockedException(message: String) : Exception(message)
