// App-store (billing) stand-in. No store is reachable here: it knows no price
// and answers every purchase as unpaid.
package store;

import android.app.Activity;

public class AppStore {
    // the price text of a product, or null when the store gave none
    public String getPrice(String productId)
    {
        return null;
    }

    // asks the store to buy a product; true when it was paid
    public boolean purchase(Activity activity, String productId)
    {
        return false;
    }
}
