// Stand-in for the Bukkit Color: ARGB values.
package org.bukkit;

public final class Color {
    private final int alpha, red, green, blue;

    private Color(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) { return new Color(alpha, red, green, blue); }
    /**
     * No range check here; Bukkit's Color throws IllegalArgumentException for a component outside
     * 0 to 255.
     */
    public static Color fromRGB(int red, int green, int blue) { return new Color(255, red, green, blue); }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }

    @Override
    public String toString() { return String.format("#%02x%02x%02x%02x", alpha, red, green, blue); }
}
