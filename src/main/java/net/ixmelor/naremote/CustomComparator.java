/*
 * Sorts devices by descript using case-sensitive String.compareTo; a null descript throws.
 */
package net.ixmelor.naremote;

import java.util.Comparator;

class CustomComparator implements Comparator <Device> {
    public int compare(Device a, Device b)
    {
        return a.getDescript().compareTo(b.getDescript());
    }
}
