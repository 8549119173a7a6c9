// Stand-in for Vault.
package net.milkbowl.vault.economy;

/** The result of an economy transaction. */
public class EconomyResponse {

    /** Whether a transaction succeeded. */
    public enum ResponseType {
        SUCCESS,
        FAILURE
    }

    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(ResponseType type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
