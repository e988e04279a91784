package tr.com.aldalia.tcv3.ttoop

/** Kart zamanında yanıt vermediğinde. */
class Tcv3TimeoutException(message: String) : Exception(message)
