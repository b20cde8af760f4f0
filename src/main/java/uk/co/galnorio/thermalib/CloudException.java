/*
 * Checked exception for cloud service failures, carrying an integer code beside the message or the
 * cause.
 */
package uk.co.galnorio.thermalib;

class CloudException extends Exception {
    private final int code;
    CloudException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    CloudException(int code, String detailMessage) {
        super(detailMessage);
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
