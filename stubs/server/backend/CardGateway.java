// Stand-in for the card gateway (Paystack-like) behind the rider app's card payments: the decision on
// each card charge. The stand-in declines every charge; only test code may supply one that approves.
package backend;

import java.util.Map;

/**
 * Decides one card charge. The charge carries what was sent: for a new card {@code email}, {@code amount}
 * (naira), {@code card_number}, {@code cvv}, {@code expiry_month}, {@code expiry_year}, {@code key}; for a
 * saved card {@code authorization_code}, {@code email}, {@code amount}, {@code purpose}.
 */
public interface CardGateway {

    /** The gateway this stand-in uses unless test code sets another: it declines every charge. */
    CardGateway DECLINE_ALL = charge -> "Declined: the card was not charged";

    /** Returns null to approve the charge, or the message of a decline. */
    String decide(Map<String, String> charge);
}
