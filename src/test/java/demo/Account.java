/*
 * Keeps an integer balance that deposits raise and withdrawals lower.
 */
package demo;

public class Account {

    private int itsBalance;

    public void deposit(int amount) {
        itsBalance += amount;
    }

    public void withdraw(int amount) {
        // Withdrawing exactly the balance passes and leaves zero.
        if (amount > itsBalance) {
            throw new IllegalArgumentException("too much");
        }
        itsBalance -= amount;
    }

    public int balance() {
        return itsBalance;
    }
}
