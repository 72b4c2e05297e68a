/*
 * Keeps an array of non-empty strings whose length matches count, and rebuilds it on each add or
 * remove. When empty, the array holds one placeholder empty string while count is 0. add skips an
 * item already present unless the list was built to allow duplicates, and returns the item's
 * index. remove drops the first equal entry, and lookups go through indexOf to the first exact
 * match. The public methods are synchronized on the list.
 */
package unnamed;

public final class StringList {
    public String[] items = new String[1];
    public int count = 0;
    private boolean allowDuplicates = false;

    // ==============================================================================
    public StringList() {
        items[0] = "";
        count = 0;
        allowDuplicates = false;
    }

    // ==============================================================================
    public StringList(boolean allowduplicates) {
        items[0] = "";
        count = 0;
        allowDuplicates = allowduplicates;
    }

    // ==============================================================================
    public final synchronized int add(String item) {
        int ret = -1;
        if (item != null && !item.equals("")) {
            // From empty, the placeholder array is replaced rather than grown, so the empty string
            // never counts as an item.
            if (count == 0) {
                items = null;
                items = new String[1];
                items[0] = item;
                count = 1;
                ret = 0;
            } else {
                int idx = indexOf(item);
                // an existing item returns its index
                ret = idx;
                // Grows by one slot and returns the new index; for example ["a","b"] plus "c"
                // gives index 2 and count 3, while adding "a" again to a list without duplicates
                // returns 0 and changes nothing.
                if (allowDuplicates || idx < 0) {
                    String[] tmp = new String[count + 1];
                    System.arraycopy(items, 0, tmp, 0, count);
                    tmp[count] = item;
                    items = null;
                    items = tmp;
                    ret = count;
                    count++;
                }
            }
        }
        return ret;

    }

    // ==============================================================================
    public final synchronized void remove(String item) {
        if (item == null || count == 0) {
            return;
        }
        // A single-item list is reset to the placeholder only when its one entry equals item;
        // otherwise nothing changes.
        if (count == 1) {
            if (items[0].equals(item)) {
                count = 0;
                items = null;
                items = new String[1];
                items[0] = "";
            }
            return;
        }
        int idx = -1;
        if ((idx = indexOf(item)) >= 0) {
            count--;
            String[] tmp = new String[count];
            // Copies the entries before and after idx into an array one shorter; removing "b" from
            // ["a","b","c"] copies "a", then copies "c" into slot 1.
            if (idx > 0) {
                System.arraycopy(items, 0, tmp, 0, idx);
            }
            if (idx < count) {
                System.arraycopy(items, idx + 1, tmp, idx, count - idx);
            }
            items = null;
            items = tmp;
        }
    }

    // ==============================================================================
    public final synchronized void clear() {
        items = null;
        items = new String[1];
        items[0] = "";
        count = 0;
    }

    // ------------------------------------------------------------------------------------------
    private int indexOf(String item) {
        return indexOfFrom(item, 0);
    }

    // ------------------------------------------------------------------------------------------
    private int indexOfFrom(String item, int index) {
        return indexOfMatching(item, index, true);
    }

    // ------------------------------------------------------------------------------------------
    private int indexOfMatching(String item, int offset, boolean caseSensitive) {
        // return -1 if not found, or index
        if (item == null) {
            return -1;
        } else if (count == 0) {
            return -1;
        } else if (offset < 0) {
            return -1;
        } else if (offset >= count) {
            return -1;
        }
        int id = -1;
        int i = offset;
        // The loop runs to count but sets id only once, so the first match wins; with
        // caseSensitive false, both sides are upper-cased through TransactionManager.convertCase.
        while (i < count) {
            if (id < 0) {
                if (caseSensitive) {
                    if (items[i].equals(item)) {
                        id = i;
                    }
                } else {
                    if (TransactionManager.convertCase(items[i], true).equals(
                            TransactionManager.convertCase(item, true))) {
                        id = i;
                    }
                }
            }
            i++;
        }
        return id;
    }
}
