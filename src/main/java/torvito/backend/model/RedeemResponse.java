package torvito.backend.model;

/**
 * What the redeem page reports back after a redeem.
 */
public class RedeemResponse {
    public int credits;
    public boolean redeem;
}
