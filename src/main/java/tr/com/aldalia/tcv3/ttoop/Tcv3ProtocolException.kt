package tr.com.aldalia.tcv3.ttoop

/** Kartın beklenmeyen veya geçersiz bir yanıt döndürmesi durumunda. */
class Tcv3ProtocolException(message: String) : Exception(message)
