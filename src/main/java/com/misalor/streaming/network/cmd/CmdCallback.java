/*
 * Callback that receives a loaded device spec, or null when loading fails.
 */
package com.misalor.streaming.network.cmd;

public interface CmdCallback
{
    public void onControlAction(RkDeviceSpec spec);
}
