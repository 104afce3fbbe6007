/*
 * Holds the fixed English message texts for printer errors, grouped loosely by kind: connection
 * and port, parameter checks, data size, transfer, memory and files, images, style sheets and
 * two-dimensional symbol sizes. Several texts hold %d or %s placeholders and read correctly only
 * after being filled in with String.format or a similar formatter.
 */
package com.brilavik.sdk.thermalprinter;

public class PrinterConstants {
    /**
     * Failures while reaching or setting up the device, before any data is sent.
     */
    public static final String	FAILED_GET_HANDLE							= "Failed to get handle.";
    public static final String	FAILED_CONNECT								= "Failed to connect.";
    public static final String	FAILED_INITIALIZE							= "Failed to initialize.";

    /**
     * Port state messages: already open, closed, or a port that cannot be used.
     */
    public static final String	PORT_OPEN									= "Port already open.";
    public static final String	PORT_CLOSE									= "Port closed.";
    public static final String	PORT_CANNOT_USE								= "The port which cannot be used was specified.";

    /**
     * Every parameter message starts with this same text, and the colon variants below add the
     * detail after it, so a caller can match on the shared prefix.
     */
    public static final String	INVALID_PARAM								= "Parameter is invalid.";
    public static final String	INVALID_PARAM_BT_ADDRESS					= "Parameter is invalid.:address is not String class.";
    public static final String	INVALID_PARAM_BUFFER_NOT_ARRAY				= "Parameter is invalid.:buffer is not int[] class.";
    /**
     * %d takes the minimum buffer length, e.g. 8 gives "buffer size is less than 8."
     */
    public static final String	INVALID_PARAM_BUFFER_SIZE_LESS				= "Parameter is invalid.:buffer size is less than %d.";
    /**
     * %s takes the parameter name, e.g. "data" gives "Parameter is invalid.:data is null."
     */
    public static final String	INVALID_PARAM_NULL							= "Parameter is invalid.:%s is null.";
    public static final String	INVALID_PARAM_NULL_OR_ZERO					= "Parameter is invalid.:%s is null or 0.";
    /**
     * Ends with "= " so the bad value can be appended after formatting, e.g. "Parameter is
     * invalid.:width = " followed by the value.
     */
    public static final String	INVALID_PARAM_PARAM							= "Parameter is invalid.:%s = ";
    /**
     * Takes two integers in order, id1 then id2.
     */
    public static final String	INVALID_PARAM_ID1_ID2						= "Parameter is invalid.id1 = %d, id2 = %d";
    public static final String	INVALID_PARAM_INVALID						= "Parameter is invalid.:%s is invalid.";
    /**
     * The 16KB limit is fixed in this text, while the barcode and QR messages below take their
     * byte limit as a %d argument.
     */
    public static final String	DATA_SIZE_OVER								= "Data size is over 16KB.";
    public static final String	DATA_SIZE_ZERO								= "The data whose data size is 0 byte was specified.";
    public static final String	BARCODE_CODE_SIZE_OVER						= "Barcode data size is over %d bytes.";
    public static final String	QRCODE_SIZE_OVER							= "QRcode data size is over %d bytes.";
    /**
     * Messages for a transfer that timed out in either direction or was cancelled.
     */
    public static final String	RECEIVE_TIMEOUT								= "Receive timeout.";
    public static final String	SEND_TIMEOUT								= "Send timeout.";
    public static final String	SEND_CANCELLED								= "Send cancelled.";
    public static final String  FAILED_ENCODE								= "Failed to encode text data.";

    /**
     * Memory, storage and file messages; the 1MB file limit is fixed in the text.
     */
    public static final String	LOW_MEMORY									= "Out of Memory.";
    public static final String	LOW_EXTERNAL_RAM							= "The remaining capacity of a external RAM is insufficient.";
    public static final String	LOW_USER_AREA								= "The remaining capacity of a user area is insufficient.";
    public static final String	FILE_INVALID								= "File is invalid.";
    public static final String	FILE_SIZE_OVER								= "File size is over 1MB.";
    public static final String	FILE_USED									= "The specified file is being used by another process.";
    public static final String	FILE_NOT_FOUND								= "File does not exist.";
    public static final String	INVALID_PARAM_MODEL_NOT_MATCH				= "Parameter is invalid.:Printer model does not match.";
    public static final String	LOGO_NOT_DEFINE								= "Image of the key code specified is not registered.";
    public static final String	IMAGE_DATA_OVER								= "Image data is over width and height.";
    public static final String	STYLE_NUM_OVER								= "The number of styles is over 64.";
    public static final String	INVALIT_NUM									= "Style sheet number is invalid.";
    /**
     * PDF417 and DataMatrix take their byte limit as %d; the MaxiCode and GS1 texts have their
     * numbers fixed in place.
     */
    public static final String	PDF417_SIZE_OVER							= "PDF417 data size is over %d bytes.";
    public static final String	DATAMATRIX_SIZE_OVER						= "DataMatrix data size is over %d bytes.";
    public static final String	MAXICODE_MODE2_SIZE_OVER					= "MaxiCode mode2 data size is under 16 bytes.";
    public static final String	MAXICODE_MODE3_SIZE_OVER					= "MaxiCode mode3 data size is under 13 bytes.";
    public static final String	GS1_STACKED_SIZE_OVER						= "GS1 Databar data size is over 255 bytes.";
}
