package com.weltetec.xt.server.response.TaskResponse;

/**
 * Reply carrying a single token string and nothing else.
 */
public class TokenResponse {

    public String token;

}
