package torvito.adapter.model;

/**
 * Empty space at the end of the offer list. It carries no data and has no bind step.
 */
public class OfferSpacer {
}
