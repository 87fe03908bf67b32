/*
 * Maps custom menu IDs 1 to 4 to navigation item IDs. Any other value, such as 0 or 5, returns the
 * labels item.
 */
package com.daltano.wdm.config;

import com.daltano.wdm.R;

public final class NavIdMapper {

    public static int getNavItemId(int customMenuId) {
        switch (customMenuId) {
            case 1:
                return R.id.task;
            case 2:
                return R.id.queue;
            case 3:
                return R.id.schedule;
            case 4:
                return R.id.category;
            default:
                return R.id.labels;
        }
    }
}
