/*
 * Holds one card's number and disabled flag, as parsed by Account.
 */
package by.renvitro.bonuscard.model;

public class Card {

    private String number;
    private boolean disabled;

    public Card(String number, boolean disabled) {
        this.number = number;
        this.disabled = disabled;
    }
}
