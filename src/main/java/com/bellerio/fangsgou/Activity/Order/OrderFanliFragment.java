/*
 * Changes only stats, to "2", and keeps all of OrderAllFragment's listing.
 */
package com.bellerio.fangsgou.Activity.Order;

/** Page 3 of OrderActivity: the rebated orders (stats 2), listed as OrderAllFragment lists all. */
public class OrderFanliFragment extends OrderAllFragment {
    @Override
    protected String stats() {
        return "2";
    }
}
