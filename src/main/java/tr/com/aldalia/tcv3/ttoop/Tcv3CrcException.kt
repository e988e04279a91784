package tr.com.aldalia.tcv3.ttoop

/** Kart yanıtının CRC değeri tutmadığında. */
class Tcv3CrcException(message: String) : Exception(message)
