/*
 * Callback interface for connection events: check-only and mobile flag changes, action messages,
 * resets, error actions, RAC commands with socket info, and a ready session's host, port and
 * action.
 */
package com.lge.octopus.tentacles.lte.connection;

import com.lge.octopus.tentacles.lte.RacController;

public interface ConnectionListener {
    public void onCheckOnlyChanged(boolean checkOnly);

    public void onMessage(String action);

    public void onReset();

    public void onError(String errorAction);

    public void onRacCommand(RacController.SocketInfo sessionInfo, byte command);

    public void onSessionReady(String host, int port, String action);

    public void onMobileChanged(boolean isMobile);
}
