/*
 * Builds a greeting and echoes a count; main prints both, for "world" and for 2.
 */
package demo;

public class Greeter {

    public String greet(String who) {
        return "Hello, " + who;
    }

    public int count(int n) {
        return n;
    }

    public static void main(String[] args) {
        Greeter greeter = new Greeter();
        System.out.println(greeter.greet("world"));
        System.out.println("count is " + greeter.count(2));
    }
}
