/*
 * Declares the single no-argument ping that Api extends.
 */
package demo;

public interface Service {

    void ping();
}
