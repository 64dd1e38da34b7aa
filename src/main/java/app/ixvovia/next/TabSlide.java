/*
 * Works out which way to slide between two tabs from their order in DockStyle.TABS. It returns 1
 * for forward, -1 for backward, and 0 when the tabs are the same or not found.
 */
package app.ixvovia.next;

final class TabSlide {
    private TabSlide() {}

    static int direction(String from, String to) {
        int a = index(from), b = index(to);
        if (a < 0 || b < 0 || a == b) return 0;
        return b > a ? 1 : -1;
    }

    static int index(String tab) {
        // Addons has no slot of its own, so it takes the Settings position. Moving from Settings
        // to Addons therefore returns 0.
        String t = "Addons".equals(tab) ? "Settings" : tab;
        for (int i = 0; i < DockStyle.TABS.length; i++) if (DockStyle.TABS[i].equals(t)) return i;
        return -1;
    }
}
