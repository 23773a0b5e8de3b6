/*
 * Stopwatch that adds up wall-clock milliseconds only while running. Repeated start or stop calls
 * have no effect, and reading while running adds the elapsed span to the total and restarts the
 * span from now.
 */
package com.seltedor.panacastlib;

public class EngineTimer {
    private long latestTimestamp;
    private boolean isStarted;
    private long engineTime = 0;

    public void start() {
       if(!isStarted) {
           isStarted = true;
           latestTimestamp = System.currentTimeMillis();
       }
    }

    public void stop() {
        if(isStarted) {
            isStarted = false;
            engineTime += System.currentTimeMillis() - latestTimestamp;
        }
    }

    public long getEngineTime() {
        if(isStarted) {
            long now = System.currentTimeMillis();
            engineTime += now - latestTimestamp;
            latestTimestamp = now;
        }
        return engineTime;
    }
}
