package billing;

/**
 * Stand-in for the app store's billing service, which is not rebuilt: every purchase answers
 * unpaid. Only a test's own call to setPaid may make it answer paid.
 */
public class Billing {

    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * Answers whether the product was paid for.
     */
    public static boolean purchase(String productId) {
        return paid;
    }
}
