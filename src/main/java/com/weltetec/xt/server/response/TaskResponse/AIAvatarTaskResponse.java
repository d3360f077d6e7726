package com.weltetec.xt.server.response.TaskResponse;

/**
 * Reply to task creation, carrying the task id and an int pos.
 */
public class AIAvatarTaskResponse {

    public String taskId;
    public int pos;

}
