package torvito.backend.model;

/**
 * A friend who joined with the member's invite code.
 */
public class Referrer {
    public String r_name;
    public int coins;
    public int bonus_coins;
}
