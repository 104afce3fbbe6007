package com.galralor.restaurantapp.printing;

import java.util.ArrayList;

/**
 * A failed print job; messageList holds the error keys shown to the user and sent to the server.
 */
public class PrintException extends Exception {
    /**
     * Public and mutable. It is null when the exception was built with a null list.
     */
    public ArrayList<String> messageList;

    public PrintException(ArrayList<String> messageList) {
        // String.valueOf accepts a null list, and the message then reads "null".
        super(String.valueOf(messageList));
        this.messageList = messageList;
    }

    /**
     * Adds the key to the list, creating the list when it is null, and returns the list.
     */
    public static ArrayList<String> addMessage(ArrayList<String> messageList, String key) {
        if (messageList == null) {
            messageList = new ArrayList<>();
        }
        messageList.add(key);
        return messageList;
    }
}
