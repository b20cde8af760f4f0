package uk.co.galnorio.thermalib;

/**
 * Base Exception for all Thermalib module exceptions.
 */
public class ThermaLibException extends Exception {

    /**
     * Plain exception with no message, for failures that have no detail to report.
     */
    public ThermaLibException() {
        super();
    }

    /**
     * Instantiates a new Thermalib exception.
     *
     * @param message the message
     */
    public ThermaLibException(String message) {
        super(message);
    }

    /**
     * Instantiates a new Thermalib exception.
     *
     * @param message the message
     * @param cause   the cause
     */
    public ThermaLibException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new Thermalib exception.
     *
     * @param cause the cause
     */
    public ThermaLibException(Throwable cause) {
        super(cause);
    }

}
