/*
 * Returns "3" from stats, with everything else taken from OrderAllFragment.
 */
package com.bellerio.fangsgou.Activity.Order;

/** Page 4 of OrderActivity: the lost orders (stats 3), listed as OrderAllFragment lists all. */
public class OrderLoseFragment extends OrderAllFragment {
    @Override
    protected String stats() {
        return "3";
    }
}
