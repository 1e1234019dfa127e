/*
 * Implements Api and Runnable with an empty ping and run, and a call that echoes its input.
 */
package demo;

public class ApiImpl implements Api, Runnable {

    public void ping() {
    }

    public String call(String what) {
        return what;
    }

    public void run() {
    }
}
