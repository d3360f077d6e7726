package com.weltetec.xt.server.response.TaskResponse;

public class AIAvatarTaskStatusResponse {

    public int state;
    public int sec;
    public int pos;

    /**
     * Only a state of -1 counts as finished; every other value is unfinished.
     */
    public boolean isTaskFinished() {
        return state == -1;
    }

}
