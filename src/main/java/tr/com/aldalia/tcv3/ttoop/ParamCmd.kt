/*
 * Maps each parameter command to the integer code it carries, numbered consecutively from 0 to 10.
 */
package tr.com.aldalia.tcv3.ttoop

/**
 * Param komut kodları.
 */
enum class ParamCmd(val code: Int) {
    NULL(0),
    WRITE(1),
    READ(2),
    RESET(3),
    USERSET(4),
    USERGET(5),
    READALLX(6),
    WRITE_RAM_ONLY(7),
    READ_RAM_ONLY(8),
    COMMIT(9),
    /** Yanıt: `PAR:UNL:OK` / `PAR:UNL:FAIL`. */
    UNLOCK(10),
}
