/*
 * Prints from its constructor, hello and finalize, returns count unchanged, prefixes greet with
 * Hello, and throws from fail.
 */
package demo;

public class Greeter {

    public Greeter() {
        System.out.println("new Greeter");
    }

    public String greet(String who) {
        return "Hello, " + who;
    }

    public int count(int n) {
        return n;
    }

    public void fail() {
        throw new IllegalStateException("boom");
    }

    public void hello() {
        System.out.println("own hello");
    }

    /**
     * This runs only if the garbage collector finalizes the object.
     */
    protected void finalize() {
        System.out.println("own finalize");
    }
}
