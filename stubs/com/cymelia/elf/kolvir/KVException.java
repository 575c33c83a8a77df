/* Stand-in for the host server's KV service API: an unchecked error whose code the host reads. */
package com.cymelia.elf.kolvir;

public class KVException extends RuntimeException {

    private final int code;

    public KVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public KVException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
