/*
 * Combines Service's ping with a string call and is Serializable.
 */
package demo;

public interface Api extends Service, java.io.Serializable {

    String call(String what);
}
