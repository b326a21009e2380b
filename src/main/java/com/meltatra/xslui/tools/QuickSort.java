package com.meltatra.xslui.tools;

import java.util.List;

/**
 * Sorts a list in place with the quicksort algorithm.
 */
public class QuickSort
{
    /**
     * Sorts the list in the comparer's order.
     * @param list the list to sort
     * @param comparer the order
     * @param handle handed unchanged to each compare
     */
    public static void sort(List list, Comparer comparer, Object handle)
    {
	sort(list, comparer, handle, 0, list.size() - 1);
    }

    // Sorts the elements from lo to hi, both included.
    private static void sort(List list, Comparer comparer, Object handle, int lo, int hi)
    {
	while (lo < hi) {
	    Object pivot = list.get((lo + hi) >>> 1);
	    int i = lo;
	    int j = hi;
	    while (i <= j) {
		while (comparer.compare(handle, list.get(i), pivot) < 0) {
		    i++;
		}
		while (comparer.compare(handle, list.get(j), pivot) > 0) {
		    j--;
		}
		if (i <= j) {
		    list.set(j, list.set(i, list.get(j)));
		    i++;
		    j--;
		}
	    }
	    // Recurse on the smaller part, loop on the larger one.
	    if (j - lo < hi - i) {
		sort(list, comparer, handle, lo, j);
		lo = i;
	    } else {
		sort(list, comparer, handle, i, hi);
		hi = j;
	    }
	}
    }
}
