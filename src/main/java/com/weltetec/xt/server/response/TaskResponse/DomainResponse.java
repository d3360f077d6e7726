package com.weltetec.xt.server.response.TaskResponse;

/**
 * Domain lists split into cn and other; an absent array stays null.
 */
public class DomainResponse {
    public String[] cn;
    public String[] other;
}
