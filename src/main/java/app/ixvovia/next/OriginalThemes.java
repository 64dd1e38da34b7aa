/*
 * Holds three parallel arrays for the sixteen original themes, indexed alike: the id at position i
 * has its display name and accent value at the same i. Adding, removing or reordering a theme must
 * change all three arrays together, or names and accents shift onto the wrong ids.
 */
package app.ixvovia.next;

/** User-facing English names for Yoru's original theme palette. */
final class OriginalThemes {
    static final String[] IDS = {
            "crimson_moon", "violet_aura", "neon_rain", "black_flame",
            "shadow_legion", "golden_gaze", "snow_ronin", "sakura_night",
            "storm_voyage", "void_walker", "aurora", "sakura_dusk",
            "neon_grid", "ember", "glacier", "midnight_ocean"};
    static final String[] NAMES = {
            "Crimson Moon", "Violet Aura", "Neon Rain", "Black Flame",
            "Shadow Legion", "Golden Gaze", "Snow Ronin", "Sakura Night",
            "Storm Voyage", "Void Walker", "Aurora", "Sakura Dusk",
            "Neon Grid", "Ember", "Glacier", "Midnight Ocean"};
    static final int[] ACCENTS = {
            0xfff78f98, 0xffba8ff7, 0xff8fbaf7, 0xfff78f98,
            0xff8f98f7, 0xfff7ba8f, 0xff8fbaf7, 0xfff78f98,
            0xff8fbaf7, 0xff8f98f7, 0xff22c39a, 0xfff0709a,
            0xff22ccf0, 0xffff6a2b, 0xff5aa9ee, 0xff2e8ce6};
}
