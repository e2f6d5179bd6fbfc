/*
 * Turns an exception's message into text for the user. It cuts off everything from the first "("
 * and maps two known sign-in errors to friendlier wording.
 */
package com;

public class AwsExceptionUtils {
    private static final String AuthError = "Incorrect username or password.";
    private static final String UserDoesNotExistError = "Username/client id combination not found.";

    public static String getErrorMessage(Exception exception){
        String message = exception.getMessage();

        if(message == null || message.isEmpty()) return "";

        // Remove the bracketed part from the message
        int bracketIndex = message.indexOf("(");
        if(bracketIndex != -1)
            message = message.substring(0, bracketIndex).trim();

        // For example, "Incorrect username or password. (Service: …)" becomes "Incorrect username
        // or password." and is then replaced. Any other text passes through unchanged.
        switch (message){
            case AuthError:
                message = "Incorrect Username or Email Address or Password.";
                break;
            case UserDoesNotExistError:
                message = "User does not exist.";
                break;
        }

        return message;
    }
}
