/*
 * A packet for sale, with its price and whether it is a base packet.
 */
package ag.a24h.api.billing;

/**
 * A channel packet; a base one is the tariff itself.
 */
public class Packet extends PayProduct {
    public int price;
    public boolean base;
}
