/*
 * Holds the account's PIN and pay flag, and the static payAccess() reads that flag from the
 * signed-in user, giving false when no user or parental settings are loaded.
 */
package ag.a24h.api.models.settings;

import ag.a24h.api.Users;

import java.io.Serializable;

/**
 * The account's parental PIN and whether payments need it.
 */
public class ParentalSettings implements Serializable {
    public String pin;
    public boolean payAccess;

    public static boolean payAccess() {
        return Users.user != null && Users.user.parental != null && Users.user.parental.payAccess;
    }
}
