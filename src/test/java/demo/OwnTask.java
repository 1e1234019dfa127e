/*
 * Implements Runnable by declaring its own run, unlike Task.
 */
package demo;

public class OwnTask implements Runnable {

    public void run() {
        System.out.println("own run");
    }
}
