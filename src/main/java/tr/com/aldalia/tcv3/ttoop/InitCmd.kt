package tr.com.aldalia.tcv3.ttoop

/** Init/test command codes sent to the card. */
enum class InitCmd(val code: Int) {
    /** No-op / confirm existence. */
    NULL(0),
    /**
     * Codes are sent as numbers, so reordering or renumbering entries changes what the card
     * receives.
     */
    BOOT(1),
    DEVICE_RESET(2),
    /** Restore all default parameters. */
    DEFAULT_PARAM_RESET(3),
    /** Start test mode. */
    SET_TEST(4),
    /** Query test mode state. */
    GET_TEST(5),
    /** Stop test mode. */
    STOP_TEST(6),
}
