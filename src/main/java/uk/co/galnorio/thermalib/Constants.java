/*
 * Shared constants; EMPTY is a reusable zero-length byte array.
 */
package uk.co.galnorio.thermalib;

class Constants {

    // Global Constants
    static final byte[] EMPTY = {};
}
