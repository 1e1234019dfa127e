/*
 * Gives subclasses such as Task a run that prints base run.
 */
package demo;

public class BaseTask {

    public void run() {
        System.out.println("base run");
    }
}
