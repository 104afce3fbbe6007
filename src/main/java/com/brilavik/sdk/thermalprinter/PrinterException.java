/*
 * Checked exception that carries a numeric error code next to the message, so callers can branch
 * on the code rather than parse text. The codes are negative and grouped by range: -1 to -31 for
 * port and device, -1xx for data, -2xx for transfer, -3xx for files and images, -4xx for storage,
 * -5xx for style sheets, and -9999 for invalid parameters.
 */
package com.brilavik.sdk.thermalprinter;

public class PrinterException extends Exception {
    public static final int	ERROR_INVALID_PARAM = -9999;


    public static final int	ERROR_DATA_SIZE_ZERO = -101;
    public static final int	ERROR_OVER_MAX_DATA_SIZE = -102;
    public static final int	ERROR_ENCODE_FAILED = -111;
    public static final int	ERROR_INVALIT_NO = -501;
    /**
     * ERROR_INVALIT_NO and ERROR_INVALID_NO share -501, so a check against either name matches the
     * same code.
     */
    public static final int	ERROR_INVALID_NO = -501;
    public static final int	ERROR_OVER_STYLE_NUM = -502;
    public static final int	ERROR_LOW_EXTERNAL_RAM = -402;
    public static final int	ERROR_LOW_USER_AREA = -401;
    public static final int	ERROR_FILE_INVALID = -303;
    public static final int	ERROR_FILE_USED = -302;
    public static final int	ERROR_FILE_NOT_FOUND = -301;
    public static final int	ERROR_LOGO_NOT_DEFINED = -313;
    public static final int	ERROR_OVER_MAX_IMAGE = -312;
    public static final int	ERROR_LOW_MEMORY = -311;
    public static final int	ERROR_TIMEOUT = -201;
    public static final int	ERROR_CANCELLED = -202;
    public static final int	ERROR_DEVICE_INITIALIZE_FAILED = -31;
    public static final int	ERROR_PORT_NOT_OPENED = -12;
    public static final int	ERROR_SHARING_VIOLATION = -11;
    public static final int	ERROR_ACCESS_DENIED = -1;
    public static final int	ERROR_DEVICE_NOT_CONNECTED = -21;

    /**
     * Set once in the constructor; there is no setter.
     */
    private int mErrorCode;

    /**
     * The message goes to Exception, so getMessage returns it; nothing here checks that the code
     * and the message agree.
     */
    public PrinterException(int errorCode, String message){
        super(message);
        this.mErrorCode = errorCode;
    }

    public int getErrorCode(){
        return mErrorCode;
    }
}
