/*
 * Declares a public run without implementing Runnable.
 */
package demo.skipped;

public class Quiet {

    public void run() {
    }
}
