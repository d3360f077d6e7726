package com.prilaren.feedback.http.response;

/**
 * A common question that support offers in the chat, with its answer.
 */
public class AppQuestion {
    public long id;
    public String question;
    public String answer;
}
