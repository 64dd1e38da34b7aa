/*
 * Three parallel arrays share one index per character: KEYS, display NAMES and CLS forms; the
 * private constructor blocks instances.
 */
package app.ixvovia.next;

final class CharIcons {
  static final String[] KEYS = {"gojo", "luffy", "jinwoo", "goku_black", "guts", "aizen", "giyu", "tanjiro", "trunks"};
  static final String[] NAMES = {"Gojo", "Luffy", "Jinwoo", "Goku Black", "Guts", "Aizen", "Giyu", "Tanjiro", "Trunks"};
  static final String[] CLS = {"Gojo", "Luffy", "Jinwoo", "GokuBlack", "Guts", "Aizen", "Giyu", "Tanjiro", "Trunks"};
  private CharIcons() {}
}
