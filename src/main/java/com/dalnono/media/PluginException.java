package com.dalnono.media;

/**
 * Plugin exception with an optional error code.
 */
public final class PluginException extends Exception {

    /**
     * 0 means "no code". toString leaves out the bracketed part for it.
     */
    private final int code;

    /**
     * Instantiates a new PluginException by message.
     *
     * @param message the message.
     */
    public PluginException(String message) {
        super(message);
        this.code = 0;
    }

    /**
     * Instantiates a new PluginException by code.
     *
     * @param code the code.
     */
    public PluginException(int code) {
        // No message is set here, so getMessage returns null and toString prints only the code.
        this.code = code;
    }

    /**
     * Instantiates a new PluginException by code and message.
     *
     * @param code    the code.
     * @param message the message.
     */
    public PluginException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Gets the plugin error code
     *
     * @return the error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the exception message and code string representation.
     */
    @Override
    public String toString() {
        // Example: "com.dalnono.media.PluginException: [INVALID_ARGUMENT(8005)] text". An unknown
        // code prints as "[12345] ".
        StringBuffer str = new StringBuffer();
        str.append(getClass().getName()).append(": ");
        if (code != 0) {
            String codeName = PluginError.toString(code);

            str.append("[");
            if (codeName == null) {
                str.append(code);
            } else {
                str.append(codeName).append("(").append(code).append(")");
            }
            str.append("] ");
        }
        String msg = getMessage();
        if (msg != null) {
            str.append(msg);
        }
        return str.toString();
    }
}
