// Stand-in for the runtime ICC engine's start task: the first task IccService runs on the engine
// thread. It tells the engine that its thread runs.
package com.solmetro.gt.ndkproxy.icc;

final class ServiceStartTask implements Runnable {
    @Override
    public void run() {
        IccChannel.getInstance().onStarted();
    }
}
