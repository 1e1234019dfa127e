package demo;

/** Implements Runnable through the run() it inherits from BaseTask. */
public class Task extends BaseTask implements Runnable {
}
