/*
 * Callback that receives each finished request's parsed reply.
 */
package it.madein.beaconattitude.rest;

public interface RunnableCallback {
    public void finish(ResponseElement element);
}
